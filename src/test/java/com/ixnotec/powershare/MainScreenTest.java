package com.ixnotec.powershare;

import static com.ixnotec.powershare.Flows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        shadowOf(menu).clickFirstItemContainingText(main.getString(titleId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leftMenuRowsShowTheirScreens() throws Exception {
        PowerShareActivity main = Flows.mainScreen("dev$patient@powershare.example", "patient123").get();
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof ImagesFragment);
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
    public void logOutAfterConfirmationOpensTheLoginScreen() throws Exception {
        PowerShareActivity main = Flows.mainScreen("dev$doctor@powershare.example", "doctor123").get();
        clickMenuRow(main, R.id.btn_menu_images, R.string.log_out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.signout_confirmation), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(PowerShareApplication.getInstance().getCredentials());
    }
}
