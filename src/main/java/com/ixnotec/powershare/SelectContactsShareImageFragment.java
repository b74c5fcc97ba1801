/*
 * Shows a tabbed, alphabetised list of contacts that lets the user pick a recipient for the
 * selected studies, then opens ReviewDetailsFragment for that contact. Each tab or the initial
 * view starts a Contacts task for one category, and onCompleted gets the result. It keeps only
 * non-pending contacts, sorts them and builds header and contact rows. It also fills
 * selectContactAlphabet and sections, which updateList and displayListItem use to drive the side
 * letter strip. Tapping a contact starts a StudyTags task when the contact has a "study tags"
 * link. That result comes back through the same onCompleted and leads to the review screen.
 * isStudyTags must be set before onStarted because it picks the progress message.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnotec.powershare.api.Constants;
import com.ixnotec.powershare.api.Contacts;
import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.StudyTags;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Contact;
import com.ixnotec.powershare.model.ContactsResponse;
import com.ixnotec.powershare.model.Study;
import com.ixnotec.powershare.model.StudyTag;
import com.ixnotec.powershare.model.StudyTagResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class SelectContactsShareImageFragment extends ListFragment implements View.OnClickListener, IAsyncTaskListener, AdapterView.OnItemClickListener
{
	private PowerShareActivity mActivity;

	private AlphabetListAdapter selectContactsAdapter;

	private View contentView;

	private Button backButton;

	Button contactAll, person, physician, facility, group;

	private GestureDetector mGestureDetector;

	/**
	 * Last touch or scroll position on the side index strip. Both fields are static, so they are
	 * shared with SideIndexGestureListener and with every instance of this fragment.
	 */
	private static float sideIndexX;

	private static float sideIndexY;

	private int sideIndexHeight;

	/**
	 * Number of letter sections; set in updateList and used as the divisor in displayListItem.
	 */
	private int indexListSize;

	/**
	 * One entry per letter section in list order: [letter, row of its header, row of its last
	 * contact].
	 */
	private List<Object[]> selectContactAlphabet = new ArrayList<Object[]>();

	/**
	 * Maps a header letter to the adapter row of its Section header. put replaces a letter's
	 * earlier row when a reload sees that letter again.
	 */
	private HashMap<String, Integer> sections = new HashMap<String, Integer>();

	public Button selectedButton;

	private ArrayList<Study> selectedImagesArrayList;

	private ProgressDialog processDialog;

	private boolean isStudyTags = false;

	/**
	 * The contact last tapped; it is passed to ReviewDetailsFragment on both the tagged and
	 * untagged paths.
	 */
	private Contact contact;

	private ArrayList<StudyTag> imagesTagsList;

	String studyTagURL;

	public SelectContactsShareImageFragment()
	{
	}

	public SelectContactsShareImageFragment(PowerShareActivity activity, ArrayList<Study> selectedImagesArrayList)
	{
		this.mActivity = activity;
		this.selectedImagesArrayList = selectedImagesArrayList;
	}

	/**
	 * Converts the touch Y into a slot on the strip and scrolls the list to that letter's header.
	 * For example, with height 400 and 10 sections each slot is 40 px, so Y=130 gives slot 3. The
	 * letter in selectContactAlphabet.get(3) is then looked up in sections to find the row.
	 */
	public void displayListItem()
	{
		LinearLayout sideIndex = (LinearLayout) contentView.findViewById(R.id.select_contact_sideIndex);
		sideIndexHeight = sideIndex.getHeight();

		// compute number of pixels for every side index item
		double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;

		// compute the item index for given event position belongs to
		int itemPosition = (int) (sideIndexY / pixelPerIndexItem);

		// A Y below the last slot gives a slot number past the end, and the touch is then ignored.
		if (itemPosition < selectContactAlphabet.size())
		{
			Object[] indexItem = selectContactAlphabet.get(itemPosition);
			int subitemPosition = sections.get(indexItem[0]);

			getListView().setSelection(subitemPosition);
		}
	}

	/**
	 * Rebuilds the strip labels. indexMaxSize allows one label per 20 px, and the section count is
	 * halved until it fits. For 26 sections on a 300 px strip the limit is 15, 26 halves to 13,
	 * delta is 26/13=2, and every other letter is shown. If the strip has no height yet, the limit
	 * is 0, the halving ends at 0 and delta falls back to 1.
	 */
	public void updateList()
	{
		LinearLayout sideIndex = (LinearLayout) contentView.findViewById(R.id.select_contact_sideIndex);
		sideIndex.removeAllViews();

		indexListSize = selectContactAlphabet.size();
		if (indexListSize < 1)
		{
			return;
		}

		int indexMaxSize = (int) Math.floor(sideIndex.getHeight() / 20);
		int tmpIndexListSize = indexListSize;

		while (tmpIndexListSize > indexMaxSize)
		{
			tmpIndexListSize = tmpIndexListSize / 2;
		}

		double delta;

		if (tmpIndexListSize > 0)
		{
			delta = indexListSize / tmpIndexListSize;
		}
		else
		{
			delta = 1;
		}

		// ---display the alphabets---

		TextView letterView;

		// i counts from 1, so (int) i - 1 gives the zero-based entry. delta comes from integer
		// division, so it is always a whole number.
		for (double i = 1; i <= indexListSize; i = i + delta)
		{
			Object[] indexItem = selectContactAlphabet.get((int) i - 1);
			String letter = indexItem[0].toString();

			letterView = new TextView(contentView.getContext());
			letterView.setText(letter);
			letterView.setGravity(Gravity.CENTER);
			letterView.setTextSize(15);

			letterView.setTextColor(Color.BLUE);

			// Weight 1.0 spreads the labels evenly over the strip height.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			letterView.setLayoutParams(params);
			sideIndex.addView(letterView);
		}

		sideIndexHeight = sideIndex.getHeight();

		// get touch position for side index
		sideIndex.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				sideIndexX = event.getX();
				sideIndexY = event.getY();
				displayListItem();
				return false;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			selectedImagesArrayList = (ArrayList<Study>) savedInstanceState.getSerializable("selectedImagesArrayList");
		}
		// One adapter is created here and reused for every reload; only its rows change.
		selectContactsAdapter = new AlphabetListAdapter(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("selectedImagesArrayList", selectedImagesArrayList);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mActivity = (PowerShareActivity) getActivity();
		contentView = inflater.inflate(R.layout.fragment_share_image_select_contacts, container, false);
		backButton = (Button) contentView.findViewById(R.id.btn_share_image_select_menu_back);
		contactAll = (Button) contentView.findViewById(R.id.tab_select_contact_bar_button_1);
		person = (Button) contentView.findViewById(R.id.tab_select_contact_bar_button_2);
		physician = (Button) contentView.findViewById(R.id.tab_select_contact_bar_button_3);
		facility = (Button) contentView.findViewById(R.id.tab_select_contact_bar_button_4);
		group = (Button) contentView.findViewById(R.id.tab_select_contact_bar_button_5);
		backButton.setOnClickListener(this);
		contactAll.setOnClickListener(this);
		person.setOnClickListener(this);
		physician.setOnClickListener(this);
		facility.setOnClickListener(this);
		group.setOnClickListener(this);
		// Highlights the All tab to match the "All" request started below.
		selectButton(contactAll);

		// clear the index sections left from a previous contact result
		if (selectContactAlphabet.size() > 0)
		{
			initialize();
		}

		// execute Tasks
		Contacts task = new Contacts(this);
		task.execute("All");
		// Set before onStarted so the dialog shows the contacts message.
		isStudyTags = false;
		onStarted();

		return contentView;
	}

	/**
	 * Only one tab is highlighted at a time: the previous tab gets the lighter grey back before
	 * the new one is darkened.
	 */
	private void selectButton(Button button)
	{
		if (selectedButton != null)
		{
			deselectButton(selectedButton);
		}
		selectedButton = button;
		selectedButton.setBackgroundColor(Color.rgb(216, 218, 223));
	}

	private void deselectButton(Button button)
	{
		button.setBackgroundColor(Color.rgb(232, 234, 239));
	}

	@Override
	public void onStarted()
	{
		// The dialog is kept in processDialog so that onCompleted can dismiss it, whichever task
		// finishes.
		if (!isStudyTags)
		{
			this.processDialog = ProgressDialog.show(getActivity(), null, "Getting Contacts to Select");
		}
		else
		// Dialog for getting study tags for selected contact
		{
			this.processDialog = ProgressDialog.show(getActivity(), null, "Getting Study tags for Selected Contact");
		}
	}

	@Override
	public void onCompleted(Object result)
	{
		if (this.processDialog != null)
		{
			this.processDialog.dismiss();
			this.processDialog = null;
		}
		if (result != null)
		{
			// Every non-null result must be a BasicResponse. returncode 1 counts as success; any
			// other code shows the server message.
			BasicResponse basicResponse = (BasicResponse) result;

			if (basicResponse.returncode == 1)
			{
				if (result instanceof ContactsResponse)
				{
					ContactsResponse contactsResponse = (ContactsResponse) basicResponse;
					if (contactsResponse.contacts.length > 0)
					{
						List<Contact> contacts = new ArrayList<Contact>();
						for (Contact contact : contactsResponse.contacts)
						{
							if (contact.pending.equalsIgnoreCase("false"))
							{
								contacts.add(contact);
							}
						}
						// The grouping below gives one section per letter only if the sort keeps
						// contacts with the same first letter together.
						Collections.sort(contacts, new CustomContactComparator());

						// rows mixes Section and Item objects; itemPosition tracks rows.size(), so
						// sections records the row each header lands on.
						List rows = new ArrayList();
						String currentHeader = null;
						int itemPosition = 0, startPosition = 0;
						Pattern pattern = Pattern.compile("[0-9]");
						for (Contact contact : contacts)
						{
							// The header is the first character of accountName, with digits
							// grouped under "#". accountName must be non-empty or substring
							// throws.
							String header = contact.accountName.substring(0, 1);
							if (pattern.matcher(header).matches())
							{
								header = "#";
							}
							header = header.toUpperCase();
							// On a change of letter, the previous section is closed. For Ann, Amy,
							// Bob the rows are A(0), Ann(1), Amy(2). At Bob the entry [A,0,2] is
							// stored and startPosition becomes 3. B is then placed at row 3 and
							// Bob at row 4, and the code after the loop stores [B,3,4].
							if (currentHeader != null && !header.equals(currentHeader))
							{
								int endPosition = rows.size() - 1;
								Object[] indexItem = new Object[3];
								indexItem[0] = currentHeader.toUpperCase(Locale.UK);
								indexItem[1] = startPosition;
								indexItem[2] = endPosition;
								selectContactAlphabet.add(indexItem);
								startPosition = endPosition + 1;
							}
							// new section
							if (!header.equals(currentHeader))
							{
								rows.add(new AlphabetListAdapter.Section(header));
								sections.put(header, itemPosition);
								itemPosition++;
							}
							rows.add(new AlphabetListAdapter.Item(contact));
							currentHeader = header;
							itemPosition++;
						}

						// add item to the index, using last item as endPosition
						if (currentHeader != null)
						{
							Object[] indexItem = new Object[3];
							indexItem[0] = currentHeader.toUpperCase(Locale.UK);
							indexItem[1] = startPosition;
							indexItem[2] = rows.size() - 1;
							selectContactAlphabet.add(indexItem);
						}

						selectContactsAdapter.setRows(rows);
						setListAdapter(selectContactsAdapter);

						getListView().setOnItemClickListener(this);

						updateList();
					}
					else
					{
						Toast.makeText(getActivity(), "There are no contacts", Toast.LENGTH_LONG).show();
						// With an empty index, updateList clears the strip and returns.
						updateList();
					}
				}
				else
				{
					// Any successful response that is not a contact list is routed by action. Only
					// 301 is handled, as a study-tag response; other actions do nothing.
					switch (basicResponse.action)
					{
					case Constants.ACTION_GET_STUDY_TAGS:
						// After fetching the selected contact studyTags will be given as response
						StudyTagResponse studyTagsResponse = (StudyTagResponse) basicResponse;
						Fragment fragment = null;
						// A non-empty tag list is copied into imagesTagsList; an empty one is
						// passed as null, the same as a contact with no tag link.
						if (studyTagsResponse.studyTag.size() > 0)
						{
							imagesTagsList = new ArrayList<StudyTag>(studyTagsResponse.studyTag);
							fragment = new ReviewDetailsFragment(mActivity, selectedImagesArrayList, imagesTagsList, contact);
						}
						else if (studyTagsResponse.studyTag.size() == 0)
						{
							fragment = new ReviewDetailsFragment(mActivity, selectedImagesArrayList, null, contact);
						}

						FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
						ft.replace(R.id.id_background_powershare_image, fragment);

						Utils.saveBoolValueForName("IMAGE_STUDY_DETAILS_SHARE_IMAGE_WORKFLOW", true);
						// Adding to the back stack lets Back return to this contact list.
						ft.addToBackStack("reviewDetailsSelectedImages");

						ft.commit();

					}
				}
			}
			else
			{
				Utils.showErrorDialog(getActivity(), basicResponse.message);
			}
		}
		else
		{
			Utils.showErrorDialog(getActivity(), getString(R.string.error_unexpected));
		}
	}

	@Override
	public void onClick(View view)
	{
		// A new task is created for each click, because an AsyncTask can run only once; the back
		// button never starts it.
		Contacts task = new Contacts(this);
		switch (view.getId())
		{
		case R.id.btn_share_image_select_menu_back:
			if (mActivity != null)
			{
				mActivity.getFragmentManager().popBackStackImmediate();
			}
			break;
		// Every tab does the same thing: highlight, clear the old index, fetch that category, then
		// show the contacts dialog.
		case R.id.tab_select_contact_bar_button_1:
			selectButton((Button) view);
			initialize();
			task.execute("All");
			isStudyTags = false;
			onStarted();
			break;
		case R.id.tab_select_contact_bar_button_2:
			selectButton((Button) view);
			initialize();
			task.execute(getResources().getString(R.string.contact_paramter_name_person));
			isStudyTags = false;
			onStarted();
			break;
		case R.id.tab_select_contact_bar_button_3:
			selectButton((Button) view);
			initialize();
			task.execute(getResources().getString(R.string.contact_paramter_name_physician));
			isStudyTags = false;
			onStarted();
			break;
		case R.id.tab_select_contact_bar_button_4:
			selectButton((Button) view);
			initialize();
			task.execute(getResources().getString(R.string.contact_paramter_name_facility));
			isStudyTags = false;
			onStarted();
			break;
		case R.id.tab_select_contact_bar_button_5:
			selectButton((Button) view);
			initialize();
			task.execute(getResources().getString(R.string.contact_paramter_name_group));
			isStudyTags = false;
			onStarted();
			break;
		}
	}

	/**
	 * Clears the adapter and the letter index but keeps the sections map; onCompleted rebuilds
	 * both lists.
	 */
	private void initialize()
	{
		setListAdapter(null);
		for (int i = selectContactAlphabet.size() - 1; i >= 0; i--)
		{
			selectContactAlphabet.remove(i);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (selectContactsAdapter != null)
		{
			// View type 0 is treated as a contact row; taps on section headers are ignored.
			if (selectContactsAdapter.getItemViewType(position) == 0)
			{
				AlphabetListAdapter.Item item = (AlphabetListAdapter.Item) selectContactsAdapter.getItem(position);
				contact = item.contact;
				studyTagURL = initializeStudyTagURL();

				if (studyTagURL != null)
				{
					// execute Tasks for getting study tags for selected contact
					StudyTags task = new StudyTags(this, studyTagURL);
					task.execute();
					isStudyTags = true;
					onStarted();
				}
				else
				{
					// A contact without a study tag link goes straight to the review screen with
					// no tags, using the same transaction as the 301 path.
					Fragment fragment = new ReviewDetailsFragment(mActivity, selectedImagesArrayList, null, contact);

					FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
					ft.replace(R.id.id_background_powershare_image, fragment);

					Utils.saveBoolValueForName("IMAGE_STUDY_DETAILS_SHARE_IMAGE_WORKFLOW", true);
					ft.addToBackStack("reviewDetailsSelectedImages");

					ft.commit();
				}
			}
		}

	}

	/**
	 * Moves the stored strip position by each scroll delta and jumps the list only while both
	 * coordinates stay non-negative.
	 */
	class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			sideIndexX = sideIndexX - distanceX;
			sideIndexY = sideIndexY - distanceY;

			if (sideIndexX >= 0 && sideIndexY >= 0)
			{
				displayListItem();
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	/**
	 * Returns the href of the contact's link whose rel matches "study tags", ignoring case; if
	 * several match, the last one wins. Returns null when no contact is set or no link matches.
	 */
	public String initializeStudyTagURL()
	{
		String studyTagURL = null;

		if (contact != null)
		{
			for (int i = 0; i < contact.links.link.length; i++)
			{
				if (contact.links.link[i].rel.equalsIgnoreCase("study tags"))
				{
					studyTagURL = contact.links.link[i].href;
				}
			}
		}
		return studyTagURL;
	}
}
