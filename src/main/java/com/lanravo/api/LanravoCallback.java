/*
 * Adapts Retrofit's two-argument callback to the one-argument success and failure methods that
 * subclasses implement. On success the raw Response is dropped; on failure the error is wrapped
 * before being passed on.
 */
package com.lanravo.api;

import android.content.Context;
import android.widget.Toast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * A Retrofit callback that hands on only the body, and a failure as the SDK's own error. Unless
 * told otherwise it also shows the error message as a toast.
 */
public abstract class LanravoCallback<T> implements Callback<T> {

    private final Context mContext;
    private final boolean mShowError;

    public LanravoCallback(Context context) {
        this(context, true);
    }

    public LanravoCallback(Context context, boolean showError) {
        mContext = context;
        mShowError = showError;
    }

    public abstract void success(T result);

    public abstract void failure(SkillzError error);

    @Override
    public void success(T result, Response response) {
        success(result);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        SkillzError error = new SkillzError(retrofitError);
        // The toast needs both the flag and a context; with a null context it is skipped silently.
        if (mShowError && mContext != null) {
            Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Called after the toast, whether or not one was shown.
        failure(error);
    }
}
