package com.mivevel.recon;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends a worker's DNA to the beacon server and hands the server's device response on.
 */
class NetworkHelper {

	private static final int TIMEOUT_MS = 5000;
	private static final int KEY_LENGTH = 16;

	private MivevelContext mivevelContext;
	private MivevelScript.ScriptCompletionHandler completionHandler;
	private MivevelScript.WorkerScriptDebugHandler debugHandler;

	public NetworkHelper(MivevelContext mivevelContext,
			MivevelScript.ScriptCompletionHandler completionHandler,
			MivevelScript.WorkerScriptDebugHandler debugHandler) {
		this.mivevelContext = mivevelContext;
		this.completionHandler = completionHandler;
		this.debugHandler = debugHandler;
	}

	/**
	 * Posts the DNA with what the context holds for the server. For request type 0, which every run
	 * makes once, the device response is stored as "_sim_cr", and it or the error reaches the
	 * completion handler.
	 */
	protected void upload(MivevelDNA dna, int clientType, int requestType, String referer) {
		Map<String, Object> result = new HashMap<String, Object>();
		HttpURLConnection connection = null;
		try {
			String key = CryptoUtil.generateRandonKey(KEY_LENGTH);
			String body = param("customer_id", mivevelContext.getCustomerId())
					+ param("session_id", mivevelContext.getSessionId())
					+ param("sdk_version", String.valueOf(mivevelContext.sdkVersion))
					+ param("event_types", mivevelContext.getEventTypes())
					+ param("client_type", String.valueOf(clientType))
					+ param("request_type", String.valueOf(requestType))
					+ param("key", key)
					+ param("signals", CryptoUtil.getEncryptedKeyAndSignals(key, dna.createJSONObject(false).toString()));

			connection = (HttpURLConnection) new URL(mivevelContext.getBaseUrl()).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Cookie", MivevelScript.SIM_SESSION_KEY + "=" + mivevelContext.simSessionCookie
					+ "; " + MivevelScript.SIM_UUID_KEY + "=" + mivevelContext.simCookie);
			if (referer != null) {
				connection.setRequestProperty("Referer", referer);
			}
			OutputStream out = connection.getOutputStream();
			out.write(body.substring(1).getBytes("UTF-8"));
			out.close();

			int status = connection.getResponseCode();
			if (status >= 400) {
				putError(result, MivevelScript.Error.SERVICE_UNAVAILABLE, "beacon server answered " + status);
			} else {
				keepSessionCookie(connection.getHeaderFields());
				String deviceResponse = read(connection.getInputStream());
				JSONObject response = new JSONObject(deviceResponse);
				Iterator<String> keysIter = response.keys();
				while (keysIter.hasNext()) {
					String responseKey = keysIter.next();
					result.put(responseKey, response.get(responseKey));
				}
				if (requestType == 0) {
					new GenericUtil(mivevelContext.getApplicationContext(), debugHandler)
							.setStringInSharedPref("_sim_cr", deviceResponse);
				}
			}
		} catch (SocketTimeoutException e) {
			putError(result, MivevelScript.Error.REQUEST_TIMEOUT, e.getMessage());
		} catch (ConnectException e) {
			putError(result, MivevelScript.Error.SERVICE_UNAVAILABLE, e.getMessage());
		} catch (Exception e) {
			putError(result, MivevelScript.Error.RUNTIME_ERROR, e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (requestType == 0 && completionHandler != null) {
			completionHandler.onComplete(result);
		}
	}

	private String param(String name, String value) throws Exception {
		return value == null ? "" : "&" + name + "=" + URLEncoder.encode(value, "UTF-8");
	}

	private String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	private void keepSessionCookie(Map<String, List<String>> headers) {
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
				continue;
			}
			for (String value : header.getValue()) {
				for (HttpCookie cookie : HttpCookie.parse(value)) {
					if (MivevelScript.SIM_SESSION_KEY.equals(cookie.getName())) {
						MivevelScript.cookieMap.put(MivevelScript.SIM_SESSION_KEY, cookie.getValue());
					}
				}
			}
		}
	}

	private void putError(Map<String, Object> result, MivevelScript.Error error, String description) {
		if (debugHandler != null) {
			debugHandler.scriptDebugMessage("NetworkHelper upload " + error + " " + description);
		}
		result.put("error", error.toString());
		result.put("error_description", description == null ? error.getErrorDescription() : description);
	}
}
