/*
 * Shows one ad full screen and reports how it ended. start stores the ad in a static field and
 * launches the activity, and onCreate takes the ad from that field and clears it. onCreate then
 * fills the title and action text, lets the ad bind and attach its views, and listens for clicks.
 * A click on the ad reports the click and closes the screen. The skip button and the back key each
 * report a skip with their own reason, and onDestroy releases the ad.
 */
package com.zenralix.sticker.ui.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenralix.sticker.AdItem;
import com.zenralix.sticker.R;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.ads.placement.SplashPlacementLoader;

/**
 * Shows the ad a splash placement loaded, over the home screen, until it is skipped or clicked.
 */
public class InsetAdActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * An ad object cannot travel in an Intent, so it is handed over here; the activity takes it in
     * onCreate.
     */
    private static AdItem pendingAd;

    /**
     * The ad shown by this instance. It is null only when onCreate found no pending ad, and in
     * that case the activity finishes at once.
     */
    private AdItem adItem;

    /**
     * With no ad (null) nothing is shown.
     */
    public static void start(Context context, AdItem item, SplashPlacementLoader placementLoader) {
        if (item == null) {
            return;
        }
        // Each call overwrites any ad that has not yet been taken, so only the latest one is
        // shown.
        pendingAd = item;
        Intent intent = new Intent(context, InsetAdActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adItem = pendingAd;
        // Clearing the field means a re-created instance, for example after rotation, finds null
        // and closes instead of showing the same ad again.
        pendingAd = null;
        if (adItem == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_inset_ad);
        View adView = findViewById(R.id.inset_ad_content);
        ImageView iconView = (ImageView) findViewById(R.id.inset_ad_icon);
        ImageView imageView = (ImageView) findViewById(R.id.inset_ad_image);
        TextView titleView = (TextView) findViewById(R.id.inset_ad_title);
        TextView actionView = (TextView) findViewById(R.id.inset_ad_action);
        titleView.setText(adItem.getTitle());
        actionView.setText(adItem.getActionText());
        adItem.bindViews(this, adView, new AdItem.AdViews().setIconView(iconView)
                .setImageView(imageView).setActionView(actionView));
        // The ad gets the content view after its parts are bound, so it is attached with its icon,
        // image and action already set.
        adItem.attachView(this, adView);
        adItem.setClickListener(actionView, this);
        adItem.addListener(new AdItem.AdListener() {
            @Override
            public void onAdClicked(AdItem item) {
                StatsReporter.reportInsetAdClick("splash", item.getPackageName(), item.getAdType().getTypeId());
                finish();
            }

            @Override
            public void onAdShown(AdItem item) {
            }
        });
        findViewById(R.id.inset_ad_skip).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Called only for the skip button. adItem is non-null here because the listener is set
        // only after the null check in onCreate.
        StatsReporter.reportInsetAdSkip(adItem.getPackageName(), adItem.getAdType().getTypeId(), "skip_button");
        finish();
    }

    @Override
    public void onBackPressed() {
        StatsReporter.reportInsetAdSkip(adItem.getPackageName(), adItem.getAdType().getTypeId(), "back");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The guard covers the case where onCreate finished early without an ad.
        if (adItem != null) {
            adItem.destroy();
        }
    }
}
