package com.mivevel.recon;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The Class LocationWorker: adds the newest last known fix of the enabled providers.
 */
class LocationWorker extends AsyncWorker {

	protected final int requestType = 1;
	private Context context;
	private GenericUtil genericUtil;
	private WorkerCompletionHandler workerCompletionHandler;

	/**
	 * Instantiates a new location worker.
	 *
	 * @param mivevelContext   the mivevel context
	 * @param scriptDebugHandler the script debug handler
	 */
	public LocationWorker(MivevelContext mivevelContext, MivevelScript.WorkerScriptDebugHandler scriptDebugHandler) {
		super(scriptDebugHandler);
		context = mivevelContext.getApplicationContext();
		genericUtil = new GenericUtil(context, scriptDebugHandler);
	}

	@Override
	int getRequestType() {
		return requestType;
	}

	/**
	 * location-worker
	 */
	String workerIdentifier(){
		return "location-worker";
	}

	/**
	 * Reads the last known locations and keeps the newest
	 *
	 * @param workerCompletionHandler the worker completion handler
	 */
	void work(WorkerCompletionHandler workerCompletionHandler){
		this.workerCompletionHandler = workerCompletionHandler;

		if (!genericUtil.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)
				&& !genericUtil.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			wrapUpWorker(false, MivevelScript.Error.PERMISSION_DENIED);
			return;
		}

		Location newest = null;
		try {
			LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : mgr.getProviders(true)) {
				Location location = mgr.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
		} catch (Exception e) {
			logDebugMessage(workerIdentifier() + " " + "work" + " " + e.getMessage());
		}

		if (newest == null) {
			wrapUpWorker(false, MivevelScript.Error.SERVICE_UNAVAILABLE);
			return;
		}
		dna.addEntry("g1", newest.getLatitude(), false);
		dna.addEntry("g2", newest.getLongitude(), false);
		dna.addEntry("g3", newest.getAccuracy(), false);
		wrapUpWorker(true, null);
	}

	/**
	 * wrap-up any ongoing tasks here
	 *
	 * @param workerStatus the worker status
	 * @param workerError the worker error
	 */
	void wrapUpWorker(Boolean workerStatus, MivevelScript.Error workerError){
		workerCompletionHandler.workerCompleted(workerStatus, workerError, dna, executionErrors);
	}
}
