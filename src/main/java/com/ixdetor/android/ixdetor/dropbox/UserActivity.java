package com.ixdetor.android.ixdetor.dropbox;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dropbox.core.android.Auth;
import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;

import us.zaped.android.util.log.L;

/**
 * Dropbox sign-in. "Connect" runs Dropbox's OAuth step; back on this screen the token it handed
 * out is stored (FilesActivity.getAccessToken reads it), the Model is told Dropbox is connected and
 * the bus gets "refreshData", on which the music screen lists its Dropbox tab. A screen that
 * passes the "referal" extra gets the user back once connected.
 */
public class UserActivity extends AppCompatActivity {
    private static final String TAG = "UserActivity";

    public static final String EVENT_REFRESH_DATA = "refreshData";
    public static final String EXTRA_REFERAL = "referal";
    static final String PREFS = "dropbox";
    static final String KEY_ACCESS_TOKEN = "access-token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_user);
    }

    /**
     * Runs on the return from the OAuth step too, which is when a new token is picked up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!FilesActivity.isConnected(this)) {
            String accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_ACCESS_TOKEN, accessToken).apply();
                ((App) getApplication()).getModel().setDropBoxConnected(true);
                ((App) getApplication()).getBus().post(EVENT_REFRESH_DATA);
                L.d(TAG, "connected, referal: " + getIntent().getStringExtra(EXTRA_REFERAL));
                if (getIntent().getStringExtra(EXTRA_REFERAL) != null) {
                    finish();
                }
            }
        }
        boolean connected = FilesActivity.isConnected(this);
        ((TextView) findViewById(R.id.dropboxStatus)).setText(connected ? R.string.dropbox_connected : R.string.dropbox_not_connected);
        findViewById(R.id.dropboxConnect).setVisibility(connected ? View.GONE : View.VISIBLE);
    }

    public void connect(View v) {
        Auth.startOAuth2Authentication(this, getString(R.string.dropbox_app_key));
    }

    /**
     * Forgets the stored token (signing out of Dropbox on this device).
     */
    public static void clearToken(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ACCESS_TOKEN).apply();
    }
}
