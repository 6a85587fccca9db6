package com.mivevel.recon;

import android.hardware.Sensor;

import org.json.JSONArray;

/**
 * The Class GyroscopeWorker.
 */
class GyroscopeWorker extends SensorAsyncWorker {

	/**
	 * Instantiates a new gyroscope worker.
	 *
	 * @param mivevelContext   the mivevel context
	 * @param scriptDebugHandler the script debug handler
	 */
	public GyroscopeWorker(MivevelContext mivevelContext, MivevelScript.WorkerScriptDebugHandler scriptDebugHandler) {
		super(mivevelContext, scriptDebugHandler);
	}

	/**
	 * gyroscope-worker
	 */
	/* (non-Javadoc)
	 * @see com.mivevel.recon.AsyncWorker#workerIdentifier()
	 */
	String workerIdentifier(){
		return "gyroscope-worker";
	}

	/**
	 * Gyroscope sensor implementation:
	 * records the sensor details, registers the listener and schedules wrap-up
	 *
	 * @param workerCompletionHandler the worker completion handler
	 */
	/* (non-Javadoc)
	 * @see com.mivevel.recon.AsyncWorker#work(com.mivevel.recon.AsyncWorker.WorkerCompletionHandler)
	 */
	void work(WorkerCompletionHandler workerCompletionHandler){
		super.workerCompletionHandler = workerCompletionHandler;

		try{
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

			if(sensor != null)
			{
				sensorData = new JSONArray();
				dna.addEntry("g9", sensor.getName(), true);
				dna.addEntry("h1", sensor.getVendor(), true);
				dna.addEntry("h2", sensor.getPower(), true);
				dna.addEntry("h3", sensor.getVersion(), true);

				registerSensorEventListener(sensor);
				scheduleWrapUp();
			}else{
				wrapUpWorker(false, MivevelScript.Error.SERVICE_UNAVAILABLE);				
			}
		}catch(Exception e){
			wrapUpWorker(false, MivevelScript.Error.SERVICE_UNAVAILABLE);	
		}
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
	void wrapUpWorker(Boolean workerStatus, MivevelScript.Error workerError){
		if(sensorData != null && sensorData.length()>0){
			dna.addEntry("h4", sensorData, false);
		}

		unregisterSensorEventListener();
		super.workerCompletionHandler.workerCompleted(workerStatus, workerError, dna, executionErrors);
	}
}
