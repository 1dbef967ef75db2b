/*
 * Checks going online and offline from the main screen: the switch stores driverstatus through
 * Hawk and changes the status text and icon, and going offline leaves no trip polling on the main
 * looper. A simulated GPS fix is followed to the map marker and to the backend record, which the
 * test reads back with Host.backend. The tests also check that repeated positions and trip polls
 * start no new Volley network threads, and that a destroyed screen stops updating its trip panel.
 * Finally, pausing and resuming must send the background service actions, and the test reads the
 * text of the resulting foreground notification.
 */
package com.example.driver_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.NetworkDispatcher;
import com.orhanobut.hawk.Hawk;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    @Test
    public void switchTakesTheDriverOnlineAndOfflineAndStopsPolling() {
        // The driver starts offline, so the first click goes online; the wait ends when the app
        // writes "1" under driverstatus, and "0" is Hawk's default until then.
        DriverMainActivity main = Host.launch("0012345678", false);
        main.findViewById(R.id.online_switch).performClick();
        Host.waitFor(() -> Hawk.get("driverstatus", "0").equals("1"));
        assertEquals("آنلاین", Host.text(main, R.id.status_text));
        // getCreatedFromResId tells which drawable resource the icon was built from, so the check
        // is against ic_online rather than against pixels.
        assertEquals(R.drawable.ic_online, shadowOf(((ImageView) main.findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.online_switch).performClick();
        Host.waitFor(() -> Hawk.get("driverstatus", "1").equals("0"));
        assertEquals("آفلاین", Host.text(main, R.id.status_text));
        assertEquals(R.drawable.ic_offline, shadowOf(((ImageView) main.findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId());
        // nothing polls for trips any more: the main looper comes to have nothing scheduled
        Host.waitFor(() -> {
            // Each round moves the looper's clock six seconds so that every task due within that
            // time runs; a next scheduled time of zero means nothing is left queued, which a poll
            // rescheduling itself within six seconds would prevent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
        });
    }

    @Test
    public void locationMovesTheDriverMarkerAndReachesTheServerWhileOnline() throws Exception {
        // Launched with wasOnline true, so the fix should be both drawn on the map and sent to the
        // backend.
        DriverMainActivity main = Host.launch("0012345678", true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.7123);
        location.setLongitude(51.4056);
        // simulateLocation hands the fix to the registered listeners, and the activity is one of
        // them once the permissions are granted.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        MapView map = main.findViewById(R.id.mapView);
        // A marker whose latitude exactly equals the fix shows that the position reached the map's
        // overlays.
        Host.waitFor(() -> map.getOverlays().stream().anyMatch(overlay -> overlay instanceof Marker
                && ((Marker) overlay).getPosition().getLatitude() == 35.7123));
        Host.waitFor(() -> {
            try {
                // The test reads this driver's record from the backend and waits until the
                // latitude stored there, as a JSON string, is the simulated one.
                return Host.backend("app/seldriver.php", "iddriver=0012345678").contains("\"lat\":\"35.7123\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // each position and each trip poll reuses the screen's request queue
        long dispatchers = networkDispatchers();
        main.onLocationChanged(location);
        main.view_travel();
        assertEquals(dispatchers, networkDispatchers());
        // the nearest offer, shown while online, first zooms the map to its route
        Host.waitFor(() -> main.findViewById(R.id.trip_panel).getVisibility() == View.VISIBLE);
        // Two seconds let the zoom to the offer's route settle first, so the later checks see the
        // zoom and centre set by the location button and not those of the route.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.my_location_fab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After the button the map is at zoom 17, centred on the simulated fix, within the given
        // tolerances.
        assertEquals(17, map.getZoomLevelDouble(), 0.01);
        assertEquals(35.7123, map.getMapCenter().getLatitude(), 0.001);
    }

    @Test
    public void aClosedMainScreenPollsForOffersNoMore() {
        // Opened directly with the driver online, the screen polls for offers until one makes the
        // trip panel visible.
        ActivityController<DriverMainActivity> screen = Host.open("0012345678", true);
        View panel = screen.get().findViewById(R.id.trip_panel);
        Host.waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // After the screen is destroyed, the panel is hidden by hand, the clock jumps six seconds
        // and two real seconds pass; a poll that was still running would make the panel visible
        // again.
        screen.pause().stop().destroy();
        panel.setVisibility(View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        long closed = System.currentTimeMillis();
        Host.waitFor(() -> System.currentTimeMillis() > closed + 2000);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void pauseAndResumeTellTheForegroundServiceWhetherTheDriverIsOnlineInTheBackground() {
        ActivityController<DriverMainActivity> controller = Host.open("0012345678", true);
        // The service is only created, not started; run delivers the activity's intents to it one
        // by one through startCommand.
        ServiceController<DriverBackgroundService> service = Robolectric.buildService(DriverBackgroundService.class).create();
        controller.pause();
        // Pausing an online screen must send GO_ONLINE and then APP_ENTERED_BACKGROUND, after
        // which the notification text is the one for being online in the background.
        assertEquals("در پس‌زمینه آنلاین هستید", run(service, "GO_ONLINE", "APP_ENTERED_BACKGROUND"));
        controller.resume();
        // Resuming must send GO_OFFLINE and then APP_ENTERED_FOREGROUND, after which the
        // notification text changes to the one for not being online.
        assertEquals("در پس‌زمینه آنلاین نیستید", run(service, "GO_OFFLINE", "APP_ENTERED_FOREGROUND"));
    }

    private static long networkDispatchers() {
        // Counts live threads of Volley's NetworkDispatcher class across the whole JVM, so threads
        // from any queue count, not only this screen's.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /** Checks the last actions the activity sent the service, runs it with them, returns what its notification says. */
    private static String run(ServiceController<DriverBackgroundService> service, String... actions) {
        List<Intent> sent = new ArrayList<>();
        // Drains every service start the application recorded, and only the last actions.length of
        // them are checked; with fewer recorded starts than actions, subList throws.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            sent.add(intent);
        }
        List<Intent> last = sent.subList(sent.size() - actions.length, sent.size());
        for (int i = 0; i < actions.length; i++) {
            assertEquals(actions[i], last.get(i).getStringExtra("action"));
            // The intents are delivered in the order they were sent, so the foreground
            // notification read next is the one left after all of them.
            service.withIntent(last.get(i)).startCommand(0, 1);
        }
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The notification must be on DRIVER_CHANNEL; its EXTRA_TEXT is returned for the caller to
        // compare.
        assertEquals("DRIVER_CHANNEL", notification.getChannelId());
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }
}
