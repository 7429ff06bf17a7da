/*
 * Home screen: sets up the toolbar with a logo and the sticker square list fed by TopicLoader,
 * then on each creation runs one-time device reporting, starts the upgrade and condition-access
 * services, requests installs through AppInstallManager for listed apps already on the device, and
 * counts launches in PrefsStore. A launcher can pass a ResultReceiver that is signalled once the
 * screen resumes. Back presses are counted persistently; the second one ever shows a dialog that
 * copies a key to the clipboard and offers to open WeChat, and closing that dialog finishes the
 * activity unless its close button was used.
 */
package com.zenralix.sticker.ui.home;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.IconLoader;
import com.zenralix.sticker.ProcessNameResolver;
import com.zenralix.sticker.R;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.StickerFileManager;
import com.zenralix.sticker.base.LBEActivity;
import com.zenralix.sticker.data.model.TopicInfo;
import com.zenralix.sticker.install.AppInstallManager;
import com.zenralix.sticker.install.InstalledPackage;
import com.zenralix.sticker.service.ConditionAccessService;
import com.zenralix.sticker.ui.sticker.square.SquareAdapter;
import com.zenralix.sticker.ui.sticker.square.TopicLoader;
import com.zenralix.sticker.ui.upgrade.UpgradeIntentService;
import com.zenralix.sticker.utility.MemoryUtils;
import com.zenralix.sticker.utility.PackageUtils;
import com.zenralix.sticker.utility.PrefsStore;
import com.zenralix.sticker.widgets.LbeTipDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class HomeActivity extends LBEActivity {

    public static String extraTab = "extra_tab";
    /**
     * Both constants take extraTab's value when the class loads, so they and extraTab name the
     * same extra key.
     */
    public static final String EXTRA_TAB_INDEX = extraTab;
    public static final String EXTRA_PAGE = extraTab;
    private Toolbar toolbar;
    private SquareAdapter squareAdapter;
    /**
     * Decides whether the exit dialog's dismissal also finishes the activity; the close button
     * clears it for one dismissal and onDismiss sets it back.
     */
    private boolean finishOnDismiss = true;

    @Override
    protected void onCreate(Bundle args) {
        super.onCreate(args);
        setContentView(R.layout.activity_homepage);
        toolbar = (Toolbar) findViewById(R.id.home_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(true);
        }
        if (toolbar != null) {
            toolbar.setLogo(R.drawable.icon);
        }
        initSquare();

        checkX86Tips();
        startUpgradeService();
        startConditionAccessService();
        recordLocalInstalls();
        StickerFileManager.initDirectories(getApplicationContext());
        
        // The counter persists across launches; each onCreate, including re-creation, adds one.
        int count = PrefsStore.getInstance().getInt("homepage_launch_count");
        PrefsStore.getInstance().putInt("homepage_launch_count", ++count);
    }

    /**
     * The page: the sticker square, one row per topic from TopicLoader, or the empty text when
     * there are none.
     */
    private void initSquare() {
        final RecyclerView squareList = (RecyclerView) findViewById(R.id.square_list);
        final View emptyView = findViewById(R.id.square_empty);
        squareList.setLayoutManager(new LinearLayoutManager(this));
        squareAdapter = new SquareAdapter(this);
        squareList.setAdapter(squareAdapter);
        // Loader id 0; initLoader reuses an existing loader with that id, so re-creation keeps the
        // loaded topics instead of starting over.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<TopicInfo>() {
            @Override
            public Loader<TopicInfo> onCreateLoader(int id, Bundle bundle) {
                return new TopicLoader(HomeActivity.this);
            }

            @Override
            public void onLoadFinished(Loader<TopicInfo> loader, TopicInfo topicInfo) {
                squareAdapter.setTopicInfo(topicInfo);
                // An empty topic list shows the empty text; the adapter still receives the
                // TopicInfo.
                emptyView.setVisibility(topicInfo.getTopics().isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onLoaderReset(Loader<TopicInfo> loader) {
            }
        });
    }

    private void checkX86Tips() {
        // Runs only while the ProcessNameResolver flag is off and the preference has not been set;
        // the preference is written before reporting, so later launches skip the report.
        if (!ProcessNameResolver.isFlagEnabled() && !PrefsStore.getInstance().getBoolean("has_show_x86_tips_dialog")) {
            PrefsStore.getInstance().putBoolean("has_show_x86_tips_dialog", true);
            reportX86Device();
        }
    }

    private void startUpgradeService() {
        Intent intent = new Intent(this, UpgradeIntentService.class);
        // Any exception from starting the service is printed and ignored so onCreate carries on.
        try {
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startConditionAccessService() {
        // Only runtime exceptions are caught, and they are dropped.
        try {
            startService(new Intent(this, ConditionAccessService.class));
        } catch (RuntimeException ignored) {
        }
    }

    public void reportX86Device() {
        StatsReporter.reportDeviceX86();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, so a start callback in the intent is sent each time the activity
        // comes back to the front.
        handleStartCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        toolbar = null;
        if (squareAdapter != null) {
            squareAdapter.releaseViews();
        }
        DAApp.getInstance().releaseMemory();
        MemoryUtils.clearInputMethodViews(this);
    }

    private void handleStartCallback() {
        ResultReceiver callback = getIntent().getParcelableExtra("start_callback");
        if (null != callback) {
            // Disables the transition animation, then tells the caller, with result code 0 and no
            // data, that the home screen is up.
            overridePendingTransition(0, 0);
            callback.send(0, null);
        }
    }

    private List<InstalledPackage> toInstalledPackages(List<String> packageNames) {
        List<InstalledPackage> installedPackages = new ArrayList<>(packageNames.size());
        for (String packageName : packageNames) {
            InstalledPackage installedPackage = new InstalledPackage(this, packageName);
            installedPackages.add(installedPackage);
        }
        return installedPackages;
    }

    /**
     * For each listed package installed on the device but not in the container, requests an
     * install and reports success when requestInstall returns 0. Packages without package info, or
     * disabled ones, are skipped and not reported.
     */
    private void recordLocalInstalls() {
        List<String> installedPackages = filterInstalledPackages(this);
        // Returns early so no InstalledPackage objects are built when nothing qualifies.
        if (installedPackages.size() == 0) {
            return;
        }
        for (InstalledPackage pkg : toInstalledPackages(installedPackages)) {
            if (pkg.getPackageInfo() != null && pkg.isEnabled()) {
                boolean success = AppInstallManager.getInstance().requestInstall(pkg.getPackageInfo().packageName, null, 0) == 0;
                StatsReporter.reportInstall(pkg.getPackageInfo().packageName, success, "installTypeLocal");
            }
        }
    }

    private List<String> filterInstalledPackages(Context context) {
        List<String> validPackageNameList = new ArrayList<>();
        Collections.addAll(validPackageNameList, context.getResources().getStringArray(R.array.valid_packages));
        Iterator<String> iterator = validPackageNameList.iterator();
        while (iterator.hasNext()) {
            String pkg = iterator.next();
            // Example: with valid_packages listing a, b and c, where a is installed on the device,
            // b is not and c is already in the container, the result is [a].
            if (!PackageUtils.isPackageInstalled(pkg) || PackageUtils.isInstalledInContainer(pkg)) {
                iterator.remove();
            }
        }
        return validPackageNameList;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The count is stored, not per session: the first back press ever goes to default
            // handling, the second shows the dialog and is consumed, and every later one takes
            // default handling again.
            int onBackPressCount = PrefsStore.getInstance().getInt("home_on_back_pressed_count");
            PrefsStore.getInstance().putInt("home_on_back_pressed_count", ++onBackPressCount);
            if (onBackPressCount == 2) {
                showExitTipDialog();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showExitTipDialog() {
        StatsReporter.reportShowHomeWechatGuide();
        // The key is copied when the dialog is built, before the user chooses anything.
        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        String wechatKey = getString(R.string.pc_tools_key);
        clip.setPrimaryClip(ClipData.newPlainText(null, wechatKey));
        final LbeTipDialog tipDialog = new LbeTipDialog(this);
        String tipHint = getString(R.string.home_recharge_tip);
        // The key text must occur in tipHint; otherwise keyPos is -1 and setSpan rejects the
        // negative start.
        int keyPos = tipHint.indexOf(getString(R.string.home_recharge_key));
        SpannableString content = new SpannableString(tipHint);
        ForegroundColorSpan keySpan = new ForegroundColorSpan(
                IconLoader.getColor(getResources(), R.color.theme_yellow, null));
        content.setSpan(keySpan,
                keyPos, keyPos + getString(R.string.home_recharge_key).length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipDialog.setIcon(R.drawable.ic_launcher)
                .setContent(getString(R.string.home_recharge_title))
                .setMessage(content)
                .setNegativeText(getString(R.string.to_chat_wechat))
                .setOnDialogClickListener(new LbeTipDialog.OnDialogClickListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog) {
                        StatsReporter.reportClickHomeWechatGuide();
                        dialog.dismiss();
                        // Launches WeChat's main activity in a new task, and a missing app becomes
                        // a toast. The dialog is already dismissed, so this activity finishes too.
                        try {
                            Intent intent = new Intent();
                            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setComponent(cmp);
                            startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {
                            Toast.makeText(HomeActivity.this, R.string.opening_wechat_failed, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public boolean onKey2(DialogInterface dialog, KeyEvent event) {
                        // Reports only the back key's down event and returns false so the dialog
                        // still handles the key.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                            StatsReporter.reportBackHomeWechatGuide();
                        }
                        return false;
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal, from either button or back, finishes this activity unless the
                // close button cleared the flag; the flag is then reset for the next dialog.
                if (finishOnDismiss) {
                    finish();
                }
                finishOnDismiss = true;
            }
        }).setCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before dismiss so the dismiss listener leaves the activity open.
                finishOnDismiss = false;
                tipDialog.dismiss();
                StatsReporter.reportCloseHomeWechatGuide();
            }
        }).show();

    }

}
