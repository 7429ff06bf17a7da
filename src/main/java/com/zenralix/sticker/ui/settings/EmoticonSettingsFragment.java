/*
 * Keeps two checkbox preferences, one for the drop-down float window and one for the accessibility
 * service, in step with their PrefsStore flags and the live permission state. Turning a switch on
 * without the needed permission shows a TipDialog and saves nothing. The dialog's grant button
 * sends the user to system settings and sets a request flag, and onResume reads that flag to
 * recheck the permission and store the outcome. Cancel restores the checkbox from the stored or
 * live state. Turning the float switch off also unchecks the accessibility box and marks the
 * service not ready.
 */
package com.zenralix.sticker.ui.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenralix.sticker.AccessibilityUtils;
import com.zenralix.sticker.BasePreferenceFragment;
import com.zenralix.sticker.R;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.service.LBEAccessibilityService;
import com.zenralix.sticker.ui.sticker.suspended.SuspendedFloatWindow;
import com.zenralix.sticker.ui.sticker.suspended.SuspendedManager;
import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.utility.PackageUtils;
import com.zenralix.sticker.utility.PrefsStore;
import com.zenralix.sticker.widgets.dialog.TipDialog;

public class EmoticonSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Set when the user taps grant in the overlay dialog, so the next onResume knows to recheck
     * the overlay permission; onResume clears it so the recheck runs once per request.
     */
    private boolean floatGrantRequested = false;
    /**
     * Same role as floatGrantRequested, but for the accessibility grant dialog and its recheck in
     * onResume.
     */
    private boolean accessibilityGrantRequested = false;
    private CheckBoxPreference floatWindowSwitcher;
    private CheckBoxPreference accessibilitySwitcher;
    /**
     * Holds the last dialog built by showGrantDialog; each new dialog replaces the reference, and
     * the button listeners and onDestroy dismiss whichever dialog is held.
     */
    private TipDialog grantDialog;
    /**
     * Serves both buttons of the overlay grant dialog, telling them apart by view id.
     */
    View.OnClickListener floatGrantClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_grant:
                    floatGrantRequested = true;
                    StatsReporter.reportLaunchSource("event_click_to_grant",
                                                     "emoticon_management");
                    // The returned boolean is not used here; the permission is read again in
                    // onResume once floatGrantRequested brings control back.
                    PackageUtils.checkOverlayPermission(getActivity());
                    if (grantDialog != null) {
                        grantDialog.dismiss();
                    }
                    break;
                case R.id.btn_cancel:
                    // onPreferenceChange returned true when the dialog opened, so the box shows
                    // checked although nothing was saved; cancel resets it to the stored flag to
                    // undo that.
                    boolean floatSwitchStatus = PrefsStore.getInstance()
                            .getBoolean("is_enable_drop_down_emotion");
                    updateFloatSwitch(floatSwitchStatus);
                    StatsReporter.reportLaunchSource("event_click_to_cancel",
                                                     "emoticon_management");
                    if (grantDialog != null) {
                        grantDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Serves both buttons of the accessibility grant dialog, telling them apart by view id.
     */
    View.OnClickListener accessibilityGrantClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_grant:
                    accessibilityGrantRequested = true;
                    StatsReporter.reportLaunchSource("event_click_to_grant_accessibility",
                                                     "emoticon_management");
                    AccessibilityUtils.openSettings(getContext());
                    if (grantDialog != null) {
                        grantDialog.dismiss();
                    }
                    break;
                case R.id.btn_cancel:
                    // Cancel resets the box from the live system state rather than the stored
                    // flag, undoing the checked state that onPreferenceChange let through.
                    boolean accessibilitySwitchStatus = AccessibilityUtils
                            .isAccessibilityEnabled(getContext());
                    updateAccessibilitySwitch(accessibilitySwitchStatus);
                    StatsReporter.reportLaunchSource("event_click_to_cancel_accessibility",
                                                     "emoticon_management");
                    if (grantDialog != null) {
                        grantDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public static EmoticonSettingsFragment newInstance(Bundle args) {
        EmoticonSettingsFragment fragment = new EmoticonSettingsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before findPreference, or both switches come back null;
        // every later access guards against null for that case.
        addPreferencesFromResource(R.xml.pref_emoticon_settings);
        floatWindowSwitcher = (CheckBoxPreference) findPreference("float_window_switcher");
        boolean floatSwitchStatus = PrefsStore.getInstance()
                .getBoolean("is_enable_drop_down_emotion");
        updateFloatSwitch(floatSwitchStatus);
        if (null != floatWindowSwitcher) {
            floatWindowSwitcher.setOnPreferenceChangeListener(this);
        }
        accessibilitySwitcher = (CheckBoxPreference) findPreference(
                "accessibility_service_switcher");
        // The box starts checked only when the service is enabled in system settings and the
        // stored flag is true; the non-short-circuit & evaluates both sides. Example: service
        // enabled but flag false gives false.
        boolean accessibilitySwitchStatus = AccessibilityUtils
                .isAccessibilityEnabled(getContext()) & PrefsStore.getInstance()
                .getBoolean("accessibility_service_switcher");
        updateAccessibilitySwitch(accessibilitySwitchStatus);
        if (null != accessibilitySwitcher) {
            accessibilitySwitcher.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only after the grant button sent the user to the overlay settings; an ordinary
        // resume leaves the switch alone.
        if (floatGrantRequested) {
            floatGrantRequested = false;
            // Starts from the stored flag, so if the permission is still missing the box falls
            // back to its stored value. If the overlay is now allowed or the float window reports
            // available, the flag is stored true, the window is shown and the enable is reported.
            boolean newCheckedStatus = PrefsStore.getInstance()
                    .getBoolean("is_enable_drop_down_emotion");
            if (PackageUtils.checkOverlayPermission(getContext())
                || SuspendedFloatWindow.getInstance().isAvailable()) {
                newCheckedStatus = true;
                PrefsStore.getInstance().putBoolean("is_enable_drop_down_emotion", true);
                SuspendedManager.getInstance().showFloatWindow();
                StatsReporter.reportEnable("event_drop_down_emotion_list", true);
            }
            updateFloatSwitch(newCheckedStatus);
        }

        if (accessibilityGrantRequested) {
            accessibilityGrantRequested = false;
            // Unlike the float case, the stored flag is written either way and becomes exactly
            // what the system reports, true or false.
            boolean newCheckedStatus = AccessibilityUtils.isAccessibilityEnabled(getContext());
            if (newCheckedStatus) {
                StatsReporter.reportEnable("event_accessibility", true);
            }
            PrefsStore.getInstance().putBoolean("accessibility_service_switcher",
                                                newCheckedStatus);
            updateAccessibilitySwitch(newCheckedStatus);
        }
    }

    /**
     * Only sets the checkbox and leaves the stored flag untouched; setChecked called from code
     * does not go through onPreferenceChange.
     */
    private void updateFloatSwitch(boolean floatSwitchStatus) {
        if (null != floatWindowSwitcher) {
            floatWindowSwitcher.setChecked(floatSwitchStatus);
        }
    }

    private void updateAccessibilitySwitch(boolean accessibilitySwitchStatus) {
        if (null != accessibilitySwitcher) {
            accessibilitySwitcher.setChecked(accessibilitySwitchStatus);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a grant dialog that is still showing so it does not outlive the fragment.
        if (grantDialog != null) {
            grantDialog.dismiss();
        }
    }

    /**
     * Matches by key. Returning true lets the checkbox take the new value even when the handler
     * only opened a grant dialog, which the dialog's cancel path undoes. A key of any other
     * preference returns false and the change is rejected.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (null != floatWindowSwitcher && preference.getKey()
                .equals(floatWindowSwitcher.getKey())) {
            onFloatWindowToggled((Boolean) newValue);
            return true;
        }
        if (null != accessibilitySwitcher && preference.getKey()
                .equals(accessibilitySwitcher.getKey())) {
            onAccessibilityToggled((Boolean) newValue);
            return true;
        }
        return false;
    }

    /**
     * Turning on with neither overlay permission nor an available float window opens the grant
     * dialog and saves nothing; every other case, including every turn-off, stores the value and
     * applies it.
     */
    private void onFloatWindowToggled(boolean newValue) {
        if (newValue && !PackageUtils.checkOverlayPermission(getContext())
            && !SuspendedFloatWindow.getInstance().isAvailable()) {
            View grantView = createFloatGrantView();
            showGrantDialog(grantView, floatGrantClickListener,
                            "event_show_grant_dialog");
        } else {
            PrefsStore.getInstance().putBoolean("is_enable_drop_down_emotion", newValue);
            // Only a toast; the switch still turns on without notification permission.
            if (newValue && !DensityUtils.isNotificationEnabled(getContext())) {
                Toast.makeText(getContext(), R.string.no_noti_permission, Toast.LENGTH_SHORT).show();
            }
            LBEAccessibilityService accessibilityService = LBEAccessibilityService.getInstance();
            if (!newValue) {
                // Turning off docks the window, marks the service not ready and unchecks the
                // accessibility box, but leaves the stored accessibility flag as it was.
                SuspendedManager.getInstance().dockFloatWindow();
                if (null != accessibilityService) {
                    accessibilityService.setReady(false);
                }
                updateAccessibilitySwitch(false);
            } else {
                SuspendedManager.getInstance().showFloatWindow();
                if (null != accessibilityService) {
                    // Turning on restores the service's ready state from the stored accessibility
                    // flag rather than forcing it to true.
                    accessibilityService.setReady(PrefsStore.getInstance()
                                                          .getBoolean("accessibility_service_switcher"));
                }
            }
            StatsReporter.reportEnable("event_drop_down_emotion_list", newValue);
        }
    }

    /**
     * Turning on needs the service enabled in system settings, otherwise the grant dialog opens.
     * In every other case the stored flag and the running service's ready state follow newValue.
     * getInstance may return null when the service is not running, so each use is guarded.
     */
    private void onAccessibilityToggled(boolean newValue) {
        if (newValue && !AccessibilityUtils.isAccessibilityEnabled(getContext())) {
            View grantView = createAccessibilityGrantView();
            showGrantDialog(grantView, accessibilityGrantClickListener,
                            "event_show_accessibility_grant_dialog");
        } else {
            LBEAccessibilityService accessibilityService = LBEAccessibilityService.getInstance();
            if (!newValue) {
                PrefsStore.getInstance().putBoolean("accessibility_service_switcher",
                                                    false);
                if (null != accessibilityService) {
                    accessibilityService.setReady(false);
                }
            } else {
                PrefsStore.getInstance().putBoolean("accessibility_service_switcher",
                                                    true);
                if (null != accessibilityService) {
                    accessibilityService.setReady(true);
                }
            }
            StatsReporter.reportEnable("event_accessibility", newValue);
        }
    }

    /**
     * Keeps the layout's own tip text unless the screen is small, where the tip is replaced with
     * sticker_grant_tip_with_suspended_window.
     */
    private View createFloatGrantView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View grantView = inflater.inflate(R.layout.layout_grant, null);
        if (DensityUtils.isSmallScreen()) {
            TextView grantTip = (TextView) grantView.findViewById(R.id.tv_grant_tip);
            if (null != grantTip) {
                grantTip.setText(getString(R.string.sticker_grant_tip_with_suspended_window));
            }
        }
        return grantView;
    }

    /**
     * Same layout as the float dialog, with the tip always replaced by the accessibility string.
     */
    private View createAccessibilityGrantView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View grantView = inflater.inflate(R.layout.layout_grant, null);
        TextView grantTip = (TextView) grantView.findViewById(R.id.tv_grant_tip);
        if (null != grantTip) {
            grantTip.setText(getString(R.string.sticker_grant_tip_for_accessibility));
        }
        return grantView;
    }

    /**
     * One listener serves both buttons and tells them apart by id, so the layout must contain
     * btn_grant and btn_cancel or setOnClickListener throws. The new dialog replaces grantDialog
     * without dismissing any earlier one.
     */
    private void showGrantDialog(View grantView, View.OnClickListener clickListener, String event) {
        TipDialog.Builder dialogBuilder = new TipDialog.Builder(getContext()).setView(grantView);
        Button grantButton = (Button) grantView.findViewById(R.id.btn_grant);
        Button cancelButton = (Button) grantView.findViewById(R.id.btn_cancel);
        grantButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        grantDialog = dialogBuilder.create();
        // swallow the back key so the dialog can only be closed via its buttons
        grantDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returns true only for the first down event of the back key; up events, repeats
                // and other keys return false and get default handling.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                       && event.getAction() == KeyEvent.ACTION_DOWN;
            }
        });
        grantDialog.show();
        StatsReporter.reportLaunchSource(event, "emoticon_management");
    }
}
