/*
 * Last step of adding a contact: the user may write a message, agree to the terms and grant
 * upload rights, then InviteContacts sends the invitation for the chosen contact. A contact with
 * no email of its own outside PowerShare also needs one typed in. On success an alert returns to
 * the contacts list; a failure shows the server's message.
 */
package com.ixnotec.powershare;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnotec.powershare.api.IAsyncTaskListener;
import com.ixnotec.powershare.api.InviteContacts;
import com.ixnotec.powershare.model.BasicResponse;
import com.ixnotec.powershare.model.Contact;

public class InviteContactFragment extends Fragment implements IAsyncTaskListener, View.OnClickListener {

	private static final String TAG = "InviteContactFragment";

	private PowerShareActivity mActivity;
	private Contact selectedContact;
	private Button back;
	private Button invite;
	private EditText emailEditText;
	private EditText messageEditText;
	private CheckBox termsCheckBox;
	private CheckBox uploadCheckBox;
	private ProgressDialog processDialog;

	/**
	 * After a sent invitation, pops back past the add-contact entry to the contacts list.
	 */
	private DialogInterface.OnClickListener CustomizedOnClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int id) {
			if (mActivity != null) {
				mActivity.getFragmentManager().popBackStackImmediate("addContact", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
	};

	public InviteContactFragment() {
	}

	public InviteContactFragment(PowerShareActivity activity, Contact contact) {
		super();
		mActivity = activity;
		selectedContact = contact;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("selectedContact", selectedContact);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = (PowerShareActivity) getActivity();
		if (savedInstanceState != null) {
			selectedContact = (Contact) savedInstanceState.getSerializable("selectedContact");
		}
		View view = inflater.inflate(R.layout.fragment_invite_contact, container, false);
		back = (Button) view.findViewById(R.id.btn_invite_contact_back);
		invite = (Button) view.findViewById(R.id.btn_invite_contact_send);
		emailEditText = (EditText) view.findViewById(R.id.edit_invite_contact_email);
		messageEditText = (EditText) view.findViewById(R.id.edit_invite_contact_message);
		termsCheckBox = (CheckBox) view.findViewById(R.id.checkBox_invite_contact_terms);
		uploadCheckBox = (CheckBox) view.findViewById(R.id.checkBox_invite_contact_upload);
		((TextView) view.findViewById(R.id.textView_invite_contact_name)).setText(selectedContact.accountName);
		// InviteContacts reads the typed email only for a contact outside PowerShare that has none.
		if (selectedContact.inSmr || selectedContact.emailAddress != null) {
			emailEditText.setVisibility(View.GONE);
		}
		back.setOnClickListener(this);
		invite.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_invite_contact_back:
			if (mActivity != null) {
				mActivity.getFragmentManager().popBackStackImmediate();
			}
			break;
		case R.id.btn_invite_contact_send:
			InviteContacts task = new InviteContacts(this, selectedContact, termsCheckBox.isChecked(), uploadCheckBox.isChecked());
			task.execute(emailEditText.getText().toString(), messageEditText.getText().toString());
			onStarted();
			break;
		default:
			break;
		}
	}

	@Override
	public void onStarted() {
		processDialog = ProgressDialog.show(mActivity, null, "Sending Invitation");
	}

	@Override
	public void onCompleted(Object theResult) {
		if (processDialog != null) {
			processDialog.dismiss();
			processDialog = null;
		}
		if (theResult == null) {
			Utils.showErrorDialog(mActivity, getString(R.string.error_unexpected));
			return;
		}
		BasicResponse response = (BasicResponse) theResult;
		if (response.returncode == 1) {
			Utils.showCustomizedAlertViewWithListener(mActivity, "Invitation", "The Invitation has been sent", CustomizedOnClickListener);
		} else {
			Log.wtf(TAG, response.message);
			Utils.showErrorDialog(mActivity, response.message);
		}
	}
}
