package com.mivevel.recon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class ExtrasTest extends BeaconTestBase {

    private static Location fix(String provider, double latitude, double longitude, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    private Sensor addSensor(ShadowSensorManager sensors, int type, String name) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setName(name);
        sensors.addSensor(sensor);
        return sensor;
    }

    @Test
    public void extrasSendTheirReadings() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = addSensor(sensors, Sensor.TYPE_ACCELEROMETER, "accel-1");
        Sensor gyroscope = addSensor(sensors, Sensor.TYPE_GYROSCOPE, "gyro-1");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 1.5, 2.5, 30f, 1000));
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 12.5, 77.25, 8f, 2000));
        MivevelContext context = newContext();
        context.setMivevelLite(true);
        context.setExtras(new MivevelContext.Extras[] {
                MivevelContext.Extras.ACCELEROMETER, MivevelContext.Extras.GYROSCOPE, MivevelContext.Extras.LOCATION });

        execute(context);
        long end = System.currentTimeMillis() + 5000;
        while (sensors.getListeners().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {1, 2, 3}).setTimestamp(1000).build(), accelerometer);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[] {4, 5, 6}).setTimestamp(2000).build(), gyroscope);
        assertEquals("DONE", awaitStatus());
        awaitUploads(4);

        JSONObject location = signalsWith("g1");
        assertEquals(12.5, location.getDouble("g1"), 0);
        assertEquals(77.25, location.getDouble("g2"), 0);
        assertEquals(8.0, location.getDouble("g3"), 0);
        assertEquals("accel-1", signalsWith("g4").getString("g4"));
        assertEquals("[[1000,1,2,3]]", reading(signalsWith("g8").getJSONArray("g8")));
        JSONObject gyro = signalsWith("g9");
        assertEquals("gyro-1", gyro.getString("g9"));
        assertEquals("[[2000,4,5,6]]", reading(gyro.getJSONArray("h4")));
        assertFalse(gyro.has("g8"));
    }

    private static String reading(JSONArray readings) {
        return readings.toString().replace(".0", "");
    }

    private MivevelScript.Error workError(AsyncWorker worker) {
        AtomicReference<MivevelScript.Error> error = new AtomicReference<>();
        worker.work((status, workerError, dna, executionErrors) -> error.set(workerError));
        return error.get();
    }

    @Test
    public void workersWithoutTheirSourceWrapUpWithAnError() {
        MivevelContext context = newContext();
        assertSame(MivevelScript.Error.SERVICE_UNAVAILABLE, workError(new GyroscopeWorker(context, null)));
        assertSame(MivevelScript.Error.SERVICE_UNAVAILABLE, workError(new LocationWorker(context, null)));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        assertSame(MivevelScript.Error.PERMISSION_DENIED, workError(new LocationWorker(context, null)));
    }
}
