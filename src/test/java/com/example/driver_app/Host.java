package com.example.driver_app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.orhanobut.hawk.Hawk;
import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

/** The host's part, for the tests and the start: what Android gives the app and Robolectric lacks. */
class Host {
    /** The screens that the tests opened: an earlier test's are closed, so that their timers poll no more. */
    private static final List<Activity> screens = new ArrayList<>();

    static void prepare(boolean grantPermissions) {
        for (Activity screen : screens) {
            if (screen.getApplication() != RuntimeEnvironment.getApplication() && !screen.isDestroyed()) {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
            }
        }
        screens.removeIf(Activity::isDestroyed);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Android lays a new window out before the app can handle a network answer; Robolectric only once its clock moves
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
                screens.add(activity);
                DisplayMetrics screen = activity.getResources().getDisplayMetrics();
                View window = activity.getWindow().getDecorView();
                window.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
                window.layout(0, 0, screen.widthPixels, screen.heightPixels);
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            public void onActivityDestroyed(Activity activity) { }
        });
        Robolectric.setupContentProvider(PicassoProvider.class);
        if (grantPermissions) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
            ShadowSettings.setCanDrawOverlays(true);
        }
    }

    /** The launcher screen, opened as a user opens the app. */
    static Select_App openLauncher() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.driver_app");
        return Robolectric.buildActivity(Select_App.class, launcher).setup().get();
    }

    /** Enters the driver's code on the launcher screen and opens the main screen. */
    static DriverMainActivity login(Select_App launcher, String code) {
        ((EditText) launcher.findViewById(R.id.driver_code)).setText(code);
        launcher.findViewById(R.id.btn_login).performClick();
        return next(launcher, DriverMainActivity.class);
    }

    /** The app started from its launcher by this driver, with the permissions granted; online as the app left it. */
    static DriverMainActivity launch(String code, boolean wasOnline) {
        prepare(true);
        Hawk.init(RuntimeEnvironment.getApplication()).build();
        Hawk.put("driverstatus", wasOnline ? "1" : "0");
        return login(openLauncher(), code);
    }

    /** The main screen opened straight, as its notification opens it, for a test that drives its lifecycle. */
    static ActivityController<DriverMainActivity> open(String code, boolean wasOnline) {
        prepare(true);
        Hawk.init(RuntimeEnvironment.getApplication()).build();
        Hawk.put("user", code);
        Hawk.put("driverstatus", wasOnline ? "1" : "0");
        return Robolectric.buildActivity(DriverMainActivity.class).setup();
    }

    /** The activity that `from` started, created and resumed. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** What the activity last asked to dial. */
    static String dialed(Activity activity) {
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        return dial.getDataString();
    }

    /** Runs the main looper, its clock keeping pace, until the backend's responses make the condition true. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for the app", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message dialog that this activity shows now, or null. */
    static Dialog dialog(Activity owner) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            Context context = dialog.getContext();
            while (context != owner && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == owner && dialog.findViewById(R.id.dialog_title) != null) {
                return dialog;
            }
        }
        return null;
    }

    static String dialogTitle(Activity owner) {
        Dialog dialog = dialog(owner);
        return dialog == null ? "" : ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
    }

    /** A call of the test's own to the backend stand-in, to read back what the app left there. */
    static String backend(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://ride-backend.example/" + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(UTF_8));
        return new String(connection.getInputStream().readAllBytes(), UTF_8);
    }
}
