/*
 * Shows the model's sounds flag in a checkbox and writes the new state back to the model each time
 * the box is clicked, then confirms with a toast.
 */
package com.ixdetor.android.ixdetor.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;

public class FragmentApplicationSounds extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_applicationsounds, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        
		// Runs in onActivityCreated because the checkbox is found through the activity, which
		// requires the fragment's view to be attached.
		boolean isSounds = ((App) getActivity().getApplication()).getModel().isSounds();
        if(isSounds){
        	((CheckBox) getActivity().findViewById(R.id.checkBoxActivate)).setChecked(true);
        }else{
        	((CheckBox) getActivity().findViewById(R.id.checkBoxActivate)).setChecked(false);
        }
		
		getActivity().findViewById(R.id.checkBoxActivate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Any click that does not leave a checked CheckBox turns sounds off.
            	if(v instanceof CheckBox && ((CheckBox)v).isChecked())
            		((App)getActivity().getApplication()).getModel().setSounds(true);
            	else
            		((App)getActivity().getApplication()).getModel().setSounds(false);
            		
            	// The toast reads the flag back from the model instead of from the checkbox, so it
            	// shows what was actually stored.
            	Toast.makeText(getActivity(), ((App)getActivity().getApplication()).getModel().isSounds() ? "Sounds are ON" : "Sounds are OFF"  , Toast.LENGTH_LONG).show();
            }
        });
		
	}

}
