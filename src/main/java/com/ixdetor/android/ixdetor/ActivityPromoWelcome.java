/*
 * First promo screen; its ok handler stores the user's choices in default shared preferences,
 * opens the sounds warning screen next and closes itself.
 */
package com.ixdetor.android.ixdetor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

public class ActivityPromoWelcome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_welcome);
    }
    public void ok(View v){
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);

        // "promo1" is written only when "do not show" is ticked, while "promo1skiped" is set on
        // every press. apply() writes in the background, so the values may still be pending when
        // the next activity starts.
        if(((CheckBox)findViewById(R.id.donotshow)).isChecked()){
             sp.edit().putBoolean("com.ixdetor.android.tardisboxtb800.promo1",true).apply();
        }
        sp.edit().putBoolean("com.ixdetor.android.tardisboxtb800.promo1skiped",true).apply();

        // Start Next activity
        startActivity(new Intent(this, ActivityWarningSounds.class));

        finish();
    }

}
