/*
 * Shared base for side-menu adapters: subclasses fill mItems with string resource IDs, and each ID
 * serves as the item, its id and the menu title. createItemView builds one menu row, tags the view
 * with that ID and picks an icon for known titles. createHeaderView builds the account header with
 * the user's name and an avatar fetched from the server's /rest/avatar endpoint, with an
 * Authorization header chosen by the USER_SSO_ENABLED flag. Both methods read shared state from
 * the PowerShareApplication singleton.
 */
package com.ixnotec.powershare;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.ixnotec.powershare.model.User;
import com.ixnotec.powershare.network.NetworkUtils;

import java.util.ArrayList;

/**
 * This abstract class is for common operations shared with side menu adapter
 */
public abstract class BaseMenuAdapter extends BaseAdapter {
    /* The menu items. */
    protected ArrayList<Integer> mItems;

    public BaseMenuAdapter() {
    }

    /**
     * Subclasses must assign mItems before the adapter is used, since it is read here without a
     * null check.
     */
    public int getCount() {
        return mItems.size();
    }

    public Integer getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Returns the string resource ID itself, so each menu entry keeps the same id whatever its
     * position.
     */
    public long getItemId(int position) {
        return mItems.get(position);
    }

    /**
     * Inflating with a null parent means the layout parameters set on the layout's root are not
     * applied.
     */
    protected View createItemView(int menuTitleId, LayoutInflater inflater) {
        View itemView = inflater.inflate(R.layout.item_left_menu, null);

        // The title's resource ID becomes the view id, so the row view itself identifies which
        // entry it shows.
        itemView.setId(menuTitleId);

        TextView titleView = (TextView) itemView.findViewById(R.id.text_view_title);
        titleView.setText(menuTitleId);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.image_icon);

        // Only the five listed titles get an icon made visible; any other title leaves the icon as
        // the layout defines it.
        if (imageView != null) {
            switch (menuTitleId) {
                case R.string.about:
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setBackgroundResource(R.drawable.menu_about);
                    break;
                case R.string.settings:
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setBackgroundResource(R.drawable.menu_settings);
                    break;
                case R.string.log_out:
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setBackgroundResource(R.drawable.menu_logout);
                    break;
                case R.string.contacts:
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setBackgroundResource(R.drawable.menu_contacts);
                    break;
                case R.string.images:
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setBackgroundResource(R.drawable.menu_images);
                    break;
            }
        }

        return itemView;
    }

    protected View createHeaderView(int menuTitleId, LayoutInflater inflater) {
        View headerView = inflater.inflate(R.layout.item_left_menu_header, null);

        TextView textView = (TextView) headerView.findViewById(R.id.text_view_contact_title_left_menu);
        User user = PowerShareApplication.getInstance().getUserDetails();
        // When no user details are loaded, the login name from the stored credentials is shown
        // instead.
        if (user != null) {
            textView.setText(user.firstName + " " + user.lastName);
        } else {
            textView.setText(PowerShareApplication.getInstance().getCredentials().userName);
        }

        ImageView imageView = (ImageView) headerView.findViewById(R.id.imageContactAvatarTitleLeftMenuView);
        String url = PowerShareApplication.getInstance().getCredentials().url;
        String userName = PowerShareApplication.getInstance().getCredentials().userName;
        String accessToken = null;
        String passWord = null;

        // Exactly one of password or access token is read, matching the same flag that is checked
        // again below to choose the header format.
        if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
            passWord = PowerShareApplication.getInstance().getCredentials().passWord;
        } else {
            accessToken = PowerShareApplication.getInstance().getCredentials().accessToken;
        }
        if (url != null && userName != null) {
            if (!Utils.getBoolForName("USER_SSO_ENABLED", false)) {
                Ion.with(PowerShareApplication.getInstance()).load(url.concat("/rest/avatar"))
                        .addHeader("Connection", "keep-alive")
                        .addHeader("Proxy-Connection", "keep-alive")
                        .addHeader("Accept", "image/png")
                        .addHeader("Authorization", NetworkUtils.generateAuthHeader(userName, passWord))
                        .withBitmap()
                        .resize(75, 75)
                        .centerCrop()
                        .placeholder(R.drawable.avatar)
                        .intoImageView(imageView);
            } else {
                Ion.with(PowerShareApplication.getInstance()).load(url.concat("/rest/avatar"))
                        .addHeader("Connection", "keep-alive")
                        .addHeader("Proxy-Connection", "keep-alive")
                        .addHeader("Accept", "image/png")
                        .addHeader("Authorization", NetworkUtils.generateAuthHeaderUsingAccessToken(accessToken))
                        .withBitmap()
                        .resize(75, 75)
                        .centerCrop()
                        .placeholder(R.drawable.avatar)
                        .intoImageView(imageView);
            }
        } else {
            imageView.setBackgroundResource(R.drawable.avatar);
        }
        return headerView;

    }
}
