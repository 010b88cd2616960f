/*
 * Shows the user's contact groups and contacts loaded from the network, filters the contacts by a
 * tapped group, and lets the user add a group, remove a contact from the selected group, or import
 * the device's contacts. onCreate reads the user id from the default shared preferences, and
 * createViewFromNetworkData then starts two AsyncTasks, one for groups and one for contacts. Each
 * network call runs in doInBackground; each result is handled in onPostExecute, and the
 * indeterminate title-bar progress indicator is switched on and off around it. The application
 * model from App.getModel() is the shared state. It holds the raw contacts JSON and the selected
 * group's JSON, which the group buttons, the list adapter and the remove action all read back.
 */
package com.ixdetor.android.ixdetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetor.android.ixdetor.tests.ExampleActivity;
import com.ixdetor.android.ixdetor.util.GetContacts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.galsatia.Contacts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

public class ActivityContacts extends ActionBarActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, View.OnClickListener {

    private SearchView mSearchView;
    private final String lang = "";
    private String userUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because Android rejects window features requested after
        // content is added. It enables the spinner that every task here toggles with
        // setProgressBarIndeterminateVisibility.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        // Falls back to "" when the preference is missing. It is read before
        // createViewFromNetworkData so that every background request is sent with it.
        userUUID = PreferenceManager.getDefaultSharedPreferences(this).getString("com.ixdetor.android.tardisboxtb800.uid", "");

        createViewFromNetworkData();
    }

    /**
     * Runs the automatic load only when this instance is not a SearchableActivity1 or an
     * ActivityContactDetails. Groups and contacts are fetched as two separate tasks that do not
     * wait for each other. A successful import calls this method again to reload both.
     */
    public void createViewFromNetworkData() {
        if (!(this instanceof SearchableActivity1) && !(this instanceof ActivityContactDetails)) {
            getGroups();
            getContacts(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_contacts, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // mSearchView stays null until the options menu has been inflated, and setupSearchView
        // depends on it being set.
        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        setupSearchView();

        return true;
    }

    /**
     * Starts from this activity's own searchable info, then replaces it with any global searchable
     * whose suggest authority begins with "applications". The loop does not break, so if several
     * match, the last one wins.
     */
    private void setupSearchView() {
        mSearchView.setIconifiedByDefault(true);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // When the search service is unavailable, no searchable info is set, but the listeners
        // below are still attached.
        if (searchManager != null) {
            List<SearchableInfo> searchables = searchManager.getSearchablesInGlobalSearch();

            // Try to use the "applications" global search provider
            SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
            for (SearchableInfo inf : searchables) {
                if (inf.getSuggestAuthority() != null && inf.getSuggestAuthority().startsWith("applications")) {
                    info = inf;
                }
            }
            mSearchView.setSearchableInfo(info);
        }

        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);
    }

    /**
     * These three callbacks only log and return false, so SearchView keeps its default handling,
     * for example launching the search on submit.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        L.d(toString(), "Query = " + newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        L.d(toString(), "Query = " + query + " : submitted");
        return false;
    }

    @Override
    public boolean onClose() {
        L.d(toString(), "Closed!");
        return false;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Settings is consumed without any action. Add-contact and add-group are consumed. Test-search
     * starts ExampleActivity, but isHandled stays false, so the item also goes on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            isHandled = true;
        } else if (id == R.id.action_contact_add_contact) {
            addContact();
            isHandled = true;
        } else if (id == R.id.action_contact_add_group) {
            addGroup();
            isHandled = true;
        } else if (id == R.id.action_test_search) {
            startActivity(new Intent(this, ExampleActivity.class));
        }

        if (!isHandled) return super.onOptionsItemSelected(item);
        else return isHandled;
    }

    private void addContactToGroup() {
        onSearchRequested();

    }

    /**
     * Fetches the user's groups, stores the raw response in the model, and rebuilds the groups bar
     * with one button per group.
     */
    private void getGroups() {
        new AsyncTask<Void,Void,String>() {
            @Override
            protected void onPreExecute() {
                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            protected String doInBackground(Void... voids) {

                String response = null;
                Contacts contactsApi = new Contacts();
                try {
                    // An IllegalStateException or IOException is printed and leaves response null.
                    // onPostExecute then shows "Something went wrong", because TextUtils.isEmpty
                    // treats null and "" alike.
                    response = contactsApi.getUserContactGroups(userUUID, "");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                setProgressBarIndeterminateVisibility(false);
                if (TextUtils.isEmpty(response)) {
                    Toast.makeText(ActivityContacts.this, "Something went wrong", Toast.LENGTH_LONG).show();
                } else {
                    // The raw response is stored before parsing. The container is cleared so that
                    // a repeat call replaces the buttons instead of appending to them. Any
                    // exception further on, such as a missing "contactGroups" array or
                    // "contactGroup" key, lands in the outer catch. That catch shows "Error in
                    // parsing data!", and any buttons already added stay in place.
                    try {
                    ((App) getApplication()).getModel().setGroups(response);
                    ((LinearLayout)findViewById(R.id.groups)).removeAllViews();

                    // e.g. response: {"success":true,"contactGroups":[{"contactGroup":"Default","usersId":"aaaa","id":"ddd"},{"contactGroup":"mygroup","usersId":"aaaa","id":"d"} .....

                    JSONArray ja = new JSONObject(response).getJSONArray("contactGroups");
                    for (int i=0; i<ja.length();i++) {
                        final JSONObject j = ja.getJSONObject(i);
                        final Button b =  new Button(ActivityContacts.this);
                        // The tag keeps the group's compact JSON. The first group becomes the
                        // selected one, so getSelectedGroupName has a value before any tap. With
                        // the sample response above, "Default" is selected first.
                        b.setTag(j.toString());
                        b.setText(j.getString("contactGroup"));
                        if (i==0) ((App)getApplication()).getModel().setGroupSelected(j.toString());
                        // A tap stores this group as selected. A button whose label is "default"
                        // in any case lists every contact; any other label filters them.
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((App) getApplication()).getModel().setGroupSelected(j.toString());
                                if (b.getText().toString().equalsIgnoreCase("default")) {
                                    setUpList(parseDataContacts(((App) getApplication()).getModel().getContacts()));
                                } else {
                                    // A contact is kept when its JSON text contains the group name
                                    // in double quotes anywhere, not only inside "types". For
                                    // example, "mygroup" matches a contact with
                                    // "types":["mygroup"]. If parsing a contact fails, the
                                    // exception is thrown before the check, so that contact is
                                    // skipped.
                                    String[] a = parseDataContacts(((App) getApplication()).getModel().getContacts());
                                    ArrayList<String> newContacts = new ArrayList<>();
                                    for (int k=0; k<a.length; k++) {
                                        try {
                                        JSONObject c = new JSONObject(a[k]);

                                        // Contact "types[]":["group1","group2"]

                                        // Here the check groups names
                                        if (a[k].contains("\"" + b.getText() + "\"")) {
                                            newContacts.add(a[k]);
                                        }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // No match gives an empty array. setUpList then shows the
                                    // empty-contacts view.
                                    setUpList(newContacts.toArray(new String[newContacts.size()]));
                                }
                            }
                        });
                        // Each button wraps its content and is vertically centred in the
                        // horizontal groups bar.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.gravity= Gravity.CENTER_VERTICAL;
                        ((LinearLayout)findViewById(R.id.groups)).addView(b,lp);
                    }
                   } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(ActivityContacts.this, "Error in parsing data!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }.execute();
    }

    Contacts getContactsApiClientObject(){ return new Contacts(); }
    /**
     * Loads every contact of the user, stores the raw response in the model, and rebuilds the list
     * with the full, unfiltered set.
     */
    private void getContacts(final String selectedGroupFilter) {
        new AsyncTask<Void,Void,String>() {
            @Override
            protected void onPreExecute() {
                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            protected String doInBackground(Void... voids) {

                String response = null;
                try {
                    Contacts contactsApi = new Contacts();
                    response = contactsApi.getUserContacts(userUUID, "");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                setProgressBarIndeterminateVisibility(false);
                if (TextUtils.isEmpty(response)) {
                    Toast.makeText(ActivityContacts.this, "Something went wrong", Toast.LENGTH_LONG).show();
                } else {
                    // {"success":true,"contacts":[{"gender":"unknown","count":1,"color":"#000022","contactEmail":"..."}]}

                    ((App) getApplication()).getModel().setContacts(response);

                    setUpList(parseDataContacts(((App) getApplication()).getModel().getContacts()));
                 }
            }

        }.execute();
    }

    /**
     * Splits {"contacts":[...]} into one compact JSON string per contact. No body (contacts not
     * loaded), a body that can't be parsed, or one with no "contacts" array gives an empty array
     * instead of an exception.
     */
    protected String[] parseDataContacts(final String d) {
        L.v(toString(), "parseData: " + d);
        String[] result;
        try {

            // d should be: {"success":true,"contacts":[ {}, {} ...

            JSONArray a = d == null ? new JSONArray() : new JSONObject(d).getJSONArray("contacts");
            result = new String[a.length()];
            for (int i = 0; i < a.length(); i++)
                result[i] = a.getJSONObject(i).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = new String[0];
        }

        return result;
    }

    /**
     * Binds the given contact strings to listView1 and shows emptyContactsContainer when there are
     * none. While the model has no contacts at all, it only shows a "no contacts" toast and leaves
     * the list as it was. A row click reads the contact JSON that the adapter put in the title's
     * tag and passes it to live.
     */
    protected void setUpList(String[] d) {
        if (((App) getApplication()).getModel().getContacts() == null) {
            L.d(toString(), "setUpList()  ((App)getApplication()).getModel().getD() is null");
            Toast.makeText(this, "no contacts", Toast.LENGTH_LONG).show();
        } else {
            ListView listViewItems = (ListView) findViewById(R.id.listView1);
            listViewItems.setEmptyView(findViewById(R.id.emptyContactsContainer));
            ArrayAdapterItem adapter = new ArrayAdapterItem(this, R.layout.listitem_contact, d);
            listViewItems.setAdapter(adapter);
            listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    Context mContext = view.getContext();
                    TextView textViewItem = ((TextView) view.findViewById(R.id.textTitle));
                    live((String) textViewItem.getTag());
                }
            });
        }
    }

    /**
     * Asks for a name through ask, then posts the trimmed name from a background task. A blank
     * name is sent as "". Only a failure is reported, and the groups bar is not reloaded here.
     */
    protected void addGroup() {
        ask("New Group", "Enter Group Name", new InputMessageListener() {
            @Override
            public void inputCancelled() {

            }

            @Override
            public void inputEntered(final String input) {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected void onPreExecute() {
                        setProgressBarIndeterminateVisibility(true);
                    }

                    @Override
                    protected String doInBackground(Void... voids) {
                        String response = null;
                        try {
                            Contacts contactsApi = new Contacts();
                            response = contactsApi.addNewContactTypePost(userUUID, input.trim(), "");
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return response;
                    }

                    @Override
                    protected void onPostExecute(String response) {
                        setProgressBarIndeterminateVisibility(false);
                        if (TextUtils.isEmpty(response)) {
                            Toast.makeText(ActivityContacts.this, "Something went wrong", Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();
            }
        });
    }

    private void addContact() {

    }

    /**
     * Opens ActivityContactDetails and hands it the contact's JSON as the "data" extra.
     */
    private void live(String data) {
        Intent i = new Intent(ActivityContacts.this, ActivityContactDetails.class);
        i.putExtra("data", data);
        startActivity(i);
    }

    /**
     * An inner class, so that getView can read the activity's intent and selected group. It keeps
     * its own reference to the array and indexes it directly by position.
     */
    public class ArrayAdapterItem extends ArrayAdapter<String> {
        private String[] data = null;
        private int layoutResourceId;
        private Context mContext;

        public ArrayAdapterItem(final Context context, final int textViewResourceId, final String[] data) {
            super(context, textViewResourceId, data);
            layoutResourceId = textViewResourceId;
            mContext = context;
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Rows are recycled through convertView, so each view set below may still carry state
            // from an earlier row.
            View view = convertView;

            if (view == null) {
                // Casts the context to Activity, so callers must pass an Activity; setUpList
                // passes this one.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                view = inflater.inflate(layoutResourceId, parent, false);
            }

            final String objectItem = this.data[position];
            final TextView textViewItem = ((TextView) view.findViewById(R.id.textTitle));
            final TextView textDescriptionItem = ((TextView) view.findViewById(R.id.textDescription));
            TextView textDetails = ((TextView) view.findViewById(R.id.textDetails));
            ImageView imageViewIcon = ((ImageView) view.findViewById(R.id.icon));
            final Button b = ((Button) view.findViewById(R.id.more_button));
            // The action button is hidden unless the activity was opened with ACTION_SEARCH.
            // Whenever the selected group's name is not "default", it is shown anyway in red and
            // labelled "Remove". If the group JSON fails to parse, the button keeps the state set
            // just before.
            if (!Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
                b.setVisibility(View.GONE);
            }
            try {
                String g = getSelectedGroupName();
                if (!g.toLowerCase().equals("default")) {
                    b.setVisibility(View.VISIBLE);
                    b.setBackgroundColor(Color.parseColor("#fd737d"));
                    b.setText("Remove");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sends the button's current label and this row's contact JSON; moreButtonClicked acts
            // only on a "remove" label.
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    moreButtonClicked(b.getText().toString(), objectItem);
                }
            });

            JSONObject j;
            try {
                j = new JSONObject(objectItem);
                // optString returns "" for a missing key. For example, {"contactEmail":"x@y"}
                // gives " ", which trims to empty and falls back to the email. With no email
                // either, the row shows "Unknown name". {"firstName":"Ann"} shows "Ann " with a
                // trailing space.
                String name = j.optString("firstName") + " " + j.optString("lastName");
                if (name.trim().equals(""))
                    name = j.optString("contactEmail");
                if (name.trim().equals(""))
                    name = "Unknown name";
                textViewItem.setText(name);
                String email = j.optString("contactEmail");
                // The details line appears only when the email has non-blank text.
                if (email != null && !TextUtils.isEmpty(email.trim())) {
                    textDetails.setVisibility(View.VISIBLE);
                    textDetails.setText(email);
                } else {
                    textDetails.setVisibility(View.GONE);
                }

                textDescriptionItem.setVisibility(View.GONE);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Set outside the try, so that a row click still passes the raw contact string even
            // when parsing it failed.
            textViewItem.setTag(objectItem);

            return view;
        }
    }

    /**
     * Acts only when type equals "remove" in any case. In the background it looks up the selected
     * group's id through App.getGroupId, reads "contactModelId" ("" if missing) and asks the API
     * to remove that group from the contact. A reply of success:true reloads the contacts. A false
     * or missing success shows "(-2)", and an unparsable reply shows "-1!".
     */
    protected void moreButtonClicked(String type, final String contact) {
        if (type != null && "remove".equals(type.toLowerCase())) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    setProgressBarIndeterminateVisibility(true);
                }

                @Override
                protected String doInBackground(Void... voids) {
                    String response = null;
                    try {
                        String groupToRemoveFrom = ((App) getApplication()).getGroupId(((App) getApplication()).getModel().getGroupSelected());
                        String contactId = new JSONObject(contact).optString("contactModelId");
                        Contacts contactsApi = new Contacts();

                        response = contactsApi.removeTypeFromContact(userUUID, contactId, groupToRemoveFrom, "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(String response) {
                    setProgressBarIndeterminateVisibility(false);
                    if (TextUtils.isEmpty(response)) {
                        Toast.makeText(ActivityContacts.this, "Something went wrong", Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            if (new JSONObject(response).optBoolean("success", false)) {
                                Toast.makeText(ActivityContacts.this, "Contact removed from group. Refreshing ...", Toast.LENGTH_LONG).show();
                                // getSelectedGroupName can throw here as well; that case goes to
                                // the catch below and shows the "-1!" toast.
                                getContacts(getSelectedGroupName());
                            } else {
                                Toast.makeText(ActivityContacts.this, "Something went wrong (-2)", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(ActivityContacts.this, "Something went wrong -1!", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                     }
                }
            }.execute();
        }
    }

    /**
     * Parses the selected group JSON stored by the group buttons and returns its "contactGroup",
     * or "" if that key is missing. It throws JSONException when the stored text is not a JSON
     * object.
     */
    public String getSelectedGroupName() throws JSONException {
        return new JSONObject(((App) getApplication()).getModel().getGroupSelected()).optString("contactGroup");
    }

    /**
     * Adds the given group id to the contact taken from its "contactModelId" and reports the
     * result in a toast. The list is not refreshed. An unparsable reply is only printed, with no
     * toast.
     */
    protected void addNewContactToGroup(final String contact, final String contactTypeId) {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected void onPreExecute() {
                        setProgressBarIndeterminateVisibility(true);
                    }

                    @Override
                    protected String doInBackground(Void... voids) {
                        String response = null;
                        try {
                            String contactId = new JSONObject(contact).optString("contactModelId");
                            Contacts contactsApi = new Contacts();
                            response = contactsApi.addTypeToContact(contactTypeId, contactId, "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return response;
                    }

                    @Override
                    protected void onPostExecute(String response) {
                        setProgressBarIndeterminateVisibility(false);
                        if (TextUtils.isEmpty(response)) {
                            Toast.makeText(ActivityContacts.this, "Something went wrong", Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                if (new JSONObject(response).optBoolean("success", false)) {
                                    Toast.makeText(ActivityContacts.this, "The selected contact added to the group", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(ActivityContacts.this, "Something went wrong", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.execute();
    }

    /**
     * Shows a dialog with one text field. OK passes the untrimmed text to inputEntered, and Cancel
     * calls inputCancelled. Dismissing with the back key calls neither, since no cancel listener
     * is set.
     */
    private void ask(final String title, final String message, final InputMessageListener listener) {

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(title);
        alert.setMessage(message);

        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String passPhrase = input.getText().toString();
                listener.inputEntered(passPhrase);
            }
        });

        alert.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                listener.inputCancelled();
            }
        });

        alert.show();
    }

    /**
     * After the user confirms, reads names and emails from the device through GetContacts in the
     * background. It uploads them as a JSON array string with the user id. On success:true it
     * reloads groups and contacts through createViewFromNetworkData. An empty reply, an unparsable
     * reply or a missing or false success each show the generic error toast.
     */
    public void importFromDeviceContacts(View v) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityContacts.this);
        dialog.setTitle(getString(R.string.lbl_import_contacts));
        dialog.setMessage(getString(R.string.txt_import_contacts_message));
        dialog.setPositiveButton(getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected void onPreExecute() {
                        setProgressBarIndeterminateVisibility(true);
                    }

                    @Override
                    protected String doInBackground(Void... voids) {
                        String response = null;
                        Contacts contactsApi = new Contacts();
                        JSONArray contactsJson = new GetContacts().getNameEmailDetails(ActivityContacts.this);
                        try {
                            response = contactsApi.createContactList(userUUID, "1", contactsJson.toString(), "");
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return response;
                    }

                    @Override
                    protected void onPostExecute(String response) {
                        setProgressBarIndeterminateVisibility(false);
                        if (TextUtils.isEmpty(response)) {
                            Toast.makeText(ActivityContacts.this, getString(R.string.txt_something_went_wrong), Toast.LENGTH_LONG).show();
                            return;
                        }
                        JSONObject result;
                        try {
                            result = new JSONObject(response);
                        } catch (JSONException e) {
                            Toast.makeText(ActivityContacts.this, getString(R.string.txt_something_went_wrong), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        // A missing "success" counts as false.
                        if (!TextUtils.isEmpty(response) && result.optBoolean("success")) {
                            createViewFromNetworkData();
                        } else {
                            Toast.makeText(ActivityContacts.this, getString(R.string.txt_something_went_wrong), Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();
            }
        });
        // Cancel only clears the model's file path; nothing is uploaded.
        dialog.setNegativeButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((App) getApplication()).getModel().setFilepath(null);
            }
        });

        dialog.show();
    }


}
