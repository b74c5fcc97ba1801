/*
 * Activity base that keeps at most one progress dialog: showing a new one first dismisses any open
 * dialog, and dismissing clears the reference, so repeated dismiss calls do nothing.
 */
package com.ixnotec.powershare;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * This is a base activity class which can execute common tasks in one place like
 * showing and hiding a loading dialog etc with sub activities overriding this class
 *
 */
public class BaseActivity extends Activity {

    private ProgressDialog mProgressDialog;

   public void showProgressDialogWithText(String text) {

	   dismissProgressDialog();

       mProgressDialog = ProgressDialog.show(this, null, text);
   }

   public void dismissProgressDialog() {
       if ((mProgressDialog != null)){
           mProgressDialog.dismiss();
           mProgressDialog = null;
       }
   }

}
