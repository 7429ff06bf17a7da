/*
 * Validates the description, starts loader 1 to send the feedback, and reports the outcome to the
 * view. The input is stored in fields before the loader starts because onCreateLoader reads them.
 * The fragment's dismiss handling destroys loader 1 whenever the progress dialog closes, so each
 * later submit builds a new FeedbackLoader with the current text.
 */
package com.zenralix.sticker.ui.feedback;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.zenralix.sticker.BasePresenter;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.UpdateResponse;
import com.zenralix.sticker.utility.CompatUtils;
import com.zenralix.sticker.utility.DensityUtils;

import java.lang.ref.WeakReference;

public class FeedbackPresenterImpl extends BasePresenter<FeedbackContract.FeedbackView>
        implements LoaderManager.LoaderCallbacks<UpdateResponse.FeedbackResult>, FeedbackContract.FeedbackPresenter {

    private String content = null;
    private String contact = null;

    private FeedbackLoader loader = null;

    public FeedbackPresenterImpl(LoaderManager loaderManager, FeedbackContract.FeedbackView view, WeakReference<Context> weakContext) {
        super.attachView(view);
        // Both arguments must be non-null; checkNotNull rejects null ones.
        this.contextRef = CompatUtils.checkNotNull(weakContext, "A weakContext can not be null");
        this.loaderManager = CompatUtils.checkNotNull(loaderManager, "Loader manager can not be null");
    }

    @Override
    public void submit(String content, String contact) {
        // Validation runs only with a view present and reports its own errors; the contact text is
        // never checked and may be empty.
        if (view != null && validateInput(content) && contextRef.get() != null) {
            this.content = content;
            this.contact = contact;
            view.showLoading();
            // forceLoad is needed because FeedbackLoader does not start itself when initialized.
            loaderManager.initLoader(1, null, this).forceLoad();
            StatsReporter.reportEvent("event_click_feedback_commit");
        }
    }

    @Override
    public void release() {
        cancelLoading();
        super.detachView();
    }

    @Override
    public void cancelLoading() {
        if (loaderManager != null) {
            loaderManager.destroyLoader(1);
        }
    }

    /**
     * A null or empty description fails first; the network check is skipped when the context has
     * been collected, and the input then passes.
     */
    private boolean validateInput(String input) {
        if (TextUtils.isEmpty(input)) {
            view.showEmptyError();
            return false;
        }
        if (contextRef.get() != null) {
            if (!DensityUtils.isNetworkAvailable(contextRef.get())) {
                view.showNetworkError();
                return false;
            }
        }
        return true;
    }

    @Override
    public Loader<UpdateResponse.FeedbackResult> onCreateLoader(int id, Bundle args) {
        // a fresh loader each time so a retry sends the current input
        if (contextRef.get() != null) {
            // Null fields become empty strings. If the context is gone, the previous loader,
            // possibly null, is returned.
            loader = new FeedbackLoader(contextRef.get(),
                    content != null ? content : "",
                    contact != null ? contact : "");
        }
        return loader;

    }

    @Override
    public void onLoadFinished(Loader<UpdateResponse.FeedbackResult> loader, UpdateResponse.FeedbackResult data) {
        // Only a non-null result with status 1 counts as success; a null result shows failure.
        if (view != null && view.isActive()) {
            view.hideLoading();
            if (data != null && data.status == 1) {
                view.showSubmitSuccess();
            } else {
                view.showSubmitFailure();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<UpdateResponse.FeedbackResult> loader) {

    }
}
