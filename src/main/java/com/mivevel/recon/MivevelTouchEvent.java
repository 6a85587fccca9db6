/*
 * Holds one touch sample with its timestamp, action code, raw screen coordinates and pressure, and
 * turns it into a compact JSON string whose keys are single letters.
 */
package com.mivevel.recon;

import org.json.JSONException;
import org.json.JSONObject;

public class MivevelTouchEvent {
	protected long timestamp;
	protected int action;
	protected float rawX; 
	protected float rawY; 
	protected float pressure;
	
	public MivevelTouchEvent(
	        long timestamp, 
	        int action, 
	        float rawX, 
	        float rawY, 
	        float pressure) {
		this.timestamp = timestamp;
		this.action = action;
		this.rawX = rawX;
		this.rawY = rawY;
		this.pressure = pressure;
	}

	/**
	 * A non-finite coordinate or pressure makes putOpt throw; the exception is swallowed, so that
	 * key and every key after it are missing.
	 */
	@Override
	public String toString() {
		JSONObject motionEventJson = new JSONObject();
		try {            
			motionEventJson.putOpt("t", timestamp);
			motionEventJson.putOpt("a", action);
			motionEventJson.putOpt("x", rawX);
			motionEventJson.putOpt("y", rawY);
			motionEventJson.putOpt("p", pressure);
		} catch (JSONException ex) {}
		return motionEventJson.toString();
	}
}
