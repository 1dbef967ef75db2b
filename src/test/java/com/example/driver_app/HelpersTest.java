package com.example.driver_app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void provincesHaveTheirCitiesCentreFirstAndAnUnknownNameHasNone() {
        assertEquals(31, IranProvincesCities.getProvinces().size());
        for (String province : IranProvincesCities.getProvinces()) {
            assertTrue(province, IranProvincesCities.getCities(province).size() > 1);
        }
        assertEquals("اصفهان", IranProvincesCities.getCities("اصفهان").get(0));
        assertTrue(IranProvincesCities.getCities("اصفهان").contains("کاشان"));
        assertEquals("کرج", IranProvincesCities.getCities("البرز").get(0));
        assertTrue(IranProvincesCities.getCities("پاریس").isEmpty());
    }

    @Test
    public void multipartBodyHoldsUtf8TextPartsAndJpegFileParts() throws Exception {
        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                "https://driver-portal.example/app/update_driver.php", null, response -> { }, error -> { }) {
            @Override
            protected Map<String, String> getParams() {
                return Map.of("fullname", "علی رضایی");
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                return Map.of("picurl", new DataPart("picurl.jpg", new byte[]{1, 2, 3}));
            }
        };
        String type = request.getBodyContentType();
        assertTrue(type.startsWith("multipart/form-data; boundary="));
        String[] parts = new String(request.getBody(), UTF_8).split("--" + type.substring(type.indexOf('=') + 1), -1);
        assertEquals(4, parts.length);
        assertEquals("\r\nContent-Disposition: form-data; name=\"fullname\"\r\nContent-Type: text/plain; charset=UTF-8"
                + "\r\n\r\nعلی رضایی\r\n", parts[1]);
        assertEquals("\r\nContent-Disposition: form-data; name=\"picurl\"; filename=\"picurl.jpg\"\r\nContent-Type: image/jpeg"
                + "\r\n\r\n\u0001\u0002\u0003\r\n", parts[2]);
        assertEquals("--\r\n", parts[3]);
        assertTrue(request.getHeaders().isEmpty());
    }

    @Test
    public void messageDialogShowsOnlyWhatEachMessageSets() {
        Select_App activity = Robolectric.buildActivity(Select_App.class).setup().get();
        MessageDialog messages = new MessageDialog(activity);
        messages.setType(MessageDialog.MessageType.ERROR).setTitle("خطای مهم").setMessage("خطای شبکه")
                .setConfirmButton("بررسی مجدد", messages::dismiss).setCancelButton("خروج", messages::dismiss).setCancelable(false).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_cancel).getVisibility());
        dialog.findViewById(R.id.dialog_cancel).performClick();

        messages.setType(MessageDialog.MessageType.WARNING).setTitle("سفر تکراری").setConfirmButton("تایید", messages::dismiss).show();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_cancel).getVisibility());
        assertEquals("", ((android.widget.TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.warning_color),
                ((ColorDrawable) dialog.findViewById(R.id.dialog_title).getBackground()).getColor());
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertTrue(!dialog.isShowing());
    }
}
