/*
 * Settings screen for the user's personal profile, hosted in a single retained fragment. The
 * fragment fetches the profile from the server, stores it in userData and fills a read-only values
 * view. A floating button switches between that view and an edit form. Saving sends the form plus
 * a few fields carried over from userData to the server, then fetches again to refresh the
 * display. Every network call runs in an AsyncTask, and its result is applied on the UI thread.
 * The user id for both calls comes from the "uid" default shared preference.
 */
package com.ixdetor.android.ixdetor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetor.android.tardisboxnet.TardisNetworkClient;
import com.ixdetor.android.tardisboxnet.Users;
import com.ixdetor.android.tardisboxnet.model.BasicData;
import com.ixdetor.android.tardisboxnet.model.UserData;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySettingsGeneral extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why these two calls
        // come first.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_settings_general);
        // The fragment is added only on a fresh start; after a recreation the fragment manager
        // restores the retained instance, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Last profile fetched from the server, or null before the first fetch completes. The save
         * path reads username, region and avatar from it.
         */
        private UserData userData;
        /**
         * True while the edit form is showing. The button's click handler flips it, and because
         * the instance is retained it survives recreation even though the new view starts in the
         * layout's default state.
         */
        private boolean edit=false;

        public PlaceholderFragment() {
            // The instance survives configuration changes, so userData and edit survive too. The view is
            // rebuilt each time.
            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The button toggles between two modes. Entering edit mode fills the form from userData.
            // Leaving it sends the form to the server and then refetches.
            final View rootView = inflater.inflate(R.layout.fragment_activity_settings_general, container, false);

            final EditText editFirstName=(EditText)rootView.findViewById(R.id.e_firstname);
            final EditText editLastName=(EditText)rootView.findViewById(R.id.e_lastname);
            final EditText editNickName=(EditText)rootView.findViewById(R.id.e_nickname);
            final EditText editAddress=(EditText)rootView.findViewById(R.id.e_address);
            final EditText editPostalCode=(EditText)rootView.findViewById(R.id.e_postalcode);
            final EditText editCity=(EditText)rootView.findViewById(R.id.e_city);
            final EditText editTagline=(EditText)rootView.findViewById(R.id.e_tagline);
            final Spinner countryS = (Spinner) rootView.findViewById(R.id.e_country);
            // countries and countryCodes are read as parallel arrays: the spinner position picks
            // the display name from one and the code from the other, so both resources must list
            // entries in the same order.
            final String[] countries = getResources().getStringArray(R.array.countries_array);
            final String[] countryCodes = getResources().getStringArray(R.array.country_codes_array);

            final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Save path: the UI goes back to the values view and edit becomes false before
                    // the request is sent, so the button is usable again while the upload is still
                    // running.
                    if (edit) {
                        rootView.findViewById(R.id.editContainers).setVisibility(View.GONE);
                        rootView.findViewById(R.id.valuesContainer).setVisibility(View.VISIBLE);
                        fab.setImageResource(R.drawable.ic_edit_pencil);
                        edit=false;

                        // Example: if the spinner is at position 3, country is countries[3] and
                        // countryCode is countryCodes[3].
                        final String country = countries[countryS.getSelectedItemPosition()];
                        final String countryCode = countryCodes[countryS.getSelectedItemPosition()];
                        // When no id is stored, the empty string is sent as the user id.
                        final String userUUID = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("com.ixdetor.android.tardisboxtb800.uid", "");

                        // All form values are copied to final locals on the UI thread so the
                        // background task reads fixed strings rather than touching views off the
                        // main thread.
                        final String firstName = editFirstName.getText().toString();
                        final String lastName = editLastName.getText().toString();
                        final String nickName = editNickName.getText().toString();
                        final String tagline = editTagline.getText().toString();
                        final String city = editCity.getText().toString();
                        final String address = editAddress.getText().toString();
                        final String postalCode = editPostalCode.getText().toString();

                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }
                            @Override
                            protected String doInBackground(Void... params) {
                                // Sending data to web Service
                                String s = "";
                                try {
                                    // Username, region and avatar come from userData, the last fetched
                                    // data, not from the form; without userData nothing is sent. If
                                    // nothing is sent or an IOException occurs, s stays empty and
                                    // reads as a failure.
                                    if (userData != null) s = new Users().addPersonalData(userUUID, userData.getUsername(), firstName,
                                            lastName, nickName, tagline, countryCode, country, city,userData.getRegion(), address, userData.getAvatar(), postalCode, "");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return s;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                //Now parse Data
                                BasicData b = new BasicData(result);
                                // BasicData parses the server reply, and an empty reply (nothing
                                // sent, or an IOException) goes through the same check. On success
                                // the profile is fetched again so the values view shows what the
                                // server now holds.
                                if (b.isSuccess()) {
                                    Snackbar.make(fab, "Personal Data Updated.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    getData(rootView);
                                } else {
                                    Snackbar.make(fab, b.getError(), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }

                            }
                        }.execute();


                    } else {
                        // Edit path: the form is shown and filled from the last fetched profile.
                        // The form is filled only when that fetch succeeded; otherwise a toast
                        // shows the stored error, or no detail if nothing has been fetched yet.
                        rootView.findViewById(R.id.editContainers).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.valuesContainer).setVisibility(View.GONE);
                        fab.setImageResource(R.drawable.ic_fab_save);
                        edit=true;

                        //Set values
                        if(userData!=null && userData.isSuccess()){
                            editFirstName.setText(userData.getFirstname());
                            editLastName.setText(userData.getLastname());
                            editNickName.setText(userData.getNickname());
                            editAddress.setText(userData.getAddress());
                            editCity.setText(userData.getCity());
                            editPostalCode.setText(userData.getZipCode());
                            editTagline.setText(userData.getTagLine());
                            // Looks up the stored country name in countries, ignoring case, and
                            // selects the first match. Example: a stored "france" matches an entry
                            // "France" at index 5, so the spinner moves to 5. If nothing matches,
                            // the spinner keeps its current selection.
                            int i=0;
                            for(String co:countries){
                                if (co.equalsIgnoreCase(userData.getCountry()))
                                {
                                    countryS.setSelection(i);
                                    break;
                                }
                                i++;
                            }
                        }else{
                            Toast.makeText(getActivity(), "Problem in retrieving data. " + (userData != null ? userData.getError() : ""), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            return rootView;
        }

        private void editSave(){
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Do data retrival here! The retained instance returns here with a new view after a
            // rotation, and that view is filled only by a fetch.
            getData(view);
        }

        /**
         * Fetches on a background thread and parses on the UI thread. userData is set even when the
         * server reports failure, so its error can be shown.
         */
        private void getData(final View view) {
            // Read from the view's context rather than getActivity(), because the view is passed
            // in directly; an empty string is used when no id is stored.
            final String uuid = PreferenceManager.getDefaultSharedPreferences(view.getContext()).getString("com.ixdetor.android.tardisboxtb800.uid", "");

            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    String s = null;
                    TardisNetworkClient m = new TardisNetworkClient();
                    try {
                        // Any exception in the request leaves s as null, and onPostExecute treats
                        // that as a failed retrieval.
                        s = m.getUserData(uuid,"");
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return s;
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        // userData is replaced on every completed parse, whether or not the server
                        // reported success, so a later click on the edit button sees the newest
                        // result.
                        JSONObject rootO = new JSONObject(result);
                        userData = new UserData(rootO);
                        if (userData.isSuccess()) {
                            ((TextView)view.findViewById(R.id.firstName)).setText(userData.getFirstname());
                            ((TextView)view.findViewById(R.id.lastName)).setText(userData.getLastname());
                            ((TextView)view.findViewById(R.id.nickName)).setText(userData.getNickname());
                            ((TextView)view.findViewById(R.id.address)).setText(userData.getAddress());
                            ((TextView)view.findViewById(R.id.city)).setText(userData.getCity());
                            ((TextView)view.findViewById(R.id.postalCode)).setText(userData.getZipCode());
                            ((TextView)view.findViewById(R.id.country)).setText(userData.getCountry());
                            ((TextView)view.findViewById(R.id.tagline)).setText(userData.getTagLine());
                            ((TextView)view.findViewById(R.id.totalSpaceUsed)).setText(userData.getTotalStorage()+" MB");

                        } else {
                            Toast.makeText(getActivity(), "Problem in retrieving data. " + userData.getError(), Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Problem in retrieving data.", Toast.LENGTH_LONG).show();

                    }catch (Exception e){
                        Toast.makeText(getActivity(), "Problem in retrieving data.", Toast.LENGTH_LONG).show();

                    }
                }
            }.execute();

        }
    }
}
