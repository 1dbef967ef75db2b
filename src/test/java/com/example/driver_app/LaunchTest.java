/*
 * Drives the app through Robolectric from the launcher screen to the main screen and checks what a
 * first launch sets up: the started background service, the map's tile source, the offline switch
 * and status, the balance and the support button. The balance, the support number and the tile
 * source appear only after Host.waitFor has pumped the main looper. Other tests check that an
 * empty driver code is refused, that missing permissions are asked for with their request codes,
 * and that the balance button opens Mali. Each test calls Host.prepare before opening any screen,
 * either directly or through Host.launch.
 */
package com.example.driver_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensTheMainScreenWithMapStatusBalanceAndService() {
        DriverMainActivity main = Host.launch("0012345678", false);
        // The launch asks Android to start DriverBackgroundService, and getNextStartedService
        // takes that request off the application's record of started services.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DriverBackgroundService.class.getName(), service.getComponent().getClassName());

        // Polls until the map's source is the one named "Custom", so the base URL read next
        // belongs to that source and not to whatever source the map started with.
        Host.waitFor(() -> ((MapView) main.findViewById(R.id.mapView)).getTileProvider().getTileSource().name().equals("Custom"));
        assertEquals("https://ride-backend.example/tiles/", ((XYTileSource) ((MapView) main.findViewById(R.id.mapView))
                .getTileProvider().getTileSource()).getBaseUrl());
        // launch was given wasOnline false, so the stored driverstatus is "0" and the switch
        // starts unchecked, showing the offline status text.
        assertFalse(((Switch) main.findViewById(R.id.online_switch)).isChecked());
        assertEquals("آفلاین", Host.text(main, R.id.status_text));
        // The balance comes from the backend and is shown with thousands separators, so the wait
        // ends once the formatted amount appears on the button.
        Host.waitFor(() -> Host.text(main, R.id.btn_mali).contains("1,250,000"));
        // Waiting for a click listener, as the next test also does, keeps a click from landing on
        // a button that is not yet wired.
        Host.waitFor(() -> main.findViewById(R.id.poshtibanibtn).hasOnClickListeners());
    }

    @Test
    public void anEmptyDriverCodeIsRefused() {
        Host.prepare(true);
        Select_App launcher = Host.openLauncher();
        // With the code field left empty, the click shows a toast and starts no activity, which a
        // null from getNextStartedActivity confirms.
        launcher.findViewById(R.id.btn_login).performClick();
        assertEquals("کد ملی راننده را وارد کنید", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void supportButtonDialsTheNumberTheServerGives() {
        DriverMainActivity main = Host.launch("0012345678", false);
        Host.waitFor(() -> main.findViewById(R.id.poshtibanibtn).hasOnClickListeners());
        // The click must start an ACTION_DIAL intent; Host.dialed fails if the next started
        // activity is anything else.
        main.findViewById(R.id.poshtibanibtn).performClick();
        assertEquals("tel:02191001234", Host.dialed(main));
    }

    @Test
    public void missingPermissionsAreAskedForAndExplained() {
        // prepare(false) grants neither the location and notification permissions nor overlay
        // drawing, so login reaches a main screen that has to ask for them.
        Host.prepare(false);
        DriverMainActivity main = Host.login(Host.openLauncher(), "0012345678");
        assertEquals("نیاز به مجوزها", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        // Besides the explaining dialog, the screen starts the overlay settings screen for a
        // result, with request code 1002.
        ShadowActivity.IntentForResult overlay = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(1002, overlay.requestCode);

        // Called directly, the helper asks for the three runtime permissions at once under request
        // code 1001, in the order asserted below.
        PermissionHelper.checkAndRequestPermissions(main);
        assertEquals(1001, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        assertFalse(PermissionHelper.hasAllPermissions(main));
        // A second prepare grants the permissions, and hasAllPermissions turns true without the
        // screen being reopened.
        Host.prepare(true);
        assertTrue(PermissionHelper.hasAllPermissions(main));
        // the location request of its own, once granted, starts the tracking
        main.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The result answered here carries request code 1, not 1001; after it, the activity itself
        // is among the LocationManager's update listeners.
        assertTrue(shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().contains(main));
    }

    @Test
    public void balanceButtonOpensTheFinancialScreen() {
        DriverMainActivity main = Host.launch("0012345678", false);
        // The balance button starts Mali; Host.next checks the class and builds Mali from the same
        // intent, and Mali then shows the formatted balance in its mojodi view.
        main.findViewById(R.id.btn_mali).performClick();
        Mali mali = Host.next(main, Mali.class);
        Host.waitFor(() -> Host.text(mali, R.id.mojodi).contains("1,250,000"));
    }
}
