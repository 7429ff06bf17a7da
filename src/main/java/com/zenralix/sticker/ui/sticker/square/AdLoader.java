/*
 * Keeps one shared loader that asks the placement created with the value 9 for native ads. It
 * inflates the first loaded item into an ad view and passes that view and the placement's order to
 * the caller's listener. Each loadAd builds a fresh placement, which replaces the one held before.
 * The config builder and the loaded ad are kept in fields that release tears down later. Shown
 * callbacks reach the current placement to record a show time. release clears the static instance,
 * so the next getInstance builds a new loader.
 */
package com.zenralix.sticker.ui.sticker.square;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.zenralix.sticker.AdEventReporter;
import com.zenralix.sticker.AdException;
import com.zenralix.sticker.AdItem;
import com.zenralix.sticker.AdLoadListener;
import com.zenralix.sticker.AdLoaderConfig;
import com.zenralix.sticker.R;
import com.zenralix.sticker.ads.placement.PlacementLoader;

import java.util.List;

public class AdLoader implements AdItem.AdListener {

    public interface AdViewListener {
        void getAdView(View adView, int adLocation);
    }

    private static AdLoader instance;
    private PlacementLoader placement;
    private AdItem nativeAd;
    private AdLoaderConfig.Builder requestBuilder;
    /**
     * Starts at 1 until loadAd reads the placement's order; the callback passes whatever value the
     * field holds when ads arrive.
     */
    private int adLocation = 1;

    /**
     * Lazily creates the loader under the class lock; once release has nulled it, the next call
     * returns a fresh loader with no placement or ad.
     */
    public static synchronized AdLoader getInstance() {
        if (instance == null) {
            instance = new AdLoader();
        }
        return instance;
    }

    /**
     * Delegates straight to loadAd.
     */
    public void requestAd(final Context context, final AdViewListener listener) {
        loadAd(context, listener);
    }


    public void loadAd(final Context context, final AdViewListener listener) {
        placement = new PlacementLoader(context, 9);
        // A request is made only when the placement's show gate lets an ad show. Otherwise the
        // listener is never called.
        if (placement.canShow()) {
            try {
                // The callback reads this field only when ads arrive, so a second loadAd before
                // then changes the location the first request reports.
                adLocation = placement.getOrder();
                requestBuilder = new AdLoaderConfig.Builder().setListener(new AdLoadListener() {
                    // Load errors are dropped and the listener is not told of a failed request.
                    @Override
                    public void onError(AdException e) {
                    }

                    @Override
                    public void onAdsLoaded(List<AdItem> adItems) {
                        // Only the first item is used; a null or empty list leaves nativeAd and
                        // the listener untouched.
                        if (adItems != null && adItems.size() > 0) {
                            nativeAd = adItems.get(0);
                            if (listener != null) {
                                listener.getAdView(inflateAdView(context, nativeAd), adLocation);
                            }

                        }
                    }
                });
                // An exception from building or starting the load is swallowed by the catch below,
                // and no callback follows.
                placement.load(requestBuilder.build());
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Inflates with no parent. The cover gets a grey background, and the icon is filled only for
     * source 6 with a non-null drawable.
     */
    private View inflateAdView(Context context, AdItem nativeAd) {
        // Registered so onAdShown can record the placement's show time.
        nativeAd.addListener(this);
        LayoutInflater inflater = LayoutInflater.from(context);
        View adsView = inflater.inflate(R.layout.ad_emoji_layout, null, false);
        ImageView mCoverImageView = (ImageView) adsView.findViewById(R.id.image_cover);
        mCoverImageView.setBackgroundColor(Color.parseColor("#ECECEC"));

        ImageView mIconImageView = (ImageView) adsView.findViewById(R.id.image_icon);
        if (nativeAd.getSource() == 6 && mIconImageView != null) {
            Drawable iconDrawable = nativeAd.getIconDrawable();
            if (iconDrawable != null) {
                mIconImageView.setImageDrawable(iconDrawable);
                mIconImageView.setVisibility(View.VISIBLE);
            }
        }
        // attachView may return a different view; everything after uses the returned one, and that
        // is what the caller receives.
        adsView = nativeAd.attachView(context, adsView);
        nativeAd.setClickListener(adsView, context);
        nativeAd.addListener(new AdEventReporter());
        AdItem.AdViews adViews = new AdItem.AdViews().setImageView(mCoverImageView).setActionView(adsView);
        nativeAd.bindViews(context, adsView, adViews);
        return adsView;
    }

    @Override
    public void onAdClicked(AdItem nativeAd) {
    }

    @Override
    public void onAdShown(AdItem nativeAd) {
        if (placement != null) {
            placement.recordShowTime();
        }
    }

    /**
     * Destroys the held ad, clears the builder's listener and releases the placement, each only if
     * present.
     */
    public void release() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (requestBuilder != null) {
            requestBuilder.setListener(null);
            requestBuilder = null;
        }
        if (placement != null) {
            placement.release();
            placement = null;
        }
        // Nulling the static field lets getInstance build a new loader; a caller still holding
        // this object keeps using it.
        instance = null;
    }
}
