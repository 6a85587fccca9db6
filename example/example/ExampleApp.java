/*
 * The host app's part, and no more: under Robolectric, the host here, it takes the application
 * context, builds a MivevelContext pointed at the beacon server stand-in on this machine, asks for
 * the device id, runs the full collection with the extras, and prints each result and status.
 * It asserts nothing. Run: mvn -B test -Dtest=ExampleApp
 */
package example;

import beacon.BeaconServer;

import com.mivevel.recon.MivevelContext;
import com.mivevel.recon.MivevelScript;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private MivevelContext newContext(String endpoint, CountDownLatch done) {
        MivevelContext context = new MivevelContext();
        context.setApplicationContext(RuntimeEnvironment.getApplication());
        context.setCustomerId("example-customer");
        context.setSessionId(MivevelScript.getSessionId());
        context.setRequestEndpoint(endpoint);
        context.setStatusCallbackHandler(status -> {
            System.out.println("status: " + status);
            done.countDown();
        }, 20000);
        return context;
    }

    @Test
    public void run() throws Exception {
        BeaconServer server = new BeaconServer(0);
        server.start();
        System.out.println("beacon server stand-in at " + server.url());
        try {
            CountDownLatch deviceIdDone = new CountDownLatch(1);
            MivevelScript.getInstance().getDeviceId(newContext(server.url(), deviceIdDone),
                    result -> System.out.println("getDeviceId: " + result));
            deviceIdDone.await(30, TimeUnit.SECONDS);

            CountDownLatch executeDone = new CountDownLatch(1);
            MivevelContext context = newContext(server.url(), executeDone);
            context.setExtras(new MivevelContext.Extras[] {
                    MivevelContext.Extras.ACCELEROMETER, MivevelContext.Extras.GYROSCOPE, MivevelContext.Extras.LOCATION });
            MivevelScript.getInstance().execute(context, result -> System.out.println("execute: " + result));
            executeDone.await(30, TimeUnit.SECONDS);
            System.out.println("uploads the stand-in received: " + server.uploads().size());
        } finally {
            server.stop();
        }
    }
}
