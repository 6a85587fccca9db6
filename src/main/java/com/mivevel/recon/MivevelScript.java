/*
 * Collects device data on a background thread and hands the result to a caller's callback.
 * getDeviceId answers at once from a JSON response cached in shared preferences when it holds a
 * device_id. It starts a fresh run through execute only when that cache is missing, unreadable or
 * stale. execute validates the context, posts an optional timeout status and queues a
 * MivevelScriptRunnable on a single-thread executor, so runs are processed one after another. Each
 * run builds workers from the lite flag and extras, runs them on a ten-thread pool, uploads and
 * caches each worker's result, and reports "DONE".
 */
package com.mivevel.recon;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MivevelScript {

	private final String TAG = "MivevelScript";
	
    private static MivevelScript instance = null;
    /**
     * Because this executor has one thread, a second execute call waits until the previous run's
     * workers have finished or timed out.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    
    /**
     * Static, so it is shared by every run in the process; a run reads its "_sim_si" entry as the
     * session cookie and falls back to a fresh UUID when the entry is absent.
     */
    protected static ConcurrentHashMap<String, String> cookieMap = new ConcurrentHashMap<String, String>();
    
	protected static final String SIM_SESSION_KEY = "_sim_si";
	protected static final String SIM_UUID_KEY = "_sim_uuid";
	private static String simSessionId = null;
    
    protected MivevelScript() {
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized MivevelScript getInstance() {
    	if(instance == null) {
    	    instance = new MivevelScript();
    	}
    	return instance;
    }
    
    public static String getSessionId() {
    	// isEmpty also covers null, so the first call generates a random UUID and later calls
    	// return that same id until resetSessionId replaces it.
    	if(TextUtils.isEmpty(simSessionId)) {
    		simSessionId = UUID.randomUUID().toString();
    	}
    	return simSessionId;
    }
    
    public static String resetSessionId() {
    	simSessionId = UUID.randomUUID().toString();
    	return simSessionId;
    }
    
    public void getDeviceId(
    		final MivevelContext mivevelContext, 
    		final ScriptCompletionHandler completionHandler) {
    	Map<String, Object> result = new HashMap<String, Object>();
		if (!isValidMivevelContext(mivevelContext, result)) {
			notifyCompletionHandler(completionHandler, result);
			return;
		}
    	
		final GenericUtil genericUtil = new GenericUtil(mivevelContext.getApplicationContext(), null);
		// The cached value is a JSON object whose keys are copied unchanged into result, so a
		// cached answer has the same shape as the map the callback would otherwise receive.
		String cachedDeviceResponse = genericUtil.getStringFromSharedPref("_sim_cr");
		
		if (!TextUtils.isEmpty(cachedDeviceResponse)) {
			try {
				JSONObject cachedResponse = new JSONObject(cachedDeviceResponse);
				if (cachedResponse != null) {
				    Iterator<String> keysIter = cachedResponse.keys();

				    while(keysIter.hasNext()){
				        String key = keysIter.next();
				        result.put(key, cachedResponse.get(key));
				    }
				}
			} catch (JSONException ex) {
				// JSON parsing Error, send async device request
				execute(mivevelContext, completionHandler);
				// On a parse error the partly filled result is dropped and a full request is sent
				// that reports through the caller's callback.
				return;
			}
		}
		
		// return deviceId to completionHandler, check validity and send async request
		if (!TextUtils.isEmpty((String)result.get("device_id"))) {
			// The caller gets the cached values immediately and the status handler is told "DONE",
			// even if the refresh below is then started.
			notifyCompletionHandler(completionHandler, result);
			// When the cached "s" session differs from the current one or the "e" expiry has
			// passed, a refresh runs with no callback, so the caller only ever sees the cached
			// data on this path.
			mivevelContext.notifyStatusCallbackHandler("DONE");
			
			// check validity of cached device response
			if (!isCachedResponseValid(result, mivevelContext.getSessionId())) {
				// send async request without callback
				execute(mivevelContext, null);
			}
		} else {
			// by default send async request and returns response in callback
			execute(mivevelContext, completionHandler);
		}
	}

    public void execute(MivevelContext mivevelContext) {
    	// Runs without a completion handler; the run's results are still uploaded and cached by
    	// the workers.
    	execute(mivevelContext, null);
    }
    
    public void execute(final MivevelContext mivevelContext, final ScriptCompletionHandler completionHandler) {
    	// The timeout is scheduled before validation, so it is posted even when the request is
    	// then discarded. A null context is left to the validation below.
    	if (mivevelContext != null) {
    		scheduleStatusCallbackTimeout(mivevelContext);
    		// The start time is stamped on the context before validation, so a context that later
    		// fails validation is stamped as well.
    		mivevelContext.startTimestamp = (new Date()).getTime();
    	}
    	// Every method body is empty, so all debug, start and completion messages sent through
    	// this handler during the run are discarded.
    	WorkerScriptDebugHandler scriptDebugHandler = new WorkerScriptDebugHandler() {
			@Override
			public void scriptDebugMessage(String paramString) {}
			@Override
			public void scriptCompleted(String paramString,Boolean paramBoolean,Error paramError) {}
			@Override
			public void scriptStarted(String paramString) {}
    	};
    	scriptDebugHandler.scriptDebugMessage("MivevelScript execute");
    	
    	Map<String, Object> result = new HashMap<String, Object>();
		if (!isValidMivevelContext(mivevelContext, result)) {
			// Validation errors reach the callback synchronously on the calling thread, and the
			// timeout posted above still fires later for a context that has a status handler.
			notifyCompletionHandler(completionHandler, result);
			if (mivevelContext != null) {
				mivevelContext.notifyStatusCallbackHandler("DONE");
			}
			return;
		}
		
		// Only validated requests are queued; the completion handler is passed on to NetworkHelper
		// inside the run, which is the only route to the caller here.
		executor.execute(new MivevelScriptRunnable(mivevelContext, completionHandler, scriptDebugHandler));
    }
    
    /**
     * Posted with a delay and never removed in this class, so the status handler receives
     * "TIMEOUT" once the delay elapses even when "DONE" was already sent.
     */
    private class StatusCallbackRunnable implements Runnable {
        private MivevelContext mivevelContext;
        
        StatusCallbackRunnable(MivevelContext mivevelContext) {
        	this.mivevelContext = mivevelContext;
        }
        public void run() {
        	mivevelContext.notifyStatusCallbackHandler("TIMEOUT");
        }
    }
    
    private void scheduleStatusCallbackTimeout(MivevelContext mivevelContext) {
    	if (mivevelContext.getStatusCallbackHandler() != null) {
    		// The no-argument Handler binds to the calling thread's Looper, so execute must be
    		// called from a thread that has one, such as the main thread, or this constructor
    		// throws.
    		Handler handler = new Handler();
    		handler.postDelayed(new StatusCallbackRunnable(mivevelContext), mivevelContext.statusCallbackTimeoutInMS);
    	}
    }
    
    /**
     * A null handler is skipped; background refreshes pass null on purpose.
     */
    private void notifyCompletionHandler(final ScriptCompletionHandler completionHandler, Map<String, Object> result) {
    	if (completionHandler != null) {
    		completionHandler.onComplete(result);
    	}
    }
    
    /**
     * Valid only when the cached "s" equals the current session id and "e", an epoch time in
     * milliseconds, is still in the future; with e 5000 ms after now the difference is positive
     * and the cache is kept. The map must hold "e" as a Long, since a missing key fails on
     * unboxing.
     */
    private boolean isCachedResponseValid(Map<String, Object> cachedResponse, String sessionId) {
    	long expiry = (Long)cachedResponse.get("e");
    	String s = (String)cachedResponse.get("s");

    	if (sessionId.equals(s) && ((expiry - (new Date()).getTime()) > 0)) {
    		return true;
    	}
		return false;
	}

	/**
	 * Checks run in a fixed order and the first failure wins; it writes "error" and
	 * "error_description" into result and logs the reason.
	 */
	private boolean isValidMivevelContext(MivevelContext mivevelContext, Map result) {
		if (mivevelContext == null) {
    		Log.d(TAG, "MivevelContext can not be null. Discarded Request.");
    		// Error.toString gives a value such as "{6 : Invalid Param}".
    		result.put("error", Error.INVALID_PARAM.toString());
    		result.put("error_description", "MivevelContext can not be null");
    		return false;
    	}
    	
		if (TextUtils.isEmpty(mivevelContext.getCustomerId())) {
    		Log.d(TAG, "customerId can not be empty. Discarded Request.");
    		result.put("error", Error.INVALID_CUSTOMER_ID.toString());
    		result.put("error_description", "customerId can not be empty in MivevelContext");
    		return false;
    	}
	
		if (TextUtils.isEmpty(mivevelContext.getSessionId())) {
    		Log.d(TAG, "sessionId can not be empty. Please use MivevelScript.getSessionId() if app doesn't maintain session. Discarded Request.");
    		result.put("error", Error.INVALID_PARAM.toString());
    		result.put("error_description", "sessionId can not be empty. Please use MivevelScript.getSessionId() if app doesn't maintain session");
    		return false;
    	}
	
    	if (mivevelContext.getApplicationContext() == null) {
    		Log.d(TAG, "applicationContext can not be null. Discarded Request.");
    		result.put("error", Error.INVALID_CONTEXT.toString());
    		result.put("error_description", "applicationContext can not be null in MivevelContext");
    		return false;
    	}
    	
    	return true;
	}
    
    private class MivevelScriptRunnable implements Runnable {
        private MivevelContext mivevelContext;
        private ScriptCompletionHandler scriptCompletionHandler;
        private WorkerScriptDebugHandler workerScriptDebugHandler;
        
        public MivevelScriptRunnable(MivevelContext mivevelContext,
        							  ScriptCompletionHandler scriptCompletionHandler,
                                      WorkerScriptDebugHandler scriptDebugHandler) {
        	this.mivevelContext = mivevelContext;
        	this.scriptCompletionHandler = scriptCompletionHandler;
        	this.workerScriptDebugHandler = scriptDebugHandler;
        }

		@Override
        public void run() {
		    workerScriptDebugHandler.scriptStarted("MivevelScript scriptStarted " 
		                                           + mivevelContext.getSessionId());
		    final GenericUtil genericUtil = new GenericUtil(mivevelContext.getApplicationContext(), 
		                                                    workerScriptDebugHandler);
		    final String referer = genericUtil.getHTTPReferer();
		    try {
		    	// Cookie setup is wrapped so that a failure is only reported to the debug handler
		    	// and the run goes on with whatever was already set on the context.
		    	String simSessionCookie = cookieMap.get(SIM_SESSION_KEY);
	    		if (TextUtils.isEmpty(simSessionCookie)) {
	    			simSessionCookie = UUID.randomUUID().toString();
	    		}
                mivevelContext.simSessionCookie = simSessionCookie;
                String simCookie = genericUtil.syncUUIDInSharedPref(SIM_UUID_KEY);
                mivevelContext.simCookie = simCookie;
		    } catch (Exception ex) {
		        workerScriptDebugHandler.scriptDebugMessage("MivevelScript read-cached-cookies " 
		                                                    + ex.getMessage());
		    }
		    
		    BlockingQueue<Runnable> workerQueue = new LinkedBlockingQueue<Runnable>();
		    // Ten core and ten maximum threads let up to ten workers start together; any further
		    // workers wait in the unbounded queue.
		    final ThreadPoolExecutor workerExecutor = new ThreadPoolExecutor(10, 10, 1000, TimeUnit.MILLISECONDS, workerQueue);
			try {
				ArrayList<AsyncWorker> workers = new ArrayList<AsyncWorker>();
				AsyncWorker newWorker = null;
				
				// Data Worker 0 is added first
				newWorker = new DataWorker0(mivevelContext, workerScriptDebugHandler);
				// DataWorker0 is always added and DataWorker1 is skipped in lite mode; each listed
				// extra adds its own worker, so a repeated extra adds a repeated worker.
				workers.add(newWorker);
				
				 // Add Data Worker 1 only if lite version not selected
				if (!mivevelContext.isMivevelLite()) {
					newWorker = new DataWorker1(mivevelContext, workerScriptDebugHandler);
					workers.add(newWorker);
				}
				
				// Add here the list of other worker classes based on the array of extras selected
				if (mivevelContext.getExtras() != null) {
					for (MivevelContext.Extras extra : mivevelContext.getExtras()) {
						switch (extra) {
						case LOCATION:
							newWorker = new LocationWorker(mivevelContext, workerScriptDebugHandler);
							workers.add(newWorker);
							break;
						case ACCELEROMETER:
							newWorker = new AccelerometerWorker(mivevelContext, workerScriptDebugHandler);
							workers.add(newWorker);
							break;
						case GYROSCOPE:
							newWorker = new GyroscopeWorker(mivevelContext, workerScriptDebugHandler);
							workers.add(newWorker);
							break;
						default:
						    break;
						}
					}
				}
				
				for (final AsyncWorker worker : workers) {
                    workerExecutor.execute(new Runnable() {
                        public void run() {
                            // The single permit is taken at once so that tryAcquire below blocks
                            // until the completion callback releases it, turning the asynchronous
                            // work into a wait of at most 10 seconds per worker; if work calls
                            // back synchronously, the permit is already back and tryAcquire
                            // returns immediately.
                            final Semaphore semaphore = new Semaphore(1);
                            try {
                                semaphore.acquire(); // Decrements count to 0
                            } catch (InterruptedException e) {
                                // do nothing
                            }
                            worker.work(new AsyncWorker.WorkerCompletionHandler() {
                                @Override
                                public void workerCompleted(Boolean successStatus, 
                                                            Error errorClass, 
                                                            MivevelDNA dna, 
                                                            ConcurrentHashMap<String, Object> executionErrors) {
                                    workerScriptDebugHandler.scriptDebugMessage(worker.workerIdentifier() 
                                                                                + " " 
                                                                                + "workerCompleted");
                                    NetworkHelper networkHelper = new NetworkHelper(mivevelContext, 
                                                                                    scriptCompletionHandler, 
                                                                                    workerScriptDebugHandler);
                                    // Each worker's result is uploaded on its own as soon as it
                                    // completes, then cached under the map's "_sim_si" value, not
                                    // under a UUID generated above when that entry was missing.
                                    networkHelper.upload(dna, 1, worker.getRequestType(), referer);
                                    GenericUtil genericUtil = new GenericUtil(mivevelContext.getApplicationContext(), 
                                                                              workerScriptDebugHandler);
                                    genericUtil.syncCachedDNA(cookieMap.get(SIM_SESSION_KEY), 
                                                              worker.workerIdentifier(), 
                                                              dna);
                                    semaphore.release();
                                }
                            });
                            try {
                                // Wait until the worker releases the semaphore or the timeout passes
                                semaphore.tryAcquire(10000, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                                workerScriptDebugHandler.scriptDebugMessage(worker.workerIdentifier() 
                                                                            + " " 
                                                                            + "worker" 
                                                                            + " " + "tryAcquire semaphore" 
                                                                            + " " + e.getMessage());
                            }
                        }
                    });
                }
				// shutdown lets the submitted workers finish, and awaitTermination then bounds the
				// whole run to about 10 seconds before the run is reported complete.
				workerExecutor.shutdown();
				try {
					workerExecutor.awaitTermination(10000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					workerScriptDebugHandler.scriptDebugMessage("MivevelScript workerExecutor awaitTermination " 
					                                            + mivevelContext.getSessionId());
				}
				workerScriptDebugHandler.scriptCompleted("MivevelScript scriptCompleted " 
				                                         + mivevelContext.getSessionId(), 
				                                         true, 
				                                         null);
			} catch (Exception e) {
				// Exceptions end the run silently; the finally block still runs.
				return;
			} finally {
				try {
				    // Reached only when the pool is not terminating: after a normal termination it
				    // does nothing, and after an exception before shutdown it cancels queued
				    // workers, while a pool still draining after the 10-second wait is left
				    // running.
				    if (workerExecutor != null && !workerExecutor.isTerminating())
				        workerExecutor.shutdownNow();
				} catch (Exception e) {
					// ignore
				}
				// "DONE" is sent on every exit from run, including after an exception.
				mivevelContext.notifyStatusCallbackHandler("DONE");
			}
        }
    }
    
	public static interface ScriptCompletionHandler {
		/**
		 * Receives either a validation error map, the cached response map, or whatever
		 * NetworkHelper delivers after an upload.
		 */
		public void onComplete(Map<String, Object> result);
	}
	
	protected static interface WorkerScriptDebugHandler {
		public void scriptDebugMessage(String m);
		public void scriptStarted(String m);
		public void scriptCompleted(String m, Boolean successStatus, Error error);
	}
	
	/**
	 * Each constant pairs a numeric code with a description; toString joins them as "{code :
	 * description}", the form stored under "error".
	 */
	public static enum Error {
		INVALID_CONTEXT(0, "Invalid Context"),
		INVALID_CUSTOMER_ID(1, "Invalid Customer ID"),
		REQUEST_TIMEOUT(2, "Request Timeout"),
		RUNTIME_ERROR(3, "Runtime Error"),
		SERVICE_UNAVAILABLE(4, "Service Unavailable"),
		PERMISSION_DENIED(5, "Permission Denied"),
		INVALID_PARAM(6, "Invalid Param");

		private final int errorCode;
		private final String errorDesc;

		private Error(int errorCode, String errorDesc) {
			this.errorCode = errorCode;
			this.errorDesc = errorDesc;
		}

		public String getErrorDescription() {
			return errorDesc;
		}

		public int getErrorCode() {
			return errorCode;
		}
		
		@Override
		public String toString() {
			return "{" + getErrorCode() + " : " + getErrorDescription() + "}";
		}
	}
}
