/*
 * Drives the info screen of a signed-in session through its three rows and checks what each one
 * opens. The about page must come from a bundled asset, the terms version appears only after a
 * wait, and the feedback row starts a chooser that wraps a mail intent. Rows are clicked by index
 * in the order the first assertion fixes, and each visit ends with a back click that returns to
 * the list.
 */
package com.ixnotec.powershare;

import static com.ixnotec.powershare.Flows.await;
import static com.ixnotec.powershare.Flows.click;
import static com.ixnotec.powershare.Flows.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import restserver.RestServer;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /**
     * JUnit runs this once before any test in the class, so the server is up before the sign-in
     * below.
     */
    @BeforeClass
    public static void server() {
        RestServer.start();
    }

    @Test
    public void showsAboutAndTermsAndWritesFeedbackToTheFeedbackAddress() throws Exception {
        PowerShareActivity main = Flows.mainScreen("dev$doctor@powershare.example", "doctor123").get();
        Flows.menu(main, R.string.about);
        ListView rows = (ListView) main.findViewById(R.id.list_info);
        assertEquals("About\nTerms and Conditions\nEmail Feedback\n", Screens.text(rows));

        // Index 0 is the first row, About, in the order asserted just above.
        shadowOf(rows).performItemClick(0);
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof AboutFragment);
        String page = shadowOf((WebView) main.findViewById(R.id.web_view_about)).getLastLoadedUrl();
        // The loaded URL's last path segment is opened as an asset name, so a URL ending in
        // about.html reads about.html from the app's assets. The check passes only if the page is
        // a bundled asset whose text names PowerShare.
        try (InputStream about = main.getAssets().open(Uri.parse(page).getLastPathSegment())) {
            assertTrue(new String(about.readAllBytes(), StandardCharsets.UTF_8).contains("PowerShare"));
        }
        click(main, R.id.btn_about_back);

        // The list is fetched again after the back click rather than reusing rows, so the click
        // goes to the view now on screen.
        shadowOf((ListView) main.findViewById(R.id.list_info)).performItemClick(1);
        // Waits because the version field may still be empty until its value has been loaded.
        await(() -> "3.0".contentEquals(((TextView) main.findViewById(R.id.textView_terms_and_conditions_version_value)).getText()));
        assertEquals("01/15/2024", ((TextView) main.findViewById(R.id.textView_terms_and_conditions_revision_date_value)).getText().toString());
        click(main, R.id.btn_terms_of_use_back);

        // a mail app is installed: the chooser offers the feedback mail to it
        ResolveInfo mail = new ResolveInfo();
        // Without activityInfo holding a package and a name, the entry names no activity for the
        // package manager to report.
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        // The shadow package manager now answers a mailto SENDTO query with this activity, and the
        // package asserted on the feedback intent below is this one.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@mail.example", null)), mail);
        shadowOf((ListView) main.findViewById(R.id.list_info)).performItemClick(2);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels as the chooser's EXTRA_INTENT, so it is read from there rather
        // than from the started intent itself.
        Intent feedback = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertEquals("com.example.mail", feedback.getPackage());
        assertArrayEquals(new String[] {"feedback@powershare.example"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("PowerShare Feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
