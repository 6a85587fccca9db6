package com.mivevel.recon;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It holds the information which has been gathered by various async tasks.
 * It holds the information categorising them between cacheEligible and transient information.
 * Provides method to merge two different dna objects
 * Provides the method to create a JSONobject out of the dna or use only cacheEligibleSignals
 * While adding an entry, one can mention whether the information added to the given key is cache eligible or not.
 */
class MivevelDNA {
    private final String TAG = "sdk-dna";
    private MivevelScript.WorkerScriptDebugHandler scriptDebugHandler;
    private JSONObject cacheEligibleSignals;
    private JSONObject transientSignals;

    public MivevelDNA(MivevelScript.WorkerScriptDebugHandler scriptDebugHandler) {
        this.scriptDebugHandler = scriptDebugHandler;
        cacheEligibleSignals = new JSONObject();
        transientSignals = new JSONObject();
    }

    /**
     * Adds the information gathered from the async tasks done on the device.
     * Null keys or values are ignored.
     *
     * @param fieldName key of the signal
     * @param value value of the signal
     * @param isCacheEligible whether the signal should be cached
     */
    public void addEntry(String fieldName, Object value, boolean isCacheEligible) {
        // Null keys or values are dropped silently, so a failed signal leaves no key at all.
        if (fieldName == null || value == null) {
            return;
        }
        try {
            if (isCacheEligible) {
                cacheEligibleSignals.put(fieldName, value);
            } else {
                transientSignals.put(fieldName, value);
            }
        } catch (JSONException e) {
            scriptDebugHandler.scriptDebugMessage(TAG + " addEntry " + e.getMessage());
        }
    }

    public Object getValue(String fieldName) {
        // Cache eligible signals are checked first, so a key present in both maps returns the
        // cache eligible value.
        Object o = cacheEligibleSignals.opt(fieldName);
        if (o == null) {
            o = transientSignals.opt(fieldName);
        }
        return o;
    }

    /**
     * A key stored in both maps is counted twice.
     */
    public int length() {
        int len = 0;
        if (cacheEligibleSignals != null) {
            len += cacheEligibleSignals.length();
        }
        if (transientSignals != null) {
            len += transientSignals.length();
        }
        return len;
    }

    public void mergeDNA(MivevelDNA other) {
        Iterator<String> it = other.cacheEligibleSignals.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                // Entries from other overwrite same-named entries here; putOpt skips null values.
                this.cacheEligibleSignals.putOpt(key, other.cacheEligibleSignals.opt(key));
            } catch (JSONException e) {
                scriptDebugHandler.scriptDebugMessage(TAG + " mergeDNA " + e.getMessage());
            }
        }
        it = other.transientSignals.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                this.transientSignals.putOpt(key, other.transientSignals.opt(key));
            } catch (JSONException e) {
                scriptDebugHandler.scriptDebugMessage(TAG + " mergeDNA " + e.getMessage());
            }
        }
    }

    /**
     * Jsonobject of DNA could be retrieved.
     *
     * @param onlyCacheEligible whether only the cache eligible signals are returned
     * @return the cache eligible signals, or a new object with all signals merged
     */
    public JSONObject createJSONObject(boolean onlyCacheEligible) {
        if (onlyCacheEligible) {
            // Returns the live internal object, so changes made by the caller alter this DNA.
            return cacheEligibleSignals;
        }
        JSONObject json = new JSONObject();
        Iterator<String> it = cacheEligibleSignals.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                json.putOpt(key, cacheEligibleSignals.opt(key));
            } catch (JSONException e) {
                scriptDebugHandler.scriptDebugMessage(TAG + " createJSONObject " + e.getMessage());
            }
        }
        it = transientSignals.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                // Transient values are written after cache eligible ones, so on a shared key the
                // transient value wins in the merged output.
                json.putOpt(key, transientSignals.opt(key));
            } catch (JSONException e) {
                scriptDebugHandler.scriptDebugMessage(TAG + " createJSONObject " + e.getMessage());
            }
        }
        return json;
    }
}
