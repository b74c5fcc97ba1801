/*
 * The main screen's drawer layout, holding the content container and the left menu list. The
 * activity locks it closed and opens it only from the menu buttons.
 */
package com.ixnotec.powershare;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class CustomizedDrawerLayout extends DrawerLayout {

    public CustomizedDrawerLayout(Context context) {
        super(context);
    }

    public CustomizedDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
