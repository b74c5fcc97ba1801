/*
 * Lets the user pick one contact and go on to invite it. The contacts come either from a given
 * list or from one new contact built from an email address. Each tap in the list runs onItemClick,
 * which records the picked contact in checkedContact, sets the adapter's selected row, stores the
 * unselect flag that the adapter reads, and enables or disables the invite button. Pressing invite
 * hands checkedContact to InviteContactFragment. The contact list, or the single new contact, is
 * saved with the instance state and rebuilt from it in onCreateView.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ixnotec.powershare.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class SelectContactsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	private static final String TAG = "SelectContactsFragment";

	private Button back;
	private Button inviteContacts;
	private ListView mListView;
	private SelectContactsAdapter mAdapter;
	private PowerShareActivity mActivity;
	private List<Contact> contacts;
	private ArrayList<Contact> contactsArrayList;
	/**
	 * The contact the invite button will send, or null when nothing is selected.
	 */
	Contact checkedContact;
	Contact contact;
	Contact newContact;
	
	public SelectContactsFragment() {
	}

	/**
	 * List form: works on a copy of the list and clears the stored NEW_CONTACT_INVITATION flag.
	 */
	public SelectContactsFragment(PowerShareActivity activity, List<Contact> contacts) {
		super();
		mActivity = activity;
		this.contacts = contacts;
		contactsArrayList = new ArrayList<Contact>(contacts);
		mAdapter = new SelectContactsAdapter(this,contactsArrayList);
		if(Utils.getBoolForName("NEW_CONTACT_INVITATION", false )){
			Utils.saveBoolValueForName("NEW_CONTACT_INVITATION", false);
		}
    }
	/**
	 * Email form: builds one contact outside the network and sets NEW_CONTACT_INVITATION to true.
	 */
	public SelectContactsFragment(PowerShareActivity activity, String contactDescription, String email) {
		super();
		mActivity = activity;
		newContact = new Contact();
		// npId is set to 0 only when NEW_CONTACT_PHYSICIAN_INVITATION is stored as true.
		if(Utils.getBoolForName("NEW_CONTACT_PHYSICIAN_INVITATION", false )){
			newContact.npId = 0;
		}
		newContact.accountName =email;
		newContact.emailAddress=email;
		newContact.description="NOT IN POWERSHARE NETWORK";
		newContact.type=contactDescription;
		newContact.inSmr= false;
		mAdapter = new SelectContactsAdapter(this,newContact);
		if(! Utils.getBoolForName("NEW_CONTACT_INVITATION", false )){
			Utils.saveBoolValueForName("NEW_CONTACT_INVITATION", true);
		}
    }

	/**
	 * Only one of the two values is normally set, depending on which constructor ran. onCreateView
	 * uses whichever is not null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("contactsArrayList", contactsArrayList);
		outState.putSerializable("newContact", newContact);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = (PowerShareActivity) getActivity();
		if (savedInstanceState != null) {
			contactsArrayList = (ArrayList<Contact>) savedInstanceState.getSerializable("contactsArrayList");
			newContact = (Contact) savedInstanceState.getSerializable("newContact");
			// A saved newContact takes priority, so a screen built from an email address comes
			// back as a single row.
			if (newContact != null) {
				mAdapter = new SelectContactsAdapter(this, newContact);
			} else {
				mAdapter = new SelectContactsAdapter(this, contactsArrayList);
			}
		}
        View view = inflater.inflate(R.layout.fragment_select_contacts, container, false);
        mListView = (ListView) view.findViewById(R.id.list_view_select_contacts);
        back = (Button) view.findViewById(R.id.btn_select_menu_back);
        inviteContacts = (Button) view.findViewById(R.id.btn_invite_contacts);
        back.setOnClickListener(this);
        inviteContacts.setOnClickListener(this);
        if (mAdapter != null) {
        	mListView.setAdapter(mAdapter);
        }
        mListView.setOnItemClickListener(this);
        return view;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_select_menu_back:
			if (mActivity != null) {
				mActivity.getFragmentManager().popBackStackImmediate();
			}
			break;

		case R.id.btn_invite_contacts:
			// The button does nothing until a contact is checked. The new fragment goes on the
			// back stack, so going back returns to this list.
			if (mActivity != null && checkedContact != null) {
				Fragment f = new InviteContactFragment(mActivity,checkedContact);
				FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
				ft.replace(R.id.id_background_powershare_image, f);
				ft.addToBackStack("inviteSelectedContact");
				ft.commit();
				
				
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> a, View view, int pos, long id) {
		// The checks run in order: already in the network, then matching by email address, then by
		// id for a person, then by npId for a physician or facility. Tapping the checked contact
		// again clears it. For example, a first tap on row 2 stores the flag as false and sets
		// checkedContact to that row, so row 2 shows checked. A second tap matches it, stores the
		// flag as true and clears checkedContact, so row 2 shows unchecked.
		SelectContactsAdapter adapter = mAdapter;
		if (adapter != null) {
			if(adapter.getItem(pos) != null){
				contact = (Contact) adapter.getItem(pos);
				// Contacts already in the network can't be picked; any earlier choice is dropped
				// and the button is disabled.
				if (contact.inNetwork != null && contact.inNetwork){
					if((contact.inNetwork)){
						disableFinalInviteButton();
						if(checkedContact != null){
							checkedContact = null;
						}
						Toast.makeText(mActivity, "The selected Contact is already in Network", Toast.LENGTH_LONG).show();
					}
				}
				else if(contact.emailAddress!= null){
					// Email addresses are compared ignoring case.
					if(checkedContact != null && contact.emailAddress.equalsIgnoreCase(checkedContact.emailAddress)){
						if(checkedContact.emailAddress.equalsIgnoreCase(contact.emailAddress)){
							Utils.saveBoolValueForName("UNSELECT_SELECTED_CONTACT_INVITATION", true);
							checkedContact = null;
							adapter.setSelectedIndex(pos);
							adapter.notifyDataSetChanged();
							disableFinalInviteButton();
						}
					}
					else{
						Utils.saveBoolValueForName("UNSELECT_SELECTED_CONTACT_INVITATION", false);
						checkedContact = contact;
						adapter.setSelectedIndex(pos);
						adapter.notifyDataSetChanged();
						enableFinalInviteButton();
					}
							
				}
				else if(contact.type.equalsIgnoreCase(getResources().getString(R.string.contact_paramter_name_person))){
					//Check the id if its already selected or not.. Invite button to be enabled.
					if(checkedContact != null && checkedContact.id == contact.id){
						if(checkedContact.id == contact.id){
							Utils.saveBoolValueForName("UNSELECT_SELECTED_CONTACT_INVITATION", true);
							checkedContact = null;
							adapter.setSelectedIndex(pos);
							adapter.notifyDataSetChanged();
							disableFinalInviteButton();
						}								
					}
					else{
						Utils.saveBoolValueForName("UNSELECT_SELECTED_CONTACT_INVITATION", false);
						checkedContact = contact;
						adapter.setSelectedIndex(pos);
						adapter.notifyDataSetChanged();
						enableFinalInviteButton();
					}
				}
				else if(contact.type.equals(getResources().getString(R.string.contact_paramter_name_physician))||
						 contact.type.equalsIgnoreCase(getResources().getString(R.string.contact_paramter_name_facility))){
					//Check the npId if its already selected or not.. Invite button to be enabled.
					if(checkedContact != null && checkedContact.npId == contact.npId){
						if(checkedContact.npId == contact.npId){
							Utils.saveBoolValueForName("UNSELECT_SELECTED_CONTACT_INVITATION", true);
							checkedContact = null;
							adapter.setSelectedIndex(pos);
							adapter.notifyDataSetChanged();
							disableFinalInviteButton();
						}
					}
					else{
						Utils.saveBoolValueForName("UNSELECT_SELECTED_CONTACT_INVITATION", false);
						checkedContact = contact;
						adapter.setSelectedIndex(pos);
						adapter.notifyDataSetChanged();
						enableFinalInviteButton();
					}
					
				}
			}
		}
	}
	/**
	 * Called after a contact becomes checked.
	 */
	public void enableFinalInviteButton(){
		inviteContacts.setEnabled(true);
		inviteContacts.setClickable(true);
		inviteContacts.setFocusable(true);
	}
	/**
	 * Called when the choice is cleared or the tapped contact can't be invited.
	 */
	public void disableFinalInviteButton(){
		inviteContacts.setEnabled(false);
		inviteContacts.setFocusable(false);
		inviteContacts.setClickable(false);
	}
}
