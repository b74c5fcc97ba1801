/*
 * Hosts the main screen after login, where a side drawer menu swaps images, contacts, info or
 * settings fragments into one container. The static mCurrFragment records which fragment is
 * showing, so changeFragment can reuse that fragment by its tag or build and swap in a new one.
 * Menu clicks, back presses and search requests switch fragments through changeFragment. Stored
 * flags read through Utils choose the physician or non-physician image views and tabs. The pause
 * and resume callbacks time how long the screen stayed off and close the activity after a long
 * sleep, and sign-out clears cached images and session state before showing the login screen.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixnotec.powershare.api.Constants;

import java.util.Date;

public class PowerShareActivity extends BaseActivity implements DialogInterface.OnClickListener,
															    AdapterView.OnItemClickListener, DrawerLayout.DrawerListener
{
	private static final String TAG = "PowerShareActivity"; 
	
	/**
	 * Bundle key under which onSaveInstanceState stores the showing fragment's ID.
	 */
	private static final String CURRENT_FRAGMENT = "FRAGMENT_ID";
	
	/**
	 * Each fragment ID also serves as that fragment's transaction tag through String.valueOf, e.g.
	 * "0" for images, which lets changeFragment find a live fragment by its ID.
	 */
	private static final int 	FRAGMENT_ID_IMAGES = 0;
	public static final int  	FRAGMENT_ID_CONTACTS = 1;
	private static final int 	FRAGMENT_ID_INFO = 2;
	private static final int 	FRAGMENT_ID_SETTINGS = 3;
	
	/**
	 * Static, so every instance of this activity shares the value within the process;
	 * changeFragment updates it after each replace.
	 */
	public static int mCurrFragment = FRAGMENT_ID_IMAGES;	
	private CustomizedDrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	
	private ImagesFragment imagesFragment;		
	private ContactsFragment contactsFragment = null;
	private Date screenOffDate;
	private LeftMenuAdapter mDrawerListAdapter;
	/**
	 * Milliseconds the screen may stay off before onResume finishes the activity: 480000 / 60000 =
	 * 8 minutes.
	 */
	private final int deviceSleepTime = 480000;
	boolean wasScreenOn = true;
    /**
     * True while the drawer is open, kept by onDrawerOpened and onDrawerClosed; onBackPressed uses
     * it to close the drawer instead of popping the back stack.
     */
    private boolean mSlideState = false;
    /**
     * Passed into each new ImagesFragment; startSearch sets it, and the images menu item resets it
     * when the search preference was on.
     */
    private boolean searchImageFunctionality = false;
    /**
     * onCreate stores its parameter here and checks it to choose between a fresh images fragment
     * and restoring the saved ID.
     */
    private static Bundle savedInstanceState = null;
	
	@Override
	protected void onResume() {		
		super.onResume();
		if (PowerShareApplication.powerManager.isScreenOn()) {
			Log.w(TAG, "DEVICE SCREEN IS ON");			
			wasScreenOn = Utils.getBoolForName("DEVICE_IS_AWAKE", true);			
			if (wasScreenOn == false) {
				wasScreenOn = true;				
			}
			// screenOffDate is set only by onPause when the screen was off. Example: 500000 ms
			// asleep exceeds 480000, so the date is cleared and the activity finishes; 300000 ms
			// asleep leaves it running.
			if(screenOffDate != null){
				Date currentDate = new Date();				
				Log.i(TAG, "Time In Sleep = " + (currentDate.getTime() - screenOffDate.getTime()) + " /// Time To Logout = " + deviceSleepTime);
				if( (currentDate.getTime() - screenOffDate.getTime()) > deviceSleepTime){
					screenOffDate = null;
					finish();
				}
			}
		}
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		// Only a pause that happens with the screen off starts the sleep timer; a pause with the
		// screen on clears any earlier timestamp so it cannot end the session.
		if (!PowerShareApplication.powerManager.isScreenOn()) {
			Log.w(TAG, "DEVICE SCREEN IS OFF");
			wasScreenOn = Utils.getBoolForName("DEVICE_IS_AWAKE", true);
			if (wasScreenOn == true) {
				wasScreenOn = false;
			}
			screenOffDate = new Date();
		} else {
			if (screenOffDate != null) {
				screenOffDate = null;
			}	
		}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		PowerShareActivity.savedInstanceState = savedInstanceState;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }else{
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
		
		if (Utils.getBoolForName("APPLICATION_LOCKED", false)) {
			Utils.saveBoolValueForName("APPLICATION_LOCKED", false);
		}			
	
		setContentView(R.layout.activity_images);
		
		mDrawerLayout = (CustomizedDrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);		
		mDrawerListAdapter = new LeftMenuAdapter();	
		mDrawerList.setAdapter(mDrawerListAdapter);
		mDrawerList.setOnItemClickListener(this);		
		mDrawerLayout.setDrawerListener(this);
		
		FragmentManager fragmentManager = getFragmentManager();		
		// On a fresh start the images fragment is added under tag "0", its layout picked from the
		// stored physician flag; otherwise the fragment ID is read back from the bundle and the
		// fragments that the framework restored are found by their tags.
		if (PowerShareActivity.savedInstanceState == null) {			
			
		    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();		    		 
		    mCurrFragment = FRAGMENT_ID_IMAGES;
			if (!Utils.getBoolForName("LOGGED_IN_USER_PHYSICIAN", false)) {
		    	imagesFragment = new ImagesFragment(searchImageFunctionality, false);
		    }else if (Utils.getBoolForName("LOGGED_IN_USER_PHYSICIAN", false)) {
		    	imagesFragment = new ImagesFragment(searchImageFunctionality, true);
		    }
			
			fragmentTransaction.add(R.id.id_background_powershare_image, imagesFragment, String.valueOf(mCurrFragment));
		    fragmentTransaction.commit();
		}else{
			mCurrFragment = PowerShareActivity.savedInstanceState.getInt(CURRENT_FRAGMENT);
			imagesFragment = (ImagesFragment) fragmentManager.findFragmentByTag(String.valueOf(FRAGMENT_ID_IMAGES));
			contactsFragment = (ContactsFragment) fragmentManager.findFragmentByTag(String.valueOf(FRAGMENT_ID_CONTACTS));
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);		
		// Locking the drawer closed blocks swipe gestures, so it opens only through
		// showHideContentView calling openDrawer.
		mDrawerLayout.closeDrawer(Gravity.START);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/**
	 * The switch compares the row id with string resource IDs, so LeftMenuAdapter must report each
	 * row's label resource as its id for a case to match; any other id does nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int itemId = (int) id;		
		InfoFragment infoFragment;
		SettingsFragment settingsFragment;
		switch (itemId) {
		case R.string.images:
			if (Utils.getBoolForName("SEARCH_IMAGES_FRAGMENT", false)) {
				searchImageFunctionality = false;
				Utils.saveBoolValueForName("SEARCH_IMAGES_FRAGMENT", false);
			}
			// Resets the tab preferences so the images screen reopens on the my-images tab for
			// non-physicians, or the my-physician tab for physicians.
			if (!Utils.getBoolForName("LOGGED_IN_USER_PHYSICIAN", false)) {				
				if (Utils.getBoolForName("SHARED_IMAGES_TAB", false)) {
					Utils.saveBoolValueForName("SHARED_IMAGES_TAB", false);
				}			
				if (!Utils.getBoolForName("MY_IMAGES_TAB", false)) {
					Utils.saveBoolValueForName("MY_IMAGES_TAB", true);
				}
			} else {
				Utils.saveBoolValueForName("MY_PHYSICIAN_TAB", true);
				Utils.saveBoolValueForName("SHARED_WITH_ME_TAB", false);
				Utils.saveBoolValueForName("SHARED_WITH_GROUP_TAB", false);
			}
			// When images is already showing, the existing fragment is reset in place rather than
			// replaced by a new one.
			if(mCurrFragment == FRAGMENT_ID_IMAGES){
				if (!Utils.getBoolForName("LOGGED_IN_USER_PHYSICIAN", false)) {
					imagesFragment.clearSearchImages();
					imagesFragment.setMyImagesTabConditions();
				} else if (Utils.getBoolForName("LOGGED_IN_USER_PHYSICIAN", false)) {
					imagesFragment.clearSearchImages();
					imagesFragment.setMyPhysicianTabConditions();
				}
			}else{
				imagesFragment = (ImagesFragment) changeFragment(FRAGMENT_ID_IMAGES);
			}
			showContentView();
			break;
		case R.string.contacts:
			if (Utils.getBoolForName("SEARCH_CONTACT_FRAGMENT", false)) {
				Utils.saveBoolValueForName("SEARCH_CONTACT_FRAGMENT", false);
			}
			// Already showing contacts: only its search is cleared instead of replacing the
			// fragment.
			if(mCurrFragment == FRAGMENT_ID_CONTACTS){
				contactsFragment.clearSearchContacts();				
			}else{
				contactsFragment = (ContactsFragment) changeFragment(FRAGMENT_ID_CONTACTS);
			}
			showContentView();
			break;
		case R.string.about:
			infoFragment = (InfoFragment) changeFragment(FRAGMENT_ID_INFO);
			showContentView();
			break;
		case R.string.settings:
			settingsFragment = (SettingsFragment) changeFragment(FRAGMENT_ID_SETTINGS);
			showContentView();
            break;
		// Log out only shows a confirmation; the sign-out itself runs from onClick when the dialog
		// reports its negative button.
		case R.string.log_out:
			Utils.showConfirmView(this, getString(R.string.signout_confirmation), getString(R.string.log_out), this);
			break;
		default:
			break;
		}
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {		
		outState.putInt(CURRENT_FRAGMENT, mCurrFragment);	
		super.onSaveInstanceState(outState);		
	}
	
	@Override
	public void onBackPressed() {
	
		// A true result from the images fragment, or else from the contacts fragment, each when one
		// exists, returns the activity to that fragment and clears its search. When neither
		// returns true, an open drawer is closed, otherwise the back stack is popped.
		if (imagesFragment == null || !imagesFragment.onBackPressed()) {			
			if (contactsFragment != null) {				
				if (!contactsFragment.onBackPressed()) {
					if (!mSlideState) {
						getFragmentManager().popBackStackImmediate();
					} else {
						showContentView();
					}
				} else {
					contactsFragment = (ContactsFragment) changeFragment(FRAGMENT_ID_CONTACTS);
					contactsFragment.clearSearchContacts();
					showContentView();
				}
			} else {		
				if (!mSlideState) {
					getFragmentManager().popBackStackImmediate();
				} else {
					showContentView();
				}
			}
		} else {
			imagesFragment = (ImagesFragment) changeFragment(FRAGMENT_ID_IMAGES);
			imagesFragment.clearSearchImages();
			showContentView();
		}
	}
	
	public void showContentView(){
		mDrawerLayout.closeDrawer(Gravity.START);
	}

	public void onClick(DialogInterface dialog, int which) {
		// The negative button of the sign-out confirmation triggers the sign-out
		if (DialogInterface.BUTTON_NEGATIVE == which) {
			dialog.dismiss();
			doSignout();
		}
	}

	/**
	 * Returns the fragment for fragmentID. Only when the ID equals mCurrFragment is the existing
	 * fragment looked up by tag and returned without a transaction; any other ID, or a failed
	 * lookup, builds a new one and replaces the container. Example: showing images (0), asking for
	 * contacts (1) creates a ContactsFragment tagged "1" and sets mCurrFragment to 1; asking for 1
	 * again returns that same instance. commit schedules the replace rather than running it at
	 * once.
	 */
	@SuppressWarnings("incomplete-switch")
	private Fragment changeFragment(int fragmentID) {		
		
		Fragment newFragment = null;
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentID == mCurrFragment) {		
			 newFragment = fragmentManager.findFragmentByTag(String.valueOf(fragmentID));
		}
		
		if (newFragment == null) {
		
			switch (fragmentID) {
			case FRAGMENT_ID_IMAGES:			
				if (!Utils.getBoolForName("LOGGED_IN_USER_PHYSICIAN", false)) {
					newFragment = new ImagesFragment(searchImageFunctionality, false);
				} else if (Utils.getBoolForName("LOGGED_IN_USER_PHYSICIAN", false)) {
					newFragment = new ImagesFragment(searchImageFunctionality, true);
				}
				break;
			case FRAGMENT_ID_CONTACTS:			
				newFragment = new ContactsFragment();							
				break;
			case FRAGMENT_ID_INFO:				
				newFragment = InfoFragment.newInstance(this);					
				break;
			case FRAGMENT_ID_SETTINGS:
				newFragment = SettingsFragment.newInstance(this);
				break;

			default:			
				newFragment = new LoginFragment();				
			}
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.id_background_powershare_image,
					newFragment, String.valueOf(fragmentID));
			fragmentTransaction.commit();
			mCurrFragment = fragmentID;
		}
		return newFragment;
	}
	
    /**
     * false opens the drawer, true closes it.
     */
    public void showHideContentView(boolean isSlideLeft) {        
        if (!isSlideLeft) {
        	mDrawerLayout.openDrawer(Gravity.START);
        } else {
        	showContentView(); 	      	
        }
    }
    
	public void startSearch(String query, boolean searchImage){
		// The flag is stored in the field and in preferences before changeFragment, so a newly
		// built ImagesFragment receives it in its constructor.
		searchImageFunctionality = searchImage;
		Utils.saveBoolValueForName("SEARCH_IMAGES_FRAGMENT", searchImageFunctionality);
		imagesFragment = (ImagesFragment) changeFragment(FRAGMENT_ID_IMAGES);		
		imagesFragment.startSearch(query);		
		showContentView();
	}
	
	/**
	 * Drops the static image lists and adapters that ImagesFragment holds for a non-physician
	 * login.
	 */
	public void clearImagesFragmentValues() {
		if (ImagesFragment.myImages != null) {
			ImagesFragment.myImages = null;
		}
		if (ImagesFragment.sharedImages != null) {
			ImagesFragment.sharedImages = null;
		}		
		if (ImagesFragment.myImagesAdapter != null) {
			ImagesFragment.myImagesAdapter = null;
		}
		if (ImagesFragment.sharedImagesAdapter != null) {
			ImagesFragment.sharedImagesAdapter = null;
		}
	}
	
	/**
	 * Physician counterpart: drops the my-physician, shared-with-me and shared-with-group lists
	 * and their adapters.
	 */
	public void clearImagesFragmentPhysicianValues() {		
		if (ImagesFragment.myPhysicianImages != null) {
			ImagesFragment.myPhysicianImages = null;
		}		
		if (ImagesFragment.sharedWithMeImages != null) {
			ImagesFragment.sharedWithMeImages = null;
		}	
		if (ImagesFragment.sharedWithGroupImages != null) {
			ImagesFragment.sharedWithGroupImages = null;
		}		
		if (ImagesFragment.myPhysicianImagesAdapter != null) {
			ImagesFragment.myPhysicianImagesAdapter = null;
		}
		if (ImagesFragment.sharedWithMeImagesAdapter != null) {
			ImagesFragment.sharedWithMeImagesAdapter = null;
		}
		if (ImagesFragment.sharedWithGroupImagesAdapter != null) {
			ImagesFragment.sharedWithGroupImagesAdapter = null;
		}
		
		
	}
	
	/**
	 * Clears in order: cached images for the stored role, then session URLs and the upload flag,
	 * then credentials, passcode, user details and tokens held by the application object, then
	 * stored flags. Only then is the login activity shown and this one finished.
	 */
	private void doSignout() {
		if (!Utils.getBoolForName("LOGGED_IN_USER_PHYSICIAN", false)) {
			clearImagesFragmentValues();
		} else if (Utils.getBoolForName("LOGGED_IN_USER_PHYSICIAN", false)) {
			clearImagesFragmentPhysicianValues();
		}
		
		Constants.URL_SHARED_WITH_ME_IMAGES = "";
		Constants.URL_SHARED_WITH_GROUP_IMAGES = "";
		Constants.URL_USER_PROFILE = "";
		Utils.saveBoolValueForName("UPLOAD_IMAGES_URL_PRESENT", false);		
		PowerShareApplication.getInstance().setCredentials(null);
		PowerShareApplication.getInstance().setPasscode(null);	
		PowerShareApplication.getInstance().setUserDetails(null);
		PowerShareApplication.getInstance().setTermsAndConditions(null);
		if(PowerShareApplication.getInstance().getUserSsoDetails() != null){
			PowerShareApplication.getInstance().setUserSsoDetails(null);
		}
		if(PowerShareApplication.getInstance().getUserAuthCodeDetails() != null){
			PowerShareApplication.getInstance().setAuthCode(null);
		}
		if(PowerShareApplication.getInstance().getTokens() != null){
			PowerShareApplication.getInstance().setUserTokenDetails(null);
		}
		
		Utils.saveBoolValueForName("TERMS_AND_CONDITIONS", false);		
		Utils.saveBoolValueForName("USER_SSO_ENABLED", false);
		PowerShareApplication.getInstance().showLoginActivity();		
		finish();
	}

	/**
	 * These callbacks keep mSlideState in step with the drawer; slide and state-change events are
	 * ignored.
	 */
	public void onDrawerClosed(View drawerView) {
		mSlideState = false;		
	}

	public void onDrawerOpened(View drawerView) {
        mSlideState = true;          
	}

	public void onDrawerSlide(View drawerView, float slideOffset) {
	}

	public void onDrawerStateChanged(int newState) {		
	}
	
	/**
	 * Lets other code redraw the menu rows after their data changes; it does nothing until
	 * onCreate has built the adapter.
	 */
	public void onRefreshDrawerLayoutAdapter(){
		if(mDrawerListAdapter != null){
			mDrawerListAdapter.notifyDataSetChanged();
		}
	}
}
