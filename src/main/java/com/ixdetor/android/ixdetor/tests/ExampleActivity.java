package com.ixdetor.android.ixdetor.tests;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixdetor.android.ixdetor.R;

/**
 * Test screen that the contacts menu ("Test search") opens.
 */
public class ExampleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);
    }
}
