/*
 * Checks the main screen's left menu. Each row swaps the fragment in the main container, each
 * screen survives a rebuilt activity with exactly one fragment attached, and the log-out row ends
 * the session after confirmation. clickMenuRow opens the drawer through the menu button of
 * whichever screen is showing, since each screen has its own button. It then idles the main looper
 * so the fragment change finishes before the caller asserts.
 */
package com.ixnotec.powershare;

import static com.ixnotec.powershare.Flows.await;
import static com.ixnotec.powershare.Flows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import restserver.RestServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @BeforeClass
    public static void server() {
        RestServer.start();
    }

    /** Opens the left menu with the menu button of the screen showing and clicks the row titled titleId. */
    private static void clickMenuRow(PowerShareActivity main, int menuButtonId, int titleId) {
        Flows.click(main, menuButtonId);
        ListView menu = main.findViewById(R.id.left_drawer);
        // Matches the first row whose text contains the title, so a title that appears inside
        // another row's text picks whichever of them comes first.
        shadowOf(menu).clickFirstItemContainingText(main.getString(titleId));
        // Without idling, posted fragment work could still be pending when the caller checks which
        // screen is shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leftMenuRowsShowTheirScreens() throws Exception {
        PowerShareActivity main = Flows.mainScreen("dev$patient@powershare.example", "patient123").get();
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof ImagesFragment);
        // The button passed is that of the screen on show: images here, then contacts, about and
        // settings as each step changes the screen.
        clickMenuRow(main, R.id.btn_menu_images, R.string.contacts);
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof ContactsFragment);
        clickMenuRow(main, R.id.btn_menu_contacts, R.string.about);
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof InfoFragment);
        clickMenuRow(main, R.id.btn_menu_about, R.string.settings);
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof SettingsFragment);
        clickMenuRow(main, R.id.btn_menu_settings, R.string.images);
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof ImagesFragment);
    }

    @Test
    public void menuScreensAreShownAgainWhenTheActivityIsRecreated() throws Exception {
        ActivityController<PowerShareActivity> controller = Flows.mainScreen("dev$patient@powershare.example", "patient123");
        for (int titleId : new int[] {R.string.images, R.string.contacts, R.string.settings, R.string.about}) {
            Flows.menu(controller.get(), titleId);
            Fragment screen = shown(controller.get(), R.id.id_background_powershare_image);
            // These waits hold back only the screens whose lists load data; for any other screen
            // the condition is already true, and screen is the fragment of this iteration.
            await(() -> !(screen instanceof ImagesFragment) || ((ImagesFragment) screen).mListView.getAdapter() != null);
            await(() -> !(screen instanceof ContactsFragment) || ((ContactsFragment) screen).getListAdapter() != null);
            controller = Flows.recreate(controller);
            PowerShareActivity main = controller.get();
            // A single fragment after recreation means the restored screen was not added a second
            // time beside a new one.
            assertEquals(1, main.getFragmentManager().getFragments().size());
            assertEquals(screen.getClass(), shown(main, R.id.id_background_powershare_image).getClass());
            main.onBackPressed();
        }
        PowerShareActivity main = controller.get();
        // The about row, which opens the info list, is the last entry the loop handles, and its
        // feedback row is expected on screen here.
        assertTrue(Screens.text(main).contains("Email Feedback"));
        Flows.clickRow(main.findViewById(R.id.list_info), "About");
        // controller is replaced so the next recreate rebuilds this activity and not an older one.
        PowerShareActivity about = (controller = Flows.recreate(controller)).get();
        assertTrue(shown(about, R.id.id_background_powershare_image) instanceof AboutFragment);
        Flows.click(about, R.id.btn_about_back);
        assertTrue(shown(about, R.id.id_background_powershare_image) instanceof InfoFragment);
        Flows.clickRow(about.findViewById(R.id.list_info), "Terms and Conditions");
        // Waits for the version before recreating, then again on the new activity, because the
        // rebuilt screen must fill it in as well.
        await(() -> ((TextView) about.findViewById(R.id.textView_terms_and_conditions_version_value)).length() > 0);
        PowerShareActivity terms = Flows.recreate(controller).get();
        await(() -> ((TextView) terms.findViewById(R.id.textView_terms_and_conditions_version_value)).length() > 0);
        assertTrue(shown(terms, R.id.id_background_powershare_image) instanceof TermsofUseFragment);
    }

    @Test
    public void logOutAfterConfirmationOpensTheLoginScreen() throws Exception {
        PowerShareActivity main = Flows.mainScreen("dev$doctor@powershare.example", "doctor123").get();
        clickMenuRow(main, R.id.btn_menu_images, R.string.log_out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.signout_confirmation), shadowOf(dialog).getMessage().toString());
        // Here the negative button is the one that goes ahead with logging out, as the assertions
        // below show.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // After logout, the main activity must be finishing and the credentials must be cleared.
        assertTrue(main.isFinishing());
        assertNull(PowerShareApplication.getInstance().getCredentials());
    }
}
