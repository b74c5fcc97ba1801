/*
 * Callback contract through which the network tasks hand their result object back to a screen.
 */
package com.ixnotec.powershare.api;

public interface IAsyncTaskListener {

	public void onCompleted(Object result);

	public void onStarted();

}
