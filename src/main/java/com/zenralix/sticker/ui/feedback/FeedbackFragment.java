/*
 * Feedback form with a description field, an optional contact field, a submit button and two ways
 * to reach the QQ group. It gets its presenter from the hosting activity, which must implement
 * FeedbackHost, and passes both fields to presenter.submit from the button or the keyboard send
 * action. The presenter calls back through the FeedbackView methods to show a progress dialog,
 * error toasts and the result, and success closes the activity after a short delay. Closing the
 * progress dialog in any way tells the presenter to cancel the load, and onDetach releases the
 * presenter and the dialog.
 */
package com.zenralix.sticker.ui.feedback;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenralix.sticker.R;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.utility.PackageUtils;

public class FeedbackFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, FeedbackContract.FeedbackView {

    private EditText descriptionInput;
    private EditText contactInput;
    private TextView copyHint;
    private TextView qqGroupView;
    private Button submitButton;
    /**
     * Obtained once from host in onCreateView and released in onDetach.
     */
    private FeedbackContract.FeedbackPresenter presenter;
    /**
     * The attached activity, cast in onAttach; null after onDetach.
     */
    private FeedbackHost host;
    /**
     * Created lazily by showLoading and set back to null when hidden or on detach.
     */
    private ProgressDialog progressDialog;


    /**
     * The bundle may be null; it goes straight to setArguments.
     */
    public static FeedbackFragment newInstance(Bundle bundle) {
        FeedbackFragment fragment = new FeedbackFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the activity does not implement FeedbackHost.
        this.host = (FeedbackHost) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The presenter outlives view re-creation, so it is requested only the first time.
        if (presenter == null) {
            presenter = host.createPresenter(this);
        }
        View view = inflater.inflate(R.layout.frag_feedback, null);
        descriptionInput = (EditText) view.findViewById(R.id.feedback_description_input);
        contactInput = (EditText) view.findViewById(R.id.feedback_contact_input);
        copyHint = (TextView) view.findViewById(R.id.feedback_copy_hint);
        qqGroupView = (TextView) view.findViewById(R.id.feedback_copy_qq_group);
        String groupNumber = getString(R.string.qq_group_number);
        String resourceString = getString(R.string.input_feedback_group) + groupNumber;
        SpannableString ss = new SpannableString(resourceString);
        UnderlineSpan us = new UnderlineSpan();
        // Underlines and colors only the trailing group number: with a prefix of 6 characters and
        // a number of 9, both spans cover indexes 6 to 15.
        ss.setSpan(us, resourceString.length() - groupNumber.length(), resourceString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan color = new ForegroundColorSpan(Color.parseColor("#007dfc"));
        ss.setSpan(color, resourceString.length() - groupNumber.length(), resourceString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        qqGroupView.setText(ss);
        qqGroupView.setOnClickListener(this);
        String num = getString(R.string.qq_group_number);
        copyHint.setText(getString(R.string.qq_group_tip, num));
        copyHint.setOnClickListener(this);
        contactInput.setOnEditorActionListener(this);
        submitButton = (Button) view.findViewById(R.id.feedback_submit);
        submitButton.setOnClickListener(this);

        // The hint array needs at least one entry; only the first is used.
        String[] tips = getResources().getStringArray(R.array.feedback_description_hint);
        descriptionInput.setHint(tips[0]);
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        if (presenter != null) {
            presenter.release();
        }
        presenter = null;
        host = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Only the description counts; text typed into the contact field alone does not trigger the
     * exit prompt.
     */
    public boolean hasInput() {
        Editable text = descriptionInput.getText();
        if (text == null || text.length() <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The send key on the contact field submits like the button; other editor actions return
        // false and are left to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            presenter.submit(descriptionInput.getText().toString(), contactInput.getText().toString());
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == submitButton) {
            if (presenter != null) {
                presenter.submit(descriptionInput.getText().toString(), contactInput.getText().toString());
            }
        } else if (v == copyHint) {
            // Copies the group number and confirms with a toast, with no check for QQ.
            ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(getString(R.string.qq_group_number));
            Toast.makeText(getActivity(), R.string.copy_success, Toast.LENGTH_SHORT).show();
        } else if (v == qqGroupView) {
            // With QQ installed the group page opens through openQqApp; otherwise the number is
            // copied just as the copy hint does, and a different stats event is reported.
            if (PackageUtils.isPackageInstalled("com.tencent.mobileqq")) {
                StatsReporter.reportEvent("event_click_feedback_tap_add_qq_group");
                openQqApp(getResources().getString(R.string.qq_group_num));
            } else {
                ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(getString(R.string.qq_group_number));
                Toast.makeText(getActivity(), R.string.copy_success, Toast.LENGTH_SHORT).show();
                StatsReporter.reportEvent("event_click_feedback_copy_qq_group");
            }
        }
    }

    @Override
    public void showLoading() {
        // Reuses a held dialog, so repeated calls show one dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.loading));
            // Being cancelable lets the user close it with back, and the dismiss listener then
            // destroys the loader, so no result is shown for that submission.
            progressDialog.setCancelable(true);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (presenter != null) {
                        //dialog 消失时取消加载
                        presenter.cancelLoading();
                    }
                }
            });
            progressDialog.show();
        } else {
            progressDialog.show();
        }
    }

    @Override
    public void hideLoading() {
        // Dismissing here also fires the dismiss listener, so cancelLoading runs after each
        // finished submission as well.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void showEmptyError() {
        Toast.makeText(getActivity(), R.string.feedback_null, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showNetworkError() {
        Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showSubmitSuccess() {
        Toast.makeText(getActivity(), R.string.feedback_success, Toast.LENGTH_LONG).show();
        // Finishes the activity 500 ms later, posted through the button so it runs on the UI
        // thread, unless the fragment has left its activity by then.
        submitButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }, 500);
    }

    @Override
    public void showSubmitFailure() {
        Toast.makeText(getActivity(), R.string.feedback_failure, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean isActive() {
        // Lets the presenter skip UI calls once the fragment has left its activity.
        return isAdded();
    }


    /**
     * Implemented by the hosting activity so the fragment can get a presenter bound to itself.
     */
    public interface FeedbackHost {
        FeedbackPresenterImpl createPresenter(FeedbackContract.FeedbackView view);
    }

    // Opens QQ's join-group page for the given group key; returns false if it cannot be started
    public boolean openQqApp(String key) {
        // The key is appended to the end of the URI; any exception from startActivity, such as no
        // app handling the scheme, becomes false.
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
