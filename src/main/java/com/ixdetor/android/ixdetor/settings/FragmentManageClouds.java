/*
 * Shows and changes the Google Drive and Dropbox connection state through two checkboxes.
 * onCreateView sets each box from the model's connected flags. onActivityCreated attaches click
 * handlers: unchecking a box clears the model flag and its stored credentials, and checking a box
 * starts that service's connect activity. Connecting is left to those activities, so the model
 * flag is not set here.
 */
package com.ixdetor.android.ixdetor.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.dropbox.UserActivity;
import com.ixdetor.android.ixdetor.googledrive.ActivityGoogleDriveRestApiTest2;

import us.zaped.android.util.log.L;

public class FragmentManageClouds extends Fragment {
    private static final String TAG = "FragmentManageClouds";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_manage_clouds, container, false);

        CheckBox gd = (CheckBox)v.findViewById(R.id.googleDriveActivate);
        CheckBox db = (CheckBox)v.findViewById(R.id.dropBoxActivate);
        L.d(TAG, "connected gd: " +  ((App) getActivity().getApplication()).getModel().isGoogleDriveConnected());
        // Connection state comes from the app model, not from the stored preference keys.
        if (gd!= null && ((App) getActivity().getApplication()).getModel().isGoogleDriveConnected()) {
            gd.setChecked(true);
        } else {
            gd.setChecked(false);
        }
        if (((App) getActivity().getApplication()).getModel().isDropBoxConnected()) {
            db.setChecked(true);
        } else {
            db.setChecked(false);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are attached here rather than in onCreateView because they look the boxes up
        // through the activity, which needs the fragment's view in place.
        getActivity().findViewById(R.id.googleDriveActivate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof CheckBox && !((CheckBox) v).isChecked()) {
                    ((App) getActivity().getApplication()).getModel().setGoogleDriveConnected(false);
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // Removes both Google Drive account keys, so the next connect has no saved
                    // account to reuse.
                    settings.edit().remove("accountName").apply();
                    settings.edit().remove("gd.token.accountName").apply();
                    Snackbar.make(getActivity().findViewById(R.id.googleDriveActivate), "Google Drive is disconnected."
                            , Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else {
                    Snackbar.make(getActivity().findViewById(R.id.googleDriveActivate), "Please wait...",
                            Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    // The box is already checked at this point, and
                    // ActivityGoogleDriveRestApiTest2 is left to complete the connection.
                    Intent i = new Intent(getActivity(), ActivityGoogleDriveRestApiTest2.class);
                    getActivity().startActivity(i);
                }
            }
        });

        getActivity().findViewById(R.id.dropBoxActivate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof CheckBox) {
                    if (((CheckBox) v).isChecked()) {
                        Snackbar.make(getActivity().findViewById(R.id.googleDriveActivate), "Connecting Dropbox..."
                                , Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        getActivity().startActivity(new Intent(getActivity(), UserActivity.class));
                        // Finishes the hosting activity after starting the Dropbox screen.
                        getActivity().finish();
                    } else {
                        ((App) getActivity().getApplication()).getModel().setDropBoxConnected(false);
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // Disconnecting clears both the model flag and the stored Dropbox token
                        // through UserActivity.clearToken.
                        UserActivity.clearToken(getActivity());
                        Snackbar.make(getActivity().findViewById(R.id.googleDriveActivate), "Dropbox disconnected!"
                                , Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                }
            }
        });
    }
}
