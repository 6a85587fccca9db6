package com.mivevel.recon;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import beacon.BeaconServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the library as an app would, against the beacon server stand-in on a free local port. */
@RunWith(RobolectricTestRunner.class)
public abstract class BeaconTestBase {

    protected Application app;
    protected BeaconServer server;
    protected final BlockingQueue<Map<String, Object>> statuses = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test is a fresh app process: no session cookie from an earlier one.
        MivevelScript.cookieMap.clear();
        server = new BeaconServer(0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MivevelContext newContext() {
        MivevelContext context = new MivevelContext();
        context.setApplicationContext(app);
        context.setCustomerId("acme");
        context.setSessionId(MivevelScript.getSessionId());
        context.setRequestEndpoint(server.url());
        context.setStatusCallbackHandler(statuses::add);
        return context;
    }

    protected Map<String, Object> execute(MivevelContext context) throws InterruptedException {
        BlockingQueue<Map<String, Object>> results = new LinkedBlockingQueue<>();
        MivevelScript.getInstance().execute(context, results::add);
        return poll(results);
    }

    protected Map<String, Object> getDeviceId(MivevelContext context) throws InterruptedException {
        BlockingQueue<Map<String, Object>> results = new LinkedBlockingQueue<>();
        MivevelScript.getInstance().getDeviceId(context, results::add);
        return poll(results);
    }

    protected static Map<String, Object> poll(BlockingQueue<Map<String, Object>> queue) throws InterruptedException {
        Map<String, Object> answer = queue.poll(30, TimeUnit.SECONDS);
        assertNotNull("no answer in time", answer);
        return answer;
    }

    /** Waits for the status of the run that the last context started. */
    protected Object awaitStatus() throws InterruptedException {
        return poll(statuses).get("status");
    }

    protected List<BeaconServer.Upload> awaitUploads(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (server.uploads().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<BeaconServer.Upload> uploads = server.uploads();
        assertTrue("uploads: " + uploads.size(), uploads.size() >= count);
        return uploads;
    }

    /** The newest upload whose signals carry the key. */
    protected BeaconServer.Upload uploadWith(String key) throws Exception {
        List<BeaconServer.Upload> uploads = server.uploads();
        for (int i = uploads.size() - 1; i >= 0; i--) {
            if (new JSONObject(uploads.get(i).signals).has(key)) {
                return uploads.get(i);
            }
        }
        throw new AssertionError("no upload carries " + key);
    }

    protected JSONObject signalsWith(String key) throws Exception {
        return new JSONObject(uploadWith(key).signals);
    }
}
