/*
 * Creates a fresh user on CloudServer, imports one contact, and checks that App reads the contacts
 * server's JSON correctly. The checks cover the group list, a group's id, and the contact's name,
 * email, invited flag and groups after the contact joins the first group.
 */
package com.ixdetor.android.ixdetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import net.galsatia.Contacts;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.UUID;

import stubs.server.CloudServer;

/** App's own rules: the contact helpers on what the contacts server returns. */
@RunWith(StubRunner.class)
public class AppTest {

    /**
     * The cast holds only when App is the application class the manifest declares.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void contactHelpersReadTheContactsServersAnswers() throws Exception {
        // A random address keeps each run from clashing with users already on the server.
        String user = CloudServer.get().addUser(UUID.randomUUID() + "@mail.example", "pw");
        Contacts.createContactList(user, "1", "[{\"email\":\"ann@mail.example\",\"firstName\":\"Ann\",\"lastName\":\"Lee\"}]", "");
        // The model is given the server's groups reply before getGroups is read on the next line.
        app.getModel().setGroups(Contacts.getUserContactGroups(user, ""));
        ArrayList<String> groups = app.getGroups();
        assertEquals("Default", new JSONObject(groups.get(0)).getString("contactGroup"));
        String groupId = app.getGroupId(groups.get(0));

        String contact = new JSONObject(Contacts.getUserContacts(user, "")).getJSONArray("contacts").getString(0);
        Contacts.addTypeToContact(groupId, new JSONObject(contact).getString("contactModelId"), "");
        // The contact is fetched again because the copy read above predates its joining the group.
        contact = new JSONObject(Contacts.getUserContacts(user, "")).getJSONArray("contacts").getString(0);
        assertEquals("Ann Lee", app.getContactName(contact));
        assertEquals("ann@mail.example", app.getContactEmail(contact));
        assertFalse(app.getContactInvited(contact));
        assertEquals("Default", new JSONObject(app.getContactGroups(contact).get(0)).getString("contactGroup"));
    }
}
