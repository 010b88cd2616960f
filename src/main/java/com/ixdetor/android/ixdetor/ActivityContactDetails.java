/*
 * Shows one contact's details from the JSON text passed in the "data" intent extra, reading each
 * field through App lookups. The name, email, invite state and the contact's groups are filled in
 * separately, and each group becomes a button tagged with its JSON. The options menu either adds a
 * group or opens a numbered list of all groups, then hands the chosen group's id and the contact
 * data to addNewContactToGroup.
 */
package com.ixdetor.android.ixdetor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

public class ActivityContactDetails extends ActivityContacts
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_details);

		String data = getIntent().getStringExtra("data");


		L.d(toString(), getIntent().getStringExtra("data"));

		((TextView) findViewById(R.id.debug)).setVisibility(View.GONE);


		// Each field sits in its own try, so a JSONException for one still lets the later ones
		// fill in.
		try
		{
			((TextView) findViewById(R.id.name)).setText(
					((App) getApplication()).getContactName(data)
			);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			((TextView) findViewById(R.id.email)).setText(
					((App) getApplication()).getContactEmail(data)
			);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			// An already invited contact gets a disabled button, so the invite action cannot be
			// triggered again.
			if (((App) getApplication()).getContactInvited(data))
			{
				((Button) findViewById(R.id.buttonInvite)).setText("Invitation sent");
				((Button) findViewById(R.id.buttonInvite)).setEnabled(false);
			}
			else
			{
				((Button) findViewById(R.id.buttonInvite)).setText("Invite");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}


		try
		{
			ArrayList<String> contactGroups = ((App) getApplication()).getContactGroups(data);
			for (String group: contactGroups)
			{
				Button b = new Button(this);
				JSONObject json = new JSONObject(group);
				// The tag carries the group's full JSON text, re-serialized from the parsed
				// object.
				b.setTag(json.toString());
				b.setText(json.getString("contactGroup"));
				((LinearLayout)findViewById(R.id.groups)).addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_contact_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		switch (id)
		{
			case R.id.action_add_group:
				addGroup();
				break;
			case R.id.action_add_to_group:
				try
				{
					addToGroup();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					// The failure message is shown to the user rather than only logged.
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				break;
			default:
				// Unhandled items fall through to the superclass, while handled ones return true
				// below.
				return super.onOptionsItemSelected(item);
		}

		return true;
	}



	public void invite(View v)
	{
		Toast.makeText(this, "Coming Soon!", Toast.LENGTH_LONG).show();
	}

	private void addToGroup() throws JSONException
	{

		ArrayList<String> contactGroups = ((App) getApplication()).getGroups();
		final ArrayList<String> values = new ArrayList<String>();


		int i = 1;
		final HashMap<String,String> map = new HashMap<String,String>();
		for (String group: contactGroups)
		{
			JSONObject jgroup = new JSONObject(group);

			// The running number keeps the labels distinct as map keys: two groups both named Work
			// become "1 Work" and "2 Work", so neither overwrites the other.
			String name = i++ + " " + jgroup.getString("contactGroup");
			map.put(name, group);
			values.add(name);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose a group")
				.setItems(values.toArray(new String[]{}), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							// which is the tapped row's index, and it matches values because the
							// dialog items were built from that list in order.
							String data = ((App) getApplication()).getGroupId(map.get(values.get(which)));

							// The contact is the same "data" extra the screen was opened with.
							addNewContactToGroup(getIntent().getStringExtra("data"), data);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				});
		builder.show();

	}


}
