package com.mivevel.recon;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * *
 * DataWorker0 is to retrieve general device configuration and other data 
 * 
 */
class DataWorker0 extends AsyncWorker {

	protected final int requestType = 0;
	private GenericUtil genericUtil;
	private Context context;
	private MivevelContext mivevelContext;
	private final String SIM_SESSION_KEY = "_sim_si";
	private final String SIM_UUID_KEY = "_sim_uuid";

	private WorkerCompletionHandler workerCompletionHandler;

	/**
	 * Instantiates a new data worker0
	 *
	 * @param mivevelContext   the mivevel context
	 * @param scriptDebugHandler the script debug handler
	 */
	public DataWorker0(MivevelContext mivevelContext, MivevelScript.WorkerScriptDebugHandler scriptDebugHandler) {
		super(scriptDebugHandler);
		this.mivevelContext = mivevelContext; 
		context = mivevelContext.getApplicationContext();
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
	 * data-worker-0
	 */
	/* (non-Javadoc)
	 * @see com.mivevel.recon.AsyncWorker#workerIdentifier()
	 */
	String workerIdentifier(){
		return "data-worker-0";
	}

	/**
	 * Synchronously collect non-sensory data from various sources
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

			// Set transaction and user data to DNA
			dna.addEntry("t1", mivevelContext.getTransactionSubCustomerId(), false);
			dna.addEntry("t2", mivevelContext.getTransactionInfo(), false);
			dna.addEntry("a2", mivevelContext.getUserId(), false);

			// Set Metadata to DNA
			dna.addEntry("a3", mivevelContext.getMetadata(), false);		

			// Set application label to DNA
			dna.addEntry("a6", genericUtil.getApplicationLabel(), true);

			// Set app version to DNA
			dna.addEntry("s7", genericUtil.getApplicationVersionName(), false);

			dna.addEntry("a7", genericUtil.syncUUIDInSharedPref(SIM_UUID_KEY), false);

			// Set Root check to DNA
			dna.addEntry("a9", genericUtil.isDeviceRooted(previousData), true);

			//Set Emulator check res to DNA
			dna.addEntry("b1", genericUtil.isDeviceEmulator(previousData), true);

			//set android id to DNA
			dna.addEntry("b2", 
					genericUtil.getStringValueForSettings(android.provider.Settings.Secure.ANDROID_ID, "", 2), false);

			// Set GSF 
			dna.addEntry("b3", genericUtil.getGSFId(previousData), true);

			// Collect Telephony data points and add to DNA 
			genericUtil.collectTelephonyData(dna);

			// Collect Connectivity data points and add to DNA
			genericUtil.collectConnectivityData(dna);

			// Collect WIFI data points and add to DNA
			genericUtil.collectWifiData(dna, previousData);

			//set ip-address 
			dna.addEntry("d6", genericUtil.getDeviceIpAddress(), false);

			// Collect display data and add to DNA
			genericUtil.collectDisplayData(dna);			

			try{
				// Set build properties to DNA
				dna.addEntry("h5", Build.BOARD, false); 
				dna.addEntry("h6", Build.BOOTLOADER, false);
				dna.addEntry("h7", Build.BRAND,false);
				dna.addEntry("h8", Build.DEVICE, false); 
				dna.addEntry("h9", Build.DISPLAY, false);
				dna.addEntry("i1", Build.HARDWARE, false);
				dna.addEntry("i2", Build.HOST, false); 
				dna.addEntry("i3", Build.ID, false); 
				dna.addEntry("i4", Build.MANUFACTURER, false); 
				dna.addEntry("i5", Build.MODEL, false); 
				dna.addEntry("i6", Build.PRODUCT, false);	        		
				dna.addEntry("i7", Build.getRadioVersion(), false);

				if (Build.VERSION.SDK_INT < 26 ) 
					dna.addEntry("i8", Build.SERIAL, false);
				else 
					if (genericUtil.isPermissionGranted("android.permission.READ_PHONE_STATE"))
						dna.addEntry("i8", Build.getSerial(), false);

				dna.addEntry("i9", Build.TYPE, false); 
				dna.addEntry("j1", Build.TAGS, false);						

				// set abi to DNA
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
					if(Build.SUPPORTED_ABIS != null)
						dna.addEntry("j2", new JSONArray(Build.SUPPORTED_ABIS), false);

				dna.addEntry("j3", Build.TIME, false); 
				dna.addEntry("j4", Build.VERSION.SDK_INT, false); 
				dna.addEntry("j5", Build.VERSION.CODENAME, false); 

				dna.addEntry("s5", System.getProperty("os.arch"), false);
				dna.addEntry("s6", System.getProperty("os.name"), false);

			}catch(Exception e) {
				logDebugMessage( workerIdentifier() + " " + "build-properties" + " " + e.getMessage());	
			}		

			dna.addEntry("o8", TimeUnit.MINUTES.convert(SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS), false);  
			dna.addEntry("q5", genericUtil.getTimeZoneOffset(previousData), true);    

			dna.addEntry("s4", genericUtil.getFbAttributionId(previousData), true);

			// set touch event data here
			if(mivevelContext.getTouchEvents() != null && mivevelContext.getTouchEvents().size() > 0){
				JSONArray touchEvents = new JSONArray();
				for(MivevelTouchEvent motionEvent: mivevelContext.getTouchEvents())
					touchEvents.put(motionEvent.toString());

				dna.addEntry("s8", touchEvents, false);			
			}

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
