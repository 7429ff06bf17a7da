/*
 * Shows a splash image and then either opens the home screen directly or first tries to load a
 * splash ad. onCreate shows the cached placement bitmap with a fade-in, or the bundled drawable
 * once the image view is attached, and both paths post startRunnable after 800 ms. startRunnable
 * updates the stored version code, then on a connected device whose placement allows showing it
 * arms a 6-second timeout and starts the ad load with this activity as listener. The timeout,
 * onError and onAdsLoaded each end in openNextScreen, and the two callbacks cancel the timeout
 * first. onDestroy removes the pending runnables and detaches the listener from the builder.
 */
package com.zenralix.sticker.ui.tour;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zenralix.sticker.AdException;
import com.zenralix.sticker.AdItem;
import com.zenralix.sticker.AdLoadListener;
import com.zenralix.sticker.AdLoaderConfig;
import com.zenralix.sticker.AnimationInterpolator;
import com.zenralix.sticker.R;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.ads.placement.SplashPlacementLoader;
import com.zenralix.sticker.model.UpdateInfo;
import com.zenralix.sticker.ui.ads.InsetAdActivity;
import com.zenralix.sticker.ui.home.HomeActivity;
import com.zenralix.sticker.ui.upgrade.UpdateDownloader;
import com.zenralix.sticker.utility.BitmapDecoder;
import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.utility.PrefsStore;
import com.zenralix.sticker.utility.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashActivity extends AppCompatActivity implements AdLoadListener {

    /**
     * Posts startRunnable on the thread that created the activity; kept in a field so onDestroy
     * can remove a start that is still pending.
     */
    private Handler delayHandler;
    private ImageView splashImage;
    /**
     * Supplies the cached splash bitmap, the show gate and the ad load, and is handed on to
     * InsetAdActivity in openNextScreen.
     */
    private SplashPlacementLoader adPlacement;
    /**
     * Stays null unless an ad load was started; kept so onDestroy can clear the listener it
     * carries.
     */
    private AdLoaderConfig.Builder adConfigBuilder;
    /**
     * Runs once, 800 ms after the splash image appears, and decides between the direct path and
     * the ad path.
     */
    private Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            // A stored version code of 0 skips the ad path entirely. upgradeIfNewVersion still
            // runs, and since 0 < 9 it stores 9, so the next launch takes the normal branch below.
            if (PrefsStore.getInstance().getInt("version_code") == 0) {
                upgradeIfNewVersion(PrefsStore.getInstance().getInt("version_code"), 9);
                openNextScreen(null);
                return;
            }
            // For a stored code of 8 this runs the upgrade bookkeeping and stores 9; for 9 it
            // returns false and changes nothing.
            upgradeIfNewVersion(PrefsStore.getInstance().getInt("version_code"), 9);
            // Each branch that skips the ad reports its own entry code before going straight to
            // the home screen.
            if (DensityUtils.isConnected(SplashActivity.this)) {
                if (adPlacement.canShow()) {
                    StatsReporter.reportSplashAdEntry(3, null);
                    // The listener goes on the builder, and the builder is kept so onDestroy can
                    // set the listener back to null.
                    adConfigBuilder = new AdLoaderConfig.Builder().setListener(SplashActivity.this);
                    // The timeout is armed before load. If a callback arrives while load is still
                    // running, cancelTimeoutAndRun can then still find the timeout and remove it.
                    startSplashTimeout();
                    adPlacement.load(adConfigBuilder.build());
                } else {
                    StatsReporter.reportSplashAdEntry(7, null);
                    openNextScreen(null);
                }
            } else {
                StatsReporter.reportSplashAdEntry(6, null);
                openNextScreen(null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The system sets this flag when an existing activity is brought forward. The splash then
        // finishes at once without inflating anything, which leaves delayHandler and splashImage
        // null.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);
        StatsReporter.reportBatteryAndApps(getApplicationContext());

        delayHandler = new Handler();
        splashImage = (ImageView) findViewById(R.id.splash_image);

        adPlacement = new SplashPlacementLoader(getApplicationContext());

        // The cached placement bitmap is preferred; a null or recycled one falls back to the
        // bundled drawable.
        Bitmap bitmap = adPlacement.getSplashBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            // The fallback image is applied only once the view is attached to the window, and the
            // listener removes itself so this runs a single time.
            splashImage.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                @Override public void onViewAttachedToWindow(View v) {
                    splashImage.removeOnAttachStateChangeListener(this);
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    // Screens of at least 1080x1920 px use the drawable directly as the
                    // background. Smaller ones go through BitmapDecoder with outWidth and
                    // outHeight set to 1080 and 1920, and the result is set as the image.
                    if (displayMetrics.widthPixels >= 1080 && displayMetrics.heightPixels >= 1920) {
                        splashImage.setBackgroundResource(R.drawable.ic_splash);
                    } else {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.outWidth = 1080;
                        options.outHeight = 1920;
                        Bitmap b = BitmapDecoder.decodeResource(SplashActivity.this, R.drawable.ic_splash, options);
                        splashImage.setImageBitmap(b);
                    }
                    // This path has no fade, so the decision comes 800 ms after attach.
                    delayHandler.postDelayed(startRunnable, 800);
                }

                @Override public void onViewDetachedFromWindow(View v) {

                }
            });
        } else {
            splashImage.setImageBitmap(bitmap);
            // Waits for the pre-draw pass so the fade starts when the view is about to draw.
            // startRunnable is posted only when the 300 ms fade ends, so this path takes about
            // 1100 ms before the decision.
            ViewUtils.runOnPreDrawCallback(splashImage, false, new Runnable() {
                @Override
                public void run() {
                    fadeInView(splashImage, new TourCallbacks.AnimationCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onEnd() {
                            delayHandler.postDelayed(startRunnable, 800);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        int mask = 0;
        // KitKat and later add sticky immersive mode; Jelly Bean gets fullscreen and stable layout
        // without it. Older versions use window flags instead, and the mask stays 0 there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mask = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mask = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            applyLegacyFullscreen();
        }
        getWindow().getDecorView().setSystemUiVisibility(mask);
    }

    /**
     * Used below Jelly Bean only: fullscreen and no layout limits are set as window attributes
     * rather than system UI flags.
     */
    @SuppressWarnings("deprecation") private void applyLegacyFullscreen() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Sets alpha to 0 and makes the view visible before the animator starts, so no frame shows it
     * at full opacity. The fade takes 300 ms, and callback may be null.
     */
    public void fadeInView(final View view, final TourCallbacks.AnimationCallback callback) {
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
        alpha.setInterpolator(new AnimationInterpolator());
        alpha.setDuration(300).addListener(new AnimatorListenerAdapter() {

            @Override public void onAnimationStart(Animator animation) {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onEnd();
                }
            }
        });
        alpha.start();
    }

    private void startSplashTimeout() {
        // Posted on splashImage rather than delayHandler, so every removal must also go through
        // splashImage.
        splashImage.postDelayed(timeoutRunnable, 6000);
    }

    /**
     * Fires only if neither ad callback arrived within 6 seconds; it reports its entry code and
     * opens the home screen with no ad.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            StatsReporter.reportSplashAdEntry(14, null);
            openNextScreen(null);
        }
    };

    /**
     * Removes the pending timeout before running the action, so the timeout does not fire after a
     * callback has already handled the result.
     */
    private void cancelTimeoutAndRun(Runnable runnable) {
        splashImage.removeCallbacks(timeoutRunnable);
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Returns true only when the stored code is older. In that case it clears any saved
     * self-update, stores the new code and reports the old one; for example, 5 and 9 store 9 and
     * report 5.
     */
    private boolean upgradeIfNewVersion(int oldVersionCode, int newVersionCode) {
        if (oldVersionCode < newVersionCode) {
            applySelfUpdate();
            PrefsStore.getInstance().putInt("version_code", newVersionCode);
            StatsReporter.reportUserVersionUpgrade(this, oldVersionCode);
            return true;
        }
        return false;
    }

    /**
     * Once the app has moved to a new version, the saved self-update record is dropped. Its
     * download is removed if UpdateDownloader still knows it, and the stored info is cleared
     * either way.
     */
    private void applySelfUpdate() {
        UpdateInfo savedUpdateInfo = UpdateInfo.parseJsonString(PrefsStore.getInstance().getString("self_update_info"));
        if (savedUpdateInfo != null) {
            UpdateInfo.DownloadInfo infoDownload = UpdateDownloader.queryDownloadInfo(this, savedUpdateInfo.getDownloadId());
            if (infoDownload != null) {
                UpdateDownloader.removeDownload(this, savedUpdateInfo.getDownloadId(), infoDownload);
            }
        }
        PrefsStore.getInstance().putString("self_update_info", null);
    }

    private void openNextScreen(AdItem item) {
        // Home starts first and InsetAdActivity after it, so the inset screen opens on top. item
        // is null whenever no ad was loaded.
        startActivityWithSnapshot(HomeActivity.class, true, null);
        InsetAdActivity.start(this, item, adPlacement);
        finish();
    }

    /**
     * Passes isHomeActivity as a boolean extra and uses a fade transition. A non-null runnable is
     * posted 300 ms later; openNextScreen passes null, so nothing is posted from there.
     */
    private void startActivityWithSnapshot(Class cls, boolean isHomeActivity, Runnable runnable) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("INTENT_EXTRA_SNAPSHOT_WHEN_INIT_COMPLETED", isHomeActivity);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        if (runnable != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                }
            }, 300);
        }
    }

    /**
     * Clears the listener on the builder that was passed to load, and the pending start and
     * splash timeout.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adConfigBuilder != null) {
            adConfigBuilder.setListener(null);
        }
        try {
            // When onCreate returned early on the brought-to-front path, both fields are null. The
            // catch then absorbs the resulting exception.
            delayHandler.removeCallbacks(startRunnable);
            splashImage.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {
            // ignore;
        }
    }

    @Override
    public void onError(AdException e) {
        // Ignored once the activity is finishing, for example after the timeout has already opened
        // the next screen.
        if (!isFinishing()) {
            StatsReporter.reportSplashAdEntry(13, null);
            cancelTimeoutAndRun(new Runnable() {
                @Override
                public void run() {
                    openNextScreen(null);
                }
            });
        }
    }

    @Override
    public void onAdsLoaded(final List<AdItem> ads) {
        // Reports how many ads came back and uses only the first one. For example, 3 ads report
        // retAdSize "3" and hand ads.get(0) on, while an empty list opens home with null.
        if (!isFinishing()) {
            Map<String, String> map = new HashMap<>();
            map.put("retAdSize", String.valueOf(ads.size()));
            StatsReporter.reportSplashAdEntry(10, map);
            cancelTimeoutAndRun(new Runnable() {
                @Override
                public void run() {
                    if (ads.size() > 0) {
                        HashMap<String, String> infoMap = new HashMap<>();
                        final AdItem ad = ads.get(0);
                        infoMap.put("adTitle", ad.getTitle());
                        StatsReporter.reportSplashAdEntry(11, infoMap);
                        openNextScreen(ad);
                    } else {
                        StatsReporter.reportSplashAdEntry(12, null);
                        openNextScreen(null);
                    }
                }
            });
        }
    }
}
