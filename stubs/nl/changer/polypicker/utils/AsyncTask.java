/*
 * Stand-in for the image picker library's AsyncTask: the work runs off the UI thread and the
 * result comes back on it, as android.os.AsyncTask does.
 */
package nl.changer.polypicker.utils;

public abstract class AsyncTask<Params, Progress, Result>
        extends android.os.AsyncTask<Params, Progress, Result> {
}
