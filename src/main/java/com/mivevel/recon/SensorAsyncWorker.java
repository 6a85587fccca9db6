package com.mivevel.recon;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Abstract class to handle async workers of type sensors worker
 * Handles necessary sensor events
 *
 */
abstract class SensorAsyncWorker extends AsyncWorker implements SensorEventListener {
    private Context context;
    protected final long SAMPLING_TIME_NANOSECONDS = 500000000L;  // 0.5 sec in nano seconds
    protected long lastReadingTime;
    protected final int requestType = Sensor.TYPE_ACCELEROMETER;
    protected SensorManager sensorManager;
    protected JSONArray sensorData;
    protected ScheduledExecutorService wrapUpSchedulerService;
    protected AsyncWorker.WorkerCompletionHandler workerCompletionHandler;

    /**
     * Creates SensorAsyncWorker and obtains the sensor manager
     * @param mivevelContext Context holding the application context
     * @param scriptDebugHandler Script debug handler
     */
    public SensorAsyncWorker(MivevelContext mivevelContext, MivevelScript.WorkerScriptDebugHandler scriptDebugHandler){
        super(scriptDebugHandler);
        context = mivevelContext.getApplicationContext();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Returns request type
     * @return request type of sensor workers
     */
    @Override
    protected int getRequestType() {
        return requestType;
    }

    /**
     * Used to schedule worker to wrap up after a timeout of 8 seconds
     */
    protected void scheduleWrapUp(){
        try {
            wrapUpSchedulerService = Executors.newSingleThreadScheduledExecutor();
            wrapUpSchedulerService.schedule(new Runnable() {
                @Override
                public void run() {
                    // Runs on the scheduler thread, not the thread that started the worker.
                    wrapUpWorker(true, null);
                }
            }, 8, TimeUnit.SECONDS);

        } catch (Exception e) {
        }

        // shutdown() here lets the already scheduled wrap-up still run after 8 seconds while
        // refusing new tasks and letting the thread end afterwards.
        try {
            if (wrapUpSchedulerService != null) {
                wrapUpSchedulerService.shutdown();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Registers sensor event listener
     * @param sensor Sensor for which event listener to be registered
     */
    protected void registerSensorEventListener(Sensor sensor){
        // Registration is against this listener, so the single unregisterListener(this) call
        // removes it from every sensor it was added to.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Unregisters sensor event listener
     */
    protected void unregisterSensorEventListener(){
        sensorManager.unregisterListener(this);
    }

    /**
     * Handling sensor changed event, storing at most one reading per sampling interval
     * @param event SensorEvent with timestamp and sensor values
     */
    public void onSensorChanged(SensorEvent event) {
        // The first reading is always kept; after that a reading is kept only when more than 0.5 s
        // has passed, so events at 0.1 s spacing store about every sixth one.
        if (lastReadingTime == 0L ||
                (lastReadingTime > 0L && event.timestamp - lastReadingTime > SAMPLING_TIME_NANOSECONDS)) {
            lastReadingTime = event.timestamp;
            try {
                JSONArray sensorDataReading = new JSONArray();
                // Each stored reading is [timestamp in ns, x, y, z]; sensorData must already be
                // set by the subclass or this line throws.
                sensorDataReading.put(0, event.timestamp);
                sensorDataReading.put(1, event.values[0]);
                sensorDataReading.put(2, event.values[1]);
                sensorDataReading.put(3, event.values[2]);
                sensorData.put(sensorDataReading);
            }catch (JSONException e){
                logDebugMessage(new StringBuilder().append(workerIdentifier()).append(" ").append("onSensorChanged").append(" ").append(e.getMessage()).toString());
            }
        }
    }

    /**
     * Handling sensor accuracy changed event
     * @param sensor Sensor whose accuracy changed
     * @param accuracy Accuracy
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
