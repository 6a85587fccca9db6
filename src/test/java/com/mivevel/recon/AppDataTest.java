package com.mivevel.recon;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppDataTest extends BeaconTestBase {

    @Test
    public void whatTheAppAddsReachesTheBeaconServer() throws Exception {
        MivevelContext context = newContext();
        context.setMivevelLite(true);
        context.setUserId("zoë-\u4e2d");
        context.setMetadata(Collections.singletonMap("plan", "gold"));
        context.setTransactionSubCustomerId("sub-7");
        context.addTransactionEntry("order", "o-1", Collections.singletonMap("amount", 12));
        MivevelTouchEvent touch = new MivevelTouchEvent(5L, 0, 10.5f, 20f, 0.5f);
        context.setTouchEvents(Arrays.asList(touch));
        context.setEventTypes("login,payment");

        execute(context);
        awaitStatus();

        JSONObject signals = signalsWith("a7");
        assertEquals("zoë-\u4e2d", signals.getString("a2"));
        assertEquals("{plan=gold}", signals.getString("a3"));
        assertEquals("sub-7", signals.getString("t1"));
        JSONObject entry = new JSONArray(signals.getString("t2")).getJSONObject(0);
        assertEquals("o-1", entry.getString("id"));
        assertEquals(12, entry.getJSONObject("fields").getInt("amount"));
        assertEquals(touch.toString(), signals.getJSONArray("s8").getString(0));
        assertEquals("login,payment", uploadWith("a7").params.get("event_types"));
    }

    @Test
    public void transactionInfoAndEndpointFollowTheirPrecedence() throws Exception {
        MivevelContext context = new MivevelContext();
        context.addTransactionEntry("order", "o-1", null);
        assertEquals("{}", new JSONArray(context.getTransactionInfo()).getJSONObject(0).getJSONObject("fields").toString());
        context.setTransactionInfo("plain");
        assertEquals("plain", context.getTransactionInfo());

        assertEquals("https://b-us.beacon-service.example/b", context.getBaseUrl());
        context.setZone("eu");
        assertEquals("https://b-eu.beacon-service.example/b", context.getBaseUrl());
        context.setZone("e");
        assertEquals("https://b-us.beacon-service.example/b", context.getBaseUrl());
        context.setRequestEndpoint("http://localhost:1/b");
        assertEquals("http://localhost:1/b", context.getBaseUrl());
    }
}
