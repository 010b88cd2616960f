/*
 * Splash screen that runs a web update check and enforces a minimum display time before moving on.
 * A deep link with ACTION_VIEW hands its "email" query parameter to the app model. A timer sets
 * proceed after DELAY_INTERVAL while the update check runs in the background. If an update is
 * required, the update screen opens; otherwise the controller screen opens once both the check and
 * the delay are done. destroyed is set by the back button and stops any pending navigation.
 */
package com.ixdetor.android.ixdetor;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.analytics.HitBuilders;
import com.ixdetor.android.ixdetor.util.UpdateChecker;

public class ActivitySplash extends ActivityGoogleAnalythics {
    private static final String TAG = "ActivitySplash";
    /**
     * Minimum splash time in milliseconds; it is also reused as the extra wait when the update
     * check finishes early.
     */
    public final int DELAY_INTERVAL=1500;
    /**
     * Set only in onBackPressed; both the update callback and proceed() check it so a closed
     * splash never launches another screen.
     */
    boolean destroyed;
    /**
     * Becomes true once DELAY_INTERVAL has passed since onCreate.
     */
    boolean proceed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash2);

        //Check for deep links.
        Intent i = getIntent();
        if (Intent.ACTION_VIEW.equals(i.getAction())) {
            Uri uri = i.getData();
            String email = uri.getQueryParameter("email");
            ((App) getApplication()).getModel().setVerificationEmail(email);
        }

        // Mark when to skip splash.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        proceed = true;
                    }
                }, DELAY_INTERVAL);

        //Check for update;
        try {
            // A failure here, such as the package not being found, skips the update check entirely
            // and leaves the splash screen in place.
            String currentVersion=getApplicationContext().getPackageManager().getPackageInfo("com.ixdetor.android.ixdetor", 0).versionName;
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... p) {
                    return new UpdateChecker().webCheckForUpdate(currentVersion);
                }

                @Override
                protected void onPostExecute(Boolean updateRequired) {
                    super.onPostExecute(updateRequired);
                    if (destroyed) return;
                    if (updateRequired) {
                        ((App) getApplication()).getModel().setForceUpadate(updateRequired);
                        startActivity(new Intent(getApplicationContext(), ActivityUpdateGooglePlay.class));
                        finish();
                    } else {
                        // If the delay has already run out, the app moves on right away; otherwise
                        // it waits a full DELAY_INTERVAL more. Example: a check that returns after
                        // 300 ms leads to navigation at about 1800 ms, not 1500 ms.
                        if (proceed) {
                            proceed();
                        } else{
                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            proceed();
                                        }
                                    }, DELAY_INTERVAL);
                        }
                    }
                }
            }.execute();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** Opens the Controller Activity and closes the splash, unless back has closed it already. **/
    private void proceed() {
        if (destroyed) return;
        startActivity(new Intent(this, ActivityController.class));
        finish();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        destroyed=true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // [START screen_view_hit]
        mTracker.setScreenName("activitySplash");
        // setNewSession() marks each splash view as the start of a new analytics session.
        mTracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
        // [END screen_view_hit]
    }
}
