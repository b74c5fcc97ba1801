/*
 * Shows a list of contacts as selectable rows, each with a name, a description, an avatar and a
 * checkbox, for the contact-selection screen. The fragment fills the list and sets the selected
 * row through setSelectedIndex, then calls notifyDataSetChanged to redraw. Whether that row is
 * drawn checked depends on the stored UNSELECT_SELECTED_CONTACT_INVITATION flag, which the
 * fragment writes just before each redraw. Avatars are loaded over the network with Ion, with an
 * Authorization header built from the application's stored credentials.
 */
package com.ixnotec.powershare;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.ixnotec.powershare.model.Contact;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;

public class SelectContactsAdapter  extends BaseAdapter {
	private ArrayList<Contact> mItems;
	private SelectContactsFragment mFragment;
	PowerShareApplication mApplication;
	private LayoutInflater mInflater;
	/**
	 * Position of the row last tapped, or -1 if none. It does not by itself mean the row is
	 * checked: getView also reads the stored unselect flag.
	 */
	int selectedIndex = -1;
	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class SelectContactRowInfoHolder {
		TextView contactName;
		TextView description;
		ImageView imageView;
		CheckBox selectContactCheckbox;
	}
	
	/**
	 * Single-row form, used for a new contact typed in by email address. The adapter makes its own
	 * one-element list.
	 */
	public SelectContactsAdapter(SelectContactsFragment selectContactsFragment, Contact contact)
	{
		super();
		this.mFragment = selectContactsFragment;
		mApplication = PowerShareApplication.getInstance();
		this.mInflater = LayoutInflater.from(mApplication);
		this.mItems = new ArrayList<Contact>();
		this.mItems.add(contact);
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, so any change the caller makes to it
	 * shows on the next redraw.
	 */
	public SelectContactsAdapter(SelectContactsFragment selectContactsFragment, ArrayList<Contact> items) {
		super();
		this.mFragment = selectContactsFragment;
		mApplication = PowerShareApplication.getInstance();
		this.mInflater = LayoutInflater.from(mApplication);
		this.mItems = items;
	}

	@Override
	public int getCount() {
		return this.mItems.size();
	}
	/**
	 * Only stores the index; the caller must call notifyDataSetChanged for the rows to redraw.
	 */
	public void setSelectedIndex(int ind)
	{
		selectedIndex = ind;
	}
	@Override
	public Object getItem(int position) {
		return this.mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		SelectContactRowInfoHolder holder = null;
		// A null convertView means there is no row to reuse, so one is inflated and its holder is
		// attached. Otherwise the holder attached when that row was first built is reused.
		if (v == null) {
			v = mInflater.inflate(R.layout.item_select_contacts, null);
			v.setMinimumHeight(95);
			holder = new SelectContactRowInfoHolder();
			holder.contactName = (TextView)v.findViewById(R.id.textView_select_contact_item_name);
			holder.description = (TextView)v.findViewById(R.id.textView_select_contact_item_description);
			holder.imageView = (ImageView) v.findViewById(R.id.select_imageContactAvatarView);
			holder.selectContactCheckbox = (CheckBox) v.findViewById(R.id.checkBox_select_contact_item);
			v.setTag(holder);
		} else {
			holder = (SelectContactRowInfoHolder) v.getTag();
		}
		Contact contact = this.mItems.get(position);
		
		// Rows are recycled, so every field is set on each call, even to empty text, to clear
		// values left over from an earlier contact.
		if (contact.accountName != null) {
			holder.contactName.setText(contact.accountName);
		} else {
			holder.contactName.setText("");
		}
		
		if (contact.description != null) {
			holder.description.setText(contact.description);
		} else {
			holder.description.setText("");
		}
		
		// Only contacts with inSmr set get a network avatar; the rest show the placeholder. Both
		// pending values load the image the same way, once for each link whose rel is "avatar".
		if (contact.inSmr) {
			if(contact.pending.equalsIgnoreCase("true")){
				for (int i = 0; i < contact.links.link.length; i++) {
					if (contact.links.link[i].rel.equalsIgnoreCase("avatar")) {
						String avatarUrl = contact.links.link[i].href;
						// With single sign-on off, the header is built from the stored user name
						// and password; with it on, from the stored access token. Ion shows the
						// placeholder while loading and scales the image to a 58 by 58 center
						// crop.
						if(! Utils.getBoolForName("USER_SSO_ENABLED", false )){
							String authHeader = NetworkUtils.generateAuthHeader(mApplication.getCredentials().userName,mApplication.getCredentials().passWord);
							Ion.with(mApplication)
							.load(avatarUrl)
							.addHeader("Connection", "keep-alive")
							.addHeader("Proxy-Connection", "keep-alive")
							.addHeader("Authorization", authHeader)
							.withBitmap()
							.resize(58, 58)
							.centerCrop()
							.placeholder(R.drawable.placeholder)
							.intoImageView(holder.imageView);
						}
						else{
							String authHeader = NetworkUtils.generateAuthHeaderUsingAccessToken(mApplication.getCredentials().accessToken);
							Ion.with(mApplication)
							.load(avatarUrl)
							.addHeader("Connection", "keep-alive")
							.addHeader("Proxy-Connection", "keep-alive")
							.addHeader("Authorization", authHeader)
							.withBitmap()
							.resize(58, 58)
							.centerCrop()
							.placeholder(R.drawable.placeholder)
							.intoImageView(holder.imageView);
						}
					}
				}
				
			}
			else if(contact.pending.equalsIgnoreCase("false")){
				for (int i = 0; i < contact.links.link.length; i++) {
					if (contact.links.link[i].rel.equalsIgnoreCase("avatar")) {
						String avatarUrl = contact.links.link[i].href;
						if(! Utils.getBoolForName("USER_SSO_ENABLED", false )){
							String authHeader = NetworkUtils.generateAuthHeader(mApplication.getCredentials().userName,mApplication.getCredentials().passWord);
							Ion.with(mApplication)
							.load(avatarUrl)
							.addHeader("Connection", "keep-alive")
							.addHeader("Proxy-Connection", "keep-alive")
							.addHeader("Authorization", authHeader)
							.withBitmap()
							.resize(58, 58)
							.centerCrop()
							.placeholder(R.drawable.placeholder)
							.intoImageView(holder.imageView);
						}
						else{
							String authHeader = NetworkUtils.generateAuthHeaderUsingAccessToken(mApplication.getCredentials().accessToken);
							Ion.with(mApplication)
							.load(avatarUrl)
							.addHeader("Connection", "keep-alive")
							.addHeader("Proxy-Connection", "keep-alive")
							.addHeader("Authorization", authHeader)
							.withBitmap()
							.resize(58, 58)
							.centerCrop()
							.placeholder(R.drawable.placeholder)
							.intoImageView(holder.imageView);
						}
					}
				}
				
			}
		}
		 else {
			 holder.imageView.setImageResource(R.drawable.placeholder);
		}
		// A contact that is already in the network is greyed out, disabled and has its checkbox
		// hidden. The else branch undoes this, because a recycled row may have been grey before.
		if (contact.inNetwork != null && contact.inNetwork){	
			v.setEnabled(false);
			v.setClickable(false);
			v.setFocusable(false);
			v.setBackgroundColor(Color.LTGRAY);
			
			holder.selectContactCheckbox.setVisibility(View.GONE);
			holder.selectContactCheckbox.setEnabled(false);
		}
		else{
			v.setEnabled(true);
			v.setBackgroundColor(Color.WHITE);
			holder.selectContactCheckbox.setVisibility(View.VISIBLE);
			holder.selectContactCheckbox.setEnabled(true);
		}
		if(selectedIndex == position){
 			// If the fragment has just stored the unselect flag as true (a second tap on the same
 			// contact), the tapped row shows unchecked. Otherwise it shows checked.
 			if(! Utils.getBoolForName("UNSELECT_SELECTED_CONTACT_INVITATION", false)){
				holder.selectContactCheckbox.setChecked(true);
			}
			else if(Utils.getBoolForName("UNSELECT_SELECTED_CONTACT_INVITATION", false)){
				holder.selectContactCheckbox.setChecked(false);
			}		
		}
		else
		{
			// Every row except the selected one is unchecked, so at most one checkbox is ticked.
			holder.selectContactCheckbox.setChecked(false);
		}	
		return v;
	}
}
