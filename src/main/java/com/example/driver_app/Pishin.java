package com.example.driver_app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Pishin extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pishin);
    }
}
