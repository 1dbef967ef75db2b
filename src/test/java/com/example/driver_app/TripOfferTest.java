/*
 * Robolectric tests of how the driver's main screen handles trip offers. They cover an offer's
 * details, route, countdown, notification and horn; stepping through offers by rejecting or timing
 * out until the panel hides; accepting at the passenger's price or at a typed counter price; and a
 * second acceptance that ends in a dialog. Each test uses its own driver code and reaches its
 * screen through Host helpers. Before asserting, it waits with Host.waitFor or advances the main
 * looper's clock so posted and delayed work runs.
 */
package com.example.driver_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.orhanobut.hawk.Hawk;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TripOfferTest {
    /** Goes online with the switch at the given position, then waits for the first offer. */
    private static DriverMainActivity offersAt(String driver) {
        DriverMainActivity main = Host.launch(driver, false);
        // The simulated GPS fix is delivered before the switch is clicked, so it is already there
        // when the screen goes online.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.70);
        location.setLongitude(51.40);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        main.findViewById(R.id.online_switch).performClick();
        // Going online is confirmed by the value Hawk holds under driverstatus becoming "1", not
        // by the switch's look.
        Host.waitFor(() -> Hawk.get("driverstatus", "0").equals("1"));
        // Five seconds of looper time let delayed tasks run; the offer is then awaited until the
        // trip panel is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.waitFor(() -> panelShown(main));
        return main;
    }

    private static boolean panelShown(Activity activity) {
        return activity.findViewById(R.id.trip_panel).getVisibility() == View.VISIBLE;
    }

    private static List<GeoPoint> route(DriverMainActivity main) {
        // Only Polyline overlays count. Asserting exactly one makes a test fail if an earlier
        // route stayed on the map when a new offer was drawn.
        List<Polyline> routes = ((MapView) main.findViewById(R.id.mapView)).getOverlays().stream()
                .filter(overlay -> overlay instanceof Polyline).map(overlay -> (Polyline) overlay).collect(Collectors.toList());
        assertEquals(1, routes.size());
        return routes.get(0).getActualPoints();
    }

    @Test
    public void nearestOfferIsShownWithPriceRouteCountdownNotificationAndHorn() {
        // The create listener is registered before the screen is launched, so every MediaPlayer
        // the screen builds is recorded.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        DriverMainActivity main = offersAt("0089012345");

        assertEquals("خیابان طالقانی، نبش بهار", Host.text(main, R.id.start_address));
        assertEquals("میدان فردوسی", Host.text(main, R.id.end_address));
        assertEquals("300,000 ریال", Host.text(main, R.id.price_text));
        assertEquals(View.GONE, main.findViewById(R.id.round_trip_badge).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.final_destination_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menu).getVisibility());
        assertEquals(3, route(main).size());
        // With a countdown maximum of 30, a shown value below 29 after two more seconds means the
        // count has moved at least two steps from full.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(30, ((CircularProgressIndicator) main.findViewById(R.id.timer_progress)).getMax());
        assertTrue(Integer.parseInt(Host.text(main, R.id.timer_text)) < 29);
        assertEquals("سفر جدید!", shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).extras.getString("android.title"));
        // The horn counts as played when some player created for the car_horn raw resource has
        // left the PREPARED state.
        assertTrue(players.stream().anyMatch(player -> player.getSourceResId() == R.raw.car_horn
                && player.getState() != ShadowMediaPlayer.State.PREPARED));
    }

    @Test
    public void rejectOrTimeoutShowsTheNextOfferAndTheLastEndsWithAToast() {
        DriverMainActivity main = offersAt("0090123456");
        // Rejecting the first offer must bring up the next one, which has a final destination and
        // the round-trip badge.
        main.findViewById(R.id.reject_button).performClick();

        assertEquals("خیابان شریعتی، پل رومی", Host.text(main, R.id.start_address));
        assertEquals("برج میلاد، ورودی اصلی", Host.text(main, R.id.final_address));
        assertEquals(View.VISIBLE, main.findViewById(R.id.final_destination_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.round_trip_badge).getVisibility());
        List<GeoPoint> route = route(main);
        // This offer has a final destination and gives one route point more than the three of the
        // first test's offer. Its first latitude equals the GPS fix simulated in offersAt.
        assertEquals(4, route.size());
        assertEquals(35.70, route.get(0).getLatitude(), 1e-9);
        assertEquals(35.7250, route.get(1).getLatitude(), 1e-9);
        assertEquals(35.7575, route.get(2).getLatitude(), 1e-9);
        assertEquals(35.7448, route.get(3).getLatitude(), 1e-9);

        // Thirty-one seconds of looper time outlast the 30-step countdown, so the offer must
        // change without any click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNotEquals("خیابان شریعتی، پل رومی", Host.text(main, R.id.start_address));
        // Rejections stop as soon as the panel hides. The cap of ten keeps the loop finite if the
        // panel never hides, and the assertions below then fail.
        for (int i = 0; i < 10 && panelShown(main); i++) {
            main.findViewById(R.id.reject_button).performClick();
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu).getVisibility());
        assertTrue(ShadowToast.showedToast("تمام سفرهای موجود نمایش داده شد"));
    }

    @Test
    public void acceptAtThePassengersPriceThenTheSameTripAgainIsADuplicate() {
        DriverMainActivity first = Host.launch("0056789012", true);
        Host.waitFor(() -> panelShown(first));
        // A second DriverMainActivity is set up while the first still shows its offer, so both
        // hold an offer before either accepts.
        DriverMainActivity second = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        Host.waitFor(() -> panelShown(second));
        String price = Host.text(first, R.id.price_text);

        first.findViewById(R.id.accept_button).performClick();
        Host.waitFor(() -> first.findViewById(R.id.box_user).getVisibility() == View.VISIBLE);
        // The currency word and spaces are stripped from both texts, so only the number has to
        // match, even though price_user carries a trailing space.
        assertEquals(price.replace("ریال", "").trim(), Host.text(first, R.id.price_user).replace("ریال", "").trim());

        second.findViewById(R.id.accept_button).performClick();
        Host.waitFor(() -> Host.dialogTitle(second).equals("سفر تکراری"));
    }

    @Test
    public void counterPriceIsFormattedAndMayNotBeLowerThanThePassengers() {
        DriverMainActivity main = Host.launch("0078901234", true);
        Host.waitFor(() -> panelShown(main));
        EditText newPrice = main.findViewById(R.id.newprice);
        // The value 1000 is entered as a counter price. The click shows the pricing-error dialog
        // instead of accepting, and confirming that dialog clears the field.
        newPrice.setText("1000");
        main.findViewById(R.id.accept_button).performClick();
        assertEquals("خطای قیمت گذاری", Host.dialogTitle(main));
        Host.dialog(main).findViewById(R.id.dialog_confirm).performClick();
        assertEquals("", newPrice.getText().toString());

        // The next price is entered only once the trip panel is visible again after five seconds
        // of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.waitFor(() -> panelShown(main));
        newPrice.setText("2000000");
        // The field regroups digits while the text is set, so 2000000 reads back as 2,000,000.
        assertEquals("2,000,000", newPrice.getText().toString());
        main.findViewById(R.id.accept_button).performClick();
        Host.waitFor(() -> main.findViewById(R.id.box_user).getVisibility() == View.VISIBLE);
        // The accepted counter price keeps its grouping and ends with the currency word and a
        // trailing space.
        assertEquals("2,000,000 ریال ", Host.text(main, R.id.price_user));
    }
}
