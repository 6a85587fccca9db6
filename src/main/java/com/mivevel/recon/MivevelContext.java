package com.mivevel.recon;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all the objects that are required to pass around all
 * methods during the execution of MivevelScript
 */
public class MivevelContext {

    /**
     * Interface which needs to be implemented by the user to get the
     * resultant response map from SDK
     */
    public interface ScriptStatusCallbackHandler {
        void onComplete(Map<String, Object> response);
    }

    /**
     * List of extras that can be sent along with the event
     */
    public enum Extras {
        LOCATION,
        ACCELEROMETER,
        GYROSCOPE
    }

    protected static final String DEFAULT_BEACON_SERVER_URL = "https://b-$$zone$$.beacon-service.example/b";

    /**
     * SDK version
     */
    protected final float sdkVersion = 1.614f;

    /**
     * Current application context on which the script is running
     */
    private Context applicationContext;

    /**
     * Customer id
     */
    private String customerId;

    /**
     * Current session id, if the user wants to send at the beginning itself
     */
    private String sessionId;

    /**
     * Current session cookie
     */
    protected String simSessionCookie;

    /**
     * Current user cookie to identify the user across multiple sessions
     */
    protected String simCookie;

    /**
     * Current User id which is used to identify the user for the customer
     */
    private String userId;

    /**
     * Metadata which user wants to send along with the request
     */
    private Map<String, String> metadata;

    /**
     * End point to where the event has to be sent to.
     * When set, this overrides the zone specific endpoint.
     */
    private String requestEndpoint;

    /**
     * Event types to send
     */
    private String eventTypes;

    /**
     * Zone which affects the output endpoint
     */
    private String zone = "us";

    /**
     * User defined sub customer id for the transaction
     */
    private String transactionSubCustomerId;

    /**
     * Transaction information as a string; takes precedence over the transaction entries
     */
    private String transactionInfo;
    private JSONArray transactionEntries;

    /**
     * Touch events captured
     */
    private List<MivevelTouchEvent> touchEvents;
    /**
     * array of extras to be sent for additional signals
     */
    private Extras[] extras;

    /**
     * Is this only for lite users
     */
    private boolean mivevelLite = false;

    /**
     * Start timestamp used for computing time taken to return the output from the time script is called
     */
    protected long startTimestamp;

    private ScriptStatusCallbackHandler statusCallbackHandler;
    protected boolean statusCallbackDone;
    /**
     * Default callback timeout of 10 seconds, replaced by the two-argument
     * setStatusCallbackHandler.
     */
    protected long statusCallbackTimeoutInMS = 10000;

    public MivevelContext() {
        // Taken when the context is created; notifyStatusCallbackHandler measures time_taken_in_ms
        // from here.
        startTimestamp = new Date().getTime();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public String getRequestEndpoint() {
        return requestEndpoint;
    }

    public void setRequestEndpoint(String requestEndpoint) {
        this.requestEndpoint = requestEndpoint;
    }

    public String getEventTypes() {
        return eventTypes;
    }

    public void setEventTypes(String eventTypes) {
        this.eventTypes = eventTypes;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getTransactionSubCustomerId() {
        return transactionSubCustomerId;
    }

    public void setTransactionSubCustomerId(String transactionSubCustomerId) {
        this.transactionSubCustomerId = transactionSubCustomerId;
    }

    public String getTransactionInfo() {
        // A string set with setTransactionInfo hides every entry added through
        // addTransactionEntry.
        if(transactionInfo != null){
            return transactionInfo;
        }
        else if (transactionEntries != null){
            return transactionEntries.toString();
        }
        return null;
    }

    public void setTransactionInfo(String transactionInfo) {
        this.transactionInfo = transactionInfo;
    }

    public void addTransactionEntry(String entity, String id, Map<String, Object> fields) throws JSONException {
        // Entries accumulate in call order; adding the same entity and id twice produces two
        // entries.
        if(transactionEntries == null){
            transactionEntries = new JSONArray();
        }
        JSONObject transactionEntry = new JSONObject();
        transactionEntry.put("entity", entity);
        transactionEntry.put("id", id);
        // A null field map is sent as an empty object rather than left out.
        if(fields == null){
            fields = new HashMap<String, Object>();
        }
        transactionEntry.put("fields", new JSONObject(fields));
        transactionEntries.put(transactionEntry);
    }

    public Extras[] getExtras() {
        return extras;
    }

    public void setExtras(Extras[] extras) {
        this.extras = extras;
    }
    public List<MivevelTouchEvent> getTouchEvents() {
        return touchEvents;
    }

    public void setTouchEvents(List<MivevelTouchEvent> touchEvents) {
        this.touchEvents = touchEvents;
    }

    public ScriptStatusCallbackHandler getStatusCallbackHandler() {
        return statusCallbackHandler;
    }

    public void setStatusCallbackHandler(ScriptStatusCallbackHandler statusHandler) {
        this.statusCallbackHandler = statusHandler;
    }

    public void setStatusCallbackHandler(ScriptStatusCallbackHandler statusHandler, long statusCallbackTimeoutInMS) {
        this.statusCallbackHandler = statusHandler;
        this.statusCallbackTimeoutInMS = statusCallbackTimeoutInMS;
    }

    protected String getBaseUrl() {
        String endpoint = DEFAULT_BEACON_SERVER_URL;
        // An explicit endpoint wins over any zone; zones shorter than two characters fall back to
        // "us".
        if (!TextUtils.isEmpty(getRequestEndpoint())) {
            endpoint = getRequestEndpoint();
        } else if (!TextUtils.isEmpty(getZone()) && getZone().length() >= 2) {
            // Only the first $$zone$$ placeholder is replaced; a zone of "eu" gives the beacon
            // host for eu.
            endpoint = endpoint.replaceFirst("\\$\\$zone\\$\\$", getZone());
        } else {
            endpoint = endpoint.replaceFirst("\\$\\$zone\\$\\$", "us");
        }
        return endpoint;
    }

    protected synchronized void notifyStatusCallbackHandler(String status) {
        // The callback fires at most once per context; the flag and the synchronized method stop a
        // second status from a racing thread.
        if (getStatusCallbackHandler() != null && !statusCallbackDone){
            statusCallbackDone = true;
            Map<String, Object> response = new HashMap<>();
            response.put("status", status);
            // Elapsed time is measured from context construction, so a context created well before
            // the script runs reports a larger value.
            response.put("time_taken_in_ms", (new Date().getTime() - startTimestamp));
            getStatusCallbackHandler().onComplete(response);
        }
    }

    public boolean isMivevelLite() {
        return mivevelLite;
    }

    public void setMivevelLite(boolean mivevelLite) {
        this.mivevelLite = mivevelLite;
    }
}
