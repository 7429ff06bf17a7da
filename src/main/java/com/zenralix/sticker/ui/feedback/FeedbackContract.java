/*
 * Pairs the feedback view, which shows loading, input and network errors and the submit result,
 * with the presenter that submits, cancels and releases.
 */
package com.zenralix.sticker.ui.feedback;

import com.zenralix.sticker.BaseView;

public class FeedbackContract {

    interface FeedbackView extends BaseView {

        void showEmptyError();

        void showNetworkError();

        void showSubmitSuccess();

        void showSubmitFailure();

        boolean isActive();

    }

    interface FeedbackPresenter {

        void submit(String desc, String contact);

        void release();

        void cancelLoading();
    }
}
