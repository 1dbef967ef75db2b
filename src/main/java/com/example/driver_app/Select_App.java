package com.example.driver_app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.orhanobut.hawk.Hawk;

public class Select_App extends AppCompatActivity {
    EditText driver_code;
    Button btn_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_app);
        Hawk.init(this).build();

        driver_code = findViewById(R.id.driver_code);
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(view -> {
            String code = driver_code.getText().toString().trim();
            if (code.isEmpty()) {
                Toast.makeText(this, "کد ملی راننده را وارد کنید", Toast.LENGTH_SHORT).show();
            } else {
                Hawk.put("user", code);
                startActivity(new Intent(Select_App.this, DriverMainActivity.class));
            }
        });
    }
}
