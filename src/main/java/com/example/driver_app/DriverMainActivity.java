/*
 * Runs the driver's main screen: while the driver is online it polls an offers endpoint every 5
 * seconds, shows each offer with a 30-second countdown and map pins, and lets the driver accept it
 * at the asked price or a higher one. When no trip is marked started at creation, a 10-second
 * Timer calls view_travel, whose non-"0" reply switches the screen to the trip box, where
 * chengstep advances the step, btntavaghf runs an elapsed-time counter, and check_pardakht is
 * polled every 20 seconds. The Hawk keys "driverstatus" and "Start_travel" carry online and trip
 * state across restarts, while fields such as isOnline, idsafarview, step_travel and the ok_
 * arrays pass values from one reply to later requests. Location fixes update currentLat and
 * currentLng, which feed the driver marker, offer queries, routes and up_location, and lifecycle
 * callbacks send action strings to DriverBackgroundService.
 */
package com.example.driver_app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.orhanobut.hawk.Hawk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Passes itself to LocationManager for both the GPS and the network provider, so fixes from either
 * source arrive in onLocationChanged.
 */
public class DriverMainActivity extends AppCompatActivity implements LocationListener {
    /**
     * Offer list from the latest fetchAvailableTrips reply longer than 5 characters; the next such
     * reply replaces it, and showTripDetails, acceptCurrentTrip and showNextTrip read it through
     * currentTripIndex.
     */
    private JSONArray tripsArray;
    /**
     * Index of the offer on screen; reset to 0 for every new offer list and advanced by
     * showNextTrip on reject or timeout, so an index equal to the list length means every offer in
     * the list has been shown.
     */
    private int currentTripIndex = 0;
    private MapView mapView;
    private LocationManager locationManager;
    private Switch onlineSwitch;
    private TextView statusText;
    private ImageView statusIcon;
    private LinearLayout tripPanel;
    private TextView timerText;
    private CircularProgressIndicator timerProgress;
    private TextView startAddress, endAddress, finalAddress, priceText, roundTripBadge;
    private LinearLayout finalDestinationLayout;
    private MaterialButton acceptButton, rejectButton;
    private FloatingActionButton myLocationFab;
    EditText newPrice;
    TextView price_user;
    ConstraintLayout profbox;

    /**
     * A value of 0.0 stands for no fix yet: updateDriverLocationOnMap and the location button skip
     * their work while either is 0, but offer queries and route points still use the zeros until
     * the first onLocationChanged.
     */
    private double currentLat = 0.0, currentLng = 0.0;
    /**
     * Pins drawn by showTripOnMap; kept so the next showTripOnMap call and hideTripPanel can
     * remove exactly these overlays and leave the driver marker in place.
     */
    private List<Marker> tripMarkers = new ArrayList<>();
    private CountDownTimer countDownTimer;
    /**
     * Lifetime of one offer on screen; startTimer uses it as the progress maximum and, multiplied
     * by 1000, as the 30000 ms countdown length.
     */
    private static final int TRIP_TIMER_SECONDS = 30;

    /**
     * Fixed id, so a new offer notification replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Sent as "level" with an acceptance and read again in that request's reply; acceptCurrentTrip
     * sets it to "2" on both of its accept paths, so the reply leads to view_travel.
     */
    String safarlevel;
    private NotificationManager notificationManager;

    /**
     * Queue shared by offer polling, view_travel, check_pardakht and update_location; the other
     * request methods build a queue of their own on each call.
     */
    private RequestQueue requestQueue;
    /**
     * String copy of the Hawk "driverstatus" value; "1" lets the poll ticks fetch offers and lets
     * onLocationChanged upload positions. It is refreshed from updateDriverStatus replies, not
     * from the switch position.
     */
    String isOnline;
    private LoadingDialog loadingDialog;
    MessageDialog messageDialog;


    /**
     * Created once in initViews, started when check_pardakht receives "online", and released in
     * onDestroy.
     */
    MediaPlayer pardakht_sound;

    private RouteManager routeManager;
    /**
     * Route waypoints rebuilt by every showTripOnMap call: driver position first, then start, end
     * and the optional final stop.
     */
    List<GeoPoint> points;

    /**
     * Bound to the main looper in onCreate; runnabletavaghf reposts itself through it once per
     * second while isRunning is true.
     */
    private Handler handler;
    private boolean isRunning;
    /**
     * Step string of the first active trip from the last view_travel reply; "0" to "3" select the
     * chengstep label, and nextstep sends this value plus one.
     */
    String step_travel;
    Button chengstep, canceltrip, btntavaghf, btn_mali;
    /**
     * startsafar is set to 1 while view_travel reports an active trip, so the first "0" reply
     * afterwards resets the screen once instead of on every poll.
     */
    Integer locstep = 0, nextsafar = 0, startsafar = 0;
    JSONArray jsonArray;
    TextView fullname_user;
    ImageButton btn_profile, poshtibanibtn;
    ImageButton btncall;
    EditText chengprice;
    /**
     * Every endpoint below is called by Volley with form-encoded POST parameters, except
     * URL_Mapaddress, which fetchUrlFromPhp reads with a plain GET.
     */
    private String serverUrl = "https://ride-backend.example/app/selcard.php";
    private String Up_Online = "https://ride-backend.example/app/newdriver/setdriveronline.php";
    public static final String cancel_URL = "https://ride-backend.example/app/newdriver/cancelsafar2.php";
    public static final String view_safar = "https://ride-backend.example/app/viewsafardriver.php";
    public static final String sel_phone = "https://ride-backend.example/app/poshtibani.php";
    public static final String up_location = "https://ride-backend.example/app/locationdriver.php";
    public static final String Ok_safar = "https://ride-backend.example/app/oksafardriver.php";
    public static final String driver = "https://ride-backend.example/app/seldriver.php";
    public static final String URL_Mapaddress = "https://ride-backend.example/mapurl.php";
    public static final String up_step = "https://ride-backend.example/app/upsteptravel.php";
    public static final String startbreak = "https://ride-backend.example/app/startbreak.php";
    public static final String url_check_pardakht = "https://ride-backend.example/app/newdriver/checkpardakht.php";

    /**
     * Rebuilt on every non-"0" view_travel reply; shows the elapsed seconds on btntavaghf as
     * mm:ss.
     */
    private Runnable runnabletavaghf;
    TextView txtgocome;
    private TextView checkpardakht;
    /**
     * Parallel arrays filled by view_travel: element i of each holds one field of trip i in the
     * reply, and only index 0 drives the trip box and its buttons.
     */
    String[] ok_startlat, ok_startaddress, ok_startlang, ok_endaddress, ok_endlat, ok_fullname, ok_level, ok_date, ok_price, ok_phone, ok_endlang, ok_step, ok_idsafar, ok_newname, ok_newphone;
    TextView startaddressview1, endaddressview1, endaddressview3;
    String idsafarview;
    /**
     * Elapsed counter for the btntavaghf timer, seeded from the server's tavaghoftime and sent as
     * "time" by Startbreak; the local seconds inside startTimer's onTick is a separate variable.
     */
    private int seconds;
    JSONArray jsonArraydriver;
    /**
     * mojodi holds the value shown on btn_mali after SELECT_DRIVER; the ok_ arrays here follow the
     * same per-trip indexing as the ones above.
     */
    String[] ok_tavaghf, ok_tavaghoftime, mojodi, ok_finishadress, ok_finishlat, ok_finishlang, ok_gocome;

    /**
     * The single driver marker on the map; updateDriverLocationOnMap removes it before adding its
     * replacement.
     */
    private Marker driverLocationMarker;
    /**
     * Driver id read from Hawk "user" in onCreate and sent as "iddriver" by several requests.
     */
    String codedriver;
    private LinearLayout status_container;
    ConstraintLayout menu_base;
    /**
     * JSON of the offer currently on screen, set by showTripDetails.
     */
    JSONObject trip;
    ConstraintLayout box_user, finallayout;


    /**
     * "no" until check_pardakht receives "online", then "ok"; view_travel schedules the check
     * timer only while this is "no", and sets it back to "no" when the trip ends.
     */
    String pardakht = "no";
    /**
     * Created eagerly but set to null by stopPaymentCheck; view_travel builds a fresh Timer when
     * it is null, since a cancelled java.util.Timer rejects new tasks.
     */
    Timer timerpardakht = new Timer();
    /**
     * Drives the 10-second view_travel poll started in onCreate; cancelled in onDestroy.
     */
    Timer timer;

    /**
     * Non-null while a check_pardakht task is scheduled; view_travel tests it so repeated replies
     * do not schedule a second task.
     */
    TimerTask timerTaskpardakht = null;

    /**
     * Order matters here: Hawk is initialized before codedriver and initViews read it, the Volley
     * queue exists before initViews can start the offer poll that uses it, and the switch listener
     * is attached in setupClickListeners only after initViews has set the switch from storage, so
     * that restore sends no status request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        PermissionHelper.checkAndRequestPermissions(this);

        Hawk.init(this).build();
        codedriver = Hawk.get("user");

        timer = new Timer();
        messageDialog = new MessageDialog(this);
        loadingDialog = new LoadingDialog(this);
        requestQueue = Volley.newRequestQueue(this);
        initViews();
        // With no trip marked started, view_travel is polled every 10 seconds starting
        // immediately; the Timer thread only posts to the main looper, so the request and its UI
        // updates run on the UI thread.
        if (Hawk.get("Start_travel", "0").equals("0")) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                view_travel();
                            } catch (JSONException e) {
                                // view_travel declares JSONException, so it is wrapped to fit
                                // Runnable.run; if thrown it ends the app as an uncaught
                                // exception.
                                throw new RuntimeException(e);
                            }
                        }
                    });
                }
            }, 0, 10 * 1000);


        } else {
            // With a trip marked started, the stored online flag is cleared and view_travel runs
            // once; later refreshes come from the replies to nextstep, Startbreak and
            // sendTripAcceptance. initViews has already read the old flag for the switch before
            // this line.
            Hawk.put("driverstatus", "0");

            try {
                view_travel();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

        }

        try {
            // Poshtibani binds the support button to a phone number from the server; SELECT_DRIVER
            // calls it again after the balance loads.
            Poshtibani();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // setupMap creates routeManager and points, which showTripOnMap needs; the offer and trip
        // replies that call showTripOnMap arrive asynchronously, after onCreate has finished.
        setupMap();
        setupLocation();

        setupNotification();
        setupClickListeners();
        setupAmountEditText();

        if (!PermissionHelper.hasAllPermissions(this)) {
            showPermissionDialog();
        }

        // Starts DriverBackgroundService without an action extra; onResume and onPause later send
        // it action strings.
        startBackgroundService();

        // متغیر زمان و هندلر
        handler = new Handler();
        // Elapsed counter and running flag start cleared; btntavaghf's click handler seeds and
        // starts them.
        seconds = 0;
        isRunning = false;

    }

    /**
     * Binds the view fields and then, with the layout ready, loads the balance and applies the
     * stored online state to the switch and the offer poll.
     */
    private void initViews() {
        mapView = findViewById(R.id.mapView);
        onlineSwitch = findViewById(R.id.online_switch);
        statusText = findViewById(R.id.status_text);
        statusIcon = findViewById(R.id.status_icon);
        newPrice = findViewById(R.id.newprice);
        tripPanel = findViewById(R.id.trip_panel);
        timerText = findViewById(R.id.timer_text);
        timerProgress = findViewById(R.id.timer_progress);
        startAddress = findViewById(R.id.start_address);
        endAddress = findViewById(R.id.end_address);
        finalAddress = findViewById(R.id.final_address);
        priceText = findViewById(R.id.price_text);
        roundTripBadge = findViewById(R.id.round_trip_badge);
        finalDestinationLayout = findViewById(R.id.final_destination_layout);
        acceptButton = findViewById(R.id.accept_button);
        rejectButton = findViewById(R.id.reject_button);
        myLocationFab = findViewById(R.id.my_location_fab);
        status_container = findViewById(R.id.status_container);
        box_user = findViewById(R.id.box_user);
        finallayout = findViewById(R.id.finallayoyt);
        checkpardakht = findViewById(R.id.checkpardakht);
        btntavaghf = findViewById(R.id.btntavaghf);
        fullname_user = findViewById(R.id.fullname_user);
        btncall = findViewById(R.id.btntel);
        price_user = findViewById(R.id.price_user);
        pardakht_sound = MediaPlayer.create(this, R.raw.cashier);

        chengstep = findViewById(R.id.chengstep);
        canceltrip = findViewById(R.id.cancel_trip);

        btn_profile = findViewById(R.id.btn_profile);
        startaddressview1 = findViewById(R.id.startaddressview1);
        endaddressview1 = findViewById(R.id.endaddressview1);
        endaddressview3 = findViewById(R.id.endaddressview3);
        txtgocome = findViewById(R.id.round_trip_badge2);

        poshtibanibtn = findViewById(R.id.poshtibanibtn);
        btn_mali = findViewById(R.id.btn_mali);
        menu_base = findViewById(R.id.menu);

        // currentLat and currentLng are still 0.0 during onCreate, so this call adds no marker
        // yet.
        updateDriverLocationOnMap();

        try {
            SELECT_DRIVER();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

// تنظیم وضعیت اولیه
        isOnline = Hawk.get("driverstatus", "0");
        // Restores the switch from storage; setOnlineStatus(true) starts the offer poll right
        // away.
        if (Hawk.get("driverstatus", "0").equals("1")) {
            onlineSwitch.setChecked(true);
            setOnlineStatus(true);
        } else {
            onlineSwitch.setChecked(false);
            setOnlineStatus(false);
        }

    }


    /**
     * Sets osmdroid cache and download limits, fetches the tile base URL off the main thread, and
     * configures zoom, gestures and the starting view.
     */
    private void setupMap() {
        // Configure osmdroid tile download and cache before setting up the MapView
        Configuration.getInstance().setTileDownloadThreads((short) 8);
        Configuration.getInstance().setTileDownloadMaxQueueSize((short) 1000);
        // Disk tile cache limit is 1024*1024*1024 bytes; once exceeded it is trimmed down to 512
        // MB.
        Configuration.getInstance().setTileFileSystemCacheMaxBytes(1024L * 1024L * 1024L); // 1GB
        Configuration.getInstance().setTileFileSystemCacheTrimBytes(512L * 1024L * 1024L); // 512MB
        Configuration.getInstance().setCacheMapTileCount((short) 120); // Tile cache size
        Configuration.getInstance().setCacheMapTileOvershoot((short) 20);
        Configuration.getInstance().setUserAgentValue("Ride_Driver/1.0");
        // This second call replaces the value set just before it, so the package name is the user
        // agent sent with tile requests.
        Configuration.getInstance().setUserAgentValue(getPackageName());
        // دریافت URL از سرور PHP، بیرون از رشته اصلی
        new Thread(() -> {
            // fetchUrlFromPhp does blocking network I/O, which Android rejects on the main thread,
            // so it runs on this new thread.
            String tileUrl = fetchUrlFromPhp();
            // Tiles are 256-pixel PNGs for zoom 0 to 18, fetched from the single base URL the
            // server returned; until setTileSource runs, the map keeps its default source.
            XYTileSource customTileSource = new XYTileSource(
                    "Custom",
                    0,
                    18,
                    256,
                    ".png",
                    new String[]{tileUrl}
            );
            // MapView may only be changed on the UI thread, so the new source is handed back
            // there.
            runOnUiThread(() -> mapView.setTileSource(customTileSource));
        }).start();
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);

        mapView.setMinZoomLevel(3d);
        mapView.setMaxZoomLevel(21d);
        mapView.setUseDataConnection(true);
        mapView.setBuiltInZoomControls(true);
        mapView.setClickable(true);

        IMapController mapController = mapView.getController();
        mapController.setZoom(15.0);
        // Fixed starting center at zoom 15, kept until the driver presses the location button or a
        // trip is drawn.
        mapController.setCenter(new GeoPoint(35.6892, 51.3890));


        // routeManager draws the route lines requested by showTripOnMap.
        routeManager = new RouteManager(mapView, this);


        points = new ArrayList<>();

    }

    /**
     * Returns the first line of the GET reply, trimmed. Any exception, including the
     * NullPointerException from trim when the body is empty and readLine returns null, falls back
     * to the default tile URL below.
     */
    private String fetchUrlFromPhp() {
        try {
            URL url = new URL(URL_Mapaddress);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream())
            );
            String response = reader.readLine(); // URL از سرور
            reader.close();

            return response.trim(); // حذف فضای خالی احتمالی
        } catch (Exception e) {
            e.printStackTrace();
            return "https://a.tile.openstreetmap.org/"; // مقدار پیش‌فرض در صورت خطا
        }
    }

    /**
     * When fine location is already granted, updates start now; otherwise the request with code 1
     * ends in onRequestPermissionsResult, which calls requestLocationUpdates for any code.
     */
    private void setupLocation() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            requestLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * Rechecks the grant, so a denied result registers nothing. Each provider reports at most
     * every 5000 ms and only after 10 m of movement, and both feed onLocationChanged, so fixes
     * from the two sources can interleave.
     */
    private void requestLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    5000, // هر 5 ثانیه
                    10,   // هر 10 متر
                    this
            );

            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    5000,
                    10,
                    this
            );
        }
    }

    /**
     * Notification channels exist from API 26; the "DRIVER_CHANNEL" id must match the one
     * showNotification passes to its builder, and on those versions the channel's importance,
     * vibration and light settings govern the notification.
     */
    private void setupNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "DRIVER_CHANNEL",
                    "سفرهای جدید",
                    NotificationManager.IMPORTANCE_HIGH
            );

            channel.setDescription("اعلان‌های سفرهای جدید");
            channel.enableVibration(true);
            channel.setLightColor(Color.BLUE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Wires the switch, offer buttons, location button and trip-box buttons; called after
     * initViews so restoring the switch there does not fire its listener.
     */
    private void setupClickListeners() {
        // سوئیچ آنلاین/آفلاین
        onlineSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // updateDriverStatus posts only iddriver, not isChecked, and its reply updates
            // isOnline later, so the first poll tick right after switching on can still see the
            // old value and skip fetching.
            updateDriverStatus();
            setOnlineStatus(isChecked);
        });

        // دکمه قبول سفر
        acceptButton.setOnClickListener(v -> {
            // Read at click time; an empty field means accepting at the offer's own price.
            txtnewprice = newPrice.getText().toString();
            acceptCurrentTrip();
        });

        // دکمه رد سفر
        rejectButton.setOnClickListener(v -> rejectCurrentTrip());

        // دکمه لوکیشن من
        myLocationFab.setOnClickListener(v -> {
            // 0 means no location fix yet, so the button does nothing until onLocationChanged has
            // run.
            if (currentLat != 0 && currentLng != 0) {
                GeoPoint currentLocation = new GeoPoint(currentLat, currentLng);
                mapView.getController().setZoom(17);
                mapView.getController().animateTo(currentLocation);
            }
        });

        // nextstep posts step_travel plus one and then refreshes with view_travel.
        chengstep.setOnClickListener(view -> {
            try {
                nextstep();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });

        canceltrip.setOnClickListener(view -> {
            messageDialog.setType(MessageDialog.MessageType.WARNING)
                    .setTitle("لغو سفر")
                    .setMessage("آیا میخواید سفر را لغو کنید")
                    .setConfirmButton("تایید", () -> {
                        // Shown before the request; Cancel_Safar dismisses it in both its success
                        // and its error listener.
                        loadingDialog.show("در حال لغو سفر");
                        try {
                            Cancel_Safar();
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        // The confirm dialog closes as soon as the request is queued; Cancel_Safar
                        // opens its own dialog on a "1" reply.
                        messageDialog.dismiss();

                    })
                    .setCancelable(true)
                    .show();
        });

        btn_profile.setOnClickListener(view -> {
            Intent I = new Intent(DriverMainActivity.this, Profile.class);
            startActivity(I);
        });

        btn_mali.setOnClickListener(view -> {
            Intent I = new Intent(DriverMainActivity.this, Mali.class);
            startActivity(I);
        });

    }

    /**
     * Price from newPrice as captured by the accept button; acceptCurrentTrip may overwrite it
     * with the offer's userprice, and sendTripAcceptance reads it when Volley builds the request
     * body.
     */
    String txtnewprice;

    /**
     * Keeps only the digits and parses them, e.g. "12,500" gives 12500. Null, empty or digit-free
     * input gives 0, a minus sign or decimal point is dropped with the other characters, and a
     * value above Integer.MAX_VALUE, such as "3,000,000,000", makes parseInt throw and the method
     * return 0.
     */
    public static int parseFormattedNumber(String formattedNumber) {
        if (formattedNumber == null || formattedNumber.isEmpty()) {
            return 0;
        }
        try {
            // حذف کاراکترهای غیر عددی (مانند کاما) از رشته
            String cleanedNumber = formattedNumber.replaceAll("[^\\d]", "");
            // تبدیل رشته به عدد
            if (!cleanedNumber.isEmpty()) {
                return Integer.parseInt(cleanedNumber);
            } else {
                return 0;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }


    /**
     * Regroups the typed price with thousands separators as the user types, e.g. "12500" becomes
     * "12,500" with the cursor moved to the end.
     */
    private void setupAmountEditText() {
        newPrice.addTextChangedListener(new TextWatcher() {
            // Last text this watcher wrote; when afterTextChanged sees it again, the change came
            // from the watcher's own setText and is skipped.
            private String current = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(current)) {
                    // Detached while rewriting, since setText would otherwise call
                    // afterTextChanged again on the watcher's own change.
                    newPrice.removeTextChangedListener(this);

                    String cleanString = s.toString().replaceAll("[^\\d]", "");
                    if (!cleanString.isEmpty()) {
                        try {
                            // A digit run longer than a long can hold throws NumberFormatException
                            // here, and the text stays as typed.
                            long parsed = Long.parseLong(cleanString);
                            DecimalFormat formatter = new DecimalFormat("#,###");
                            String formatted = formatter.format(parsed);

                            current = formatted;
                            newPrice.setText(formatted);
                            newPrice.setSelection(formatted.length());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Input with no digits at all clears the field.
                        current = "";
                        newPrice.setText("");
                    }

                    // Reattached on every path through this block so later typing is still
                    // formatted.
                    newPrice.addTextChangedListener(this);
                }
            }
        });
    }

    /**
     * Online starts the 5-second offer poll; offline closes any offer on screen and stops the
     * poll. initViews and the switch listener call it with the switch state.
     */
    private void setOnlineStatus(boolean isOnline) {
        if (isOnline) {
            statusText.setText("آنلاین");
            statusIcon.setImageResource(R.drawable.ic_online);
            startTripPolling();

        } else {
            statusText.setText("آفلاین");
            statusIcon.setImageResource(R.drawable.ic_offline);
            hideTripPanel();
            stopTripPolling();
        }
    }

    /**
     * Runs on the main looper, so each poll tick and the request it queues are issued from the UI
     * thread.
     */
    private final Handler tripHandler = new Handler(Looper.getMainLooper());
    private Runnable tripRunnable;

    /**
     * Each tick fetches only when isOnline is "1" and no offer panel is showing, then reschedules
     * itself 5000 ms later whatever the outcome, so the loop runs until stopTripPolling removes
     * it.
     */
    private void startTripPolling() {
        tripRunnable = new Runnable() {
            @Override
            public void run() {
                if (isOnline.equals("1") && tripPanel.getVisibility() == View.GONE) {
                    fetchAvailableTrips();
                }
                tripHandler.postDelayed(this, 5000); // هر 5 ثانیه
            }
        };
        tripHandler.post(tripRunnable);
    }

    private void stopTripPolling() {
        tripHandler.removeCallbacks(tripRunnable);
    }


    /**
     * Posts the driver's coordinates to serverUrl and parses a reply longer than 5 characters as a
     * JSON array of offers. A non-empty array restarts at index 0, shows the first offer and
     * raises a notification and horn sound; short replies such as "0" or "[]", parse errors and
     * network errors are dropped, and the next tick retries.
     */
    private void fetchAvailableTrips() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.length() > 5) {
                            try {
                                tripsArray = new JSONArray(response);
                                if (tripsArray.length() > 0) {
                                    currentTripIndex = 0;
                                    showTripDetails();

                                    showNotification();
                                    playTripSound();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("driver_lat", String.valueOf(currentLat));
                params.put("driver_lng", String.valueOf(currentLng));
                return params;
            }
        };

        requestQueue.add(stringRequest);
    }


    /**
     * Fills the offer panel from tripsArray at currentTripIndex, draws it on the map, shows the
     * panel and starts the countdown. A missing key throws JSONException before the panel becomes
     * visible, so that offer is not shown and polling carries on fetching.
     */
    private void showTripDetails() {
        try {
            if (tripsArray != null && currentTripIndex < tripsArray.length()) {
                trip = tripsArray.getJSONObject(currentTripIndex);
                // نمایش آدرس‌ها
                startAddress.setText(trip.getString("startaddress"));
                endAddress.setText(trip.getString("endaddress"));


                String finaladdress = trip.getString("akharadress");
                // The final-stop row appears only when akharadress is longer than 3 characters, so
                // empty or placeholder values hide it.
                if (finaladdress != null && finaladdress.length() > 3) {
                    finalAddress.setText(finaladdress);
                    finalDestinationLayout.setVisibility(View.VISIBLE);
                } else {
                    finalDestinationLayout.setVisibility(View.GONE);
                }

                // نمایش قیمت
                String price = trip.getString("userprice");
                // userprice is parsed as a double and grouped, e.g. "12500" is shown as "12,500"
                // followed by the unit text.
                DecimalFormat decimal = new DecimalFormat("#,###");
                double doublePrice = Double.parseDouble(price);
                String formattedPrice = decimal.format(doublePrice);
                priceText.setText((formattedPrice) + " ریال");

                // نمایش اطلاعات رفت و برگشت
                if (trip.getString("gocame").equals("1")) {
                    // "1" in gocame marks a round trip and shows the badge.
                    roundTripBadge.setVisibility(View.VISIBLE);
                } else {
                    roundTripBadge.setVisibility(View.GONE);
                }

                // نمایش روی نقشه
                showTripOnMap(trip);

                // Once the panel is visible, poll ticks stop fetching until hideTripPanel sets it
                // back to GONE.
                tripPanel.setVisibility(View.VISIBLE);
                menu_base.setVisibility(View.GONE);
                // شروع تایمر
                startTimer();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces the previous trip pins with start and end pins plus an optional final-stop pin,
     * zooms to start and end, and asks routeManager to draw driver, start, end and final stop in
     * that order. view_travel calls it once per active trip, and since each call clears
     * tripMarkers, only the last trip's pins remain after that loop.
     */
    private void showTripOnMap(JSONObject trip) throws JSONException {
        // پاک کردن مارکرهای قبلی
        for (Marker marker : tripMarkers) {
            mapView.getOverlays().remove(marker);
        }
        tripMarkers.clear();

        // مارکر نقطه شروع
        double startLat = Double.parseDouble(trip.getString("startlat"));
        double startLng = Double.parseDouble(trip.getString("startlang"));
        GeoPoint startPoint = new GeoPoint(startLat, startLng);


        Marker startMarker = new Marker(mapView);
        startMarker.setPosition(startPoint);
        // Anchored at bottom center so the pin's tip, not its middle, sits on the coordinate.
        startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

        // 16×20 dp icon; when createScaledIcon returns null the marker keeps osmdroid's default
        // icon.
        Bitmap start = createScaledIcon(R.drawable.location_start, 16, 20);

        if (start != null) {
            // تبدیل Bitmap به Drawable
            Drawable icon = new BitmapDrawable(getResources(), start);

            // تنظیم آیکون مارکر
            startMarker.setIcon(icon);
        }
        // Clicking a pin recenters on it at zoom 16 and still lets the default click handling run.
        startMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                mapView.getController().setCenter(marker.getPosition());
                mapView.getController().setZoom(16);

                return false; // false = رفتار پیش‌فرض (مثل نمایش InfoWindow) اجرا شود
            }
        });

        mapView.getOverlays().add(startMarker);
        tripMarkers.add(startMarker);

        // مارکر نقطه پایان
        double endLat = Double.parseDouble(trip.getString("endlat"));
        double endLng = Double.parseDouble(trip.getString("endlang"));
        GeoPoint endPoint = new GeoPoint(endLat, endLng);
        Marker endMarker = new Marker(mapView);
        endMarker.setPosition(endPoint);
        endMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

        endMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                mapView.getController().setCenter(marker.getPosition());
                mapView.getController().setZoom(16);
                return false; // false = رفتار پیش‌فرض (مثل نمایش InfoWindow) اجرا شود
            }
        });
        Bitmap end = createScaledIcon(R.drawable.location_stop, 16, 20);

        if (end != null) {
            // تبدیل Bitmap به Drawable
            Drawable icon = new BitmapDrawable(getResources(), end);

            // تنظیم آیکون مارکر
            endMarker.setIcon(icon);
        }


        mapView.getOverlays().add(endMarker);
        tripMarkers.add(endMarker);


        String finallat = trip.getString("akharnlat");
        String finallang = trip.getString("akharlang");


        // Only the latitude string is checked; akharlang is parsed alongside it whenever the
        // latitude is longer than 3 characters.
        if (finallat != null && finallat.length() > 3) {

            double destLat = Double.parseDouble(finallat);
            double destLng = Double.parseDouble(finallang);

            GeoPoint dest = new GeoPoint(destLat, destLng);
            Marker destMarker = new Marker(mapView);
            destMarker.setPosition(dest);
            destMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

            destMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    mapView.getController().setCenter(marker.getPosition());
                    mapView.getController().setZoom(16);
                    return false; // false = رفتار پیش‌فرض (مثل نمایش InfoWindow) اجرا شود
                }
            });


            Bitmap finall = createScaledIcon(R.drawable.location_end, 16, 20);

            if (finall != null) {
                // تبدیل Bitmap به Drawable
                Drawable icon = new BitmapDrawable(getResources(), finall);

                // تنظیم آیکون مارکر
                destMarker.setIcon(icon);
            }


            mapView.getOverlays().add(destMarker);
            tripMarkers.add(destMarker);
        }


        // Zoom to fit the start and end markers
        org.osmdroid.util.BoundingBox boundingBox = org.osmdroid.util.BoundingBox.fromGeoPoints(
                Arrays.asList(startPoint, endPoint)
        );
        // The box covers start and end only, so a final stop or the driver can lie outside the
        // view; the 300-pixel border keeps the pins off the edges, and the zoom is animated.
        mapView.zoomToBoundingBox(boundingBox, true, 300); // 300px border
        mapView.invalidate();


        // راننده → مبدا سفر
        points.clear();
        // The route starts at the driver's last fix, which is 0,0 until the first location
        // arrives.
        points.add(new GeoPoint(currentLat, currentLng));
        points.add(new GeoPoint(startLat, startLng));
        points.add(new GeoPoint(endLat, endLng));

        if (finallat != null && finallat.length() > 3) {

            points.add(new GeoPoint(Double.parseDouble(finallat), Double.parseDouble(finallang)));

        }

        routeManager.showRoute(points);

    }

    /**
     * Restarts the countdown for the offer on screen; cancelling the previous timer first keeps a
     * single countdown updating the panel.
     */
    private void startTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        timerProgress.setMax(TRIP_TIMER_SECONDS);
        timerProgress.setProgress(TRIP_TIMER_SECONDS);

        countDownTimer = new CountDownTimer(TRIP_TIMER_SECONDS * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, e.g. 10400 ms left shows 10, the first value that
                // switches the ring and text to the warning colour.
                int seconds = (int) (millisUntilFinished / 1000);
                timerText.setText(String.valueOf(seconds));
                timerProgress.setProgress(seconds);

                // تغییر رنگ در ۱۰ ثانیه آخر
                if (seconds <= 10) {
                    timerProgress.setIndicatorColor(
                            ContextCompat.getColor(DriverMainActivity.this, R.color.warning_color));
                    timerText.setTextColor(
                            ContextCompat.getColor(DriverMainActivity.this, R.color.warning_color));
                }
            }

            @Override
            public void onFinish() {
                // Running out the clock is handled like a reject: the next offer is shown, or the
                // panel hides after the last one.
                showNextTrip();
            }
        }.start();
    }

    /**
     * Accepts the offer on screen. An empty price field sends the offer's userprice; a typed price
     * is accepted only when it is at least userprice, e.g. userprice "12000" with "11,500" typed
     * gives 11500 < 12000, shows the error dialog and returns before hideTripPanel, leaving the
     * panel open with its countdown already cancelled.
     */
    private void acceptCurrentTrip() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        try {
            JSONObject currentTrip = tripsArray.getJSONObject(currentTripIndex);
            String tripId = currentTrip.getString("id");
            // Overwriting txtnewprice makes sendTripAcceptance send the offer's own price as
            // "price".
            if (txtnewprice.equals("")) {
                txtnewprice = currentTrip.getString("userprice");
                safarlevel = "2";
                sendTripAcceptance(tripId);
            } else {

                double doublePrice = parseFormattedNumber(txtnewprice);
                if (Integer.parseInt(currentTrip.getString("userprice")) > doublePrice) {
                    messageDialog.setType(MessageDialog.MessageType.ERROR)
                            .setTitle("خطای قیمت گذاری")
                            .setMessage("قیمت پیشنهادی شما نمی تواند کم تر از قیمت گفته شده باشد")
                            .setConfirmButton("بررسی مجدد", () -> {
                                // Clearing the field makes the watcher reset current, and a later
                                // accept with nothing typed falls back to userprice.
                                newPrice.setText("");
                                messageDialog.dismiss();

                            })
                            .show();
                    return;
                } else {
                    safarlevel = "2";
                    sendTripAcceptance(tripId);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after the request is queued and also after a JSONException, so the panel closes in
        // every case but the low-price return above.
        hideTripPanel();
    }


    private void rejectCurrentTrip() {
        // رد سفر و نمایش سفر بعدی
        showNextTrip();
    }

    /**
     * Moves to the following offer in tripsArray; past the end it hides the panel and shows a
     * toast, and the poll then fetches a new list.
     */
    private void showNextTrip() {
        currentTripIndex++;

        if (currentTripIndex < tripsArray.length()) {
            showTripDetails();
        } else {
            // تمام سفرها نمایش داده شده
            hideTripPanel();
            Toast.makeText(this, "تمام سفرهای موجود نمایش داده شد", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the offer panel, restores the menu, stops the countdown and removes the offer pins;
     * the driver marker stays because it is not in tripMarkers.
     */
    private void hideTripPanel() {
        tripPanel.setVisibility(View.GONE);
        menu_base.setVisibility(View.VISIBLE);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // پاک کردن مارکرهای سفر
        for (Marker marker : tripMarkers) {
            mapView.getOverlays().remove(marker);
        }
        tripMarkers.clear();
        mapView.invalidate();
    }

    /**
     * Posts the acceptance. A trimmed "0" reply opens the duplicate-trip warning, level "1" shows
     * a confirmation, and level "2" calls view_travel to load the accepted trip. Volley calls
     * getParams when it builds the body, so price and level are the field values at that moment,
     * not at the call.
     */
    public void sendTripAcceptance(String id_safar) throws JSONException {
        StringRequest request = new StringRequest(Request.Method.POST, Ok_safar,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.trim().equals("0")) {
                            messageDialog.setType(MessageDialog.MessageType.WARNING)
                                    .setTitle("سفر تکراری")
                                    .setMessage("این سفر قبلا به لیست سفر های شما اضافه شده است")
                                    .setConfirmButton("تایید", () -> {
                                        messageDialog.dismiss();
                                    })
                                    .show();

                        } else if (safarlevel.equals("1")) {

                            messageDialog.setType(MessageDialog.MessageType.INFO)
                                    .setTitle("تایید ثبت")
                                    .setMessage("سفر به لیست شما اضافه شد ")
                                    .setConfirmButton("ادامه جستجو", () -> {
                                        messageDialog.dismiss();
                                    })
                                    .show();
                        } else if (safarlevel.equals("2")) {

                            try {
                                view_travel();
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("price", txtnewprice);
                params.put("iddriver", codedriver);
                params.put("idsafar", id_safar);
                params.put("level", safarlevel);

                return params;
            }

        };

        // A new queue per call; the shared requestQueue is not used here.
        RequestQueue rQueue = Volley.newRequestQueue(DriverMainActivity.this);
        rQueue.add(request);

    }

    /**
     * Asks view_safar for the driver's active trips. A reply other than "0" is parsed as a JSON
     * array, drawn on the map and shown in the trip box from its first element; a "0" reply after
     * an active trip restores the idle screen. The nextstep, Startbreak and acceptance replies all
     * call this method again to pick up the new state.
     */
    public void view_travel() throws JSONException {
        StringRequest request = new StringRequest(Request.Method.POST, view_safar,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        if (!response.trim().equals("0")) {

                            Toast.makeText(DriverMainActivity.this, "سفر شما فعال شد", Toast.LENGTH_SHORT).show();
                            // A driver still marked online is switched off on the server and the
                            // stored flag is set to "0" right away; the updateDriverStatus reply
                            // later stores the server's answer over it.
                            if (Hawk.get("driverstatus", "0").equals("1")) {
                                updateDriverStatus();
                                Hawk.put("driverstatus", "0");
                            }
                            startsafar = 1;
                            locstep = 1;
                            // Persisted so that a restarted activity skips the 10-second poll and
                            // loads the trip once.
                            Hawk.put("Start_travel", "1");

                            status_container.setVisibility(View.GONE);
                            box_user.setVisibility(View.VISIBLE);
                            menu_base.setVisibility(View.GONE);

                            try {
                                jsonArray = new JSONArray(response);
                                ok_startlat = new String[jsonArray.length()];
                                ok_startlang = new String[jsonArray.length()];
                                ok_startaddress = new String[jsonArray.length()];
                                ok_endlat = new String[jsonArray.length()];
                                ok_endlang = new String[jsonArray.length()];
                                ok_endaddress = new String[jsonArray.length()];
                                ok_level = new String[jsonArray.length()];
                                ok_phone = new String[jsonArray.length()];

                                ok_fullname = new String[jsonArray.length()];
                                ok_price = new String[jsonArray.length()];
                                ok_date = new String[jsonArray.length()];
                                ok_step = new String[jsonArray.length()];

                                ok_idsafar = new String[jsonArray.length()];
                                ok_newname = new String[jsonArray.length()];
                                ok_newphone = new String[jsonArray.length()];
                                ok_tavaghf = new String[jsonArray.length()];
                                ok_tavaghoftime = new String[jsonArray.length()];

                                ok_finishadress = new String[jsonArray.length()];
                                ok_finishlat = new String[jsonArray.length()];
                                ok_finishlang = new String[jsonArray.length()];
                                ok_gocome = new String[jsonArray.length()];

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    ok_startlat[i] = jsonObject.getString("startlat");
                                    ok_startlang[i] = jsonObject.getString("startlang");
                                    ok_startaddress[i] = jsonObject.getString("startaddress");
                                    ok_endlat[i] = jsonObject.getString("endlat");
                                    ok_endlang[i] = jsonObject.getString("endlang");
                                    ok_endaddress[i] = jsonObject.getString("endaddress");
                                    ok_level[i] = jsonObject.getString("level");
                                    ok_phone[i] = jsonObject.getString("phone");
                                    ok_fullname[i] = jsonObject.getString("fullname");
                                    ok_price[i] = jsonObject.getString("price");
                                    ok_date[i] = jsonObject.getString("date");
                                    ok_step[i] = jsonObject.getString("step");
                                    ok_idsafar[i] = jsonObject.getString("idsafar");
                                    ok_newname[i] = jsonObject.getString("fullnamenew");
                                    ok_newphone[i] = jsonObject.getString("phonenew");
                                    ok_tavaghf[i] = jsonObject.getString("tavaghf");
                                    ok_tavaghoftime[i] = jsonObject.getString("tavaghoftime");
                                    ok_finishadress[i] = jsonObject.getString("akharadress");
                                    ok_finishlat[i] = jsonObject.getString("akharnlat");
                                    ok_finishlang[i] = jsonObject.getString("akharlang");
                                    ok_gocome[i] = jsonObject.getString("gocame");
                                    // Each trip redraws the map, so with more than one active trip
                                    // the last one's pins and route are left showing.
                                    showTripOnMap(jsonObject);
                                }

                                step_travel = ok_step[0];
                                idsafarview = ok_idsafar[0];
                                if (ok_gocome[0].trim().equals("1")) {
                                    txtgocome.setVisibility(View.VISIBLE);
                                } else {
                                    txtgocome.setVisibility(View.GONE);

                                }
                                // Shows seconds as mm:ss, e.g. 125 gives 02:05, and while
                                // isRunning is true adds one and reposts itself a second later.
                                runnabletavaghf = new Runnable() {
                                    @Override
                                    public void run() {
                                        int minutes = seconds / 60;
                                        int remainingSeconds = seconds % 60;

                                        // mm:ss format
                                        String minutesDisplay = "زمان سپری شده: " + String.format("%02d:%02d", minutes, remainingSeconds);

                                        // نمایش در TextView
                                        btntavaghf.setText(minutesDisplay);


                                        // اضافه کردن زمان در صورت اجرای شمارشگر
                                        if (isRunning) {
                                            seconds++;
                                            handler.postDelayed(this, 1000);
                                        }

                                    }
                                };


                                // The click action depends on ok_tavaghf[0] from the last reply:
                                // "0" or "1" starts counting from tavaghoftime and sends
                                // Startbreak("2"), "2" stops the counter and sends
                                // Startbreak("1"). Startbreak's reply reruns view_travel, which
                                // refreshes ok_tavaghf so the next click takes the other branch.
                                btntavaghf.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        if (ok_tavaghf[0].trim().equals("1") || ok_tavaghf[0].trim().equals("0")) {
                                            isRunning = true;
                                            if (ok_tavaghoftime[0].trim().equals("0")) {
                                                seconds = 0;
                                            } else {
                                                // Resumes from the seconds the server stored, e.g.
                                                // "90" restarts the display at 01:30.
                                                seconds = Integer.parseInt(ok_tavaghoftime[0]);

                                            }


                                            handler.post(runnabletavaghf); // شروع شمارشگر

                                            try {
                                                Startbreak("2");
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                        } else if (ok_tavaghf[0].trim().equals("2")) {
                                            isRunning = false;
                                            btntavaghf.setText("شروع مجدد");

                                            try {
                                                Startbreak("1");
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                        }

                                    }
                                });


                                // Steps "0" to "2" set the chengstep label, and "2" also hides
                                // cancel and shows btntavaghf; step "3" restores the idle screen,
                                // clears Start_travel and reloads the balance through
                                // SELECT_DRIVER.
                                if (step_travel.equals("0")) {
                                    chengstep.setText("رسیدن به مبدا");

                                } else if (step_travel.equals("1")) {
                                    chengstep.setText("مسافر سوار شد");
                                } else if (step_travel.equals("2")) {
                                    canceltrip.setVisibility(View.GONE);
                                    btntavaghf.setVisibility(View.VISIBLE);
                                    chengstep.setText("پایان سفر");
                                } else if (step_travel.equals("3")) {
                                    status_container.setVisibility(View.VISIBLE);
                                    box_user.setVisibility(View.GONE);
                                    menu_base.setVisibility(View.VISIBLE);
                                    Toast.makeText(DriverMainActivity.this, "روز خوبی داشته باشید", Toast.LENGTH_SHORT).show();
                                    Hawk.put("Start_travel", "0");
                                    SELECT_DRIVER();
                                }


                                // fullnamenew overrides fullname when it is longer than 3
                                // characters.
                                if (ok_newname[0].length() > 3) {
                                    fullname_user.setText(ok_newname[0]);
                                } else {
                                    fullname_user.setText(ok_fullname[0]);
                                }
                                startaddressview1.setText(ok_startaddress[0]);
                                endaddressview1.setText(ok_endaddress[0]);
                                if (ok_finishadress[0] != null && ok_finishadress[0].length() > 3) {
                                    endaddressview3.setText(ok_finishadress[0]);
                                    finallayout.setVisibility(View.VISIBLE);
                                } else {
                                    finallayout.setVisibility(View.INVISIBLE);
                                }

                                btncall.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                                        // phonenew is dialled when longer than 10 characters,
                                        // otherwise the phone field.
                                        if (ok_newphone[0].length() > 10) {
                                            phoneIntent.setData(Uri.parse("tel:" + ok_newphone[0]));
                                        } else {
                                            phoneIntent.setData(Uri.parse("tel:" + ok_phone[0]));

                                        }
                                        startActivity(phoneIntent);
                                    }
                                });


                                DecimalFormat decimalFormat = new DecimalFormat("#,###");
                                // Commas and dots are stripped before parsing, e.g. "12,500"
                                // becomes 12500 and is shown regrouped as "12,500".
                                double n = decimalFormat.parse(ok_price[0].replaceAll("[,.]", "")).doubleValue();
                                String formattedNumber = decimalFormat.format(n);
                                price_user.setText(formattedNumber+" ریال ");

                                box_user.setVisibility(View.VISIBLE);
                                menu_base.setVisibility(View.GONE);
                            } catch (JSONException | ParseException e) {
                                throw new RuntimeException(e);
                            }

                            // Runs check_pardakht every 20000 ms, first run immediately, while the
                            // trip is marked started and pardakht is "no"; otherwise stops it,
                            // which covers pardakht "ok" and the step "3" branch above that just
                            // cleared Start_travel.
                            if (Hawk.get("Start_travel", "0").equals("1") && pardakht.equals("no")) {
                                // view_travel is polled repeatedly; schedule the payment check once per trip
                                if (timerTaskpardakht == null) {
                                    // stopPaymentCheck leaves this null, so a later trip needs a
                                    // new Timer.
                                    if (timerpardakht == null) {
                                        timerpardakht = new Timer();
                                    }

                                    timerTaskpardakht = new TimerTask() {
                                        @Override
                                        public void run() {
                                            // Timer threads are not the UI thread, and
                                            // check_pardakht's dialogs and text changes need the
                                            // main looper.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    check_pardakht();
                                                }
                                            });
                                        }
                                    };
                                    timerpardakht.schedule(timerTaskpardakht, 0, 20 * 1000);
                                }

                            } else {
                                stopPaymentCheck();
                            }

                        } else if (startsafar == 1) {
                            // startsafar makes this reset run once after a trip ends rather than
                            // on every "0" poll.
                            startsafar = 0;
                            // Cleared for the next trip so view_travel can schedule the checks
                            // again.
                            pardakht = "no";

                            status_container.setVisibility(View.VISIBLE);
                            box_user.setVisibility(View.GONE);
                            menu_base.setVisibility(View.VISIBLE);
                            Toast.makeText(DriverMainActivity.this, "روز خوبی داشته باشید", Toast.LENGTH_SHORT).show();
                            Hawk.put("Start_travel", "0");

                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("iddriver", codedriver);


                return params;
            }

        };


        requestQueue.add(request);
    }

    /**
     * Reads the driver's rows, takes mojodi from the first, strips commas and dots and regroups
     * it, e.g. "1,250,000" is shown as 1,250,000 on btn_mali, then calls Poshtibani. Parse
     * failures are rethrown from the callback; network errors are ignored.
     */
    public void SELECT_DRIVER() throws JSONException {
        StringRequest request = new StringRequest(Request.Method.POST, driver, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {


                try {
                    jsonArraydriver = new JSONArray(response);
                    mojodi = new String[jsonArraydriver.length()];
                    for (int i = 0; i < jsonArraydriver.length(); i++) {
                        JSONObject jsonObject = jsonArraydriver.getJSONObject(i);
                        mojodi[i] = jsonObject.getString("mojodi");

                    }

                    DecimalFormat decimalFormat = new DecimalFormat("#,###");
                    double moj = decimalFormat.parse(mojodi[0].replaceAll("[,.]","")).doubleValue();
                    String moj2 = decimalFormat.format(moj);
                    btn_mali.setText("موجودی:\n" + moj2 + "ریال");
                    Poshtibani();
                } catch (JSONException | ParseException e) {
                    throw new RuntimeException(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("iddriver", codedriver);

                return params;
            }
        };

        RequestQueue rQueue = Volley.newRequestQueue(DriverMainActivity.this);
        rQueue.add(request);
    }

    /**
     * Posts idsafarview and compares the raw reply exactly, without trimming: "online" plays the
     * sound, changes checkpardakht and opens a non-cancelable dialog whose confirm stops the
     * checks; "naghdi" keeps pardakht "no"; any other text is ignored. Requests use a 10000 ms
     * timeout with one retry.
     */
    private void check_pardakht() {

        // ایجاد درخواست StringRequest
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url_check_pardakht,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.equals("online")) {
                            pardakht_sound.start();
                            checkpardakht.setText("هزینه ای از مسافر دریافت نکنید");
                            messageDialog.setType(MessageDialog.MessageType.INFO)
                                    .setTitle("تراکنش موفق")
                                    .setMessage("هزینه سفر به صورت آنلاین پرداخت شد لطفا وجهی دریافت نکنید")
                                    .setConfirmButton("تایید", () -> {
                                        stopPaymentCheck();
                                        messageDialog.dismiss();
                                    })
                                    .setCancelable(false)
                                    .show();

                            // Set before the driver confirms, so the next view_travel reply stops
                            // the timer even while the dialog is still open.
                            pardakht = "ok";


                        } else if (response.equals("naghdi")) {

                            pardakht = "no";


                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMessage;

                        if (error instanceof NetworkError) {
                            errorMessage = "خطای شبکه";
                        } else if (error instanceof TimeoutError) {
                            errorMessage = "اتصال timeout شد";
                        } else if (error instanceof NoConnectionError) {
                            errorMessage = "اتصال اینترنت وجود ندارد";
                        } else {
                            errorMessage = error.toString();
                        }

                        // The error dialog lets the driver retry at once or leave for Select_App,
                        // finishing this activity.
                        messageDialog.setType(MessageDialog.MessageType.ERROR)
                                .setTitle("خطای مهم")
                                .setMessage(errorMessage)
                                .setConfirmButton("بررسی مجدد", () -> {
                                    messageDialog.dismiss();
                                    // This retry runs in addition to any scheduled timer tick.
                                    check_pardakht();
                                })

                                .setCancelButton("خروج", () -> {
                                    Intent intent = new Intent(DriverMainActivity.this, Select_App.class);
                                    startActivity(intent);
                                    finish();
                                })
                                .show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("idsafar", idsafarview);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // تنظیم Retry Policy
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // افزودن درخواست به صف مشترک
        requestQueue.add(stringRequest);
    }


    /**
     * Cancels and purges the Timer, cancels its task and nulls both, so view_travel's null checks
     * schedule afresh for the next trip; calling it again once stopped does nothing.
     */
    private void stopPaymentCheck() {
        if (timerpardakht != null) {
            timerpardakht.cancel();
            timerpardakht.purge();
            timerpardakht = null;
        }
        if (timerTaskpardakht != null) {
            timerTaskpardakht.cancel();
            timerTaskpardakht = null;
        }
    }

    /**
     * Posts the next step number, e.g. step_travel "1" sends "2", then reloads with view_travel
     * whatever the reply says, so the button label follows the server's step.
     */
    public void nextstep() throws JSONException {
        StringRequest request = new StringRequest(Request.Method.POST, up_step,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            view_travel();
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("iddriver", codedriver);
                // Computed when Volley builds the body, from step_travel as set by the last
                // view_travel reply.
                params.put("step", "" + (Integer.parseInt(step_travel) + 1));
                params.put("idsafar", idsafarview);

                return params;
            }

        };

        RequestQueue rQueue = Volley.newRequestQueue(DriverMainActivity.this);
        rQueue.add(request);
    }

    /**
     * Sends the break state ("2" when the counter starts, "1" when it stops) with the current
     * elapsed seconds, toasts the reply and refreshes with view_travel so ok_tavaghf flips for the
     * next click.
     */
    public void Startbreak(String step) throws JSONException {
        StringRequest request = new StringRequest(Request.Method.POST, startbreak,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(DriverMainActivity.this, response, Toast.LENGTH_SHORT).show();

                        try {
                            view_travel();
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(DriverMainActivity.this, error.toString(), Toast.LENGTH_LONG).show();


            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("step", step);
                // Read at send time; when stopping, isRunning is already false, so the value no
                // longer grows.
                params.put("time", "" + seconds);
                params.put("idsafar", idsafarview);

                return params;
            }

        };

        RequestQueue rQueue = Volley.newRequestQueue(DriverMainActivity.this);
        rQueue.add(request);
    }

    /**
     * Cancels the trip in idsafarview. On reply "1" the confirm button clears the trip state,
     * finishes this activity and starts a fresh one, whose onCreate polls view_travel again
     * because Start_travel is now "0"; other replies only close the loading dialog.
     */
    public void Cancel_Safar() throws JSONException {
        StringRequest request = new StringRequest(Request.Method.POST, cancel_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingDialog.dismiss();
                        if (response.trim().equals("1")) {
                            messageDialog.setType(MessageDialog.MessageType.INFO)
                                    .setTitle("تایید لغو")
                                    .setMessage("سفر شما با موفقیت لغو شد")
                                    .setConfirmButton("تایید", () -> {

                                        startsafar = 0;

                                        status_container.setVisibility(View.VISIBLE);
                                        box_user.setVisibility(View.GONE);
                                        menu_base.setVisibility(View.VISIBLE);
                                        Hawk.put("Start_travel", "0");
                                        // finish followed by startActivity gives a new instance,
                                        // and this one's onDestroy stops its timers and location
                                        // updates.
                                        finish();
                                        startActivity(new Intent(DriverMainActivity.this, DriverMainActivity.class));


                                        messageDialog.dismiss();
                                    })



                                    .setCancelable(false)
                                    .show();

                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                Toast.makeText(DriverMainActivity.this, error.toString(), Toast.LENGTH_LONG).show();


            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("idsafar", idsafarview);

                return params;
            }

        };

        RequestQueue rQueue = Volley.newRequestQueue(DriverMainActivity.this);
        rQueue.add(request);
    }

    /**
     * Posts only iddriver; the server's reply text is stored verbatim as driverstatus and
     * isOnline, so "1" enables offer fetching and location uploads and any other text disables
     * them. It uses a queue built on the application context.
     */
    private void updateDriverStatus() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Up_Online,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Toast.makeText(DriverMainActivity.this, ":وضعیت:" + response, Toast.LENGTH_SHORT).show();
                            Hawk.put("driverstatus", response);
                            isOnline = Hawk.get("driverstatus", "0");
                        } catch (Exception e) {
                            Toast.makeText(DriverMainActivity.this, "خطا در پردازش پاسخ", Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMessage;

                        if (error instanceof NetworkError) {
                            errorMessage = "خطای شبکه";
                        } else if (error instanceof TimeoutError) {
                            errorMessage = "اتصال timeout شد";
                        } else if (error instanceof NoConnectionError) {
                            errorMessage = "اتصال اینترنت وجود ندارد";
                        } else {
                            errorMessage = error.toString();
                        }

                        Toast.makeText(DriverMainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("iddriver", codedriver);


                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // تنظیم Retry Policy
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // ایجاد RequestQueue و افزودن درخواست
        RequestQueue rQueue = Volley.newRequestQueue(getApplicationContext());
        // The policy above gives the first attempt a 10000 ms timeout and allows one retry; with
        // Volley's default backoff multiplier of 1 the retry waits up to 10000 + 10000 × 1 = 20000
        // ms, so a dead network is reported after about 30 seconds.
        rQueue.add(stringRequest);
    }


    /**
     * Reopens this activity when tapped; FLAG_IMMUTABLE is required for PendingIntents from API
     * 31. The vibration pattern waits 0 ms, vibrates 500 ms and pauses 1000 ms, and lights blink
     * 3000 ms on and off; from API 26 the channel's settings apply instead of the builder's
     * priority, vibration and lights.
     */
    private void showNotification() {
        // متد برای نمایش نوتیفیکیشن سفر جدید
        Intent notificationIntent = new Intent(this, DriverMainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "DRIVER_CHANNEL")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("سفر جدید!")
                .setContentText("یک سفر جدید برای شما پیدا شد")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setVibrate(new long[]{0, 500, 1000})
                .setLights(Color.BLUE, 3000, 3000);

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * A new player per offer, released when playback completes; if MediaPlayer.create fails it
     * returns null, and the exception from start is caught and logged.
     */
    private void playTripSound() {
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.car_horn);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From API 26 the service is started with startForegroundService, earlier versions use
     * startService.
     */
    private void startBackgroundService() {
        Intent serviceIntent = new Intent(this, DriverBackgroundService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    /**
     * Each fix from either provider updates the coordinates, redraws the driver marker and, while
     * isOnline is "1", uploads the position.
     */
    @Override
    public void onLocationChanged(Location location) {
        currentLat = location.getLatitude();
        currentLng = location.getLongitude();

        // آپدیت موقعیت راننده روی نقشه
        updateDriverLocationOnMap();

        if (isOnline.equals("1")) {
            try {
                update_location();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Does nothing until a fix exists; otherwise replaces the single driver marker with one at the
     * new position, centred on the coordinate.
     */
    private void updateDriverLocationOnMap() {
        if (currentLat != 0 && currentLng != 0) {
            GeoPoint currentLocation = new GeoPoint(currentLat, currentLng);

            // حذف مارکر قبلی
            if (driverLocationMarker != null) {
                mapView.getOverlays().remove(driverLocationMarker);
            }

            // ایجاد مارکر جدید
            driverLocationMarker = new Marker(mapView);
            driverLocationMarker.setPosition(currentLocation);
            driverLocationMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);

            // A new icon bitmap is built for every fix.
            Bitmap icon = createScaledIcon(R.drawable.location_driver, 16, 20);
            if (icon != null) {
                Drawable drive = new BitmapDrawable(getResources(), icon);
                driverLocationMarker.setIcon(drive);
            }


            mapView.getOverlays().add(driverLocationMarker);
            mapView.invalidate();
        }
    }


    /**
     * Converts dp to pixels with the screen density, e.g. 16×20 dp at density 2.75 gives 44×55 px.
     * Vector and other drawables are drawn onto a new ARGB_8888 bitmap of that size, while bitmap
     * drawables are rescaled with filtering. Returns null when getDrawable yields null.
     */
    private Bitmap createScaledIcon(int resource, int widthDp, int heightDp) {


        // تبدیل dp به px
        float density = getResources().getDisplayMetrics().density;

        // The cast truncates, e.g. 16 × 1.33 = 21.28 gives 21.
        int width = (int) (widthDp * density);
        int height = (int) (heightDp * density);
        Drawable drawable = ContextCompat.getDrawable(this, resource);


        if (drawable == null) {
            return null; // اگر منبع یافت نشد
        }

        Bitmap bitmap;

        // بررسی نوع Drawable
        if (drawable instanceof VectorDrawable || drawable instanceof VectorDrawableCompat) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } else if (drawable instanceof BitmapDrawable) {
            Bitmap originalBitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, true);
        } else {
            // برای انواع دیگر Drawable
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;

    }

    /**
     * Posts with no parameters and binds the support button in the reply, dialling the trimmed
     * reply text; until a reply arrives, this class has set no click action on it.
     */
    public void Poshtibani() throws JSONException {
        StringRequest request = new StringRequest(Request.Method.POST, sel_phone,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        poshtibanibtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent poshtibani = new Intent(Intent.ACTION_DIAL);
                                poshtibani.setData(Uri.parse("tel:" + response.trim()));
                                startActivity(poshtibani);
                            }
                        });

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(DriverMainActivity.this, error.toString(), Toast.LENGTH_LONG).show();


            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                return params;
            }

        };

        RequestQueue rQueue = Volley.newRequestQueue(DriverMainActivity.this);
        rQueue.add(request);
    }

    /**
     * Posts iddriver with the latest lat and long on the shared queue; replies and errors are
     * ignored, and the next fix sends fresh values.
     */
    public void update_location() throws JSONException {
        StringRequest request = new StringRequest(Request.Method.POST, up_location,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("iddriver", codedriver);
                params.put("lat", "" + currentLat);
                params.put("long", "" + currentLng);


                return params;
            }

        };

        requestQueue.add(request);
    }

    /**
     * Sends the GO_ONLINE action to DriverBackgroundService; onPause calls it for a driver stored
     * as online.
     */
    private void goOnline() {
        Intent serviceIntent = new Intent(this, DriverBackgroundService.class);
        serviceIntent.putExtra("action", "GO_ONLINE");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    /**
     * Sends the GO_OFFLINE action; onResume calls it for a driver stored as online.
     */
    private void goOffline() {
        Intent serviceIntent = new Intent(this, DriverBackgroundService.class);
        serviceIntent.putExtra("action", "GO_OFFLINE");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }


    /**
     * The positive button reruns PermissionHelper's request; the negative button only closes the
     * dialog.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("نیاز به مجوزها")
                .setMessage("برای کارکرد صحیح اپلیکیشن، لطفاً تمام مجوزها را تأیید کنید.")
                .setPositiveButton("تنظیمات", (dialog, which) -> {
                    PermissionHelper.checkAndRequestPermissions(this);
                })
                .setNegativeButton("انصراف", null)
                .show();
    }

    /**
     * requestLocationUpdates runs for every request code, including code 1 from setupLocation, and
     * rechecks the grant itself. For PermissionHelper's code, any denied permission brings the
     * dialog back.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        requestLocationUpdates();

        if (requestCode == PermissionHelper.PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (!allGranted) {
                showPermissionDialog();
            }
        }
    }

    /**
     * Returning from the overlay settings screen reopens the dialog when overlay drawing is still
     * not allowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PermissionHelper.OVERLAY_REQUEST_CODE) {
            // بررسی مجدد مجوز بعد از بازگشت از تنظیمات
            if (!Settings.canDrawOverlays(this)) {
                showPermissionDialog();
            }
        }
    }


    /**
     * A driver stored as online is handed to the service with GO_OFFLINE while the screen is
     * visible, then the service is told the app is in the foreground; mapView.onResume resumes
     * osmdroid's tile loading.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Hawk.get("driverstatus", "0").equals("1")) {
            goOffline();
        }
        // ارسال signal به سرویس که اپلیکیشن foreground شده
        Intent serviceIntent = new Intent(this, DriverBackgroundService.class);
        serviceIntent.putExtra("action", "APP_ENTERED_FOREGROUND");
        startService(serviceIntent);
        mapView.onResume();
    }

    /**
     * Mirror of onResume: a driver stored as online is passed to the service with GO_ONLINE before
     * the app goes to the background.
     */
    @Override
    protected void onPause() {
        if (Hawk.get("driverstatus", "0").equals("1")) {
            goOnline();
        }
        // ارسال signal به سرویس که اپلیکیشن background شده
        Intent serviceIntent = new Intent(this, DriverBackgroundService.class);
        serviceIntent.putExtra("action", "APP_ENTERED_BACKGROUND");
        startService(serviceIntent);


        super.onPause();
        mapView.onPause();
    }

    /**
     * Stops the countdown, location updates, the view_travel timer, the check_pardakht timer and
     * the offer poll, and releases the payment sound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        timer.cancel();
        stopPaymentCheck();
        stopTripPolling();
        pardakht_sound.release();
    }
}
