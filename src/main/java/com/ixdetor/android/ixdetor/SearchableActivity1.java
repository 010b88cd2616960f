/*
 * Search results screen for adding contacts to the group currently selected in the App model. On
 * an ACTION_SEARCH intent, doMySearch filters the model's contacts by the query and drops those
 * already in that group before passing the rest to setUpList. The label shows the group's name,
 * and moreButtonClicked is overridden to do nothing.
 */
package com.ixdetor.android.ixdetor;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchableActivity1 extends ActivityContacts {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchable_activity1);
        Intent intent = getIntent();
        // Without a search intent no list is set up here.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            doMySearch(query);
        }
        TextView textView1 = (TextView)findViewById(R.id.textView1);
        try {
            textView1.setText("Add contact to " + new JSONObject(((App) getApplication()).getModel().getGroupSelected()).optString("contactGroup"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void doMySearch(String query) {
        String[] arraycontacts = parseDataContacts(((App) getApplication()).getModel().getContacts());
        ArrayList<String> newcontacts = new ArrayList<>();
        try {
            String contactGroup = new JSONObject(((App) getApplication()).getModel().getGroupSelected()).optString("contactGroup");
            for (int i = 0; i< arraycontacts.length; i++) {
                JSONObject object = new JSONObject(arraycontacts[i]);
                // The query is matched case-insensitively against the whole JSON text of a
                // contact, keys included. The group is matched as a quoted name in the
                // contactGroups array text, e.g. group "Friends" excludes any contact whose array
                // contains "\"friends\"".
                if (arraycontacts[i].toLowerCase().contains(query.toLowerCase()) && !object.getJSONArray("contactGroups").toString().toLowerCase().contains("\"" + contactGroup.toLowerCase() + "\"")) {
                    newcontacts.add(arraycontacts[i]);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setUpList(newcontacts.toArray(new String[newcontacts.size()]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.searchable_activity1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void moreButtonClicked(String type, String contact) {
        return;
    }
}
