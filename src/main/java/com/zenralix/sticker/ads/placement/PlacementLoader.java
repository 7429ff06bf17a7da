/*
 * Loads ads for one page's placement on a background executor and delivers the outcome to a
 * listener on the main thread. load() hands doLoad to the manager's executor; doLoad checks the
 * network, refreshes the held policy, then tries the placement's AdInfo entries in turn through
 * loadAds until the requested count is met. For each AdInfo, loadAds takes matching ads from the
 * shared AdLoadCache or starts a fresh load per source, then waits on the sources in order, each
 * with its own server wait time. If no source has ads by then, it polls every 300 ms until the
 * last ad wait time runs out. Fresh ads go into the shared cache, and every success or failure is
 * sent to StatsReporter. Calls are serialized per runtime class, and the held policy and show gate
 * are state shared across loads.
 */
package com.zenralix.sticker.ads.placement;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zenralix.sticker.AdException;
import com.zenralix.sticker.AdFilter;
import com.zenralix.sticker.AdFuture;
import com.zenralix.sticker.AdItem;
import com.zenralix.sticker.AdLoadCache;
import com.zenralix.sticker.AdLoaderConfig;
import com.zenralix.sticker.AdShowGate;
import com.zenralix.sticker.GdtAd;
import com.zenralix.sticker.NativeAdLoader;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.VolleyManager;
import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.utility.Holder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Placement 位置广告Ad
 */
public class PlacementLoader {

    /**
     * Put into each load request and stamped on every delivered ad as the "pageId" extra, which is
     * the key getCachedAds matches to find this page's cached ads.
     */
    private int pageId;
    private Context context;
    /**
     * Bound to the main looper, so listener callbacks and image requests posted here run on the
     * main thread.
     */
    private android.os.Handler handler;
    /**
     * Built once from the policy present at construction; later changes made by refreshPolicy are
     * not passed to it.
     */
    private AdShowGate showGate;
    /**
     * May be null until refreshPolicy runs; every getter below returns a fallback value in that
     * case.
     */
    private PlacementManager.AdPolicy policy;

    public PlacementLoader(Context context, int pageId) {
        this.context = context;
        this.pageId = pageId;
        // This local shadows the field, and the gate below receives it even when null. The
        // field stays null until refreshPolicy() fills it with the default policy.
        PlacementManager.AdPolicy policy = PlacementManager.getInstance(context).getPolicy();
        if (policy != null) {
            this.policy = policy;
        }
        handler = new android.os.Handler(context.getMainLooper());
        showGate = new AdShowGate(policy, pageId);
    }

    /**
     * Returns 0 when no policy is held; this value is reported as "policyId" and stamped on the
     * ads.
     */
    protected int getPolicyId() throws AdException {
        return policy != null ? policy.getPolicyId() : 0;
    }

    public void recordShowTime() {
        showGate.recordShowTime();
    }

    /**
     * False both when there is no policy and when the policy has no entry for this page.
     */
    public boolean isPlacementEnabled() {
        return getPlacementPolicy() != null ? getPlacementPolicy().isEnable() : false;
    }

    public boolean canShow() {
        return showGate != null ? showGate.canShow() : false;
    }

    public String getTopicId() {
        return getInfo() != null ? getInfo().getTopicId() : null;
    }

    /**
     * Defaults to 1 when no placement policy is found for this page.
     */
    public int getOrder() {
        return getPlacementPolicy() != null ? getPlacementPolicy().getOrder() : 1;
    }

    public List<PlacementManager.WhitePkgs> getWhiteListPkgs() {
        return getPlacementPolicy() != null ? getPlacementPolicy().getWhiteListPkgs() : null;
    }

    public PlacementManager.PlacementInfo getInfo() {
        return getPlacementPolicy() != null ? getPlacementPolicy().getInfo() : null;
    }

    private String getTxAppId() {
        return policy != null ? policy.getTxAppId() : null;
    }

    protected int getPageId() throws AdException {
        return pageId;
    }

    /**
     * The placement settings are looked up by this loader's page id inside the shared policy.
     */
    protected PlacementManager.PlacementPolicy getPlacementPolicy() {
        return policy != null ? policy.getPlacementPolicy(getPageId()) : null;
    }

    /**
     * When the held policy has expired and the manager's policy has also expired or is missing,
     * the manager is told to refresh it and this loader keeps the stale policy for this load.
     * Only an unexpired manager policy replaces it.
     */
    protected void refreshPolicy() {
        // With no policy held, the manager's default policy is used directly, without looking at
        // its current one.
        if (policy == null) {
            policy = PlacementManager.getInstance(context).getDefaultPolicy();
        } else if (policy.isExpired()) {
            if (PlacementManager.getInstance(context).getPolicy() == null
                    || PlacementManager.getInstance(context).getPolicy().isExpired()) {
                PlacementManager.getInstance(context).refresh();
            } else {
                policy = PlacementManager.getInstance(context).getPolicy();
            }
        }
    }

    /**
     * Builds the request Bundle (expected count and page id) and starts the load. Only network id
     * 6 is handled; any other id throws an AdException with code 20000, which loadAds records as
     * that source's error.
     */
    private AdFuture<? extends AdItem> loadFromSource(PlacementManager.AdInfo info,
                                                  int count,
                                                  int adNetwork,
                                                  final AdFilter<? extends AdItem> filter) throws AdException {
        Bundle techExtras = new Bundle();
        techExtras.putInt("key_expected_count", count);
        techExtras.putInt("key_page_id", pageId);

        switch (adNetwork) {
            case 6: {
                // 加载广点通
                techExtras.putString("key_gdt_placement_id", info.getTxPlacementId());
                techExtras.putString("key_gdt_app_id", getTxAppId());
                return new NativeAdLoader().loadAds(context, techExtras, (AdFilter<GdtAd>) filter);
            }
            default:
                throw new AdException("unknown ad network", 20000);
        }
    }

    /**
     * Scans the shared cache in its own order and collects ads whose source and "pageId" extra
     * match. The count check runs after each match, so three matches with count 2 give two ads,
     * and a count of 0 or less still returns the first match.
     */
    protected List<AdItem> getCachedAds(int adNetwork, int count) {
        List<AdItem> result = new ArrayList<>();
        List<AdItem> nAds = AdLoadCache.getInstance().getAds();
        for (AdItem nAd : nAds) {
            if (nAd.getSource() == adNetwork && nAd.getExtras().getInt("pageId") == pageId) {
                result.add(nAd);
                --count;
            }
            if (count <= 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Holds one source's state: cached ads, a pending fresh load, or neither if starting the load
     * threw.
     */
    private static class SourceResult {

        int adSource;
        AdFuture<? extends AdItem> pendingLoad;
        List<AdItem> cachedAds = new ArrayList<>();

    }

    /**
     * Loads ads for one AdInfo by trying its sources in priority order. Returns the first
     * non-empty batch from a source's cache or from a fresh load. If no ads arrive but an error
     * was recorded, it throws the last error.
     */
    protected List<AdItem> loadAds(PlacementManager.AdInfo info,
                               AdLoaderConfig loadParams,
                               int count) throws AdException {
        Log.d("ps-ad", "loadByAdInfo ==================== pageId : " + pageId);
        if (info == null) {
            throw new AdException("AdInfo can not be null", 20000);
        }

        List<AdItem> result = new ArrayList<>(count);
        List<SourceResult> srcResults = new ArrayList<>();
        Holder<AdException> errorHolder = new Holder<>();

        long startLoadTime = SystemClock.elapsedRealtime();

        // Every source is checked, and fresh loads are started for all uncached sources before any
        // waiting begins, so those loads run in parallel.
        for (int adNetwork : info.getAdSources()) {
            SourceResult sourceResult = new SourceResult();
            sourceResult.adSource = adNetwork;
            try {
                List<AdItem> cachedAds = getCachedAds(adNetwork, count);
                if (cachedAds.size() > 0) {
                    Log.d("ps-ad", "ad network " + adNetwork + " has cache");
                    sourceResult.cachedAds.addAll(cachedAds);
                } else {
                    Log.d("ps-ad", "ad network " + adNetwork + " no cache, load fresh ads");
                    sourceResult.pendingLoad = loadFromSource(
                            info, count, adNetwork, loadParams.getFilter(adNetwork));
                }
            } catch (AdException e) {
                // The holder keeps only the most recent error; each new failure overwrites the one
                // before.
                errorHolder.setValue(e);
            }
            srcResults.add(sourceResult);
        }

        if (srcResults.size() > 0) {
            // The clock restarts here, so wait budgets and the reported loadTime count from the
            // moment all loads have started.
            startLoadTime = SystemClock.elapsedRealtime();
            List<AdFuture<? extends AdItem>> freshLoads = new ArrayList<>();
            boolean skipWait = false;
            long maxWaitTime = 6000;
            // Sources are visited in AdInfo order, and the first one that yields ads ends the
            // loop. A later source's cached ads are used only if every earlier source yields
            // nothing within its wait.
            for (int i = 0; i < srcResults.size() && !skipWait; ++i) {

                SourceResult sourceResult = srcResults.get(i);
                if (sourceResult.cachedAds.size() > 0) {
                    skipWait = true;
                    result.addAll(sourceResult.cachedAds);
                    Log.d("ps-ad", "cache got with network " + sourceResult.adSource);
                } else if (sourceResult.pendingLoad != null) {

                    // 等待新结果
                    AdFuture<? extends AdItem> load = sourceResult.pendingLoad;
                    try {
                        // The server wait time is a budget measured from startLoadTime, so time
                        // already spent is subtracted. For example, a budget of 3000 with 1200 ms
                        // gone gives 1800 ms. A spent budget (0 or less) falls back to a full 6000
                        // ms.
                        long adNetWorkWaitTime = info.getServerWaitTime(i) + startLoadTime - SystemClock.elapsedRealtime();
                        maxWaitTime = adNetWorkWaitTime <= 0 ? 6000 : adNetWorkWaitTime;
                        load.awaitAdsWithTimeout(maxWaitTime, TimeUnit.MILLISECONDS);
                        // Futures that finished within their wait are added here, and those that
                        // timed out below, so the 300 ms polling loop re-checks a late result.
                        freshLoads.add(load);
                    } catch (InterruptedException e) {
                        errorHolder.setValue(new AdException("InterruptedException", 30000));
                    } catch (ExecutionException e) {
                        errorHolder.setValue(new AdException("ExecutionException", 30000));
                    } catch (TimeoutException e) {
                        errorHolder.setValue(new AdException("TimeoutException", 30000));
                        freshLoads.add(load);
                    } catch (AdException e) {
                        errorHolder.setValue(e);
                    }

                    // 检测是否成功
                    for (AdFuture<? extends AdItem> loaded : freshLoads) {
                        if (!loaded.isDone()) {
                            continue;
                        }

                        try {
                            List<? extends AdItem> loadedAds = loaded.awaitAds();
                            if (loadedAds.size() > 0) {
                                skipWait = true;
                                result.addAll(loadedAds);
                                for (AdItem ad : loadedAds) {
                                    AdLoadCache.getInstance().addAd(ad);
                                }
                                // This break leaves only this inner loop; skipWait is what stops
                                // the outer source loop.
                                break;
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            errorHolder.setValue(new AdException(e.getMessage()));
                        } catch (AdException e) {
                            errorHolder.setValue(e);
                        }
                    }
                }
            }
            // Reached when no source produced ads within its own window; pending futures are then
            // polled.
            if (!skipWait) {
                while (!skipWait) {
                    SystemClock.sleep(300);
                    for (AdFuture<? extends AdItem> loaded : freshLoads) {
                        if (loaded.isDone()) {
                            // 检测结果
                            try {
                                List<? extends AdItem> loadedAds = loaded.awaitAds();
                                if (loadedAds.size() > 0) {
                                    result.addAll(loadedAds);
                                    skipWait = true;
                                    for (AdItem ad : loadedAds) {
                                        AdLoadCache.getInstance().addAd(ad);
                                    }
                                    break;
                                }
                            } catch (InterruptedException | ExecutionException e) {
                                errorHolder.setValue(new AdException(e.getMessage()));
                            } catch (AdException e) {
                                errorHolder.setValue(e);
                            }
                        }
                    }
                    // The overall limit is the last entry of getAdWaitTime, or 10000 ms, counted
                    // from startLoadTime, so time from the first phase is included. With a last
                    // entry of 8000 and 6500 ms already gone, roughly five more 300 ms rounds
                    // follow. With no futures collected, the loop just sleeps until the limit.
                    long timeOut = 10000;
                    if (info.getAdWaitTime() != null && info.getAdWaitTime().size() > 0) {
                        timeOut = info.getAdWaitTime().get(info.getAdWaitTime().size() - 1);
                    }
                    if ((SystemClock.elapsedRealtime() - startLoadTime) >= timeOut) {
                        // 已经超时
                        skipWait = true;
                    }
                }
            }
        }
        // Fails only when there are no ads and an error was recorded. No ads and no error returns
        // an empty list and is reported as a success.
        if (result.size() <= 0 && errorHolder.getValue() != null) {
            Log.d("ps-ad", "load exception " + errorHolder.getValue().getMessage());

            Map<String, String> extras = new HashMap<>();
            if (errorHolder.getValue() instanceof AdException) {
                if (errorHolder.getValue().getMessage() != null) {
                    extras.put("exception", errorHolder.getValue().getMessage());
                }
            }
            long loadTime = SystemClock.elapsedRealtime() - startLoadTime;
            extras.put("loadTime", String.valueOf(loadTime));
            extras.put("pageId", String.valueOf(getPageId()));
            extras.put("policyId", String.valueOf(getPolicyId()));

            Log.d("ps-ad", "loaded time : " + loadTime);
            StatsReporter.report(false, extras);

            // The failure is reported to stats before the last recorded error is rethrown to
            // doLoad.
            throw errorHolder.getValue();  // 加载失败，抛出错误
        }
        long loadTime = SystemClock.elapsedRealtime() - startLoadTime;

        Map<String, String> extras = new HashMap<>();
        extras.put("loadTime", String.valueOf(loadTime));
        extras.put("pageId", String.valueOf(getPageId()));
        extras.put("policyId", String.valueOf(getPolicyId()));
        // The keys are overwritten on each pass, so the report carries the type, source and title
        // of the last ad only.
        for (AdItem ad : result) {
            extras.put("adType", String.valueOf(ad.getAdType().getTypeId()));
            extras.put("adSource", String.valueOf(ad.getSource()));
            extras.put("adTitle", String.valueOf(ad.getTitle()));
        }

        for (AdItem ad : result) {
            Log.d("ps-ad",
                    "loadByAdInfo return loadTime "
                            + loadTime
                            + " "
                            + ad.toString()
                            + " title "
                            + ad.getTitle()
                            + " page " + getPageId() + " thread " + Thread.currentThread().getId());
        }
        StatsReporter.report(true, extras);

        return result;
    }

    /**
     * The do/while(false) lets each failed check post exactly one error and then break. A
     * successful run posts exactly one success.
     */
    private void doLoad(AdLoaderConfig loadParams) {
        if (loadParams == null) {
            throw new IllegalArgumentException("load parameter can not be null");
        }
        do {
            // A missing network is reported with code 10000, before any policy work.
            if (!DensityUtils.isNetworkAvailable(context)) {
                notifyError(loadParams, new AdException("network err", 10000));
                break;
            }
            refreshPolicy();
            PlacementManager.PlacementPolicy placementPolicy = getPlacementPolicy();
            if (placementPolicy == null || placementPolicy.getAds() == null) {
                notifyError(loadParams, new AdException("placement policy null", 20000));
                break;
            }

            if (!placementPolicy.isEnable()) {
                notifyError(loadParams, new AdException("placement policy disable", 20000));
                break;
            }
            List<AdItem> result = new ArrayList<>();
            // Delivered when every AdInfo returned no ads without throwing; otherwise the last
            // thrown error replaces it.
            AdException loadError = new AdException("unknown");
            // Each AdInfo is asked only for what is still missing. If the count is 3 and the first
            // AdInfo gives 2, the next is asked for 1.
            int stillNeed = loadParams.getCount();
            // AdInfos are tried in turn until enough ads are loaded.
            for (PlacementManager.AdInfo adInfo : placementPolicy.getAds()) {
                if (stillNeed <= 0) {
                    break;
                }
                try {
                    List<AdItem> loadedAds = loadAds(adInfo, loadParams, stillNeed);
                    if (loadedAds.size() > 0) {
                        result.addAll(loadedAds);
                        stillNeed -= loadedAds.size();
                    }
                } catch (AdException e) {
                    loadError = e;
                }
            }
            if (result.size() <= 0) {
                notifyError(loadParams, loadError);
                break;
            }
            try {
                List<AdItem.ImageInfo> preloadImageList = new ArrayList<>();
                for (AdItem ad : result) {
                    // The "pageId" extra set here is the key getCachedAds matches on.
                    ad.getExtras().putInt("policyId", getPolicyId());
                    ad.getExtras().putInt("pageId", getPageId());
                }
                if (preloadImageList.size() > 0) {
                    preloadImages(preloadImageList, 1000);
                }
            } catch (Exception e) {}

            // The subclass hook runs on the worker thread before the success callback is posted to
            // the main thread.
            onAdsLoaded(result);
            notifySuccess(loadParams, result);
        } while (false);
    }

    /**
     * No-op hook for subclasses, called with the final ad list.
     */
    public void onAdsLoaded(List<AdItem> result) {
    }

    /**
     * Returns at once. Runs are locked on the runtime class, so loads of all instances of one
     * subclass run one at a time, while different subclasses use different locks.
     */
    public void load(final AdLoaderConfig loadParams) {

        PlacementManager.getInstance(context).getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (PlacementLoader.this.getClass()) {
                        doLoad(loadParams);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(loadParams, new AdException(e));
                }
            }
        });
    }

    public void release() {
    }

    /**
     * Both notify methods post to the main thread and do nothing when the config or its listener
     * is null.
     */
    private void notifyError(final AdLoaderConfig loadParams, final AdException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadParams != null && loadParams.getListener() != null) {
                    loadParams.getListener().onError(error);
                }
            }
        });
    }

    private void notifySuccess(final AdLoaderConfig loadParams, final List<AdItem> result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadParams != null && loadParams.getListener() != null) {
                    loadParams.getListener().onAdsLoaded(result);
                }
            }
        });
    }

    /**
     * Posts one Volley request per image to the main thread. The latch counts down on success or
     * error, and the caller blocks until every image is done or the timeout passes. The caller
     * must be a worker thread, because blocking the main looper would stop the posted requests
     * until the timeout.
     */
    protected void preloadImages(List<AdItem.ImageInfo> images, final long timeout) {
        if (images == null || images.size() == 0) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(images.size());
        for (final AdItem.ImageInfo image : images) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VolleyManager.getImageLoader().get(image.getUrl(), new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            latch.countDown();
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (response != null) {
                                if (!TextUtils.isEmpty(response.getRequestUrl())) {
                                    if (response.getBitmap() != null) {
                                        // Decoded bitmaps are stored under their request URL in
                                        // the shared Volley bitmap cache.
                                        VolleyManager.getBitmapCache().putBitmap(
                                                response.getRequestUrl(), response.getBitmap());
                                    }
                                }
                            }
                            latch.countDown();
                        }
                    }, image.getWidth(), image.getHeight());

                }
            });
        }
        try {
            // The boolean result is ignored, so a timeout returns normally while some images are
            // still pending.
            latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
