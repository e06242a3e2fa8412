/*
 * Opens gates over HTTP as a foreground service, either once per start or whenever GPS fixes bring
 * the phone within a tracked point's radius. onStartCommand posts the ongoing notification first.
 * A "Users" extra then replaces the point list, the inside flags, the sound and user settings and
 * re-registers the GPS listener, and an "ipDevNum" extra triggers one immediate activation. Fixes
 * reach checkPoints on the main thread, which compares each point with its inside flag and calls
 * activate on entry. activate posts the form from one worker thread and hands the answer back to
 * the main thread for a toast, an optional beep and, when no points are tracked, stopping the
 * service.
 */
package su.galnora.easygate;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The foreground service behind IP activation and the geo tracker. A start with "ipDevNum" sends
 * one activation to the gate server; a start with "Users" replaces the tracked points and follows
 * GPS fixes every "updateTime" ms, activating a point once each time the phone comes within its
 * radius.
 */
public class MyService extends Service {
    /**
     * The channel id ties the notification built in onStartCommand to the channel created in
     * onCreate. Every start reuses NOTIFICATION_ID, so later starts update the one notification
     * instead of adding more.
     */
    private static final String CHANNEL_ID = "easygate";
    private static final int NOTIFICATION_ID = 1;

    /**
     * users and inside are replaced together and always have the same length. inside[i] records
     * whether the last fix put the phone within the radius of users.get(i), so a point fires on
     * entering rather than on every fix while inside.
     */
    private ArrayList<UserCellClass> users = new ArrayList<>();
    private boolean[] inside = new boolean[0];
    /**
     * soundEn and ipUser apply to geo activations; a one-off activation reads its own values from
     * its intent.
     */
    private boolean soundEn = false;
    private String  ipUser = "";
    private LocationManager locationManager;
    /**
     * With one worker thread, activations are sent one at a time in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Results come back to the main thread, where onStartCommand and checkPoints also run, so
     * users is read and written on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Only fixes matter; provider and status changes are ignored. Fixes arrive on the main looper
     * because the request is made from onStartCommand.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            checkPoints(location);
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Notification channels exist from Android O on. Low importance keeps the ongoing
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.service_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start comes from startForegroundService, so each one is answered with startForeground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_running))
                .build());
        // A null intent carries no work, so only the notification is posted.
        if (intent == null) return START_NOT_STICKY;
        ArrayList<UserCellClass> points = intent.getParcelableArrayListExtra("Users");
        if (points != null) {
            users   = points;
            // Fresh flags start false, so a point the phone is already within fires on the first
            // fix.
            inside  = new boolean[points.size()];
            soundEn = intent.getBooleanExtra("soundEn", false);
            ipUser  = intent.getStringExtra("ipUser");
            // Dropping the earlier request first means only the new interval and list are in
            // force.
            locationManager.removeUpdates(locationListener);
            // Without fine location the list is still stored, but no fixes arrive, so nothing is
            // activated by position.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // A minimum distance of 0 delivers fixes by time alone; updateTime defaults to
                // 1000 ms.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        intent.getIntExtra("updateTime", 1000), 0, locationListener);
            }
        }
        // This is checked independently of Users, so one intent may both set up tracking and
        // activate a device.
        String devNum = intent.getStringExtra("ipDevNum");
        if (devNum != null) {
            // Passing its own startId means the later stopSelf ends the service only if no newer
            // start has arrived.
            activate(intent.getStringExtra("ipUser"), devNum, intent.getBooleanExtra("soundEn", false), startId);
        }
        return START_NOT_STICKY;
    }

    // A point is activated when a fix puts the phone within its radius and the fix before did not.
    private void checkPoints(Location location) {
        float[] distance = new float[1];
        for (int i = 0; i < users.size(); i++) {
            UserCellClass point = users.get(i);
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    point.lat, point.lon, distance);
            // Example: with radius 100 and fixes at 1000 m, 60 m and 30 m, within is false, true,
            // true, so only the second fix activates. A later fix beyond 100 m clears the flag and
            // rearms the point.
            boolean within = distance[0] <= point.radius;
            if (within && !inside[i]) {
                // startId 0 is passed because these activations belong to no start.
                activate(ipUser, point.phone, soundEn, 0);
            }
            inside[i] = within;
        }
    }

    // Sends the activation off the main thread, then shows the server's answer and beeps on success.
    private void activate(String user, String devNum, boolean sound, int startId) {
        String server = getString(R.string.gate_server_url);
        executor.execute(() -> {
            boolean accepted = false;
            String  answer;
            try {
                // setDoOutput makes this a POST whose url-encoded form body carries user, then
                // dev, both encoded as UTF-8.
                HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
                // Connect and read each give up after 5 s; a timeout surfaces as the IOException
                // caught below.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(("user=" + URLEncoder.encode(user, "UTF-8")
                            + "&dev=" + URLEncoder.encode(devNum, "UTF-8")).getBytes("UTF-8"));
                }
                // Only 200 counts as accepted; any other status reads the error body instead.
                accepted = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                InputStream in = accepted ? connection.getInputStream() : connection.getErrorStream();
                // Only the first line of the body is shown; with no body stream the HTTP reason
                // phrase is used.
                answer = in == null ? connection.getResponseMessage()
                        : new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine();
                connection.disconnect();
            } catch (IOException e) {
                // A failed request shows the exception text and leaves accepted false, so there is
                // no beep.
                answer = e.toString();
            }
            // These are copied into finals for the lambda posted to the main thread.
            final boolean beep = accepted && sound;
            final String  text = answer;
            handler.post(() -> {
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                if (beep) {
                    ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                    tone.startTone(ToneGenerator.TONE_PROP_BEEP, 300);
                    // The tone lasts 300 ms, and release frees the generator 100 ms after it ends.
                    handler.postDelayed(tone::release, 400);
                }
                // A one-off activation with nothing to track ends the service.
                if (users.isEmpty()) {
                    stopSelf(startId);
                }
            });
        });
    }

    @Override
    public void onDestroy() {
        // Removing the listener stops fixes reaching a destroyed service. shutdown lets queued
        // activations finish but takes no new ones.
        locationManager.removeUpdates(locationListener);
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only, so binding is not supported.
        return null;
    }
}
