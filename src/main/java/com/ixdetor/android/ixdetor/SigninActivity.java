package com.ixdetor.android.ixdetor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import us.zaped.android.util.log.L;

/**
 * Sign-in screen that closes itself at once when the model reports a forced update. Back first
 * hides a visible repeat-password field and shows the sign-in button again, and only exits
 * normally when that field is not visible.
 */
public class SigninActivity extends AppCompatActivity {

    private static final String KEY_INFO_VERIFICATION = "verification info";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        if (((App) getApplication()).getModel().isForceUpadate())
            finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only logs the codes before the default handling.
        L.d(this.toString(), String.format("requestCode: %d, resultCode: %d", requestCode, resultCode));

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void restoreState() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void tryAgain(View v){
        //TODO: add code for try again button.
    }

    @Override
    public void onBackPressed()
    {
        EditText repassword = (EditText) findViewById(R.id.re_password);

        // The first back press leaves this form state instead of leaving the screen.
        if(repassword != null && repassword.getVisibility() == View.VISIBLE)
        {
            repassword.setVisibility(View.GONE);

            findViewById(R.id.buttonSignIn).setVisibility(View.VISIBLE);
        }
        else
        {
            super.onBackPressed();
        }
    }

}
