package com.mivevel.recon;

import org.json.JSONObject;

/**
 * *
 * DataWorker1 is to retrieve device specs, installed apps' roles and user settings
 * 
 */
class DataWorker1 extends AsyncWorker {

	protected final int requestType = 1;
	private GenericUtil genericUtil;
	private final String SIM_SESSION_KEY = "_sim_si";

	private WorkerCompletionHandler workerCompletionHandler;

	/**
	 * Instantiates a new data worker1
	 *
	 * @param mivevelContext   the mivevel context
	 * @param scriptDebugHandler the script debug handler
	 */
	public DataWorker1(MivevelContext mivevelContext, MivevelScript.WorkerScriptDebugHandler scriptDebugHandler) {
		super(scriptDebugHandler);
		genericUtil = new GenericUtil(mivevelContext.getApplicationContext(), scriptDebugHandler); 
	}

	/* (non-Javadoc)
	 * @see com.mivevel.recon.AsyncWorker#getRequestType()
	 */
	@Override
	int getRequestType() {
		return requestType;
	}	

	/**
	 * data-worker-1
	 */
	/* (non-Javadoc)
	 * @see com.mivevel.recon.AsyncWorker#workerIdentifier()
	 */
	String workerIdentifier(){
		return "data-worker-1";
	}

	/**
	 * Synchronously collect non-sensory data that DataWorker0 leaves out
	 *
	 * @param workerCompletionHandler the worker completion handler
	 */
	/* (non-Javadoc)
	 * @see com.mivevel.recon.AsyncWorker#work(com.mivevel.recon.AsyncWorker.WorkerCompletionHandler)
	 */
	void work(WorkerCompletionHandler workerCompletionHandler) {

		this.workerCompletionHandler = workerCompletionHandler;
		// Read previous configuration data from SESSIONID
		JSONObject previousData = null;
		try{
			try{
				previousData = genericUtil.readCachedDNA(MivevelScript.cookieMap.get(SIM_SESSION_KEY), workerIdentifier());
			} catch(Exception e) { 
				logDebugMessage( workerIdentifier() + " " + "read-cached-dna" + " " + e.getMessage());    		
			}

			genericUtil.collectBatteryData(dna);
			genericUtil.collectBluetoothData(dna);
			dna.addEntry("f8", genericUtil.getConfiguredAccounts(previousData), true);
			genericUtil.collectSpecsData(dna, previousData);
			genericUtil.collectRingtonesData(dna, previousData);
			genericUtil.collectInstalledLaunchersMeta(dna, previousData);
			genericUtil.collectInstalledBrowsersMeta(dna, previousData);
			genericUtil.collectInstalledMessagingMeta(dna, previousData);
			genericUtil.collectInstalledCallingMeta(dna, previousData);
			genericUtil.collectInstalledIMEMeta(dna, previousData);
			genericUtil.collectLiveWallpaperMeta(dna, previousData);
			dna.addEntry("q6", genericUtil.getDefaultFontSizeinPixels(previousData), true);
			dna.addEntry("s2", genericUtil.getInstallerPackageName(previousData), true);
			genericUtil.collectUserSettingsMeta(dna, previousData);

		} catch(Exception e) {
			logDebugMessage( workerIdentifier() + " " + "work" + " " + e.getMessage());
		}

		wrapUpWorker(true, null);
	}

	/**
	 * wrap-up any ongoing tasks here
	 *
	 * @param workerStatus the worker status
	 * @param workerError the worker error
	 */
	/* (non-Javadoc)
	 * @see com.mivevel.recon.AsyncWorker#wrapUpWorker(java.lang.Boolean, com.mivevel.recon.MivevelScript.Error)
	 */
	void wrapUpWorker(Boolean workerStatus, MivevelScript.Error workerError) {
		workerCompletionHandler.workerCompleted(workerStatus, workerError, dna,
				executionErrors); 
	}
}
