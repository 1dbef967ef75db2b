/*
 * Opens Profile from the main screen and checks that it fills its fields, spinners, plate parts
 * and picture slots from the backend's driver record. Further tests check that it switches between
 * four tab cards, reloads the city spinner when the province changes, and puts a gallery image
 * into a slot. The save test first checks the toast that a submit with melicod set to 0000000000
 * gives. It then sends edited fields, a plate part and a picked picture, and opens a fresh Profile
 * to confirm that the backend kept them. The last test opens Pishin from the profile.
 */
package com.example.driver_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /** The profile opened with btn_profile from the main screen, once the server's details are in. */
    private static Profile openProfile(DriverMainActivity main, String city) {
        // btn_profile starts Profile, and Host.next builds it from that intent after checking its
        // class.
        main.findViewById(R.id.btn_profile).performClick();
        Profile profile = Host.next(main, Profile.class);
        // The expected city appearing in the city spinner is taken as the sign that the record has
        // loaded; a wrong city makes the wait fail after its thirty seconds.
        Host.waitFor(() -> city.equals(((Spinner) profile.findViewById(R.id.city)).getSelectedItem()));
        return profile;
    }

    private static Object selected(Activity activity, int spinner) {
        return ((Spinner) activity.findViewById(spinner)).getSelectedItem();
    }

    /** Picks an image from the gallery into the given image view. */
    private static void pickImage(Profile profile, int imageView) {
        // The uri is registered with the content resolver so that it yields an 8 by 8 PNG, giving
        // the screen that reads the picked uri a real image it can decode.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(profile.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        profile.findViewById(imageView).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Whether the image view shows a picture rather than its placeholder art. */
    private static boolean showsPicture(Profile profile, int imageView) {
        Drawable drawable = ((ImageView) profile.findViewById(imageView)).getDrawable();
        // A placeholder from resources records its resource id, while a decoded bitmap records -1,
        // so both checks are needed: a BitmapDrawable loaded from resources would pass the first
        // alone.
        return drawable instanceof BitmapDrawable && shadowOf(drawable).getCreatedFromResId() == -1;
    }

    @Test
    public void profileShowsTheServersDetails() {
        Profile profile = openProfile(Host.launch("0012345678", false), "تهران");
        assertEquals("علی رضایی", Host.text(profile, R.id.fullname));
        assertEquals("علی رضایی", Host.text(profile, R.id.user_name));
        assertEquals("09121112233", Host.text(profile, R.id.phone));
        assertEquals("تهران", selected(profile, R.id.state));
        assertEquals("دوگانه سوز", selected(profile, R.id.fuel_type_spinner));
        assertEquals("6104337812345678", Host.text(profile, R.id.cart_bank));
        // The four plate parts are joined with spaces so they can be compared as one string.
        assertEquals("12 ب 345 67", Host.text(profile, R.id.pelak1) + " " + Host.text(profile, R.id.pelak2) + " "
                + Host.text(profile, R.id.pelak3) + " " + Host.text(profile, R.id.pelak4));
        // After loading, the picurl slot still carries the prof_icon resource, unlike the picture
        // the save test adds later.
        assertEquals(R.drawable.prof_icon, shadowOf(((ImageView) profile.findViewById(R.id.picurl)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tabsShowOneCardEach() {
        Profile profile = openProfile(Host.launch("0012345678", false), "تهران");
        // Each pair is a tab button and the card it shows; after each click only that card is
        // visible and the other three are GONE.
        int[][] tabs = {{R.id.btnbanki, R.id.cartbanki}, {R.id.btncar, R.id.cartkhodro}, {R.id.btnpic, R.id.cartpic},
                {R.id.btnkarbary, R.id.cartkarbary}};
        for (int[] tab : tabs) {
            profile.findViewById(tab[0]).performClick();
            for (int[] card : tabs) {
                // card == tab compares array references, which is enough because both loops walk
                // the same array.
                assertEquals(card == tab ? View.VISIBLE : View.GONE, profile.findViewById(card[1]).getVisibility());
            }
        }
    }

    @Test
    public void choosingAProvinceListsItsCities() {
        Profile profile = openProfile(Host.launch("0012345678", false), "تهران");
        Spinner city = profile.findViewById(R.id.city);
        ((Spinner) profile.findViewById(R.id.state)).setSelection(IranProvincesCities.getProvinces().indexOf("اصفهان"));
        // The city list is refilled after the selection runs on the main looper, so the test waits
        // until the province's centre sits at position 0 before reading the list.
        Host.waitFor(() -> "اصفهان".equals(city.getAdapter().getItem(0)));
        List<Object> cities = new ArrayList<>();
        for (int i = 0; i < city.getAdapter().getCount(); i++) {
            cities.add(city.getAdapter().getItem(i));
        }
        // The whole adapter, in order, must equal the helper's city list for that province.
        assertEquals(IranProvincesCities.getCities("اصفهان"), cities);
    }

    @Test
    public void galleryImageFillsItsSlot() {
        Profile profile = openProfile(Host.launch("0012345678", false), "تهران");
        // Before anything is picked, piccarfor shows its placeholder art.
        assertFalse(showsPicture(profile, R.id.piccarfor));
        pickImage(profile, R.id.piccarfor);
        assertTrue(showsPicture(profile, R.id.piccarfor));
    }

    @Test
    public void saveSendsFieldsPlateAndImagesAndTheServerKeepsThem() {
        // The save uses a different driver code, so it changes a record that the other tests, all
        // on 0012345678, never open.
        DriverMainActivity main = Host.launch("0056789012", false);
        Profile profile = openProfile(main, "کاشان");
        ((EditText) profile.findViewById(R.id.melicod)).setText("0000000000");
        profile.findViewById(R.id.btnSubmit).performClick();
        Host.waitFor(() -> ShadowToast.showedToast("خطا در ذخیره تغییرات"));

        ((EditText) profile.findViewById(R.id.melicod)).setText("0056789012");
        ((EditText) profile.findViewById(R.id.fullname)).setText("مریم احمدی‌نیا");
        ((EditText) profile.findViewById(R.id.cart_bank)).setText("6219861012345678");
        ((EditText) profile.findViewById(R.id.pelak3)).setText("999");
        // A picture picked into picurl is submitted together with the edited fields.
        pickImage(profile, R.id.picurl);
        profile.findViewById(R.id.btnSubmit).performClick();
        Host.waitFor(() -> ShadowToast.showedToast("تغییرات با موفقیت ذخیره شد"));
        // After the save succeeds, the screen keeps the edited name in its field.
        assertEquals("مریم احمدی‌نیا", Host.text(profile, R.id.fullname));

        // A second Profile opened from the same main screen loads the record again, and its city
        // is still the one it started with.
        Profile again = openProfile(main, "کاشان");
        assertEquals("مریم احمدی‌نیا", Host.text(again, R.id.fullname));
        assertEquals("6219861012345678", Host.text(again, R.id.cart_bank));
        assertEquals("999", Host.text(again, R.id.pelak3));
        // Province and fuel type come back as this driver's record gives them, alongside the
        // edited fields.
        assertEquals("اصفهان", selected(again, R.id.state));
        assertEquals("بنزین", selected(again, R.id.fuel_type_spinner));
        // The saved picture is loaded separately, so the test waits for picurl to hold a decoded
        // bitmap instead of its placeholder.
        Host.waitFor(() -> showsPicture(again, R.id.picurl));
    }

    @Test
    public void pishinButtonOpensPishin() {
        Profile profile = openProfile(Host.launch("0012345678", false), "تهران");
        profile.findViewById(R.id.pishin_btn).performClick();
        // Pishin must be built from the intent that was started and must show its content view.
        assertTrue(Host.next(profile, Pishin.class).findViewById(android.R.id.content).isShown());
    }
}
