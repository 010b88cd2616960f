/*
 * Shows a notice about warning sounds. Its OK button saves the sound choice into the app model,
 * marks the notice as shown and moves on to the controller screen.
 */
package com.ixdetor.android.ixdetor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

public class ActivityWarningSounds extends AppCompatActivity {
	
	SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warning_sounds);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
	}
/**
 * ok button clicked
 */
	public void ok(View v) {
        // A ticked "do not show" box turns sounds off; otherwise they are turned on.
        if (((CheckBox) findViewById(R.id.donotshow)).isChecked()) {
            ((App) getApplication()).getModel().setSounds(false);        	
        } else {
            ((App) getApplication()).getModel().setSounds(true);        	        	
        }
		next(sp);
	}

	public void next(SharedPreferences sp) {
		// store setting that we are done here
		sp.edit().putBoolean("com.ixdetor.android.tardisboxtb800.sounds_warning_shown", true).commit();
		// load real main screen
		Intent i = new Intent(this, ActivityController.class);
		startActivity(i);
		// finish() removes this notice from the back stack, so Back from the controller does not
		// return here.
		finish();		
	}
}
