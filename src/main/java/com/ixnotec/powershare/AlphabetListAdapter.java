/*
 * Backs a contacts list that mixes section headers with contact rows. The host fragment passes a
 * list of Section and Item rows through setRows, and the list widget then calls getCount,
 * getItemViewType and getView for each position. getView inflates or reuses one of two layouts
 * depending on the row type, then fills in the contact's name and description. It loads each
 * avatar link with Ion and attaches an Authorization header only when isServerUrl and
 * effectivePort find that the link's scheme, host and port match the configured server.
 */
package com.ixnotec.powershare;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.ixnotec.powershare.model.Contact;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.List;

public class AlphabetListAdapter extends BaseAdapter {

    /**
     * Common marker type that lets one raw list hold both headers and contacts; getItemViewType
     * tells them apart with instanceof.
     */
    public static abstract class Row {
    }

    /**
     * Header row whose text is shown as given in the section layout.
     */
    public static final class Section extends Row {
        public final String text;

        public Section(String text) {
            this.text = text;
        }
    }

    /**
     * Contact row whose Contact supplies the name, description, pending flag and links that
     * getView reads.
     */
    public static final class Item extends Row {
        public final Contact contact;

        public Item(Contact contact) {
            this.contact = contact;
        }
    }
    /**
     * Localized pending label, read once from the host fragment's resources and put in front of
     * the description of pending contacts.
     */
    String pending;
    /**
     * Raw list of Row objects; getCount reads it without a null check, so setRows has to be called
     * before the list asks for its size.
     */
    private List rows;
    PowerShareApplication mApplication;
    ContactsFragment contactsFragment;
    /**
     * Only one of the two fragment fields is set, depending on which constructor ran; the other
     * stays null.
     */
    SelectContactsShareImageFragment selectContactsFragment;

    public AlphabetListAdapter(ContactsFragment contactsFragment) {
        this.contactsFragment = contactsFragment;
        pending = contactsFragment.getResources().getString(R.string.contact_pending);
        mApplication = PowerShareApplication.getInstance();
    }

    public AlphabetListAdapter(SelectContactsShareImageFragment selectContactsFragment) {
        this.selectContactsFragment = selectContactsFragment;
        pending = selectContactsFragment.getResources().getString(R.string.contact_pending);
        mApplication = PowerShareApplication.getInstance();
    }

    /**
     * Replaces the list reference that getCount, getItem and getView read; no change notification
     * is sent here.
     */
    public void setRows(List rows) {
        this.rows = rows;
    }

    private boolean isServerUrl(String href) {
        String base = mApplication.getCredentials().url;
        if (href == null || base == null) {
            return false;
        }
        Uri target = Uri.parse(href);
        Uri server = Uri.parse(base);
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(server.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(server.getHost())
                && effectivePort(target) == effectivePort(server);
    }

    /**
     * Uri.getPort reports -1 when the URL names no port, so the scheme's default is filled in and
     * an explicit :443 matches an implicit https port; schemes other than http and https keep -1.
     */
    private static int effectivePort(Uri uri) {
        int port = uri.getPort();
        if (port == -1) {
            if ("https".equalsIgnoreCase(uri.getScheme())) {
                return 443;
            } else if ("http".equalsIgnoreCase(uri.getScheme())) {
                return 80;
            }
        }
        return port;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getItem(int position) {
        return rows.get(position);
    }

    /**
     * The position doubles as the id, so an id names a different row after setRows swaps the list.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Two layouts, one per row type, so the recycled view passed to getView always matches the
     * type being asked for.
     */
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * 1 marks a section header and 0 a contact; getView branches on this value.
     */
    public int getItemViewType(int position) {
        return (getItem(position) instanceof Section) ? 1 : 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // convertView is only reused for rows of the same view type, so here it is always an item
        // layout or null.
        if (getItemViewType(position) == 0) { // Item
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (LinearLayout) inflater.inflate(R.layout.item_contacts, parent,
                        false);
                // Minimum height in pixels, applied only when a fresh view is inflated; recycled
                // views keep it.
                view.setMinimumHeight(95);
            }

            Item item = (Item) getItem(position);
            TextView accountNameView = (TextView) view
                    .findViewById(R.id.textView_contact_name);
            // Empty text is set rather than skipped, so a recycled view does not keep the previous
            // contact's name.
            if (item.contact.accountName != null) {
                accountNameView.setText(item.contact.accountName);
            } else {
                accountNameView.setText("");
            }

            TextView descriptionView = (TextView) view
                    .findViewById(R.id.textView_contact_description);

            ImageView avatar = (ImageView) view.findViewById(R.id.imageContactAvatarView);
            // A recycled row that loads no avatar below shows the placeholder, not the last one.
            avatar.setImageResource(R.drawable.placeholder);

            // pending is compared as text: "false" shows the plain description, "true" below puts
            // the label in front, and any other value skips both, leaving the description
            // untouched and the avatar at the placeholder.
            if (item.contact.pending.equalsIgnoreCase("false")) {
                if (item.contact.description != null) {
                    descriptionView.setText(item.contact.description);
                } else {
                    descriptionView.setText("");
                }

                // Every link whose rel is avatar starts a load into the same ImageView; Ion shows
                // the placeholder until the 55x55 center-cropped bitmap arrives.
                for (int i = 0; i < item.contact.links.link.length; i++) {
                    if (item.contact.links.link[i].rel.equalsIgnoreCase("avatar")) {

                        String avatarUrl = item.contact.links.link[i].href;
                        // Links to other hosts get no Authorization header. Links to the
                        // configured server send username and password, unless USER_SSO_ENABLED is
                        // set, in which case the access token is sent.
                        if (!isServerUrl(avatarUrl)) {
                            Ion.with(mApplication).load(avatarUrl)
                                    .addHeader("Connection", "keep-alive")
                                    .addHeader("Proxy-Connection", "keep-alive")
                                    .withBitmap()
                                    .resize(55, 55)
                                    .centerCrop()
                                    .placeholder(R.drawable.placeholder)
                                    .intoImageView(avatar);
                        } else if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
                            Ion.with(mApplication).load(avatarUrl)
                                    .addHeader("Connection", "keep-alive")
                                    .addHeader("Proxy-Connection", "keep-alive")
                                    .addHeader("Authorization", NetworkUtils.generateAuthHeader(mApplication.getCredentials().userName, mApplication.getCredentials().passWord))
                                    .withBitmap()
                                    .resize(55, 55)
                                    .centerCrop()
                                    .placeholder(R.drawable.placeholder)
                                    .intoImageView(avatar);
                        } else {
                            Ion.with(mApplication).load(avatarUrl)
                                    .addHeader("Connection", "keep-alive")
                                    .addHeader("Proxy-Connection", "keep-alive")
                                    .addHeader("Authorization", NetworkUtils.generateAuthHeaderUsingAccessToken(mApplication.getCredentials().accessToken))
                                    .withBitmap()
                                    .resize(55, 55)
                                    .centerCrop()
                                    .placeholder(R.drawable.placeholder)
                                    .intoImageView(avatar);
                        }
                    }
                }
            } else if (item.contact.pending.equalsIgnoreCase("true")){
                if (item.contact.description != null) {
                    // For example, the label Pending and the description Sales give Pending Sales.
                    descriptionView.setText(pending.concat(" " + item.contact.description));
                } else {
                    descriptionView.setText(pending);
                }

                for (int i = 0; i < item.contact.links.link.length; i++) {
                    if (item.contact.links.link[i].rel.equalsIgnoreCase("avatar")) {

                        String avatarUrl = item.contact.links.link[i].href;
                        if (!isServerUrl(avatarUrl)) {
                            Ion.with(mApplication).load(avatarUrl)
                                    .addHeader("Connection", "keep-alive")
                                    .addHeader("Proxy-Connection", "keep-alive")
                                    .withBitmap()
                                    .resize(55, 55)
                                    .centerCrop()
                                    .placeholder(R.drawable.placeholder)
                                    .intoImageView(avatar);
                        } else if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
                            Ion.with(mApplication).load(avatarUrl)
                                    .addHeader("Connection", "keep-alive")
                                    .addHeader("Proxy-Connection", "keep-alive")
                                    .addHeader("Authorization", NetworkUtils.generateAuthHeader(mApplication.getCredentials().userName, mApplication.getCredentials().passWord))
                                    .withBitmap()
                                    .resize(55, 55)
                                    .centerCrop()
                                    .placeholder(R.drawable.placeholder)
                                    .intoImageView(avatar);
                        } else {
                            Ion.with(mApplication).load(avatarUrl)
                                    .addHeader("Connection", "keep-alive")
                                    .addHeader("Proxy-Connection", "keep-alive")
                                    .addHeader("Authorization", NetworkUtils.generateAuthHeaderUsingAccessToken(mApplication.getCredentials().accessToken))
                                    .withBitmap()
                                    .resize(55, 55)
                                    .centerCrop()
                                    .placeholder(R.drawable.placeholder)
                                    .intoImageView(avatar);
                        }
                    }
                }
            }
        } else { // Section
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (LinearLayout) inflater.inflate(R.layout.selection_contacts, parent,
                        false);
            }

            Section section = (Section) getItem(position);

			/* Set section header text */
            TextView textView = (TextView) view
                    .findViewById(R.id.textView_selection);
            // The header shows the section text exactly as stored in the row.
            textView.setText(section.text);
        }

        return view;
    }
}
