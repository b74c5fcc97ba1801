/*
 * Shows contacts fetched in the background as a list grouped under letter headers, with five
 * category tabs, a search box and a side strip of letters for jumping through the list. Each fetch
 * or search clears the list through initialize, runs a Contacts or SearchContacts task and opens a
 * progress dialog through onStarted. onCompleted then sorts the result, builds header and contact
 * rows, fills the alphabet index and sections map, and calls updateList to draw the letter strip.
 * Search mode is kept in the shared SEARCH_CONTACT_FRAGMENT flag through Utils, and the tab
 * handlers, onStarted, onBackPressed and clearSearchContacts read it to choose between a plain
 * fetch and a search.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnotec.powershare.api.Contacts;
import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.SearchContacts;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Contact;
import com.ixnotec.powershare.model.ContactsResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 
 * This class loads contacts data and binds it to the view elements. It also
 * sets a click event for all the buttons listed under contacts.
 * 
 */
public class ContactsFragment extends ListFragment implements
		View.OnClickListener, IAsyncTaskListener, TextView.OnEditorActionListener,
		AdapterView.OnItemClickListener {

	private View contentView;
	private ImageButton menuButton, addContactButton;
	Button contactAll, person, physician, facility, group;
	public Button selectedButton;
	private PowerShareActivity mActivity;
	private EditText mSearchEditContactText;
	private boolean searchContactFunctionality = false;
	private ProgressDialog processDialog;

	private AlphabetListAdapter adapter;
	/**
	 * One entry per letter group, in list order: the letter, the row index of its header and the
	 * row index of its last contact. onCompleted appends to it and initialize empties it.
	 */
	private List<Object[]> alphabet = new ArrayList<Object[]>();
	/**
	 * Maps each header letter to its header's row position in the list; displayListItem reads it
	 * to scroll to that header.
	 */
	private HashMap<String, Integer> sections = new HashMap<String, Integer>();
	private int sideIndexHeight;
	/**
	 * Last touch position inside the side index. The touch listener sets it and the scroll
	 * listener moves it by each scroll distance.
	 */
	private static float sideIndexX;
	private static float sideIndexY;
	private GestureDetector mGestureDetector;
	/**
	 * Number of letter groups when updateList last ran; displayListItem divides the strip height
	 * by it.
	 */
	private int indexListSize;

	public void displayListItem() {

		LinearLayout sideIndex = (LinearLayout) contentView
				.findViewById(R.id.sideIndex);
		sideIndexHeight = sideIndex.getHeight();

		// compute number of pixels for every side index item
		double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;

		// compute the item index for given event position belongs to
		int itemPosition = (int) (sideIndexY / pixelPerIndexItem);

		// A touch below the last group gives a position past the end and is ignored.
		if (itemPosition < alphabet.size()) {
			Object[] indexItem = alphabet.get(itemPosition);
			int headerPosition = sections.get(indexItem[0]);
			getListView().setSelection(headerPosition);
		}

	}

	public void updateList() {

		LinearLayout sideIndex = (LinearLayout) contentView
				.findViewById(R.id.sideIndex);
		// Removes the old letters so that repeated calls do not stack labels.
		sideIndex.removeAllViews();

		indexListSize = alphabet.size();
		// With no groups the strip stays empty and the old touch listener stays in place.
		if (indexListSize < 1) {
			return;
		}

		// Allows about 20 px per label, so indexMaxSize is the number of letters that fit in the
		// strip.
		int indexMaxSize = (int) Math.floor(sideIndex.getHeight() / 20);
		int shownLetterCount = indexListSize;
		// Halves the label count until it fits. Example: 26 letters in a 300 px strip allow 15
		// labels; 26 halves to 13, delta = 26 / 13 = 2, and every other letter is shown.
		while (shownLetterCount > indexMaxSize) {
			shownLetterCount = shownLetterCount / 2;
		}
		double delta;
		// A strip under 20 px high allows 0 labels, the halving reaches 0, and delta falls back to
		// 1 so that every letter is drawn.
		if (shownLetterCount > 0) {
			delta = indexListSize / shownLetterCount;
		} else {
			delta = 1;
		}

		TextView letterView;
		// i counts from 1, so the index into alphabet is (int) i - 1.
		for (double i = 1; i <= indexListSize; i = i + delta) {
			Object[] indexItem = alphabet.get((int) i - 1);
			String letter = indexItem[0].toString();

			letterView = new TextView(contentView.getContext());
			letterView.setText(letter);
			letterView.setGravity(Gravity.CENTER);
			letterView.setTextSize(15);
			letterView.setTextColor(Color.BLUE);
			// A weight of 1 on each label splits the strip height evenly between them.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			letterView.setLayoutParams(params);
			sideIndex.addView(letterView);
		}

		sideIndexHeight = sideIndex.getHeight();

		sideIndex.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// now you know coordinates of touch
				sideIndexX = event.getX();
				sideIndexY = event.getY();

				// and can display a proper item in the contact list
				displayListItem();

				// Returning false leaves the touch event unconsumed.
				return false;
			}
		});
	}

	/**
	 * Performs actions to be taken when the fragment is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is created once per fragment instance and is reused each time the view is
		// recreated.
		adapter = new AlphabetListAdapter(this);
		// The cast requires the host activity to be a PowerShareActivity.
		mActivity = (PowerShareActivity) getActivity();

	}

	/**
	 * This function creates the view elements and sets up click events for the
	 * buttons. By default 'all' contacts are shown.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		contentView = inflater.inflate(R.layout.fragment_contacts, container,
				false);

		menuButton = (ImageButton) contentView
				.findViewById(R.id.btn_menu_contacts);

		addContactButton = (ImageButton) contentView
				.findViewById(R.id.btn_add_contacts);

		contactAll = (Button) contentView
				.findViewById(R.id.tab_contact_bar_button_1);
		person = (Button) contentView
				.findViewById(R.id.tab_contact_bar_button_2);
		physician = (Button) contentView
				.findViewById(R.id.tab_contact_bar_button_3);
		facility = (Button) contentView
				.findViewById(R.id.tab_contact_bar_button_4);
		group = (Button) contentView
				.findViewById(R.id.tab_contact_bar_button_5);

		addContactButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		contactAll.setOnClickListener(this);
		person.setOnClickListener(this);
		physician.setOnClickListener(this);
		facility.setOnClickListener(this);
		group.setOnClickListener(this);

		// Highlights the All tab to match the first fetch below, which asks for "All".
		selectButton(contactAll);

		mSearchEditContactText = (EditText) contentView
				.findViewById(R.id.text_edit_search_contacts);

		mSearchEditContactText.setHint(getResources().getString(
				R.string.search_lastname));
		mSearchEditContactText.setSingleLine(true);
		mSearchEditContactText.setOnEditorActionListener(this);

		// Writes the current search mode to the shared flag, so that onStarted shows the fetching
		// message for the first load.
		Utils.saveBoolValueForName("SEARCH_CONTACT_FRAGMENT",
				searchContactFunctionality);

		// If the view is being recreated while old index entries remain, they are cleared so that
		// the new results do not append to them.
		if (alphabet.size() > 0) {

			initialize();
		}

		Contacts task = new Contacts(this);
		task.execute("All");
		// The task reports its result to onCompleted, which dismisses the dialog opened here.
		onStarted();

		return contentView;
	}

	private void selectButton(Button selectedButton) {
		// Deselect the previously selected button
		if (this.selectedButton != null) {
			deselectButton(this.selectedButton);
		}

		// Select the new button
		this.selectedButton = selectedButton;
		// Selected tabs get a darker grey than the grey that deselectButton restores.
		this.selectedButton.setBackgroundColor(Color.rgb(216, 218, 223));
	}

	private void deselectButton(Button deselectedButton) {
		deselectedButton.setBackgroundColor(Color.rgb(232, 234, 239));
	}

	/**
	 * Indicates the start of contacts fetch process.
	 */
	@Override
	public void onStarted() {
		// Show a progress window for fetching or for searching
		if (!Utils.getBoolForName("SEARCH_CONTACT_FRAGMENT", false)) {
			// The dialog is kept in processDialog so that onCompleted can dismiss it.
			processDialog = ProgressDialog.show(this.getActivity(), null,
					"Getting Contacts");
		} else if (Utils.getBoolForName("SEARCH_CONTACT_FRAGMENT", false)) {
			processDialog = ProgressDialog.show(this.getActivity(), null,
					"Searching Contacts");
		}
	}

	/**
	 * This method is called once the async task reports that the contact fetch
	 * process has finished.
	 */
	@Override
	public void onCompleted(Object result) {

		// Dismiss the ProgressDialog
		if (processDialog != null) {
			processDialog.dismiss();
			// Setting the field to null means a later completion finds no dialog to dismiss.
			processDialog = null;
		}

		if (result != null) {
			BasicResponse response = (BasicResponse) result;

			// A return code of 1 is taken as success and the response is read as a
			// ContactsResponse; any other code shows the server's message.
			if (response.returncode == 1) {

				ContactsResponse contactsResponse = (ContactsResponse) response;
				if (contactsResponse.contacts.length > 0) {

					List<Contact> contacts = Arrays
							.asList(contactsResponse.contacts);

					// Arrays.asList returns a view backed by the array, so sorting it reorders the
					// response array in place. Sorting by name ignoring case puts names with the
					// same first letter next to each other.
					Collections.sort(contacts, new CustomContactComparator());

					// Stores all the contacts and headers to be showed in the
					// list
					List rows = new ArrayList();

					String previousLetter = null;
					int start = 0, end = 0;
					Pattern numberPattern = Pattern.compile("[0-9]");

					// Example: Adams, Allen, Baker give the rows [A header 0, Adams 1, Allen 2, B
					// header 3, Baker 4]. The index entries are [A, 0, 2] and [B, 3, 4], and
					// sections holds A -> 0 and B -> 3.
					for (Contact contact : contacts) {

						// Get the initial letter of the contact name and
						// capitalize it
						String firstLetter = contact.accountName.substring(0, 1);

						// Group all integers together
						if (numberPattern.matcher(firstLetter).matches())
							firstLetter = "#";

						firstLetter = firstLetter.toUpperCase();

						if (previousLetter != null
								&& !firstLetter.equals(previousLetter)) {

							// The letter changed, so the previous group ends at the last row added
							// so far.
							end = rows.size() - 1;
							Object[] indexItem = new Object[3];
							indexItem[0] = previousLetter
									.toUpperCase(Locale.UK);
							indexItem[1] = start;
							indexItem[2] = end;
							alphabet.add(indexItem);

							// The next group starts at the row just after that, which is where its
							// header is about to be added.
							start = end + 1;
						}

						// Add a section header when the letter changes
						if (!firstLetter.equals(previousLetter)) {
							rows.add(new AlphabetListAdapter.Section(firstLetter));
							sections.put(firstLetter, start);

						}

						// Add the contact to the list
						rows.add(new AlphabetListAdapter.Item(contact));
						previousLetter = firstLetter;
					}

					// The loop only closes a group when the letter changes, so the last group is
					// closed here.
					if (previousLetter != null) {
						// Save the last letter
						Object[] indexItem = new Object[3];
						indexItem[0] = previousLetter.toUpperCase(Locale.UK);
						indexItem[1] = start;
						indexItem[2] = rows.size() - 1;
						alphabet.add(indexItem);
					}

					adapter.setRows(rows);
					setListAdapter(adapter);
					// Row clicks go to onItemClick, which opens contact details.
					getListView().setOnItemClickListener(this);

					updateList();
				} else {
					Toast.makeText(this.getActivity(),
							"There are no contacts", Toast.LENGTH_LONG).show();
					// Clears the letter strip, because the alphabet index is empty.
					updateList();
				}
			} else {
				Utils.showErrorDialog(mActivity, response.message);
			}
		} else {
			Utils.showErrorDialog(mActivity,
					getString(R.string.error_unexpected));
		}
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId,
			KeyEvent event) {
		// A null event comes from the keyboard's action button, so only the search action starts a
		// search.
		if (event == null) {
			if (EditorInfo.IME_ACTION_SEARCH == actionId) {
				onSearch();
				return true;
			}
		} else if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
			// Only the key-down of Enter searches, so the matching key-up does not run the search
			// a second time.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				onSearch();
				return true;
			}

		}
		return false;
	}

	/**
	 * Listener for click events on contact fragment buttons.
	 */
	@Override
	public void onClick(View v) {

		// A new task is built for every click because an AsyncTask can be executed only once; the
		// menu and add buttons leave it unused.
		Contacts task = new Contacts(this);

		switch (v.getId()) {
		case R.id.btn_menu_contacts:
			if (mActivity != null) {
				// Display the menu
				mActivity.showHideContentView(false);
			}
			break;

		case R.id.btn_add_contacts:
			if (mActivity != null) {
				// Add the fragment to the backstack and clicking back will pop
				// the fragment from the backstack
				Fragment fragment = new AddContactFragment(mActivity);
				FragmentTransaction transaction = mActivity.getFragmentManager()
						.beginTransaction();
				// Puts the add-contact screen in place of this fragment; the back-stack entry lets
				// Back return to the list.
				transaction.replace(R.id.id_background_powershare_image,
						fragment);
				transaction.addToBackStack("addContact");
				transaction.commit();
			}
			break;

		// Each tab follows the same pattern: highlight the tab, clear the list, then either fetch
		// that category and clear any search text in normal mode, or rerun the current search text
		// under that category in search mode.
		case R.id.tab_contact_bar_button_1: // All
			selectButton((Button) v);

			initialize();
			if (!Utils.getBoolForName("SEARCH_CONTACT_FRAGMENT", false)) {
				task.execute("All");
				onStarted();

				// Clear the search text
				if (!mSearchEditContactText.getText().toString()
						.equalsIgnoreCase("")) {

					mSearchEditContactText.setText("");
					Utils.saveStringValueForName("CONTACT_SEARCH_TEXT", "");
				}
			} else if (Utils
					.getBoolForName("SEARCH_CONTACT_FRAGMENT", false)) {
				// If the search box is empty in search mode, startSearch does nothing and the list
				// stays cleared.
				startSearch(mSearchEditContactText.getText().toString());
			}
			break;
		case R.id.tab_contact_bar_button_2: // Person
			selectButton((Button) v);

			initialize();
			if (!Utils.getBoolForName("SEARCH_CONTACT_FRAGMENT", false)) {

				// The category value sent to the task comes from a string resource; the Physician,
				// Facility and Group tabs below do the same with their own resources.
				task.execute(getResources().getString(
						R.string.contact_paramter_name_person));
				onStarted();

				// Clear the search text
				if (!mSearchEditContactText.getText().toString()
						.equalsIgnoreCase("")) {

					mSearchEditContactText.setText("");
					Utils.saveStringValueForName("CONTACT_SEARCH_TEXT", "");
				}
			} else if (Utils
					.getBoolForName("SEARCH_CONTACT_FRAGMENT", false)) {
				startSearch(mSearchEditContactText.getText().toString());
			}
			break;
		case R.id.tab_contact_bar_button_3: // Physician
			selectButton((Button) v);

			initialize();
			if (!Utils.getBoolForName("SEARCH_CONTACT_FRAGMENT", false)) {

				task.execute(getResources().getString(
						R.string.contact_paramter_name_physician));
				onStarted();

				// Clear the search text
				if (!mSearchEditContactText.getText().toString()
						.equalsIgnoreCase("")) {

					mSearchEditContactText.setText("");
					Utils.saveStringValueForName("CONTACT_SEARCH_TEXT", "");
				}
			} else if (Utils
					.getBoolForName("SEARCH_CONTACT_FRAGMENT", false)) {
				startSearch(mSearchEditContactText.getText().toString());
			}
			break;
		case R.id.tab_contact_bar_button_4: // Facility
			selectButton((Button) v);

			initialize();
			if (!Utils.getBoolForName("SEARCH_CONTACT_FRAGMENT", false)) {

				task.execute(getResources().getString(
						R.string.contact_paramter_name_facility));
				onStarted();

				// Clear the search text
				if (!mSearchEditContactText.getText().toString()
						.equalsIgnoreCase("")) {

					mSearchEditContactText.setText("");
					Utils.saveStringValueForName("CONTACT_SEARCH_TEXT", "");
				}
			} else if (Utils
					.getBoolForName("SEARCH_CONTACT_FRAGMENT", false)) {
				startSearch(mSearchEditContactText.getText().toString());
			}
			break;
		case R.id.tab_contact_bar_button_5: // Group
			selectButton((Button) v);

			initialize();
			if (!Utils.getBoolForName("SEARCH_CONTACT_FRAGMENT", false)) {

				task.execute(getResources().getString(
						R.string.contact_paramter_name_group));
				onStarted();

				// Clear the search text
				if (!mSearchEditContactText.getText().toString()
						.equalsIgnoreCase("")) {

					mSearchEditContactText.setText("");
					Utils.saveStringValueForName("CONTACT_SEARCH_TEXT", "");
				}
			} else if (Utils
					.getBoolForName("SEARCH_CONTACT_FRAGMENT", false)) {
				startSearch(mSearchEditContactText.getText().toString());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the search process
	 */
	public void onSearch() {

		// Hides the keyboard before searching.
		Utils.hideKeyboard(mSearchEditContactText);

		// Turn on search mode if it is not active yet
		if (!searchContactFunctionality) {
			// Sets both the field and the shared flag, so that later tab clicks rerun the search
			// instead of fetching.
			searchContactFunctionality = true;
			Utils.saveBoolValueForName("SEARCH_CONTACT_FRAGMENT", true);
		}

		startSearch(mSearchEditContactText.getText().toString());
	}

	/**
	 * The methods returns false if there is nothing to do and returns true
	 * otherwise.
	 * 
	 * @return boolean
	 */
	public boolean onBackPressed() {
		// Returns true only when search mode was on. In that case it clears the saved search text
		// and both search flags, but it neither refetches nor empties the search box.
		boolean wasSearching = false;

		// The user was filtered and now wants to unfilter
		if (Utils.getBoolForName("SEARCH_CONTACT_FRAGMENT", false)) {
			Utils.saveStringValueForName("CONTACT_SEARCH_TEXT", "");
			if (searchContactFunctionality) {
				searchContactFunctionality = false;
			}

			Utils.saveBoolValueForName("SEARCH_CONTACT_FRAGMENT", false);

			wasSearching = true;
		}

		return wasSearching;
	}

	/**
	 * This method invoked when search is executed.
	 * 
	 * @param searchValue
	 *            String value to be searched for.
	 */
	public void startSearch(String searchValue) {

		SearchContacts task;

		// Null or empty text starts no task and opens no dialog.
		if (searchValue != null) {

			if (searchValue.length() > 0) {

				// Save the search text for later use
				Utils.saveStringValueForName("CONTACT_SEARCH_TEXT", searchValue);

				// The selected tab's id picks the category. The task receives the search text
				// first and the category second.
				if (selectedButton != null) {
					task = new SearchContacts(this);

					if (selectedButton.getId() == R.id.tab_contact_bar_button_1) {
						// Old index entries are cleared so that the results do not append to them.
						if (alphabet.size() > 0) {

							initialize();
						}

						task.execute(searchValue, "All");
						onStarted();

					} else if (selectedButton.getId() == R.id.tab_contact_bar_button_2) {
						if (alphabet.size() > 0) {

							initialize();
						}

						task.execute(searchValue, getResources().getString(
								R.string.contact_paramter_name_person));
						onStarted();

					} else if (selectedButton.getId() == R.id.tab_contact_bar_button_3) {
						if (alphabet.size() > 0) {

							initialize();
						}

						task.execute(searchValue, getResources().getString(
								R.string.contact_paramter_name_physician));
						onStarted();

					} else if (selectedButton.getId() == R.id.tab_contact_bar_button_4) {
						if (alphabet.size() > 0) {

							initialize();
						}

						task.execute(searchValue, getResources().getString(
								R.string.contact_paramter_name_facility));
						onStarted();

					} else if (selectedButton.getId() == R.id.tab_contact_bar_button_5) {
						if (alphabet.size() > 0) {

							initialize();
						}

						task.execute(searchValue, getResources().getString(
								R.string.contact_paramter_name_group));
						onStarted();

					}
				}

			}
		}
	}

	/**
	 * 
	 * Clears the list adapter and the alphabet index of the Contact Fragment.
	 * 
	 */
	private void initialize() {

		// Detaching the adapter blanks the list while new data loads.
		setListAdapter(null);

		// Clean out any contents that are currently in the list
		int length = alphabet.size();
		if (length > 0) {
			// Empties the letter index so that the next onCompleted builds it from scratch.
			for (int i = length - 1; i >= 0; i--) {
				alphabet.remove(i);
			}
		}
	}

	/**
	 * Clears the search contacts.
	 */
	public void clearSearchContacts() {

		// Acts only outside search mode. It empties the search box and the saved search text,
		// switches to the All tab, and reloads all contacts.
		if (!Utils.getBoolForName("SEARCH_CONTACT_FRAGMENT", false)) {
			// Clear the search control text
			if (!mSearchEditContactText.getText().toString()
					.equalsIgnoreCase("")) {

				mSearchEditContactText.setText("");
				Utils.saveStringValueForName("CONTACT_SEARCH_TEXT", "");
			}

			// With no tab selected nothing is reloaded.
			if (selectedButton != null) {
				if (selectedButton.getId() != R.id.tab_contact_bar_button_1) {
					selectButton(contactAll);
				}

				if (alphabet.size() > 0) {

					initialize();
				}

				Contacts task = new Contacts(this);
				task.execute("All");
				onStarted();

			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// View type 0 is a contact row
		if (adapter != null
				&& adapter.getItemViewType(position) == 0) {
			// item.contact is the Contact passed to the details screen.
			AlphabetListAdapter.Item item = (AlphabetListAdapter.Item) adapter.getItem(position);

			if (mActivity != null) {

				// Add the contact details fragment to the backstack and
				// clicking back will pop the fragment from the backstack
				Fragment fragment = new ContactDetailsFragment(mActivity,
						item.contact);

				FragmentTransaction transaction = mActivity.getFragmentManager()
						.beginTransaction();
				// Puts the details screen in place of this fragment; Back pops it off the stack
				// and returns to the list.
				transaction.replace(R.id.id_background_powershare_image,
						fragment);
				transaction.addToBackStack("contactDetails");
				transaction.commit();

			}

		}
	}

	/**
	 * Moves the stored side-index position by each scroll step and jumps to the letter under it.
	 */
	class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Scroll distances are the old position minus the new one, so subtracting them moves
			// the stored point along with the finger.
			sideIndexX = sideIndexX - distanceX;
			sideIndexY = sideIndexY - distanceY;

			// Negative coordinates lie outside the strip, so no jump is made for them.
			if (sideIndexX >= 0 && sideIndexY >= 0) {
				displayListItem();
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

}
