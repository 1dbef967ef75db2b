package com.example.driver_app;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.orhanobut.hawk.Hawk;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Mali extends AppCompatActivity {
    TextView mojodi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mali);
        Hawk.init(this).build();
        mojodi = findViewById(R.id.mojodi);

        StringRequest request = new StringRequest(Request.Method.POST, DriverMainActivity.driver, response -> {
            try {
                String balance = new JSONArray(response).getJSONObject(0).getString("mojodi");
                long moj = Long.parseLong(balance.replaceAll("[,.]", ""));
                mojodi.setText("موجودی:\n" + new DecimalFormat("#,###").format(moj) + "ریال");
            } catch (JSONException | NumberFormatException e) {
                Toast.makeText(Mali.this, "خطا در پردازش اطلاعات", Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(Mali.this, error.toString(), Toast.LENGTH_LONG).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("iddriver", Hawk.get("user"));
                return params;
            }
        };
        Volley.newRequestQueue(this).add(request);
    }
}
