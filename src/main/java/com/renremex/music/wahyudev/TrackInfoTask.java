/*
 * Frames every metadata read as one AsyncTask. A subclass supplies readInfo, and the base runs it
 * on the background thread and maps its exceptions to an error id. Back on the main thread it
 * passes the result, the id or a cancellation to the Callback. Only the first execute argument is
 * read.
 */
package com.renremex.music.wahyudev;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads track metadata off the main thread and reports it to a Callback on the main thread.
 * Subclasses read one kind of source; a null result or a failed read ends in onError.
 *
 * @param <Params> the source read: a URL string or an AssetFileDescriptor
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {
    /**
     * The source could not be read.
     */
    public static final int ERROR_READ = 1;
    /**
     * The source was read but holds no metadata in the expected form.
     */
    public static final int ERROR_FORMAT = 2;

    public interface Callback {
        void onSuccess(ShoutcastInfo info);

        void onError(int errorId);

        void onCancel();
    }

    private final Callback callback;
    /**
     * Written on the background thread and read in onPostExecute on the main thread, hence
     * volatile; the ERROR_READ start value also covers a readInfo that returns null without
     * throwing.
     */
    private volatile int errorId = ERROR_READ;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * Reads the metadata of the source, on a background thread.
     *
     * @throws IOException              when the source can't be read
     * @throws IllegalArgumentException when the source has an unexpected form
     */
    protected abstract ShoutcastInfo readInfo(Params source) throws IOException;

    @SafeVarargs
    @Override
    protected final ShoutcastInfo doInBackground(Params... params) {
        try {
            return readInfo(params[0]);
        } catch (IOException e) {
            errorId = ERROR_READ;
        } catch (IllegalArgumentException e) {
            errorId = ERROR_FORMAT;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // With no callback the result is dropped.
        if (callback != null) {
            if (info != null) {
                callback.onSuccess(info);
            } else {
                callback.onError(errorId);
            }
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute once cancel() has been called, so a cancelled
     * task never reports success or error.
     */
    @Override
    protected void onCancelled(ShoutcastInfo info) {
        if (callback != null) {
            callback.onCancel();
        }
    }
}
