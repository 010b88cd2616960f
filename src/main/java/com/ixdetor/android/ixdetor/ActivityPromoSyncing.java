/*
 * Promo screen that lets the user turn cloud sync on or off through the application's sync
 * controller. ok() applies the checkbox state, marks the sync warning as shown and calls finish().
 * The overridden finish() reads the checkbox again, applies it a second time and launches the
 * controller screen, so every route that finishes this activity ends on that screen.
 */
package com.ixdetor.android.ixdetor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

public class ActivityPromoSyncing extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_syncing);
    }

    /**
     * Applies the sync choice and starts the Controller Activity whenever this one finishes.
     */
    @Override
    public void finish() {
        super.finish();
        // The checkbox is read after super.finish(); the view is still attached at this point, so
        // findViewById still finds it.
        boolean enabled=((CheckBox) findViewById(R.id.activate)).isChecked();
        ((App) getApplication()).getControllerSyncwithCloud().setEnable(this,enabled);
        startActivity(new Intent(this,ActivityController.class));

    }

    public void ok(View v){
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);

        if(((CheckBox)findViewById(R.id.activate)).isChecked()){
            ((App) getApplication()).getControllerSyncwithCloud().setEnable(this,true);
        } else{
            ((App) getApplication()).getControllerSyncwithCloud().setEnable(this, false);
        }
        // This preference is written only from ok(), so leaving through any other call to finish()
        // applies the sync choice without marking the warning as shown.
        sp.edit().putBoolean("com.ixdetor.android.tardisboxtb800.sync_warning_shown",true).apply();
        finish();
    }
}
