/*
 * Robolectric tests open the first study of the doctor account's images list in the image viewer
 * and wait until its progress text reads "3 of 3". The first test works the viewer by synthetic
 * touches: a tap on the vertical slider changes the image, a double tap raises the image matrix
 * scale, and the help screen opens through the more menu. The second test rebuilds the activity on
 * the viewer, the report and the help screen in turn. Each rebuild must bring back the same screen
 * text or fragment, and the back buttons must still lead where they did.
 */
package com.ixnotec.powershare;

import static com.ixnotec.powershare.Flows.await;
import static com.ixnotec.powershare.Flows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import restserver.RestServer;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    @BeforeClass
    public static void server() {
        RestServer.start();
    }

    /**
     * Gives null when the drawable is not a BitmapDrawable, so a non-null result means a real
     * bitmap is on screen.
     */
    static Bitmap shownImage(ImageView viewer) {
        return viewer.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) viewer.getDrawable()).getBitmap() : null;
    }

    @Test
    public void seriesImagesAreDownloadedAndShownWithSliderZoomAndHelp() throws Exception {
        PowerShareActivity main = Flows.mainScreen("dev$doctor@powershare.example", "doctor123").get();
        ImagesFragment images = (ImagesFragment) shown(main, R.id.id_background_powershare_image);
        // The fragment's fields are read directly from the same package. Loading is over when
        // refreshing stops and an adapter is set.
        await(() -> !images.mSwipeRefreshLayout.isRefreshing() && images.mListView.getAdapter() != null);
        // The left column of a row opens the viewer, while the info column opens the study
        // details.
        images.mListView.getChildAt(0).findViewById(R.id.item_left_column).performClick();
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof ImageViewFragment);

        ImageView viewer = main.findViewById(R.id.study_image_viewer);
        TextView progress = main.findViewById(R.id.textView_image_progress);
        await(() -> progress.getText().toString().equals("3 of 3"));
        // Read only after the progress text reaches 3 of 3.
        Bitmap first = shownImage(viewer);
        assertNotNull(first);

        // Touching the top of the vertical slider moves it to the last image of the series.
        SeekBar slider = main.findViewById(R.id.seekBar_images);
        // The x value aims at the middle of the bar's width. y 1 lies near the top, which the
        // slider maps to the last image.
        tap(slider, slider.getWidth() / 2f, 1, 0);
        assertEquals("Image 3 of 3", ((TextView) main.findViewById(R.id.textView_image_count)).getText().toString());
        // sameAs compares pixels, so this proves the bitmap changed and not just the label.
        assertFalse(first.sameAs(shownImage(viewer)));

        // A double tap zooms in.
        float scale = scaleOf(viewer);
        tap(viewer, viewer.getWidth() / 2f, viewer.getHeight() / 2f, 0);
        // The second tap comes 100 ms after the first, inside the platform's double-tap timeout,
        // so the pair counts as a double tap.
        tap(viewer, viewer.getWidth() / 2f, viewer.getHeight() / 2f, 100);
        // Advances the looper clock by a second so that a timed zoom animation can finish before
        // the scale is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(scaleOf(viewer) > scale * 1.5f);

        Flows.click(main, R.id.btn_image_viewer_more);
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the help item, because the shadow popup menu is
        // never drawn or tapped.
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.image_viewer_help));
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof ImageViewerHelpFragment);
    }

    @Test
    public void viewerReportAndHelpAreShownAgainWhenTheActivityIsRecreated() throws Exception {
        ActivityController<PowerShareActivity> controller = Flows.mainScreen("dev$doctor@powershare.example", "doctor123");
        ImagesFragment images = (ImagesFragment) shown(controller.get(), R.id.id_background_powershare_image);
        await(() -> !images.mSwipeRefreshLayout.isRefreshing() && images.mListView.getAdapter() != null);
        images.mListView.getChildAt(0).findViewById(R.id.item_left_column).performClick();
        await(() -> Screens.text(controller.get()).contains("3 of 3"));
        // The whole viewer text is kept to compare against the rebuilt activity.
        String viewer = Screens.text(controller.get());

        ActivityController<PowerShareActivity> shownAgain = Flows.recreate(controller);
        PowerShareActivity main = shownAgain.get();
        await(() -> Screens.text(main).contains("3 of 3"));
        assertEquals(viewer, Screens.text(main));
        moreItem(main, R.id.view_report);
        // The report loads after its fragment is shown, so the test waits for a patient name
        // before taking the text.
        await(() -> ((TextView) main.findViewById(R.id.study_details_textView_patient_name)).length() > 0);
        String report = Screens.text(main);

        ActivityController<PowerShareActivity> recreated = Flows.recreate(shownAgain);
        // The rebuilt report must match the text taken before, field for field.
        await(() -> Screens.text(recreated.get()).equals(report));
        Flows.click(recreated.get(), R.id.btn_study_details_menu_back);
        moreItem(recreated.get(), R.id.image_viewer_help);
        PowerShareActivity help = Flows.recreate(recreated).get();
        assertTrue(shown(help, R.id.id_background_powershare_image) instanceof ImageViewerHelpFragment);
        Flows.click(help, R.id.btn_image_viewer_help_back);
        // Back from help returns to the viewer even after help was rebuilt.
        assertTrue(shown(help, R.id.id_background_powershare_image) instanceof ImageViewFragment);
    }

    private static void moreItem(PowerShareActivity main, int itemId) {
        Flows.click(main, R.id.btn_image_viewer_more);
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(itemId));
        // Idles the looper so that the fragment change the item starts has happened before the
        // caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view, float x, float y, long after) {
        // after moves both events later in time, so two calls 100 apart form a double tap and not
        // one long press.
        long t = SystemClock.uptimeMillis() + after;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up share the down time t, and the up comes 50 ms later at the same point, which
        // makes a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static float scaleOf(ImageView viewer) {
        float[] values = new float[9];
        viewer.getImageMatrix().getValues(values);
        // Reads the horizontal scale entry of the image matrix, which grows when the viewer zooms.
        return values[Matrix.MSCALE_X];
    }
}
