package com.mivevel.recon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import beacon.BeaconServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class MivevelScriptTest extends BeaconTestBase {

    private void setMemory(long total, long available) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = total;
        memoryInfo.availMem = available;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
    }

    @Test
    public void fullRunSendsBothWorkersAndHandsBackTheDeviceResponse() throws Exception {
        setMemory(4L << 30, 1L << 30);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        MivevelContext context = newContext();

        Map<String, Object> result = execute(context);
        assertEquals("DONE", awaitStatus());

        assertEquals(2, awaitUploads(2).size());
        BeaconServer.Upload first = uploadWith("a7");
        assertEquals("0", first.params.get("request_type"));
        assertEquals("1", uploadWith("k2").params.get("request_type"));
        assertEquals(first.deviceId, result.get("device_id"));
        assertEquals(context.getSessionId(), result.get("s"));
        assertTrue((Long) result.get("e") > System.currentTimeMillis());
        assertEquals(new JSONObject(new GenericUtil(app, null).getStringFromSharedPref("_sim_cr")).getString("device_id"),
                result.get("device_id"));
        assertEquals("acme", first.params.get("customer_id"));
        assertEquals(context.getSessionId(), first.params.get("session_id"));
        assertEquals("1.614", first.params.get("sdk_version"));
        assertEquals("1", first.params.get("client_type"));
        assertEquals("com.mivevel.recon/com.mivevel.recon/null", first.referer);

        JSONObject worker0 = new JSONObject(first.signals);
        assertEquals(first.cookies.get("_sim_uuid"), worker0.getString("a7"));
        assertEquals("robolectric", worker0.getString("i5"));

        JSONObject worker1 = signalsWith("k2");
        assertEquals(4L << 30, worker1.getLong("j6"));
        assertEquals(1L << 30, worker1.getLong("j7"));
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, worker1.getLong("k5"));
        assertEquals(300L * ShadowStatFs.BLOCK_SIZE, worker1.getLong("k6"));
        assertEquals(new File("/sys/devices/system/cpu").list((dir, name) -> name.matches("cpu[0-9]+")).length,
                worker1.getInt("k2"));
        byte[] cpuInfo = Files.readAllBytes(new File("/proc/cpuinfo").toPath());
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(cpuInfo))),
                worker1.getString("k1"));
        assertEquals(90, worker1.getInt("e8"));
        assertTrue(worker1.getBoolean("e9"));
        assertEquals("USB", worker1.getString("f1"));
        assertTrue(worker1.getBoolean("l2"));
    }

    @Test
    public void liteRunSendsOnlyDataWorker0() throws Exception {
        MivevelContext context = newContext();
        context.setMivevelLite(true);

        execute(context);
        assertEquals("DONE", awaitStatus());

        List<BeaconServer.Upload> uploads = server.uploads();
        assertEquals(1, uploads.size());
        assertEquals("0", uploads.get(0).params.get("request_type"));
        JSONObject signals = new JSONObject(uploads.get(0).signals);
        assertTrue(signals.has("a7"));
        assertFalse(signals.has("k2"));
    }

    @Test
    public void deviceIdAnswersFromTheCacheAndRefreshesAStaleOne() throws Exception {
        String deviceId = (String) getDeviceId(newContext()).get("device_id");
        assertEquals(server.uploads().get(0).deviceId, deviceId);
        awaitStatus();
        int sent = awaitUploads(2).size();

        // Same session, not expired: the cached response answers and nothing is sent.
        assertEquals(deviceId, getDeviceId(newContext()).get("device_id"));
        assertEquals(sent, server.uploads().size());

        // A new session: the cached response answers, and a run refreshes it.
        String oldSession = MivevelScript.getSessionId();
        String newSession = MivevelScript.resetSessionId();
        Map<String, Object> cached = getDeviceId(newContext());
        assertEquals(oldSession, cached.get("s"));
        assertEquals(newSession, awaitUploads(sent + 2).get(sent).params.get("session_id"));
        GenericUtil prefs = new GenericUtil(app, null);
        long end = System.currentTimeMillis() + 5000;
        while (!prefs.getStringFromSharedPref("_sim_cr").contains(newSession) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(newSession, new JSONObject(prefs.getStringFromSharedPref("_sim_cr")).getString("s"));

        // Same session but expired: answered, then refreshed.
        prefs.setStringInSharedPref("_sim_cr", new JSONObject().put("device_id", "old").put("s", newSession)
                .put("e", System.currentTimeMillis() - 1).toString());
        assertEquals("old", getDeviceId(newContext()).get("device_id"));
        awaitUploads(sent + 4);
    }

    @Test
    public void invalidInputReachesTheHandlerAndSendsNothing() throws Exception {
        assertEquals(MivevelScript.Error.INVALID_PARAM.toString(), execute(null).get("error"));
        assertEquals("MivevelContext can not be null", getDeviceId(null).get("error_description"));

        MivevelContext noCustomer = newContext();
        noCustomer.setCustomerId("");
        assertEquals(MivevelScript.Error.INVALID_CUSTOMER_ID.toString(), execute(noCustomer).get("error"));

        MivevelContext noSession = newContext();
        noSession.setSessionId("");
        assertTrue(((String) execute(noSession).get("error_description")).startsWith("sessionId can not be empty"));

        MivevelContext noApplication = newContext();
        noApplication.setApplicationContext(null);
        assertEquals(MivevelScript.Error.INVALID_CONTEXT.toString(), execute(noApplication).get("error"));
        assertEquals("DONE", awaitStatus());

        Thread.sleep(200);
        assertTrue(server.uploads().isEmpty());
    }

    @Test
    public void sessionIdStaysUntilReset() {
        String session = MivevelScript.getSessionId();
        assertEquals(session, MivevelScript.getSessionId());
        String reset = MivevelScript.resetSessionId();
        assertNotEquals(session, reset);
        assertEquals(reset, MivevelScript.getSessionId());
    }

    @Test
    public void statusCallbackSaysDoneOrTimeoutFirst() throws Exception {
        MivevelContext lite = newContext();
        lite.setMivevelLite(true);
        execute(lite);
        Map<String, Object> done = poll(statuses);
        assertEquals("DONE", done.get("status"));
        assertTrue((Long) done.get("time_taken_in_ms") >= 0);

        MivevelContext slow = newContext();
        slow.setMivevelLite(true);
        slow.setStatusCallbackHandler(statuses::add, 1);
        MivevelScript.getInstance().execute(slow, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals("TIMEOUT", awaitStatus());
        awaitUploads(2);
        Thread.sleep(200);
        assertTrue(statuses.isEmpty());
    }

    @Test
    public void nextRunOfTheSessionTakesCacheEligibleSignalsFromTheCache() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            setMemory(4L << 30, 1L << 30);
            execute(newContext());
            awaitStatus();

            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            setMemory(8L << 30, 2L << 30);
            execute(newContext());
            awaitStatus();
            awaitUploads(4);
            assertEquals(330, signalsWith("a7").getLong("q5"));
            JSONObject worker1 = signalsWith("k2");
            assertEquals(4L << 30, worker1.getLong("j6"));
            assertEquals(2L << 30, worker1.getLong("j7"));

            // A new app process has no session cookie, so it reads afresh.
            MivevelScript.cookieMap.clear();
            execute(newContext());
            awaitStatus();
            awaitUploads(6);
            assertEquals(0, signalsWith("a7").getLong("q5"));
            assertEquals(8L << 30, signalsWith("k2").getLong("j6"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void serverTroubleReachesTheHandlerAsAnError() throws Exception {
        MivevelContext notFound = newContext();
        notFound.setMivevelLite(true);
        notFound.setRequestEndpoint(server.url().replace("/b", "/none"));
        assertEquals(MivevelScript.Error.SERVICE_UNAVAILABLE.toString(), execute(notFound).get("error"));

        MivevelContext malformed = newContext();
        malformed.setMivevelLite(true);
        malformed.setRequestEndpoint("no scheme");
        assertEquals(MivevelScript.Error.RUNTIME_ERROR.toString(), execute(malformed).get("error"));

        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            MivevelContext noAnswer = newContext();
            noAnswer.setMivevelLite(true);
            noAnswer.setRequestEndpoint("http://127.0.0.1:" + silent.getLocalPort() + "/b");
            assertEquals(MivevelScript.Error.REQUEST_TIMEOUT.toString(), execute(noAnswer).get("error"));
        }

        server.stop();
        MivevelContext down = newContext();
        down.setMivevelLite(true);
        Map<String, Object> result = execute(down);
        assertEquals(MivevelScript.Error.SERVICE_UNAVAILABLE.toString(), result.get("error"));
        assertFalse(result.containsKey("device_id"));
    }
}
