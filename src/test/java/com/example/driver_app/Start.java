/*
 * Runs the app under Robolectric from the launcher through driver login and prints the visible
 * widgets of each screen, asserting nothing. start calls the Host helpers in sequence and dumps
 * each screen; show prints a heading and passes the decor view to print, which walks the view tree
 * depth-first.
 */
package com.example.driver_app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (the README's start command, with the backend stand-in running):
 * opens the launcher screen as a user does, enters the driver's code (-Ddriver=..., by default the stand-in's first
 * driver) and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host.prepare(true);
        Select_App launcher = Host.openLauncher();
        show(launcher);
        DriverMainActivity main = Host.login(launcher, System.getProperty("driver", "0012345678"));
        // The main screen is dumped only after the price button's text contains the currency word
        // and the map's tile source is the one named Custom, so both are printed in that state.
        Host.waitFor(() -> Host.text(main, R.id.btn_mali).contains("ریال")
                && ((MapView) main.findViewById(R.id.mapView)).getTileProvider().getTileSource().name().equals("Custom"));
        show(main);
    }

    private static void show(Activity screen) {
        System.out.println("\n== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so returning here skips
        // the whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof MapView) {
            System.out.println("[map, tiles from " + ((XYTileSource) ((MapView) view).getTileProvider().getTileSource()).getBaseUrl() + "]");
        } else if (view instanceof ImageButton) {
            System.out.println("[" + view.getContentDescription() + "]");
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            // CompoundButton extends Button, so an empty mark is what singles out plain buttons. A
            // switch prints as "[ ] label" or "[x] label", a plain button as "[label]", and other
            // text views bare.
            String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(view instanceof Button && mark.isEmpty() ? "[" + shown + "]" : mark + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
