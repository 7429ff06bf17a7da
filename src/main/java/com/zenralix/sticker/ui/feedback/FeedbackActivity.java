/*
 * Hosts the feedback screen: the container shows a FeedbackFragment, and this activity builds the
 * one FeedbackPresenterImpl that fragment uses, either in onCreate or when the fragment asks
 * through FeedbackHost. The presenter is bound to the support loader manager and a weak reference
 * to the application context. Pressing back while the description field holds text asks for
 * confirmation before leaving; otherwise back behaves normally.
 */
package com.zenralix.sticker.ui.feedback;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.zenralix.sticker.R;
import com.zenralix.sticker.base.LBEContainerActivity;
import com.zenralix.sticker.widgets.LbeTipDialog;

import java.lang.ref.WeakReference;

/**
 * FIXME 不将Fragment与Presenter相互持有，应该给Presenter设计监听器
 */
public class FeedbackActivity extends LBEContainerActivity implements FeedbackFragment.FeedbackHost {

    /**
     * Shared between onCreate and createPresenter, and dropped in onDestroy.
     */
    private FeedbackPresenterImpl presenter;

    @Override
    protected Fragment createFragment() {
        return FeedbackFragment.newInstance(null);
    }

    @Override
    protected String getToolbarTitle() {
        return getResources().getString(R.string.input_feedback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fra = getContentFragment();
        // A content fragment of another type gets no presenter here; createPresenter can still
        // make one later.
        if (fra != null && fra instanceof FeedbackFragment) {
            presenter = new FeedbackPresenterImpl(getSupportLoaderManager(), (FeedbackFragment) fra, new WeakReference<>(getApplicationContext()));
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fra = getContentFragment();
        if (fra != null && fra instanceof FeedbackFragment) {
            //如果已输入反馈问题才提示拦截
            if (((FeedbackFragment) fra).hasInput()) {
                // The negative button carries the OK label and leaves the screen, while the
                // positive one carries Cancel and only closes the dialog. Touch outside and back
                // can't dismiss it, so one of the buttons must be chosen.
                new LbeTipDialog(this).setContent(getString(R.string.feedback_exit_tip))
                        .setNegativeText(getString(android.R.string.ok))
                        .setPositiveText(getString(android.R.string.cancel))
                        .setCanceledOnTouchOutside(false)
                        .setCancelable(false)
                        .setOnDialogClickListener(new LbeTipDialog.OnDialogClickListener() {
                            @Override
                            public void onPositiveClick(DialogInterface dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegativeClick(DialogInterface dialog) {
                                dialog.dismiss();
                                finish();
                            }

                            @Override
                            public boolean onKey2(DialogInterface dialog, KeyEvent event) {
                                return false;
                            }
                        })
                        .show();

                // Back is consumed here; the activity finishes only from the dialog.
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter = null;
    }

    @Override
    public FeedbackPresenterImpl createPresenter(FeedbackContract.FeedbackView view) {
        // Returns the presenter made in onCreate when there is one, so the fragment and the
        // activity share one instance.
        if (presenter == null) {
            presenter = new FeedbackPresenterImpl(getSupportLoaderManager(), view, new WeakReference<>(getApplicationContext()));
        }
        return presenter;
    }
}
