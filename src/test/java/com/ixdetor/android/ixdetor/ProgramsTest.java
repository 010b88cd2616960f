/*
 * Runs the command-line main methods and the enterprise client calls against CloudServer, then
 * checks their output for expected JSON fragments. Each test first seeds users or enterprises
 * through the server field. It then either runs a program through output, which redirects
 * System.out into a buffer, or calls ZeusEnterpriseClient methods directly and parses the JSON
 * strings they return.
 */
package com.ixdetor.android.ixdetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.galsatia.Contacts;
import net.galsatia.TestNewEnterprise;
import net.galsatia.ZeusEnterpriseClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import stubs.server.CloudServer;

/** The command-line programs against the stand-in, with what they print. */
@RunWith(StubRunner.class)
public class ProgramsTest {

    /**
     * Test data is added through this server before each program call, so the program finds it
     * when it makes its requests.
     */
    private final CloudServer server = CloudServer.get();

    /**
     * Lets output take a lambda whose body throws checked exceptions, which Runnable cannot do.
     */
    private interface Program {
        void run() throws Exception;
    }

    /**
     * Swaps System.out for a UTF-8 PrintStream over a buffer and runs the program. The previous
     * stream is put back in finally, so a program that throws does not leave later tests printing
     * into the buffer. The exception still propagates after the restore.
     */
    private static String output(Program program) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        // Decoded with the same charset it was written in, so non-ASCII output comes back intact.
        return buffer.toString("UTF-8");
    }

    @Test
    public void contactsSignsInAndListsContacts() throws Exception {
        server.addUser("user.one@mail.example", "PASSWORD_PLACEHOLDER");
        // Runs with an empty argument array; the asserts only need the contacts path and an empty
        // successful contact list in the output.
        String printed = output(() -> Contacts.main(new String[0]));
        assertTrue(printed, printed.contains("/contacts/user-contacts"));
        assertTrue(printed, printed.contains("{\"success\":true,\"contacts\":[]}"));
    }

    @Test
    public void enterpriseProgramsRegisterLogInAndReadTheMainDirectory() throws Exception {
        String owner = server.addUser("owner@mail.example", "pw");
        server.addEnterprise(owner, "ENTERPRISE_UUID_PLACEHOLDER", "Acme");
        String printed = output(() -> TestNewEnterprise.main(new String[0]));
        assertTrue(printed, printed.contains("\"folders\":[{\"folderId\""));
        assertTrue(printed, printed.contains("{\"success\":true,\"files\":[]}"));

        // A second enterprise; the id addEnterprise returns must then appear as a folderId in
        // ZeusEnterpriseClient's output.
        String folder = server.addEnterprise(owner, "<ENTERPRISE_UUID>", "Radio");
        printed = output(() -> ZeusEnterpriseClient.main(new String[0]));
        assertTrue(printed, printed.contains("\"folderId\":\"" + folder + "\""));
    }

    @Test
    public void enterpriseTagsAreReadBack() throws Exception {
        String owner = server.addUser("tags@mail.example", "pw");
        // The name holds an ampersand, and the test expects it read back unchanged as
        // directoryName after the round trip.
        String created = ZeusEnterpriseClient.createNewEnterprise(owner, owner, "Tom & Jerry", 0, "Tagged", "", "true");
        String enterprise = new JSONObject(created).getString("enterpriseUUID");
        JSONObject main = new JSONObject(ZeusEnterpriseClient.getEnterpriseMainDirectory(enterprise, "", ""));
        assertEquals("Tom & Jerry", main.getString("directoryName"));
        String folder = main.getString("folderId");
        // Tag JSON template with a %s slot for tag_value, tied to the main folder's id as
        // entityId.
        String tag = "[{\"tag_key\":\"url\",\"tag_value\":\"%s\",\"tag_type\":\"DIRECTORY\",\"entityId\":\"" + folder + "\"}]";
        // Adds the tag with value a&b, then changeLibraryTags replaces it. The asserts expect
        // exactly one tag, holding the second value, rather than two.
        ZeusEnterpriseClient.addLibraryTags(owner, folder, "0", "0", String.format(tag, "a&b"), "Tagged", "", "", "DIRECTORY");
        ZeusEnterpriseClient.changeLibraryTags(owner, String.format(tag, "http://example.org/"), "");
        JSONArray tags = new JSONObject(ZeusEnterpriseClient.getEnterpriseMainDirectory(enterprise, "", "")).getJSONArray("tags");
        assertEquals(1, tags.length());
        assertEquals("http://example.org/", tags.getJSONObject(0).getString("tag_value"));
    }
}
