/*
 * Follows a 404 from the server back through NetworkUtils and the contact screen. An invitation is
 * deleted directly over HTTP with the signed-in user's credentials, and a second delete fails with
 * the server's body. The app's own Cancel Invite on the same contact then ends in an error dialog.
 * The contact list is awaited until its adapter is set because its rows are found by their text.
 */
package com.ixnotec.powershare;

import static com.ixnotec.powershare.Flows.await;
import static com.ixnotec.powershare.Flows.click;
import static com.ixnotec.powershare.Flows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.ixnotec.powershare.model.Credentials;
import com.ixnotec.powershare.network.IOExceptionWithContent;
import com.ixnotec.powershare.network.NetworkUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import restserver.RestServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @BeforeClass
    public static void server() {
        RestServer.start();
    }

    /** A 404 reaches the caller: NetworkUtils throws the server's body, the api task reports an error. */
    @Test
    public void cancellingAnInvitationThatIsGoneReportsNotFound() throws Exception {
        PowerShareActivity main = Flows.mainScreen("dev$patient@powershare.example", "patient123").get();
        Flows.menu(main, R.string.contacts);
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof ContactsFragment
                && ((ContactsFragment) shown(main, R.id.id_background_powershare_image)).getListAdapter() != null);
        ListView list = ((ContactsFragment) shown(main, R.id.id_background_powershare_image)).getListView();
        // rows returns each row's text, and indexOf gives -1 when no row matches.
        shadowOf(list).performItemClick(Flows.rows(list).indexOf("Quinn, Martha|Pending Patient, Hoboken, NJ"));
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof ContactDetailsFragment);

        // meanwhile the invitation is cancelled from another device
        Credentials me = PowerShareApplication.getInstance().getCredentials();
        // The header is built from the credentials the app stored at sign-in, so the direct calls
        // act as the same user.
        List<NameValuePair> auth = List.of(new BasicNameValuePair("Authorization", NetworkUtils.generateAuthHeader(me.userName, me.passWord)));
        String invitation = me.url + "/rest/contacts/invitations/502";
        // The first delete succeeds with the server's reply text; only the second one meets the
        // missing record.
        assertEquals("RECORD IS DELETED", NetworkUtils.delete(invitation, auth));
        try {
            NetworkUtils.delete(invitation, auth);
            fail("a second delete of the invitation succeeded");
        } catch (IOExceptionWithContent e) {
            // The exception message holds the status text, while mContent keeps the response body
            // that names the invitation.
            assertEquals("Not Found", e.getMessage());
            assertTrue(e.mContent, e.mContent.contains("Invitation 502 not found"));
        }

        // The invitation is already gone by now, so, as the final assertions expect, the app's
        // cancel gets the same Not Found and the dialog shows it as its message.
        click(main, R.id.contact_detail_feature_two);   // Cancel Invite
        AlertDialog error = Flows.dialog();
        assertEquals("Error", shadowOf(error).getTitle().toString());
        assertEquals("Not Found", shadowOf(error).getMessage().toString());
    }
}
