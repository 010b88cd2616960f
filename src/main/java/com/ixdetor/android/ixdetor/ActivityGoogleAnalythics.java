package com.ixdetor.android.ixdetor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The AppCompat base of the splash and the drawer screens: it holds the Google Analytics tracker
 * they send their screens and events through.
 */
public class ActivityGoogleAnalythics extends AppCompatActivity {

    protected Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // The tracking id is a placeholder: in dry run no hit leaves the device.
        analytics.setDryRun(true);
        mTracker = analytics.newTracker(getString(R.string.ga_trackingId));
    }
}
