/*
 * Collects a new passcode twice and, when both entries are identical, stores it on the application
 * object, marks the session logged in and replaces the host activity with PowerShareActivity. The
 * fragment acts as its own click, editor-action and text-change listener. Typing the configured
 * number of characters, or pressing Next or Enter, in the first field moves focus to the second
 * field. Done or Enter in the second field and the confirm button all run the same confirmation
 * step. A mismatch shows an alert whose close button empties both fields so that entry starts
 * over.
 */
package com.ixnotec.powershare;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SetPasscodeFragment extends Fragment
implements TextWatcher, TextView.OnEditorActionListener, View.OnClickListener{

	public interface IPasscodeListener {
		public void onPasscodeChanged();
	}

	/** passcode length */
	private  int mPasscodeLen;
	private  EditText mEditPasscode;
	private  EditText mEditReenterPasscode;

	private  IPasscodeListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_set_passcode,
				container, false);

		mPasscodeLen = getActivity().getResources().getInteger(R.integer.passcode_length);
		// Confirm button
		Button btn = (Button) view.findViewById(R.id.button_confirm);
		btn.setOnClickListener(this);

		mEditPasscode = (EditText) view.findViewById(R.id.edit_passcode);
		mEditPasscode.setOnEditorActionListener(this);
		mEditPasscode.addTextChangedListener(this);
		// Phone-style numeric keypad
		mEditPasscode.setRawInputType(InputType.TYPE_CLASS_PHONE);
		mEditPasscode.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		mEditReenterPasscode = (EditText) view.findViewById(R.id.edit_confirm_passcode);
		mEditReenterPasscode.setOnEditorActionListener(this);
		// Phone-style numeric keypad
		mEditReenterPasscode.setRawInputType(InputType.TYPE_CLASS_PHONE);
		mEditReenterPasscode.setImeOptions(EditorInfo.IME_ACTION_DONE);

		return view;
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_confirm:
			handleConfirm();
			break; 
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// For the passcode edit field only ENTER move the position cursor
		//to the next 
		switch(v.getId()) {
		case R.id.edit_passcode:
			// A null event means the call came from a soft-keyboard action button, so the action
			// id is checked. A non-null event is a hardware key, and only the ENTER release is
			// handled so the press and release do not both act.
			if (event == null) {
				if (EditorInfo.IME_ACTION_NEXT == actionId) {
					mEditReenterPasscode.requestFocus();
					return true;
				}
			} else if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()
					&& KeyEvent.ACTION_UP == event.getAction()) {
				// capture the "Enter" key
				mEditReenterPasscode.requestFocus();
				return true;
			}
			break;
		case R.id.edit_confirm_passcode:
			if (event == null) {
				if (EditorInfo.IME_ACTION_DONE == actionId) {
					handleConfirm();
					return true;
				}
			} else if (KeyEvent.KEYCODE_ENTER == event.getKeyCode() 
					&& KeyEvent.ACTION_UP == event.getAction()) {
				handleConfirm();
				return true;
			}
			break;
		}

		// Returning false leaves every other action or key to the framework's default handling.
		return false;
	}

	private void handleConfirm() {
		// compareTo returning 0 means exact, case-sensitive equality, so two empty fields also
		// count as a match and store an empty passcode.
		if(mEditPasscode.getText().toString().compareTo(mEditReenterPasscode.getText().toString()) == 0) {
			PowerShareApplication.getInstance().setPasscode(mEditPasscode.getText().toString());
			PowerShareApplication.getInstance().setLoggedIn(true);

			startActivity(new Intent(getActivity(), PowerShareActivity.class));
			// Finishing the host after starting the next activity keeps this screen off the back
			// stack.
			getActivity().finish();
		} else {
			new AlertDialog.Builder(getActivity())
			.setTitle("Passcode")
			.setMessage("Passcode does not match")
			.setNegativeButton(getString(R.string.close),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mEditReenterPasscode.setText("");
					mEditPasscode.setText("");
				}
			}).setIcon(android.R.drawable.ic_dialog_alert).show();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The watcher is attached only to the first field, so only its edits reach this method.
		// With a length of 4, the fourth character moves focus; the equality test fires only when
		// the text is exactly that long.
		if (mEditPasscode.getText().length() == mPasscodeLen) {
			// if fixed length of passcode is reached set
			//focus to The Re-enter passcode EditText field
			mEditReenterPasscode.requestFocus();
		}
	}
	@Override
	public void beforeTextChanged(CharSequence passcodeString, int start,
			int count, int after) {
	}
	@Override
	public void onTextChanged(CharSequence passcodeString, int start, int before,
			int count) {
	}
}
