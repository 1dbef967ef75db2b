/*
 * A driver profile screen: it fetches the stored profile for the id kept in Hawk under "user",
 * fills the text fields, spinners, the four pelak fields and thirteen pictures, and posts the
 * edited values back with newly picked images. loadDriverInfo creates the Volley queue that
 * updateDriverInfo reuses, so the load in onCreate must run before any submit. selectImage records
 * a slot number in currentImageType, and onActivityResult reads it to decide which bitmap field
 * and view receive the picked image. The bitmap fields then feed getByteData, and pelakefull
 * carries the pelak value from the load to getParams, rebuilt on each submit.
 */
package com.example.driver_app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.orhanobut.hawk.Hawk;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every view of the profile layout in fields so the load callback, the click handlers and
 * the request overrides built in other methods can all reach them.
 */
public class Profile extends AppCompatActivity {
    /**
     * Text inputs filled from the server response in loadDriverInfo and read back in getParams;
     * pelak1 to pelak4 hold the four comma-separated pieces of the pelak value.
     */
    private EditText fullname,melicod,tavalod,bimehcod,bimehtarikh,tarikhmoayene,vin,carcolor,sadere,pelak1,pelak2,pelak3,pelak4,meliat,jensiat,fathername,
            shenasname,postcod,namecar,systemcar,modelcar,salsakht,shaba,bank,cart_bank,address;
    /**
     * sokht is matched against the server's sokht value and sent as its selected item; state and
     * city are a linked pair in which every province selection rebuilds the city list.
     */
    private Spinner sokht,state,city;
    /**
     * Display-only text views; user_name shows the fullname value again, and phone is still sent
     * back in getParams.
     */
    TextView phone,user_name;
    /**
     * One bitmap per picture slot, null until the user picks an image on this screen; getByteData
     * attaches only the non-null ones, so pictures that were only shown from the server are not
     * uploaded again.
     */
    private Bitmap selectedBitmapPicurl,selectedBitmapCarFor,selectedBitmapCarBack,selectedBitmapUserAndCar,selectedBitmapMeliCart,selectedBitmapShenasname,
            selectedBitmapCarCartFor,selectedBitmapCarCartBack,selectedBitmapGovahinamePic,selectedBitmapGovahinameBackPic,selectedBitmapPicsue,selectedBitmapPicsalahiat,selectedBitmapPiceetiad;
    /**
     * Each view shows either the server picture or a freshly picked bitmap and is also the tap
     * target that opens the gallery for its slot.
     */
    private ImageView piccarfor,piccarback,picuserandcar,picmelicart,picshenasname,piccarcartfor,piccarcartback,govahinamepic,govahinamebackpic,
            picsue,picsalahiat,piceetiad;
    CircleImageView picurl;
    private Button btnSubmit,btnbank,btnkhodro,btnkarbary,btnpic, pishin_btn;
    /**
     * Comma-joined pelak value sent under "pelak"; loadDriverInfo sets it to the server value, and
     * each submit replaces it by joining the four fields, e.g. "12", "A", "345", "67" gives
     * "12,A,345,67".
     */
    String pelakefull;
    /**
     * Request code passed with the gallery intent and checked in onActivityResult to recognise
     * that result.
     */
    private static final int PICK_IMAGE = 1;
    private static final int CAMERA_REQUEST = 2;
    CardView cbank,ckhodro,ckarbary,cpic;
    private static final int PICK_IMAGE_REQUEST = 1;
    /**
     * URI of the last picked image, kept only long enough to decode it into a bitmap.
     */
    private Uri imageUri;
    /**
     * Slot number 1 to 13 set by selectImage and read by onActivityResult; it stays 0 until the
     * first pick, which matches no case in the switch.
     */
    private int currentImageType = 0;
    /**
     * Created in loadDriverInfo and reused by updateDriverInfo, so the load must have run before a
     * submit; onCreate makes that call at its end.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.profile);
        // Pads the root view by the system bar insets, because with edge-to-edge drawing the
        // content would otherwise run under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Initialize Hawk
        Hawk.init(this).build();

        // Initialize EditText fields
        fullname = findViewById(R.id.fullname);
        melicod = findViewById(R.id.melicod);
        tavalod = findViewById(R.id.tavalod);
        phone = findViewById(R.id.phone);
        user_name = findViewById(R.id.user_name);
        address = findViewById(R.id.address);
        meliat = findViewById(R.id.meliat);
        jensiat = findViewById(R.id.jensiat);
        fathername = findViewById(R.id.fathername);
        shenasname = findViewById(R.id.shenasname);
        postcod = findViewById(R.id.postcod);
        namecar = findViewById(R.id.namecar);
        systemcar = findViewById(R.id.systemcar);
        bimehcod = findViewById(R.id.bimehcod);
        sokht = findViewById(R.id.fuel_type_spinner);
        bimehtarikh = findViewById(R.id.bimehtarikh);
        tarikhmoayene = findViewById(R.id.tarikhmoayene);
        vin = findViewById(R.id.vin);
        carcolor = findViewById(R.id.carcolor);
        sadere = findViewById(R.id.sadere);
        modelcar = findViewById(R.id.modelcar);
        state = findViewById(R.id.state);
        city = findViewById(R.id.city);
        salsakht = findViewById(R.id.salsakht);
        shaba = findViewById(R.id.shaba);
        bank = findViewById(R.id.bank);
        cart_bank = findViewById(R.id.cart_bank);
        pelak1 = findViewById(R.id.pelak1);
        pelak2 = findViewById(R.id.pelak2);
        pelak3 = findViewById(R.id.pelak3);
        pelak4 = findViewById(R.id.pelak4);
        // Button that leads to the Pishin screen.
        pishin_btn = findViewById(R.id.pishin_btn);
        // Initialize ImageViews and Buttons with correct IDs
        picurl = findViewById(R.id.picurl);
        piccarfor = findViewById(R.id.piccarfor);
        piccarback = findViewById(R.id.piccarback);
        picuserandcar = findViewById(R.id.picuserandcar);
        picmelicart = findViewById(R.id.picmelicart);
        picshenasname = findViewById(R.id.picshenasname);
        piccarcartfor = findViewById(R.id.piccarcartfor);
        piccarcartback = findViewById(R.id.piccarcartback);
        govahinamepic = findViewById(R.id.govahinamepic);
        govahinamebackpic = findViewById(R.id.govahinamebackpic);
        picsue = findViewById(R.id.picsue);
        picsalahiat = findViewById(R.id.picsalahiat);
        piceetiad = findViewById(R.id.piceetiad);

        btnSubmit = findViewById(R.id.btnSubmit);
        btnbank = findViewById(R.id.btnbanki);
        btnkhodro = findViewById(R.id.btncar);
        btnkarbary = findViewById(R.id.btnkarbary);
        btnpic = findViewById(R.id.btnpic);
        cbank = findViewById(R.id.cartbanki);
        ckhodro = findViewById(R.id.cartkhodro);
        ckarbary = findViewById(R.id.cartkarbary);
        cpic = findViewById(R.id.cartpic);
        // Starts Pishin without finishing this activity, so back navigation returns to the
        // profile.
        pishin_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Profile.this, Pishin.class);
                startActivity(intent);
            }
        });
        // The four tab buttons act as one selector: each shows its own card, hides the other three
        // with GONE so they take no space, tints itself accept_color and resets the other three to
        // gradient_middle. Adding a fifth section means updating all four handlers.
        btnkarbary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ckarbary.setVisibility(View.VISIBLE);
                cbank.setVisibility(View.GONE);
                ckhodro.setVisibility(View.GONE);
                cpic.setVisibility(View.GONE);
                btnkarbary.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.accept_color));
                btnbank.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
                btnkhodro.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
                btnpic.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
            }
        });
        btnbank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbank.setVisibility(View.VISIBLE);
                ckarbary.setVisibility(View.GONE);
                ckhodro.setVisibility(View.GONE);
                cpic.setVisibility(View.GONE);
                btnbank.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.accept_color));
                btnkarbary.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
                btnkhodro.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
                btnpic.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
            }
        });
        btnkhodro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ckhodro.setVisibility(View.VISIBLE);
                cbank.setVisibility(View.GONE);
                ckarbary.setVisibility(View.GONE);
                cpic.setVisibility(View.GONE);
                btnkhodro.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.accept_color));
                btnbank.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
                btnkarbary.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
                btnpic.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
            }
        });
        btnpic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cpic.setVisibility(View.VISIBLE);
                cbank.setVisibility(View.GONE);
                ckhodro.setVisibility(View.GONE);
                ckarbary.setVisibility(View.GONE);
                btnpic.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.accept_color));
                btnbank.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
                btnkhodro.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
                btnkarbary.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
            }
        });

        // ایجاد Adapter برای استان‌ها
        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, IranProvincesCities.getProvinces());
        // Fills the province spinner from IranProvincesCities; loadDriverInfo later replaces this
        // adapter with one built from the same list.
        provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        state.setAdapter(provinceAdapter);

        // تنظیم Listener برای انتخاب استان
        state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedProvince = (String) state.getSelectedItem();
                List<String> cities = IranProvincesCities.getCities(selectedProvince);

                // ایجاد Adapter برای شهرها
                ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(Profile.this, android.R.layout.simple_spinner_item, cities);
                cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                city.setAdapter(cityAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // در صورت عدم انتخاب استان
            }
        });
        // Set click listeners to allow image selection
        picurl.setOnClickListener(v -> selectImage(1));
        // Each picture view passes its fixed slot number, 1 for picurl through 13 for piceetiad;
        // the switch in onActivityResult uses the same numbers, so the two lists must stay in
        // step.
        piccarfor.setOnClickListener(v -> selectImage(2));
        piccarback.setOnClickListener(v -> selectImage(3));
        picuserandcar.setOnClickListener(v -> selectImage(4));
        picmelicart.setOnClickListener(v -> selectImage(5));
        picshenasname.setOnClickListener(v -> selectImage(6));
        piccarcartfor.setOnClickListener(v -> selectImage(7));
        piccarcartback.setOnClickListener(v -> selectImage(8));
        govahinamepic.setOnClickListener(v -> selectImage(9));
        govahinamebackpic.setOnClickListener(v -> selectImage(10));
        picsue.setOnClickListener(v -> selectImage(11));
        picsalahiat.setOnClickListener(v -> selectImage(12));
        piceetiad.setOnClickListener(v -> selectImage(13));

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four fields are always joined, so empty fields still leave their commas,
                // e.g. four empty fields give ",,,".
                pelakefull = pelak1.getText().toString() + ","+ pelak2.getText().toString() + ","+ pelak3.getText().toString() + ","+ pelak4.getText().toString();
                // The joined value must be stored before the request is built, because getParams
                // reads pelakefull.
                updateDriverInfo();
            }
        });

        // Load driver information
        loadDriverInfo("https://driver-portal.example/app/get_driver.php?melicod=" + Hawk.get("user"));
    }

    /**
     * Sends a GET for the driver record and, in the success callback, copies each response key
     * into its view, restores the spinner choices, splits the pelak value and loads the pictures.
     */
    private void loadDriverInfo(String url) {
        // The queue is kept in a field because updateDriverInfo adds its POST to this same queue.
        requestQueue = Volley.newRequestQueue(this);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        // optString with an "" fallback means a missing key yields an empty field
                        // instead of an exception.
                        String pelakeKotr = response.optString("pelak", "");
                        String provinceFromAPI = response.optString("state", "");
                        String cityFromAPI = response.optString("city", "");
                        String sokhtFromAPI = response.optString("sokht", "");
                        // Holds the server value until a submit rebuilds it from the four pelak
                        // fields.
                        pelakefull = pelakeKotr;
                        fullname.setText(response.optString("fullname", ""));
                        melicod.setText(response.optString("melicod", ""));
                        tavalod.setText(response.optString("tavalod", ""));
                        phone.setText(response.optString("phone", ""));
                        // user_name shows the same fullname value as the editable fullname field.
                        user_name.setText(response.optString("fullname", ""));
                        address.setText(response.optString("address", ""));
                        meliat.setText(response.optString("meliat", ""));
                        jensiat.setText(response.optString("jensiat", ""));
                        fathername.setText(response.optString("fathername", ""));
                        shenasname.setText(response.optString("shenasname",""));
                        postcod.setText(response.optString("postcod", ""));
                        namecar.setText(response.optString("namecar", ""));
                        systemcar.setText(response.optString("systemcar", ""));
                        bimehcod.setText(response.optString("bimehcod", ""));
                        bimehtarikh.setText(response.optString("bimehtarikh", ""));
                        tarikhmoayene.setText(response.optString("tarikhmoayene", ""));
                        vin.setText(response.optString("vin", ""));
                        carcolor.setText(response.optString("carcolor", ""));
                        sadere.setText(response.optString("sadere", ""));
                        modelcar.setText(response.optString("modelcar",""));
                        salsakht.setText(response.optString("salsakht", ""));
                        shaba.setText(response.optString("shaba", ""));
                        bank.setText(response.optString("bank", ""));
                        cart_bank.setText(response.optString("cartbank", ""));
                        // getPosition returns -1 when the server value is not in the spinner's
                        // list, e.g. a different spelling, so the spinner then keeps its current
                        // item.
                        int sokhtPosition = ((ArrayAdapter<CharSequence>) sokht.getAdapter()).getPosition(sokhtFromAPI);
                        if (sokhtPosition >= 0) {
                            sokht.setSelection(sokhtPosition);
                        }
                        // ایجاد Adapter برای استان‌ها
                        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, IranProvincesCities.getProvinces());
                        provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        state.setAdapter(provinceAdapter);

                        // پیدا کردن موقعیت استان از پاسخ API
                        if (!provinceFromAPI.isEmpty()) {
                            int provincePosition = provinceAdapter.getPosition(provinceFromAPI);
                            if (provincePosition >= 0) {
                                state.setSelection(provincePosition);
                            }
                        }

                        // تنظیم Listener برای انتخاب استان
                        state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                String selectedProvince = (String) state.getSelectedItem();

                                // دریافت شهرهای متناظر با استان انتخابی
                                List<String> cities = IranProvincesCities.getCities(selectedProvince);

                                // ایجاد Adapter برای شهرها
                                ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(Profile.this, android.R.layout.simple_spinner_item, cities);
                                cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                city.setAdapter(cityAdapter);

                                // اگر استان انتخاب‌شده برابر استانی باشد که از API آمده است، شهر مربوطه را تنظیم کنید.
                                if (selectedProvince.equals(provinceFromAPI) && !cityFromAPI.isEmpty()) {
                                    int cityPosition = cityAdapter.getPosition(cityFromAPI);
                                    if (cityPosition >= 0) {
                                        city.setSelection(cityPosition);
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                                // در صورت عدم انتخاب استان
                            }
                        });
                        // A value with commas fills the fields in order, e.g. "12,A,345,67" fills
                        // all four and "12,34" leaves pelak3 and pelak4 empty; split also drops
                        // trailing empty pieces, so "12,34,," has length 2. A value without a
                        // comma clears all four fields.
                        if (!pelakeKotr.isEmpty() && pelakeKotr.contains(",")) {
                            String[] parts = pelakeKotr.split(",");
                            pelak1.setText(parts.length > 0 ? parts[0] : "");
                            pelak2.setText(parts.length > 1 ? parts[1] : "");
                            pelak3.setText(parts.length > 2 ? parts[2] : "");
                            pelak4.setText(parts.length > 3 ? parts[3] : "");
                        } else {
                            // Clear the fields if the response is empty or invalid
                            pelak1.setText("");
                            pelak2.setText("");
                            pelak3.setText("");
                            pelak4.setText("");
                        }

                        // Each picture key is a path relative to the server; picurl falls back to
                        // prof_icon and every other slot to taxivector.
                        loadImageIfExists(response.optString("picurl", ""), picurl, R.drawable.prof_icon);
                        loadImageIfExists(response.optString("piccarfor", ""), piccarfor, R.drawable.taxivector);
                        loadImageIfExists(response.optString("piccarback", ""), piccarback, R.drawable.taxivector);
                        loadImageIfExists(response.optString("picuserandcar", ""), picuserandcar, R.drawable.taxivector);
                        loadImageIfExists(response.optString("picmelicart", ""), picmelicart, R.drawable.taxivector);
                        loadImageIfExists(response.optString("picshenasname", ""), picshenasname, R.drawable.taxivector);
                        loadImageIfExists(response.optString("piccarcartfor", ""), piccarcartfor, R.drawable.taxivector);
                        loadImageIfExists(response.optString("piccarcartback", ""), piccarcartback, R.drawable.taxivector);
                        loadImageIfExists(response.optString("govahinamepic", ""), govahinamepic, R.drawable.taxivector);
                        loadImageIfExists(response.optString("govahinamebackpic", ""), govahinamebackpic, R.drawable.taxivector);
                        loadImageIfExists(response.optString("picsue", ""), picsue, R.drawable.taxivector);
                        loadImageIfExists(response.optString("picsalahiat", ""), picsalahiat, R.drawable.taxivector);
                        loadImageIfExists(response.optString("piceetiad", ""), piceetiad, R.drawable.taxivector);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "خطا در پردازش اطلاعات", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Error fetching data", Toast.LENGTH_SHORT).show());
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Blank or null paths show the placeholder directly; otherwise the path is appended to the
     * server's base address, and Picasso shows the placeholder if that load fails.
     */
    private void loadImageIfExists(String imageUrl, ImageView imageView, int placeholder) {
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            imageView.setImageResource(placeholder);
        } else {
            Picasso.get().load("https://driver-portal.example/" + imageUrl).error(placeholder).into(imageView);
        }
    }
    // Select an image based on image type
    private void selectImage(int imageType) {
        // Stored in a field because the gallery result comes back in onActivityResult, where only
        // the request code is available; only one pick can be pending at a time.
        currentImageType = imageType;
        // ACTION_PICK with an image MIME type asks the system for a picker limited to images.
        Intent gallery = new Intent(Intent.ACTION_PICK);
        gallery.setType("image/*");
        startActivityForResult(gallery, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one without data changes nothing, so the slot keeps its earlier
        // bitmap and picture.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            imageUri = data.getData();
            try {
                // Decodes the full image into memory; it is compressed only later in
                // getFileDataFromBitmap.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                // Stores the bitmap for upload and shows it at once in the matching view; a slot
                // number outside 1 to 13 matches no case and the bitmap is discarded.
                switch (currentImageType) {
                    case 1:
                        selectedBitmapPicurl = bitmap;
                        picurl.setImageBitmap(bitmap);
                        break;
                    case 2:
                        selectedBitmapCarFor = bitmap;
                        piccarfor.setImageBitmap(bitmap);
                        break;
                    case 3:
                        selectedBitmapCarBack = bitmap;
                        piccarback.setImageBitmap(bitmap);
                        break;
                    case 4:
                        selectedBitmapUserAndCar = bitmap;
                        picuserandcar.setImageBitmap(bitmap);
                        break;
                    case 5:
                        selectedBitmapMeliCart = bitmap;
                        picmelicart.setImageBitmap(bitmap);
                        break;
                    case 6:
                        selectedBitmapShenasname = bitmap;
                        picshenasname.setImageBitmap(bitmap);
                        break;
                    case 7:
                        selectedBitmapCarCartFor = bitmap;
                        piccarcartfor.setImageBitmap(bitmap);
                        break;
                    case 8:
                        selectedBitmapCarCartBack = bitmap;
                        piccarcartback.setImageBitmap(bitmap);
                        break;
                    case 9:
                        selectedBitmapGovahinamePic = bitmap;
                        govahinamepic.setImageBitmap(bitmap);
                        break;
                    case 10:
                        selectedBitmapGovahinameBackPic = bitmap;
                        govahinamebackpic.setImageBitmap(bitmap);
                        break;
                    case 11:
                        selectedBitmapPicsue = bitmap;
                        picsue.setImageBitmap(bitmap);
                        break;
                    case 12:
                        selectedBitmapPicsalahiat = bitmap;
                        picsalahiat.setImageBitmap(bitmap);
                        break;
                    case 13:
                        selectedBitmapPiceetiad = bitmap;
                        piceetiad.setImageBitmap(bitmap);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "خطا در خواندن تصویر", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // به‌روزرسانی اطلاعات راننده
    private void updateDriverInfo() {
        // Builds a POST whose anonymous subclass supplies the text fields through getParams and
        // the picked images through getByteData.
        VolleyMultipartRequest driverUpdateRequest = new VolleyMultipartRequest(
                Request.Method.POST,
                "https://driver-portal.example/app/update_driver.php",
                null,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            // The body bytes are turned into text with the platform default
                            // charset before JSON parsing.
                            String jsonString = new String(response.data);
                            JSONObject jsonResponse = new JSONObject(jsonString);
                            // getBoolean throws JSONException when "success" is missing or not a
                            // boolean, which leads to the server error message below.
                            boolean success = jsonResponse.getBoolean("success");


                            if (success) {
                                Toast.makeText(Profile.this, "تغییرات با موفقیت ذخیره شد", Toast.LENGTH_SHORT).show();

                            } else {
                                Toast.makeText(Profile.this, "خطا در ذخیره تغییرات", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(Profile.this, "خطا در سرور", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Connection and HTTP errors show a single message, and the form keeps its
                        // unsaved values.
                        Toast.makeText(Profile.this, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            // Returns the text fields; the keys match the ones loadDriverInfo reads, so a saved
            // record loads back into the same views.
            @Override
            protected Map<String, String> getParams() {
                // پیش‌فرض‌های Spinner state و city
                String selectedState = (state.getSelectedItem() != null && !state.getSelectedItem().toString().trim().isEmpty())
                        ? state.getSelectedItem().toString()
                        : (state.getAdapter() != null && state.getAdapter().getCount() > 0
                        ? state.getAdapter().getItem(0).toString()
                        : "");

                // A null or blank selection falls back to the adapter's first item, or to "" when
                // the adapter is missing or empty, e.g. an empty city list sends an empty city.
                String selectedCity = (city.getSelectedItem() != null && !city.getSelectedItem().toString().trim().isEmpty())
                        ? city.getSelectedItem().toString()
                        : (city.getAdapter() != null && city.getAdapter().getCount() > 0
                        ? city.getAdapter().getItem(0).toString()
                        : "");

                // cart_bank is sent under the key "cartbank", the same key loadDriverInfo reads
                // for it.
                Map<String, String> params = new HashMap<>();
                params.put("fullname", fullname.getText().toString());
                params.put("melicod", melicod.getText().toString());
                params.put("tavalod", tavalod.getText().toString());
                params.put("phone", phone.getText().toString());
                params.put("address", address.getText().toString());
                params.put("meliat", meliat.getText().toString());
                params.put("jensiat", jensiat.getText().toString());
                params.put("fathername", fathername.getText().toString());
                params.put("shenasname", shenasname.getText().toString());
                params.put("postcod", postcod.getText().toString());
                params.put("namecar", namecar.getText().toString());
                params.put("systemcar", systemcar.getText().toString());
                params.put("bimehcod", bimehcod.getText().toString());
                params.put("bimehtarikh", bimehtarikh.getText().toString());
                params.put("tarikhmoayene", tarikhmoayene.getText().toString());
                params.put("vin", vin.getText().toString());
                params.put("carcolor", carcolor.getText().toString());
                params.put("sadere", sadere.getText().toString());
                params.put("modelcar", modelcar.getText().toString());
                params.put("state", selectedState);
                params.put("city", selectedCity);
                params.put("salsakht", salsakht.getText().toString());
                params.put("shaba", shaba.getText().toString());
                params.put("bank", bank.getText().toString());
                // The fuel spinner's selected item is sent as its text, the same form
                // loadDriverInfo matches against.
                params.put("sokht", sokht.getSelectedItem().toString());
                params.put("cartbank", cart_bank.getText().toString());
                // Sends the value joined in the submit handler, not the one loaded from the
                // server.
                params.put("pelak", pelakefull);
                return params;
            }



            // Returns one file part per picked image, keyed by the same names loadDriverInfo reads
            // as picture paths, each with a fixed file name.
            @Override
            protected Map<String, DataPart> getByteData() {
                // An empty map is returned when no image was picked, so a submit can update only
                // the text fields.
                Map<String, DataPart> params = new HashMap<>();

                if (selectedBitmapPicurl != null) {
                    params.put("picurl", new DataPart("picurl.jpg", getFileDataFromBitmap(selectedBitmapPicurl)));
                }
                if (selectedBitmapCarFor != null) {
                    params.put("piccarfor", new DataPart("car_for.jpg", getFileDataFromBitmap(selectedBitmapCarFor)));
                }
                if (selectedBitmapCarBack != null) {
                    params.put("piccarback", new DataPart("car_back.jpg", getFileDataFromBitmap(selectedBitmapCarBack)));
                }
                if (selectedBitmapUserAndCar != null) {
                    params.put("picuserandcar", new DataPart("user_car.jpg", getFileDataFromBitmap(selectedBitmapUserAndCar)));
                }
                if (selectedBitmapMeliCart != null) {
                    params.put("picmelicart", new DataPart("meli_cart.jpg", getFileDataFromBitmap(selectedBitmapMeliCart)));
                }
                if (selectedBitmapShenasname != null) {
                    params.put("picshenasname", new DataPart("shenasname.jpg", getFileDataFromBitmap(selectedBitmapShenasname)));
                }
                if (selectedBitmapCarCartFor != null) {
                    params.put("piccarcartfor", new DataPart("car_cart_for.jpg", getFileDataFromBitmap(selectedBitmapCarCartFor)));
                }
                if (selectedBitmapCarCartBack != null) {
                    params.put("piccarcartback", new DataPart("car_cart_back.jpg", getFileDataFromBitmap(selectedBitmapCarCartBack)));
                }
                if (selectedBitmapGovahinamePic != null) {
                    params.put("govahinamepic", new DataPart("govahinamepic.jpg", getFileDataFromBitmap(selectedBitmapGovahinamePic)));
                }
                if (selectedBitmapGovahinameBackPic != null) {
                    params.put("govahinamebackpic", new DataPart("govahinamebackpic.jpg", getFileDataFromBitmap(selectedBitmapGovahinameBackPic)));
                }
                if (selectedBitmapPicsue != null) {
                    params.put("picsue", new DataPart("picsue.jpg", getFileDataFromBitmap(selectedBitmapPicsue)));
                }
                if (selectedBitmapPicsalahiat != null) {
                    params.put("picsalahiat", new DataPart("picsalahiat.jpg", getFileDataFromBitmap(selectedBitmapPicsalahiat)));
                }
                if (selectedBitmapPiceetiad != null) {
                    params.put("piceetiad", new DataPart("piceetiad.jpg", getFileDataFromBitmap(selectedBitmapPiceetiad)));
                }
                return params;
            }
        };

        // Uses the queue created in loadDriverInfo; its success and error listeners above report
        // the outcome.
        requestQueue.add(driverUpdateRequest);
    }
    /**
     * Compresses the bitmap to JPEG at quality 80 on a 0 to 100 scale in memory and returns the
     * bytes; it runs again for each image every time getByteData builds the parts.
     */
    public byte[] getFileDataFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
}
