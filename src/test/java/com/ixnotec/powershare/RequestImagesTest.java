/*
 * Sends an image request from a doctor's session to a facility picked from the contacts list. The
 * request runs through both request screens to the summary, and the second test checks that each
 * screen keeps the facility and patient after the activity is rebuilt. requestFromMercy returns
 * the controller rather than the activity so the second test can recreate it. fillInThePatient
 * enters the same patient both times, so both tests expect the same summary text.
 */
package com.ixnotec.powershare;

import static com.ixnotec.powershare.Flows.await;
import static com.ixnotec.powershare.Flows.click;
import static com.ixnotec.powershare.Flows.clickRow;
import static com.ixnotec.powershare.Flows.shown;
import static com.ixnotec.powershare.Flows.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import restserver.RestServer;

@RunWith(RobolectricTestRunner.class)
public class RequestImagesTest {

    @BeforeClass
    public static void server() {
        RestServer.start();
    }

    /** From the contacts list, opens the image request for Mercy Imaging Center. */
    private static ActivityController<PowerShareActivity> requestFromMercy() throws Exception {
        ActivityController<PowerShareActivity> controller = Flows.mainScreen("dev$doctor@powershare.example", "doctor123");
        Activity main = controller.get();
        click(main, R.id.btn_menu_images);
        clickRow(main.findViewById(R.id.left_drawer), "Contacts");
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof ContactsFragment);
        clickRow(((ContactsFragment) shown(main, R.id.id_background_powershare_image)).getListView(), "Mercy Imaging Center");
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof ContactDetailsFragment);
        // On this contact's details the second feature button opens the request, as the wait below
        // checks.
        click(main, R.id.contact_detail_feature_two);
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof RequestImageFragment);
        return controller;
    }

    /** Fills in the patient Rhea Reed, born 4/2/1975, female, and goes on to the second screen. */
    private static void fillInThePatient(Activity main) {
        type(main, R.id.request_patient_first_name_edittext, "Rhea");
        type(main, R.id.request_patient_last_name_edittext, "Reed");
        click(main, R.id.request_patient_BirthDateDayPicker);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 3 is April and the summary shows 4/2/1975.
        date.updateDate(1975, 3, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the pending date callback before the gender is chosen and the form goes on.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) main.findViewById(R.id.request_patient_gender_spinner)).setSelection(2);
        // The summary's (F) is expected from the gender at index 2 chosen just above; next then
        // leads to the second screen.
        click(main, R.id.btn_request_images_next);
    }

    @Test
    public void requestsImagesFromAFacility() throws Exception {
        Activity main = requestFromMercy().get();
        fillInThePatient(main);
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof RequestImageFragmentScreenTwo);
        // The second screen must name the facility chosen at the start.
        assertTrue(Screens.text(main).contains("Mercy Imaging Center"));

        click(main, R.id.btn_request_images_final);
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof RequestedImageFragment);
        // %n becomes the platform line separator, matching the break between the name and the
        // birth date in the summary.
        assertEquals(String.format("Name :Rhea Reed%nDOB: 4/2/1975 (F)"),
                ((TextView) main.findViewById(R.id.patient_information_requested_textview)).getText().toString());
        click(main, R.id.button_close_requested_image);
        // Closing the summary returns to the contacts list the request started from.
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof ContactsFragment);
    }

    @Test
    public void requestScreensAreShownAgainWhenTheActivityIsRecreated() throws Exception {
        // The first recreate happens on the first request screen, before any field is filled in.
        ActivityController<PowerShareActivity> controller = Flows.recreate(requestFromMercy());
        Activity request = controller.get();
        assertTrue(Screens.text(request).contains("Mercy Imaging Center"));
        fillInThePatient(request);
        await(() -> shown(request, R.id.id_background_powershare_image) instanceof RequestImageFragmentScreenTwo);
        // controller is replaced at each step so every recreate rebuilds the latest activity.
        Activity screenTwo = (controller = Flows.recreate(controller)).get();
        assertTrue(Screens.text(screenTwo).contains("Mercy Imaging Center"));
        click(screenTwo, R.id.btn_request_images_final);
        await(() -> shown(screenTwo, R.id.id_background_powershare_image) instanceof RequestedImageFragment);
        // Rebuilt on the summary, which must still show the patient line.
        Activity requested = Flows.recreate(controller).get();
        assertEquals(String.format("Name :Rhea Reed%nDOB: 4/2/1975 (F)"),
                ((TextView) requested.findViewById(R.id.patient_information_requested_textview)).getText().toString());
        click(requested, R.id.button_close_requested_image);
        assertTrue(shown(requested, R.id.id_background_powershare_image) instanceof ContactsFragment);
    }
}
