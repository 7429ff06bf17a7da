/*
 * Runs one feedback submission off the main thread: starts a log capture for this app's package,
 * bundles the captured logs with the description and contact text, and sends them through
 * FeedbackApi. The result reaches the presenter through the loader framework.
 */
package com.zenralix.sticker.ui.feedback;

import android.content.Context;
import android.os.ConditionVariable;
import android.support.v4.content.AsyncTaskLoader;

import com.zenralix.multidroid.service.PluginHub;
import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.FeedbackApi;
import com.zenralix.sticker.UpdateResponse;
import com.zenralix.sticker.model.FeedbackPkgItem;
import com.zenralix.sticker.utility.LogUtils;

public class FeedbackLoader extends AsyncTaskLoader<UpdateResponse.FeedbackResult> {

    private String content;
    private String contact;

    @Override
    public UpdateResponse.FeedbackResult loadInBackground() {
        return submitFeedback();
    }

    public FeedbackLoader(Context context, String content, String contact) {
        super(context);
        this.content = content;
        this.contact = contact;
    }

    public UpdateResponse.FeedbackResult submitFeedback() {
        FeedbackPkgItem feedback = new FeedbackPkgItem(getContext().getPackageName());
        // Opened by the log-capture callback, so the thread waits until capture reports back.
        final ConditionVariable cv = new ConditionVariable();
        feedback.captureLog("USER_FEEDBACK", new PluginHub.ObserverHolder() {

            @Override
            public void onPluginEvent(String pkg, int error) {
                LogUtils.logInfo("UserFeedbackLoader", "saveLogCallBack() pkg:%s  error:%d", pkg, error);
                PluginHub.getInstance(DAApp.getInstance()).addObserver(this);
                cv.open();
            }
        });
        // Waits at most 10000 ms; after a timeout the zip is read and sent in whatever state it
        // is.
        cv.block(10000);
        LogUtils.logInfo("UserFeedbackLoader", "release block----->");
        byte[] flatBuffer = feedback.readZipFileToBytes();
        UpdateResponse.FeedbackRequest requestParameters = FeedbackApi.createFeedbackRequest(getContext(), "USER_FEEDBACK", feedback.getPackageName(), content, contact, flatBuffer);
        UpdateResponse.FeedbackResult result = FeedbackApi.sendFeedback(getContext(), requestParameters);
        // Status 1 means accepted, and only then are the local log files deleted. A null result is
        // returned as is and shown as a failure by the presenter.
        if ((result != null) && (result.status ==1)) {
            LogUtils.logInfo("UserFeedbackLoader", "feedback success-->issuePackage:%s", feedback.getPackageName());
            feedback.deleteLogFiles();
        }
        return result;
    }
}
