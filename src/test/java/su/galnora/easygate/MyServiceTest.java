/*
 * Serves gate_server_url from this machine, so the service's real POST bodies can be read back
 * from activations and answered with the chosen status. Entries are added through MainActivity's
 * editor, and the service start the activity asks for is replayed with Robolectric. Tests cover a
 * one-off IP activation from a tap, a refused activation, and the geo tracker fed with simulated
 * fixes. Because activation runs on the service's worker thread, the tests wait on the queue with
 * timeouts and poll the main looper for the toast.
 */
package su.galnora.easygate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds request bodies in arrival order; the queue lets the test thread wait for the server
     * thread.
     */
    final BlockingQueue<String> activations = new LinkedBlockingQueue<>();
    /**
     * It is volatile because the test thread sets it and the server thread reads it.
     */
    volatile int status = 200;
    HttpServer server;
    MainActivity activity;
    /**
     * Advanced by 5 s per fix, so each simulated fix is newer than the last.
     */
    long fixNanos = 0;

    /** The gate server on this machine, at the port of the app's gate_server_url. */
    @Before
    public void startServer() throws Exception {
        URL url = new URL(app.getString(R.string.gate_server_url));
        // gate_server_url must name an explicit port: without one, getPort returns -1 and binding
        // fails.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            // The body is recorded before answering. A 200 answers Gate opened and any other
            // status Refused, sent with its exact length.
            activations.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = (status == 200 ? "Gate opened" : "Refused").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // Permissions are granted before the activity is built, so calls and location are allowed
        // from its first start.
        shadowOf(app).grantPermissions(MainActivityTest.PERMISSIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // stop(0) frees the port at once for the next test.
        server.stop(0);
    }

    void addIpEntry(String phone, boolean geo) {
        shadowOf(activity).clickMenuItem(R.id.action_add);
        ((TextView) activity.findViewById(R.id.editName)).setText("Gate " + phone);
        ((TextView) activity.findViewById(R.id.editPhone)).setText(phone);
        ((CompoundButton) activity.findViewById(R.id.edit_switchCallType)).setChecked(true);
        if (geo) {
            ((CompoundButton) activity.findViewById(R.id.edit_switchEnGeo)).setChecked(true);
            ((TextView) activity.findViewById(R.id.editLat)).setText("55.75");
            ((TextView) activity.findViewById(R.id.editLon)).setText("37.62");
            ((TextView) activity.findViewById(R.id.editRadius)).setText("100");
        }
        activity.findViewById(R.id.editbuttonsave).performClick();
    }

    /** Runs the service as Android would for the start that the activity asked for last. */
    MyService runService() {
        // This is the intent the activity passed to start the service; the service does not run
        // until it is replayed below.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), start.getComponent().getClassName());
        // Creates the service and delivers one start with flags 0 and startId 1 on the main
        // thread.
        return Robolectric.buildService(MyService.class, start).create().startCommand(0, 1).get();
    }

    String awaitToast() throws InterruptedException {
        // Waits up to 250 × 20 ms, about 5 s, idling the main looper each time so the toast posted
        // from the worker thread can appear.
        for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setElapsedRealtimeNanos(fixNanos += 5_000_000_000L); // past the update time
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling runs the listener, so checkPoints has finished by the time fix returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ipEntryTapOpensGateOnServerAndBeeps() throws Exception {
        // The IP phone set here becomes the user field of the form.
        MainActivityTest.settings(activity, false, false, "9001234567", "1");
        addIpEntry("42", false);
        ((ViewGroup) activity.findViewById(R.id.devlist)).getChildAt(0).performClick();
        MyService service = runService();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("user=9001234567&dev=42", activations.poll(5, TimeUnit.SECONDS));
        assertEquals("Gate opened", awaitToast());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // No points are tracked, so the start's own stopSelf ends the service.
        assertTrue("a one-off activation ends the service", shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void refusedActivationShowsAnswerWithoutBeep() throws Exception {
        // A 403 is read from the error stream: its body is shown and no tone plays.
        status = 403;
        addIpEntry("42", false);
        ((ViewGroup) activity.findViewById(R.id.devlist)).getChildAt(0).performClick();
        runService();
        // No IP phone was set, so the user field is empty.
        assertEquals("user=&dev=42", activations.poll(5, TimeUnit.SECONDS));
        assertEquals("Refused", awaitToast());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void geoTrackerOpensGateOnceWhenPhoneComesWithinRadius() throws Exception {
        MainActivityTest.settings(activity, true, false, "9001234567", "1");
        // With background on and no geo entry, there is nothing to track, so the activity stops
        // the service.
        assertNotNull("no geo entry: the service is stopped", shadowOf(app).getNextStoppedService());
        addIpEntry("42", true);
        // Adding a geo entry makes the activity start the service with the point list, which is
        // replayed here.
        runService();
        fix(55.76, 37.62); // about 1 km away
        fix(55.7505, 37.6205); // within 100 m
        assertEquals("user=9001234567&dev=42", activations.poll(5, TimeUnit.SECONDS));
        // Still inside the radius, so the inside flag holds back a second activation.
        fix(55.7502, 37.6202);
        assertNull("activated once while inside", activations.poll(1, TimeUnit.SECONDS));
        MainActivityTest.settings(activity, false, false, "9001234567", "1");
        assertNotNull("turning the service off stops it", shadowOf(app).getNextStoppedService());
    }

    @Test
    public void leavingThePointRearmsIt() throws Exception {
        MainActivityTest.settings(activity, true, false, "9001234567", "1");
        addIpEntry("42", true);
        runService();
        // The first fix already at the point activates, because tracking starts with every flag
        // false.
        fix(55.75, 37.62);
        assertNotNull(activations.poll(5, TimeUnit.SECONDS));
        // Leaving clears the flag, and coming back activates again.
        fix(55.76, 37.62);
        fix(55.75, 37.62);
        assertNotNull(activations.poll(5, TimeUnit.SECONDS));
    }
}
