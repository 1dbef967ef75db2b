package com.example.driver_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActiveTripTest {
    /** The main screen of a driver whose trip is under way, once the trip is shown. */
    private static DriverMainActivity tripOf(String driver) {
        DriverMainActivity main = Host.launch(driver, false);
        Host.waitFor(() -> main.findViewById(R.id.box_user).getVisibility() == View.VISIBLE);
        return main;
    }

    @Test
    public void activeTripShowsPassengerAddressesPriceAndStep() {
        DriverMainActivity main = tripOf("0023456789");
        assertEquals("لیلا صادقی", Host.text(main, R.id.fullname_user));
        assertEquals("میدان آزادی، ضلع شمالی", Host.text(main, R.id.startaddressview1));
        assertEquals("میدان تجریش، خیابان شهرداری", Host.text(main, R.id.endaddressview1));
        assertEquals("پارک ملت، ورودی ولیعصر", Host.text(main, R.id.endaddressview3));
        assertEquals(View.VISIBLE, main.findViewById(R.id.finallayoyt).getVisibility());
        assertEquals("900,000 ریال ", Host.text(main, R.id.price_user));
        assertEquals(View.VISIBLE, main.findViewById(R.id.round_trip_badge2).getVisibility());
        assertEquals("رسیدن به مبدا", Host.text(main, R.id.chengstep));
        assertEquals(View.GONE, main.findViewById(R.id.status_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menu).getVisibility());
    }

    @Test
    public void callButtonDialsThePassengersNewPhone() {
        DriverMainActivity main = tripOf("0023456789");
        main.findViewById(R.id.btntel).performClick();
        assertEquals("tel:09351234567", Host.dialed(main));
    }

    @Test
    public void stepButtonAdvancesTheTripToItsEndAndBackToWaiting() {
        DriverMainActivity main = tripOf("0045678901");
        assertEquals("مسافر سوار شد", Host.text(main, R.id.chengstep));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.finallayoyt).getVisibility());
        main.findViewById(R.id.chengstep).performClick();
        Host.waitFor(() -> Host.text(main, R.id.chengstep).equals("پایان سفر"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btntavaghf).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.cancel_trip).getVisibility());

        main.findViewById(R.id.chengstep).performClick();
        Host.waitFor(() -> main.findViewById(R.id.box_user).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.status_container).getVisibility());
        assertTrue(ShadowToast.showedToast("روز خوبی داشته باشید"));
    }

    @Test
    public void waitingTimeStartsAndStopsWithTheServerTold() throws Exception {
        DriverMainActivity main = tripOf("0034567890");
        main.findViewById(R.id.btntavaghf).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Host.text(main, R.id.btntavaghf).matches("زمان سپری شده: 00:0[23]"));
        Host.waitFor(() -> ShadowToast.showedToast("زمان توقف شروع شد"));
        // once the trip is shown again with the waiting under way, the same button stops it
        Host.waitFor(() -> {
            main.findViewById(R.id.btntavaghf).performClick();
            return Host.text(main, R.id.btntavaghf).equals("شروع مجدد");
        });
        Host.waitFor(() -> ShadowToast.showedToast("زمان توقف متوقف شد"));
        assertTrue(Host.backend("app/viewsafardriver.php", "iddriver=0034567890").contains("\"tavaghf\":\"1\""));
    }

    @Test
    public void cancelAsksConfirmsAndRestartsTheMainScreen() {
        DriverMainActivity main = tripOf("0067890123");
        main.findViewById(R.id.cancel_trip).performClick();
        assertEquals("لغو سفر", Host.dialogTitle(main));
        Host.dialog(main).findViewById(R.id.dialog_confirm).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("در حال لغو سفر", ((TextView) loading.findViewById(R.id.loading_message)).getText().toString());

        Host.waitFor(() -> Host.dialogTitle(main).equals("تایید لغو"));
        assertFalse(loading.isShowing());
        Host.dialog(main).findViewById(R.id.dialog_confirm).performClick();
        assertTrue(main.isFinishing());
        assertEquals(DriverMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tripPaidOnlinePlaysTheCashierAndSaysSo() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        DriverMainActivity main = tripOf("0023456789");
        Host.waitFor(() -> Host.dialogTitle(main).equals("تراکنش موفق"));
        assertEquals("هزینه ای از مسافر دریافت نکنید", Host.text(main, R.id.checkpardakht));
        assertTrue(players.stream().anyMatch(player -> player.getSourceResId() == R.raw.cashier
                && player.getState() != ShadowMediaPlayer.State.PREPARED));
    }

    @Test
    public void aSecondTripOnTheSameScreenIsCheckedForPaymentToo() throws Exception {
        DriverMainActivity main = tripOf("0023456789");
        Host.waitFor(() -> Host.dialogTitle(main).equals("تراکنش موفق"));
        Host.dialog(main).findViewById(R.id.dialog_confirm).performClick();
        for (String next : new String[] {"مسافر سوار شد", "پایان سفر"}) {
            main.findViewById(R.id.chengstep).performClick();
            Host.waitFor(() -> Host.text(main, R.id.chengstep).equals(next));
        }
        main.findViewById(R.id.chengstep).performClick();
        Host.waitFor(() -> main.findViewById(R.id.box_user).getVisibility() == View.GONE);
        Host.backend("app/upsteptravel.php", "idsafar=101&step=0"); // the server gives the driver the trip anew
        Host.waitFor(() -> Host.dialogTitle(main).equals("تراکنش موفق"));
    }

    @Test
    public void aClosedMainScreenNeitherPollsTheTripNorChecksPayment() throws Exception {
        ActivityController<DriverMainActivity> screen = Host.open("0034567890", false);
        DriverMainActivity main = screen.get();
        View box = main.findViewById(R.id.box_user);
        Host.waitFor(() -> box.getVisibility() == View.VISIBLE);
        screen.pause().stop().destroy();
        box.setVisibility(View.GONE);
        long closed = System.currentTimeMillis();
        Host.waitFor(() -> System.currentTimeMillis() > closed + 11000);
        assertEquals(View.GONE, box.getVisibility());
        withoutNetwork(() -> Host.waitFor(() -> System.currentTimeMillis() > closed + 21000));
        assertNull(Host.dialog(main));
    }

    private static void withoutNetwork(Runnable step) throws Exception {
        SSLSocketFactory network = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext trustsNobody = SSLContext.getInstance("TLS");
        trustsNobody.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustsNobody.getSocketFactory());
        try {
            step.run();
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(network);
        }
    }

    @Test
    public void paymentCheckWithoutNetworkOffersRetryAndExit() throws Exception {
        DriverMainActivity main = tripOf("0034567890");
        withoutNetwork(() -> Host.waitFor(() -> Host.dialogTitle(main).equals("خطای مهم")));
        Dialog dialog = Host.dialog(main);
        assertEquals("خطای شبکه", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals("بررسی مجدد", ((Button) dialog.findViewById(R.id.dialog_confirm)).getText().toString());
        dialog.findViewById(R.id.dialog_cancel).performClick();
        assertTrue(main.isFinishing());
        assertEquals(Select_App.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
