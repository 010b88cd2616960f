/*
 * Chooses the first start-up screen the user still has to see, judged from flags in the default
 * shared preferences: the promo welcome, then the sound warning, then the sync promo. Once those
 * are done it opens sign-in or the home screen. It calls finish in every branch, so this activity
 * never stays on the back stack.
 */
package com.ixdetor.android.ixdetor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class ActivityController extends Activity {

    SharedPreferences sp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_controller);

        sp = PreferenceManager.getDefaultSharedPreferences(ActivityController.this);
        boolean logged = sp.getBoolean("com.ixdetor.android.tardisboxtb800.LOGGED", false);
        boolean isAgreed = sp.getBoolean("com.ixdetor.android.tardisboxtb800.AGREED_TO_BETA_WARNINGs", false);
        boolean promoMessage1Showed = sp.getBoolean("com.ixdetor.android.tardisboxtb800.promo1", false);
        boolean promoMessage1Skipped = sp.getBoolean("com.ixdetor.android.tardisboxtb800.promo1skiped", false);
        boolean warningSounds = sp.getBoolean("com.ixdetor.android.tardisboxtb800.sounds_warning_shown", false);
        boolean syncWarning = sp.getBoolean("com.ixdetor.android.tardisboxtb800.sync_warning_shown", false);


        // The welcome promo counts as done once it has been either shown or skipped.
        if (!promoMessage1Showed && !promoMessage1Skipped) {
            startActivity(new Intent(this, ActivityPromoWelcome.class));
        } else if (!warningSounds) {
            startActivity(new Intent(this, ActivityWarningSounds.class));
        } else if (!syncWarning) {
            startActivity(new Intent(this, ActivityPromoSyncing.class));
        } else {
            continueWithMainApp(logged);
        }

        finish();
    }

    public void continueWithMainApp(boolean isLoggedIn) {
        // Sign-in opens only when the logged flag is false and App has no user UUID. Either one
        // alone is enough to go straight to the home screen.
        if (!isLoggedIn && TextUtils.isEmpty(((App) getApplication()).getUserUUID())) {
            startActivity(new Intent(this, SigninActivity.class));
        } else {
            Intent intent = new Intent(ActivityController.this, ActivityHome.class);
            startActivity(intent);
        }
        // These skip flags are cleared only on reaching the main app. A user who skipped the
        // welcome promo without it being marked shown will see it again on the next launch.
        sp.edit().remove("com.ixdetor.android.tardisboxtb800.promo1skiped").commit();
        sp.edit().remove("com.ixdetor.android.tardisboxtb800.promo2_coming_soonskipped").commit();

    }
}
