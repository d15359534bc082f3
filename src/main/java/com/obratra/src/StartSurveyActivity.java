package com.obratra.src;

import android.support.v7.app.AppCompatActivity;

public class StartSurveyActivity extends AppCompatActivity {
}
