/*
 * Robolectric tests drive the contacts screens of the main activity against the REST server that
 * RestServer.start() brings up once for the class. Each test begins signed in with the doctor test
 * account and with the contacts list open and loaded. Rows are compared as the strings Flows.rows
 * builds, with a row's lines joined by '|', so a contact reads as "Last, First|Role, City" and a
 * letter header as a lone letter. Some tests rebuild the activity with Flows.recreate between
 * steps to prove that the fragment shown and its data come back from saved state. Each rebuild
 * hands back a new controller, so later steps must use the activity it returns.
 */
package com.ixnotec.powershare;

import static com.ixnotec.powershare.Flows.await;
import static com.ixnotec.powershare.Flows.click;
import static com.ixnotec.powershare.Flows.shown;
import static com.ixnotec.powershare.Flows.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import restserver.RestServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Reassigned by every recreate except the last, so that the next recreate pauses and destroys
     * the live instance rather than one already destroyed.
     */
    private ActivityController<PowerShareActivity> controller;
    private PowerShareActivity main;

    @BeforeClass
    public static void server() {
        // Runs once before any test, because every test signs in through this server.
        RestServer.start();
    }

    @Before
    public void openContacts() throws Exception {
        // Signs in, sets the passcode and builds the main activity. The contacts menu entry then
        // swaps the container fragment, and the list arrives from a background load.
        controller = Flows.mainScreen("dev$doctor@powershare.example", "doctor123");
        main = controller.get();
        Flows.menu(main, R.string.contacts);
        awaitList();
    }

    private ContactsFragment awaitList() {
        // A null adapter means the list has not loaded yet. Flows.await idles the main looper and
        // polls for up to 20 seconds.
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof ContactsFragment
                && ((ContactsFragment) shown(main, R.id.id_background_powershare_image)).getListAdapter() != null);
        // The fragment is looked up again on every call, so it stays current after a search or an
        // activity rebuild.
        return (ContactsFragment) shown(main, R.id.id_background_powershare_image);
    }

    private List<String> rows() {
        // Each row view is built fresh from the adapter, so rows outside the visible area are
        // included too.
        return Flows.rows(awaitList().getListView());
    }

    @Test
    public void listsContactsUnderLettersAndSearchesThem() {
        List<String> rows = rows();
        int c = rows.indexOf("C");
        // Headers are rows of their own, and indexOf gives -1 when the letter is missing, hence
        // the check before c + 1. With rows [C, Cuddy…], c is 0 and row 1 must be the contact.
        assertTrue(rows.toString(), c >= 0 && rows.get(c + 1).equals("Cuddy, Lisa|Physician, Princeton, NJ"));
        assertTrue(rows.toString(), rows.indexOf("W") == rows.indexOf("Wilson, James|Physician, Princeton, NJ") - 1);
        // The side index holds one letter per line, so "C\nD\n" means C then D.
        assertTrue(Screens.text(main.findViewById(R.id.sideIndex)).startsWith("C\nD\n"));

        EditText search = (EditText) main.findViewById(R.id.text_edit_search_contacts);
        search.setText("wil");
        // Calls the editor action a keyboard's search key would send, instead of pressing a
        // button.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Two rows: the W header and the single match.
        await(() -> rows().size() == 2);
        assertEquals("[W, Wilson, James|Physician, Princeton, NJ]", rows().toString());
    }

    @Test
    public void invitesAContactFoundBySearch() {
        click(main, R.id.btn_add_contacts);
        ((Spinner) main.findViewById(R.id.spinner1)).setSelection(2);   // Patients
        type(main, R.id.contact_name_edittext, "Kim");
        click(main, R.id.btn_search_contacts);
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof SelectContactsFragment);
        ListView found = (ListView) main.findViewById(R.id.list_view_select_contacts);
        assertEquals(1, found.getAdapter().getCount());
        // Selects the one result. The invite button then opens InviteContactFragment for it.
        shadowOf(found).performItemClick(0);
        click(main, R.id.btn_invite_contacts);

        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof InviteContactFragment);
        type(main, R.id.edit_invite_contact_message, "Hello Yuna");
        ((CheckBox) main.findViewById(R.id.checkBox_invite_contact_terms)).setChecked(true);
        click(main, R.id.btn_invite_contact_send);
        // Waits for an alert that is not a progress dialog, so a loading dialog shown meanwhile is
        // not taken for the result.
        AlertDialog sent = Flows.dialog();
        assertEquals("The Invitation has been sent", shadowOf(sent).getMessage());
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the dialog is confirmed, the invited contact appears in the list as a pending
        // patient.
        assertTrue(rows().contains("Kim, Yuna|Pending Patient, Edison, NJ"));
    }

    @Test
    public void contactScreensAreShownAgainWhenTheActivityIsRecreated() {
        shadowOf(awaitList().getListView()).performItemClick(rows().indexOf("Wilson, James|Physician, Princeton, NJ"));
        // The assignment inside the expression keeps controller on the new instance for the next
        // rebuild.
        PowerShareActivity details = (controller = Flows.recreate(controller)).get();
        assertTrue(Screens.text(details).contains("Wilson, James"));
        click(details, R.id.contact_detail_feature_one);
        await(() -> shown(details, R.id.id_background_powershare_image) instanceof SelectImagesFragment);
        PowerShareActivity images = (controller = Flows.recreate(controller)).get();
        // clickRow scrolls to the matching row before clicking it, so a row below the visible area
        // still works.
        Flows.clickRow(images.findViewById(R.id.list_view_select_images), "Robert Brown");
        click(images, R.id.btn_next_review_details);
        await(() -> shown(images, R.id.id_background_powershare_image) instanceof ReviewDetailsFragment);
        click(images, R.id.btn_review_details_menu_back);
        click(images, R.id.btn_select_image_menu_back);
        // These three back clicks return through the screens opened above until the add button can
        // be clicked again.
        click(images, R.id.btn_contacts_details);

        click(images, R.id.btn_add_contacts);
        PowerShareActivity add = (controller = Flows.recreate(controller)).get();
        ((Spinner) add.findViewById(R.id.spinner1)).setSelection(2);   // Patients
        type(add, R.id.contact_name_edittext, "Quinn");
        click(add, R.id.btn_search_contacts);
        await(() -> shown(add, R.id.id_background_powershare_image) instanceof SelectContactsFragment);
        PowerShareActivity found = (controller = Flows.recreate(controller)).get();
        shadowOf((ListView) found.findViewById(R.id.list_view_select_contacts)).performItemClick(0);
        click(found, R.id.btn_invite_contacts);
        // Not stored, because no further rebuild follows.
        PowerShareActivity invite = Flows.recreate(controller).get();
        // The selected contact's name survives the Parcel round trip of saved state.
        assertEquals("Quinn, Martha", ((TextView) invite.findViewById(R.id.textView_invite_contact_name)).getText().toString());
        click(invite, R.id.btn_invite_contact_back);
        // Back from the invite screen returns to the search results, not to the contacts list.
        assertTrue(shown(invite, R.id.id_background_powershare_image) instanceof SelectContactsFragment);
    }

    @Test
    public void resendsAndCancelsAPendingInvitation() {
        ListView list = awaitList().getListView();
        shadowOf(list).performItemClick(rows().indexOf("Foreman, Eric|Pending Physician, Trenton, NJ"));
        // A pending contact opens the same details fragment, whose two feature buttons act on the
        // invitation.
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof ContactDetailsFragment);

        click(main, R.id.contact_detail_feature_one);   // Resend Invite
        AlertDialog resent = Flows.dialog();
        assertEquals("The Invitation has been resent", shadowOf(resent).getMessage());
        resent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        click(main, R.id.contact_detail_feature_two);   // Cancel Invite
        AlertDialog cancelled = Flows.dialog();
        assertEquals("The Invitation has been cancelled", shadowOf(cancelled).getMessage());
        cancelled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once cancelled, the pending contact is gone from the reloaded list.
        assertFalse(rows().toString().contains("Foreman"));
    }

    @Test
    public void selectsAPhysicianToInviteFromTheSearchResults() throws Exception {
        // Signs in again with the patient account and replaces main. The controller field still
        // holds the doctor's activity from the setup.
        main = Flows.mainScreen("dev$patient@powershare.example", "patient123").get();
        Flows.menu(main, R.string.contacts);
        awaitList();
        click(main, R.id.btn_add_contacts);
        ((Spinner) main.findViewById(R.id.spinner1)).setSelection(1);   // Physicians
        // No name is typed, so the search lists physicians by type alone.
        click(main, R.id.btn_search_contacts);
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof SelectContactsFragment);
        ListView found = (ListView) main.findViewById(R.id.list_view_select_contacts);
        List<String> rows = Flows.rows(found);
        int adams = rows.indexOf("Adams, Rachel|Physician, Boston, MA");
        int foreman = rows.indexOf("Foreman, Eric|Physician, Trenton, NJ");

        // The row that loaded Sloan's avatar, reused for Adams, who is not on PowerShare.
        View row = found.getAdapter().getView(rows.indexOf("Sloan, Sam|Physician, Princeton, NJ"), null, found);
        // Passing the earlier row as the recycled view makes the adapter rebind it. The avatar
        // must fall back to the placeholder resource, not keep the image loaded for the previous
        // contact.
        found.getAdapter().getView(adams, row, found);
        ImageView avatar = (ImageView) row.findViewById(R.id.select_imageContactAvatarView);
        assertEquals(R.drawable.placeholder, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        // Adams has no email; Foreman, tapped next, is the one invited.
        shadowOf(found).performItemClick(adams);
        shadowOf(found).performItemClick(foreman);
        // The invite screen shows the second tapped physician, so the first tap did not leave its
        // contact selected.
        click(main, R.id.btn_invite_contacts);
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof InviteContactFragment);
        assertTrue(Screens.text(main).contains("Foreman, Eric"));
    }
}
