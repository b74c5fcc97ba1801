/*
 * Robolectric test of the settings screen against the in-process RestServer: the seeded doctor
 * signs in, opens Settings from the menu and sees his profile. The test then saves a 60x40 JPEG
 * where the picker looks, presses change avatar, runs the picker on the intent the app started and
 * hands its result back to the main activity. After the upload dialog it reads /rest/avatar with
 * the app's stored credentials, and the matching size shows the picked file became the avatar.
 */
package com.ixnotec.powershare;

import static com.ixnotec.powershare.Flows.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnotec.powershare.model.Credentials;
import com.ixnotec.powershare.network.NetworkUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import nl.changer.polypicker.ImagePickerActivity;
import restserver.RestServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void server() {
        RestServer.start();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheProfileAndUploadsAPickedAvatar() throws Exception {
        PowerShareActivity main = Flows.mainScreen("dev$doctor@powershare.example", "doctor123").get();
        Flows.menu(main, R.string.settings);
        assertEquals("Gregory House", text(main, R.id.textView_settings_name));
        // The profile shows the address without the dev$ prefix that was typed at sign-in.
        assertEquals("doctor@powershare.example", text(main, R.id.textView_settings_email));

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(pictures, "me.jpg"));
        click(main, R.id.btn_settings_change_avatar);
        // Robolectric only records the started intent, so the picker is built from it by hand and
        // its result is delivered with receiveResult.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        // the picker lists me.jpg under its OK button: tick it and press OK
        ViewGroup layout = (ViewGroup) shadowOf(picker).getContentView();
        shadowOf((ListView) layout.getChildAt(1)).performItemClick(0);
        layout.getChildAt(0).performClick();
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals("Your avatar has been uploaded", shadowOf(Flows.dialog()).getMessage());

        Credentials me = PowerShareApplication.getInstance().getCredentials();
        ArrayList<NameValuePair> auth = new ArrayList<>();
        // The header comes from the app's own helper, so the read uses exactly the auth the app
        // sends.
        auth.add(new BasicNameValuePair("Authorization", NetworkUtils.generateAuthHeader(me.userName, me.passWord)));
        BufferedImage served = ImageIO.read(new ByteArrayInputStream(new NetworkUtils().getData(me.url + "/rest/avatar", auth, null)));
        assertEquals(60, served.getWidth());
        assertEquals(40, served.getHeight());
    }
}
