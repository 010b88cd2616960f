/*
 * One-screen promo whose ok handler records the user's choice in default shared preferences, then
 * opens the controller screen and closes itself.
 */
package com.ixdetor.android.ixdetor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

public class ActivityPromoComingSoon extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_comingsoon);
    }
    public void ok(View v){
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);

        // The "do not show" flag is written only when the box is ticked, but the "skipped" flag is
        // written on every press. commit() writes synchronously, so both values are stored before
        // the next activity starts.
        if(((CheckBox)findViewById(R.id.donotshow)).isChecked()){
            sp.edit().putBoolean("com.ixdetor.android.tardisboxtb800.promo2_coming_soon",true).commit();
        }
        sp.edit().putBoolean("com.ixdetor.android.tardisboxtb800.promo2_coming_soonskipped",true).commit();

        startActivity(new Intent(this, ActivityController.class));
        finish();
    }
}
