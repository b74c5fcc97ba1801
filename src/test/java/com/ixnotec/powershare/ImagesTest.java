/*
 * Robolectric tests of the images list fragment against the REST server started once per class.
 * They cover the studies each tab shows for physician and non-physician accounts, the extra page
 * loaded on scrolling, thumbnail rebinding in a recycled row, search, refresh after a change made
 * straight on the server, and the study details and sharing flow. The helpers share one pattern:
 * rows waits until the current load has finished, then reads the studies from the adapter. So each
 * call both synchronises with the background load and snapshots the list, which is why the tests
 * call ids again after every click or scroll.
 */
package com.ixnotec.powershare;

import static com.ixnotec.powershare.Flows.await;
import static com.ixnotec.powershare.Flows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnotec.powershare.model.Credentials;
import com.ixnotec.powershare.model.Study;
import com.ixnotec.powershare.network.NetworkUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import restserver.RestServer;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    @BeforeClass
    public static void server() {
        RestServer.start();
    }

    /** The studies of the rows that the images list shows once its current load has finished. */
    static List<Study> rows(ImagesFragment images) {
        // Loading is done once refreshing has stopped and an adapter is set. Flows.await idles the
        // main looper and gives up after 20 seconds.
        await(() -> !images.mSwipeRefreshLayout.isRefreshing() && images.mListView.getAdapter() != null);
        ListAdapter adapter = images.mListView.getAdapter();
        List<Study> studies = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Positions whose item is null are skipped, so the result can be shorter than
            // getCount().
            if (adapter.getItem(i) != null) studies.add((Study) adapter.getItem(i));
        }
        return studies;
    }

    static List<String> ids(ImagesFragment images) {
        return rows(images).stream().map(Study::getStudyID).collect(Collectors.toList());
    }

    static ImagesFragment imagesScreen(String username, String password) throws Exception {
        PowerShareActivity main = Flows.mainScreen(username, password).get();
        return (ImagesFragment) shown(main, R.id.id_background_powershare_image);
    }

    @Test
    public void physicianTabsShowTheirStudiesAndMyImagesPageOnScroll() throws Exception {
        ImagesFragment images = imagesScreen("dev$doctor@powershare.example", "doctor123");
        // The first load gives 20 studies.
        assertEquals(20, ids(images).size());
        // Scrolling near the end of those 20 rows makes the fragment load another page, and ids
        // then waits for that load. All of ids 1 to 27 must be present afterwards, with no study
        // listed twice.
        images.mListView.setSelection(18);
        List<String> all = ids(images);
        assertTrue(all.toString(), all.containsAll(IntStream.rangeClosed(1, 27).mapToObj(String::valueOf).collect(Collectors.toList())));
        assertEquals(all.size(), all.stream().distinct().count());

        Flows.click(images.getActivity(), R.id.tab_bar_button_2_physician);
        assertTrue(ids(images).containsAll(List.of("30", "40", "60")));
        Flows.click(images.getActivity(), R.id.tab_bar_button_3_physician);
        List<String> group = ids(images);
        assertTrue(group.containsAll(List.of("32", "43", "51")));
        // The group tab must not keep a study that only My Images showed.
        assertFalse(group.contains("6"));
    }

    @Test
    public void nonPhysicianTabsShowTheirStudies() throws Exception {
        ImagesFragment images = imagesScreen("dev$patient@powershare.example", "patient123");
        assertTrue(ids(images).containsAll(List.of("30", "31", "32", "33", "34", "35")));
        Flows.click(images.getActivity(), R.id.tab_bar_button_2);
        List<String> shared = ids(images);
        assertTrue(shared.containsAll(List.of("30", "31", "32")));
        assertFalse(shared.contains("50"));
    }

    @Test
    public void aRecycledRowOfAStudyWithoutThumbnailDropsTheLastStudysImage() throws Exception {
        ImagesFragment images = imagesScreen("dev$doctor@powershare.example", "doctor123");
        // The second study came without a thumbnail link.
        rows(images).get(1).thumbnail = null;
        ListAdapter adapter = images.mListView.getAdapter();
        // With no recycled view, a new row is built and gets the first study's thumbnail.
        View row = adapter.getView(0, null, images.mListView);
        ImageView thumbnail = row.findViewById(R.id.imageThumbView);
        assertNotNull(thumbnail.getDrawable());
        adapter.getView(1, row, images.mListView);
        // Rebinding that row to the study without a thumbnail must clear the image, not keep the
        // previous study's picture.
        assertNull(thumbnail.getDrawable());
    }

    @Test
    public void searchByLastName() throws Exception {
        ImagesFragment images = imagesScreen("dev$doctor@powershare.example", "doctor123");
        // Called only to wait for the first load before typing.
        ids(images);
        TextView search = images.getActivity().findViewById(R.id.text_edit_search_image);
        search.setText("garcia");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        List<Study> found = rows(images);
        assertTrue(found.stream().map(Study::getStudyID).collect(Collectors.toList()).containsAll(List.of("3", "17")));
        // The term is typed in lower case, yet every study found has the capitalised last name.
        assertTrue(found.stream().allMatch(study -> study.patient.lastName.equals("Garcia")));

        // A keyboard leaves a space after the word; the term still reaches the server as typed.
        search.setText("garcia ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search with the trailing space must give the same ids in the same order.
        assertEquals(found.stream().map(Study::getStudyID).collect(Collectors.toList()), ids(images));
    }

    @Test
    public void refreshShowsWhatChangedOnTheServer() throws Exception {
        ImagesFragment images = imagesScreen("dev$patient@powershare.example", "patient123");
        List<String> mine = ids(images);
        Flows.click(images.getActivity(), R.id.tab_bar_button_2);
        List<String> shared = ids(images);
        // A study of My Images that the shared tab lacks, so a later refresh can show it being
        // added.
        String study = mine.stream().filter(id -> !shared.contains(id)).findFirst().get();

        // Meanwhile the patient shares that study from elsewhere, with the Mercy Imaging Center.
        Credentials credentials = PowerShareApplication.getInstance().getCredentials();
        HttpURLConnection post = (HttpURLConnection) new URL(credentials.url + "/rest/contacts/shares").openConnection();
        post.setRequestProperty("Authorization", NetworkUtils.generateAuthHeader(credentials.userName, credentials.passWord));
        post.setRequestProperty("Content-Type", "application/json");
        post.setDoOutput(true);
        post.getOutputStream().write(("{\"imageShare\":{\"accountId\":113,\"studies\":[{\"studyId\":" + study + "}]}}").getBytes());
        // A 200 confirms that the server accepted the share before the list is refreshed.
        assertEquals(200, post.getResponseCode());

        // The swipe-refresh layout hands a pull to its listener, the fragment.
        images.onRefresh();
        // The shared tab, still selected since the earlier click, now holds the study.
        assertTrue(ids(images).contains(study));
    }

    @Test
    public void studyDetailsAndTags() throws Exception {
        ImagesFragment images = imagesScreen("dev$doctor@powershare.example", "doctor123");
        Study first = rows(images).get(0);
        PowerShareActivity main = (PowerShareActivity) images.getActivity();
        // The info column opens StudyDetailFragment for that row.
        images.mListView.getChildAt(0).findViewById(R.id.item_info_column).performClick();
        assertTrue(shown(main, R.id.id_background_powershare_image) instanceof StudyDetailFragment);
        TextView accession = main.findViewById(R.id.study_details_textView_accession);
        // The details load after the fragment is shown, so the test waits for the accession
        // number.
        await(() -> accession.getText().length() > 0);
        assertEquals(first.accessionNumber, accession.getText().toString());
        assertEquals(first.patient.firstName + " " + first.patient.lastName,
                ((TextView) main.findViewById(R.id.study_details_textView_patient_name)).getText().toString());

        Flows.click(main, R.id.btn_share_studydetails);
        SelectContactsShareImageFragment contacts = (SelectContactsShareImageFragment) shown(main, R.id.id_background_powershare_image);
        await(() -> contacts.getListAdapter() != null);
        // Choosing a contact moves on to the review screen.
        shadowOf(contacts.getListView()).clickFirstItemContainingText("Cuddy, Lisa");
        await(() -> shown(main, R.id.id_background_powershare_image) instanceof ReviewDetailsFragment);
        ListView tags = main.findViewById(R.id.list_view_select_images_tags);
        assertEquals(View.VISIBLE, tags.getVisibility());
        // The tag list is visible there and contains the "Second opinion" tag.
        assertTrue(Screens.text(main).contains("Second opinion"));
    }
}
