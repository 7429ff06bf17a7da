package com.zenralix.sticker;

import android.content.Context;

import com.zenralix.sticker.utility.CompatUtils;

import java.lang.ref.WeakReference;

/**
 * view is set by attachView, which rejects null. detachView clears view, loaderManager and contextRef,
 * so all are null afterwards.
 */
public abstract class BasePresenter<T> {
    public T view;
    public android.support.v4.app.LoaderManager loaderManager;
    public WeakReference<Context> contextRef;

    public void attachView(T mvpView) {
        view = CompatUtils.checkNotNull(mvpView, "A view can not be null");
    }

    public void detachView() {
        view = null;
        loaderManager = null;
        contextRef = null;
    }
}
