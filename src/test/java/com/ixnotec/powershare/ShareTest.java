/*
 * Robolectric tests of sharing studies, run against the in-process RestServer started once per
 * class. Each flow signs in the seeded doctor, walks from a study's details or a contact's page
 * through contact or study selection to the review screen, and presses share. Success is checked
 * by asking the server, as the receiving user, for the studies shared with them. One test
 * recreates the activity at each step to show the share screens come back, and others check
 * checkbox state in the tag and study lists and the dialog for a repeated share. The server keeps
 * its state between tests, so each successful share pairs a study and contact that neither the
 * seed nor another test has paired.
 */
package com.ixnotec.powershare;

import static com.ixnotec.powershare.Flows.await;
import static com.ixnotec.powershare.Flows.clickRow;
import static com.ixnotec.powershare.Flows.serverGet;
import static com.ixnotec.powershare.Flows.click;
import static com.ixnotec.powershare.Flows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import restserver.RestServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @BeforeClass
    public static void server() {
        RestServer.start();
    }

    /** The doctor opens the details of Jane Doe's MRI (study 1), shares it and picks the contact. */
    private static Activity reviewJaneDoesMriSharedWith(String contact) throws Exception {
        Activity main = Flows.mainScreen("dev$doctor@powershare.example", "doctor123").get();
        // Study 1 is the doctor's first seeded study: index 0 gives patient 0, Jane Doe born
        // 03/14/1985, and exam EXAMS[1 % 8], MRI Brain without contrast, which is why its row is
        // matched by those values.
        Flows.row(main.findViewById(R.id.list_view_images), "Jane Doe\n03/14/1985\nMRI Brain").findViewById(R.id.item_info_column).performClick();
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof StudyDetailFragment);
        click(main, R.id.btn_share_studydetails);
        clickRow(((SelectContactsShareImageFragment) shown(main, R.id.id_background_powershare_image)).getListView(), contact);
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof ReviewDetailsFragment);
        return main;
    }

    @Test
    public void sharesAStudyFromItsDetails() throws Exception {
        Activity main = reviewJaneDoesMriSharedWith("Cuddy, Lisa");
        assertTrue(Screens.text(main).contains("MRI Brain without contrast"));
        click(main, R.id.btn_next_share_image);
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof SharedImageFragment);
        // The trailing quote ends the @href value, so only study 1 matches and not /studies/10 or
        // /studies/1/thumbnail.
        assertTrue(serverGet("cuddy@powershare.example", "cuddy123", "/studies/sharedwithme.json").contains("/studies/1\""));
    }

    @Test
    public void tagsAreCheckedAndUncheckedByTappingThem() throws Exception {
        ListView tags = reviewJaneDoesMriSharedWith("Cuddy, Lisa").findViewById(R.id.list_view_select_images_tags);
        int box = R.id.checkBox_image_tags_feature_one;
        clickRow(tags, "Follow-up");
        // Two taps on Second opinion leave it unchecked and a third checks it again, while
        // Follow-up, tapped once, stays checked.
        clickRow(tags, "Second opinion");
        clickRow(tags, "Second opinion");
        assertFalse(checked(Flows.row(tags, "Second opinion"), box));
        clickRow(tags, "Second opinion");
        assertTrue(checked(Flows.row(tags, "Second opinion"), box));
        assertTrue(checked(Flows.row(tags, "Follow-up"), box));

        // The row of a checked tag, reused for a tag that is not checked, shows it unchecked.
        View row = Flows.row(tags, "Follow-up");
        // Urgent was never tapped; binding it into the Follow-up row, whose box is checked, shows
        // whether getView resets the box.
        tags.getAdapter().getView(Flows.rows(tags).indexOf("Urgent"), row, tags);
        assertFalse(checked(row, box));
    }

    private static boolean checked(View row, int box) {
        return ((CheckBox) row.findViewById(box)).isChecked();
    }

    @Test
    public void sendsImagesToAContact() throws Exception {
        Activity main = Flows.mainScreen("dev$doctor@powershare.example", "doctor123").get();
        click(main, R.id.btn_menu_images);
        clickRow(main.findViewById(R.id.left_drawer), "Contacts");
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof ContactsFragment);
        clickRow(((ContactsFragment) shown(main, R.id.id_background_powershare_image)).getListView(), "Wilson, James");
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof ContactDetailsFragment);
        click(main, R.id.contact_detail_feature_one);
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof SelectImagesFragment);
        ListView studies = main.findViewById(R.id.list_view_select_images);
        int box = R.id.checkBox_select_image_item;
        // Robert Brown here is the doctor's study 2: seed index 1 gives patient 1 and EXAMS[2 %
        // 8], XR Knee 2 views, which the review screen must then show.
        clickRow(studies, "Robert Brown");
        // Both checked studies show checked; the last one, unchecked by a tap, is checked again by
        // the next and unchecked by a third.
        clickRow(studies, "Jane Doe");
        assertTrue(checked(Flows.row(studies, "Robert Brown"), box));
        clickRow(studies, "Jane Doe");
        clickRow(studies, "Jane Doe");
        assertTrue(checked(Flows.row(studies, "Jane Doe"), box));
        clickRow(studies, "Jane Doe");
        assertFalse(checked(Flows.row(studies, "Jane Doe"), box));
        click(main, R.id.btn_next_review_details);
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof ReviewDetailsFragment);
        assertTrue(Screens.text(main).contains("XR Knee 2 views"));
        click(main, R.id.btn_next_share_image);
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof SharedImageFragment);
        // The seed shares nothing from the doctor with this contact, so /studies/2 can appear only
        // through this share.
        assertTrue(serverGet("wilson@powershare.example", "wilson123", "/studies/sharedwithme.json").contains("/studies/2\""));
    }

    @Test
    public void shareScreensAreShownAgainWhenTheActivityIsRecreated() throws Exception {
        ActivityController<PowerShareActivity> controller = Flows.mainScreen("dev$doctor@powershare.example", "doctor123");
        Activity list = controller.get();
        Flows.row(list.findViewById(R.id.list_view_images), "Jane Doe\n03/14/1985\nMRI Brain").findViewById(R.id.item_info_column).performClick();
        // A filled patient name shows that the details have loaded, so the recreate happens on a
        // populated screen.
        await(() -> ((TextView) list.findViewById(R.id.study_details_textView_patient_name)).length() > 0);
        // Each recreate's controller is kept, so the next recreate acts on the current activity
        // rather than the earlier one.
        Activity details = (controller = Flows.recreate(controller)).get();
        await(() -> ((TextView) details.findViewById(R.id.study_details_textView_patient_name)).length() > 0);
        click(details, R.id.btn_share_studydetails);
        Activity contacts = (controller = Flows.recreate(controller)).get();
        // Springfield Care Team is a group contact of the doctor with no seeded share of study 1,
        // so this share can succeed.
        clickRow(((SelectContactsShareImageFragment) shown(contacts, R.id.id_background_powershare_image)).getListView(), "Springfield Care Team");
        await(() -> shown(contacts, R.id.id_background_powershare_image) instanceof ReviewDetailsFragment);
        Activity review = (controller = Flows.recreate(controller)).get();
        assertTrue(Screens.text(review).contains("MRI Brain without contrast"));
        click(review, R.id.btn_next_share_image);
        await(() -> shown(review, R.id.id_background_powershare_image) instanceof SharedImageFragment);
        Activity shared = Flows.recreate(controller).get();
        assertTrue(shown(shared, R.id.id_background_powershare_image) instanceof SharedImageFragment);
        click(shared, R.id.button_close_shared_image);
        assertTrue(shown(shared, R.id.id_background_powershare_image) instanceof ImagesFragment);
    }

    @Test
    public void aStudyAlreadySharedWithTheContactIsReported() throws Exception {
        // The seed already shares study 1 from the doctor to Jane's entry, so the server answers
        // 409 and the app stays on review with a dialog.
        Activity main = reviewJaneDoesMriSharedWith("Doe, Jane");
        click(main, R.id.btn_next_share_image);
        assertEquals("Study already shared", shadowOf(Flows.dialog()).getTitle());
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof ReviewDetailsFragment);
    }
}
