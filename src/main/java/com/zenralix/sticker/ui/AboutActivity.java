/*
 * Shows the app name and installed version and links to the privacy policy and terms of service.
 * onCreate must set the layout and toolbar before initViews, because initViews looks up views in
 * that layout. A long press on the version text calls showDebugInfo and consumes the gesture. Taps
 * on the two link views go to onClick, which reports a stats event and opens the matching URL.
 */
package com.zenralix.sticker.ui;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.zenralix.sticker.R;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.ads.placement.PlacementManager;
import com.zenralix.sticker.base.LBEActivity;
import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.utility.PackageUtils;
import com.zenralix.sticker.utility.ViewUtils;

/**
 * 关于页面
 */
public class AboutActivity extends LBEActivity implements View.OnClickListener {
    private Toolbar toolbar;
    /**
     * The link views are kept as fields so that onClick can tell them apart by identity.
     */
    private TextView titleView, versionView, privacyPolicyView, termsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBarTitle(getString(R.string.title_about));

        initViews();
    }

    private void initViews() {
        // The installed package's versionName is formatted into the about_version_info string
        // below.
        PackageInfo info = PackageUtils.getPackageInfo(this, getPackageName(), 0);
        titleView = (TextView) findViewById(R.id.about_title);
        versionView = (TextView) findViewById(R.id.about_version);
        titleView.setText(R.string.app_name);
        versionView.setText(getString(R.string.about_version_info, info.versionName));
        versionView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDebugInfo();
                // Returning true consumes the long press, so no click is also delivered.
                return true;
            }
        });
        privacyPolicyView = (TextView) findViewById(R.id.about_privacy);
        privacyPolicyView.setOnClickListener(this);
        termsView = (TextView) findViewById(R.id.about_terms);
        termsView.setOnClickListener(this);
    }

    private void showDebugInfo() {
        if ("WDJ".equals("0")
                || "WDJ".equals("A0")
                || "WDJ".equals("B0")) {
            StringBuffer infoStr = new StringBuffer();

            infoStr.append("VersionName:").append("1.0.3219").append("\n");
            infoStr.append("VersionCode:").append(9).append("\n");
            infoStr.append("Channel:").append("WDJ").append("\n");
            infoStr.append("UserDimen:").append(StatsReporter.getUserDimen(this)).append("\n");
            infoStr.append("VersionTag:").append("rel_0.1.3148").append("\n");
            infoStr.append("AndroidID:").append(DensityUtils.getAndroidId(this)).append("\n");
            infoStr.append("IMEI:").append(DensityUtils.getImei(this)).append("\n");
            infoStr.append("Build.MANUFACTURER:").append(Build.MANUFACTURER).append("\n");
            infoStr.append("Build.MODEL:").append(Build.MODEL).append("\n");
            infoStr.append("Build.PRODUCT:").append(Build.PRODUCT).append("\n");
            infoStr.append("Build.VERSION.RELEASE:").append(Build.VERSION.RELEASE).append("\n");
            infoStr.append("Build.VERSION.SDK_INT:").append(Build.VERSION.SDK_INT).append("\n");
            infoStr.append("Baidu APPID :").append(PlacementManager.getInstance(getApplicationContext())
                    .getPolicy() != null ? PlacementManager.getInstance(getApplicationContext()).getPolicy().getBdAppId() : "")
                    .append("\n");
            infoStr.append("GDT APPID :").append(PlacementManager.getInstance(getApplicationContext())
                    .getPolicy() != null ? PlacementManager.getInstance(getApplicationContext()).getPolicy().getTxAppId() : "")
                    .append("\n");

            new AlertDialog.Builder(this)
                    .setMessage(infoStr)
                    .show();
        }
    }

    @Override
    public void onClick(View v) {
        // Compares references rather than view IDs; taps on any other view are ignored.
        if (privacyPolicyView == v) {
            StatsReporter.reportEvent("event_click_about_privacy_policy");
            ViewUtils.openUrl(this, getString(R.string.privacy_policy_link));
        } else if (termsView == v) {
            StatsReporter.reportEvent("event_click_about_terms");
            ViewUtils.openUrl(this, getString(R.string.terms_of_service_link));
        }
    }
}
