/*
 * Robolectric tests of uploading a picked picture through the app to the in-process RestServer.
 * upToRepository writes a 64x48 JPEG into the pictures folder, drives add images through the
 * picker, fills in patient Ulla with the given last name and a birth date, and stops at the
 * repository choice. It returns the controller so a test can recreate the activity. The tests then
 * upload to the user's own repository or a listed one and check the result by searching the server
 * as that user; the server keeps state between tests, so each uses its own last name to keep
 * searches apart.
 */
package com.ixnotec.powershare;

import static com.ixnotec.powershare.Flows.await;
import static com.ixnotec.powershare.Flows.click;
import static com.ixnotec.powershare.Flows.clickRow;
import static com.ixnotec.powershare.Flows.serverGet;
import static com.ixnotec.powershare.Flows.shown;
import static com.ixnotec.powershare.Flows.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;

import javax.imageio.ImageIO;

import nl.changer.polypicker.ImagePickerActivity;
import restserver.RestServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @BeforeClass
    public static void server() {
        RestServer.start();
    }

    /** From the images list: adds images, picks a 64x48 picture in the picker, fills in the patient and goes on. */
    private static ActivityController<PowerShareActivity> upToRepository(String user, String password, String lastName) throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(pictures, "knee.jpg"));
        ActivityController<PowerShareActivity> controller = Flows.mainScreen(user, password);
        Activity main = controller.get();
        click(main, R.id.btn_add_images);
        click(main, R.id.btn_take_images_choose_gallery_add_image);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick.intent).setup().get();
        // The picker's LinearLayout is the content view's first child; inside it, child 0 is the
        // OK button and child 1 the file list.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        clickRow((ListView) layout.getChildAt(1), "knee.jpg");
        layout.getChildAt(0).performClick();
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof PatientInformationFragment);

        type(main, R.id.patient_information_first_name_edittext, "Ulla");
        type(main, R.id.patient_information_last_name_edittext, lastName);
        click(main, R.id.patient_information_BirthDateDayPicker);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 2 is March: the birth date is 15 March 1980, which
        // the search below expects as 19800315.
        date.updateDate(1980, 2, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog buttons deliver their listener call through the main looper, so it is idled to
        // set the date before upload is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.button_upload_patient_information);
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof RepositoryFragment);
        return controller;
    }

    private static String uploadedAlert() {
        // Only an alert titled Uploading Images counts, since an earlier alert such as the date
        // picker may still be the latest one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Uploading Images".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void uploadsToMyRepository() throws Exception {
        Activity main = upToRepository("dev$patient@powershare.example", "patient123", "Upwood").get();
        click(main, R.id.btn_my_repository);
        assertEquals("Image Uploaded Successfully", uploadedAlert());
        // Pressing OK on the alert posts its handling to the main looper, which is idled before
        // waiting for the images list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof ImagesFragment);

        String found = serverGet("patient@powershare.example", "patient123", "/studies/searchMyImages?searchTerm=Upwood");
        assertTrue(found, found.contains("\"@firstName\":\"Ulla\",\"@lastName\":\"Upwood\",\"@birthDate\":\"19800315\""));
        // The greedy .* keeps the last @href in the text, which is the study's own when one study
        // matches. It then appends the path of image 1 of series 1, which serves the first
        // uploaded file.
        URLConnection image = new URL(found.replaceAll(".*\"@href\":\"([^\"]*)\".*", "$1/series/1/images/1")).openConnection();
        // The connection sends no credentials itself, so the Basic header is built as base64 of
        // email:password, the form the server decodes.
        image.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("patient@powershare.example:patient123".getBytes()));
        BufferedImage uploaded = ImageIO.read(image.getInputStream());
        // The server serves uploaded bytes as they came, so 64x48 shows the picked picture is what
        // was stored.
        assertEquals("64x48", uploaded.getWidth() + "x" + uploaded.getHeight());
    }

    @Test
    public void uploadsToAnotherRepository() throws Exception {
        Activity main = upToRepository("dev$doctor@powershare.example", "doctor123", "Otterby").get();
        click(main, R.id.btn_other_repository);
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof SelectOtherRepositoryFragment);
        // This is repository 2 in the server's fixed list.
        clickRow(main.findViewById(R.id.list_view_other_repositories), "Princeton-Plainsboro Radiology Archive");
        click(main, R.id.btn_upload_other_repositories_final);
        assertEquals("Image Uploaded Successfully", uploadedAlert());
        // stored in that repository, so not among the doctor's own images
        assertFalse(serverGet("doctor@powershare.example", "doctor123", "/studies/searchMyImages?searchTerm=Otterby").contains("Otterby"));
    }

    @Test
    public void recreatedUploadScreenGoesBackToChoosingTheImages() throws Exception {
        Activity main = Flows.recreate(upToRepository("dev$patient@powershare.example", "patient123", "Redo")).get();
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof AddImageFragment);
        click(main, R.id.btn_add_image_cancel);
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof ImagesFragment);
    }
}
