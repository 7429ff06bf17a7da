/*
 * Loads, caches and refreshes the ad placement policy, a JSON document listing per-page
 * placements, their ad slots and the ad networks to try. A lookup tries a static in-memory copy
 * first, then the JSON stored in PrefsStore under "ad_policy_json", then a bundled asset. When the
 * stored copy is missing or expired, loadServerPolicySync replaces it with an override string from
 * TrackerStrategy or with the reply to a blocking Volley POST. Each accepted policy gets an
 * absolute expireTime from its ttl in hours and is written back to PrefsStore, so the deadline
 * survives restarts. refresh clears both the stored JSON and the Volley cache entry on a
 * background pool, then refetches.
 */
package com.zenralix.sticker.ads.placement;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.zenralix.sticker.data.model.ClientInfo;
import com.zenralix.sticker.data.model.DeviceInfo;
import com.zenralix.sticker.ApiClient;
import com.zenralix.sticker.EncryptedJsonRequest;
import com.zenralix.sticker.ResponseCipher;
import com.zenralix.sticker.SystemInfoCollector;
import com.zenralix.sticker.VolleyManager;
import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.utility.EscapeProguard;
import com.zenralix.sticker.utility.PrefsStore;
import com.zenralix.sticker.utility.TrackerStrategy;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * getInstance gives one instance per process. cachedPolicy, policyUrl and the executor are static
 * and so shared by any instance, while the lock that guards the load belongs to the instance.
 */
public class PlacementManager {

    /**
     * Filled in lazily from ApiClient.getApiUrl the first time it is needed. It is also the Volley cache key that
     * refresh removes.
     */
    public static String policyUrl = "";
    /**
     * Serializes loadServerPolicySync so that two threads cannot both find an expired policy and
     * both fetch. The second thread waits, then reads the policy the first one stored.
     */
    private final Object lock = new Object();
    /**
     * In-memory copy returned by getPolicy. It is set on the first getPolicy call and replaced
     * whenever loadServerPolicySync accepts a new policy. refresh does not clear it, so the old
     * policy stays here until a refetch succeeds.
     */
    private static AdPolicy cachedPolicy;

    private static PlacementManager instance;

    private Context context;

    /**
     * Keeps the application context rather than the one passed in, so the singleton does not hold
     * on to an Activity. The method is synchronized, so concurrent first calls still build a
     * single instance.
     */
    public synchronized static PlacementManager getInstance(Context context) {
        if(instance == null) {
            instance = new PlacementManager(context.getApplicationContext());
        }
        return instance;
    }

    private PlacementManager(Context context) {
        this.context = context;
    }

    /**
     * Builds the POST body: an AdPolicyRequest with fresh client and device info, serialized by
     * fastjson under the names in its JSONField annotations.
     */
    private String buildPolicyRequestJson(Context context) {
        AdPolicyRequest request = new AdPolicyRequest();
        request.setClientInfo(SystemInfoCollector.collectClientInfo(context));
        request.setDeviceInfo(SystemInfoCollector.collectDeviceInfo(context));
        return JSON.toJSONString(request);
    }

    /**
     * Created once at class load and shared by every instance.
     */
    private static final ExecutorService executor = createExecutor();

    private static ExecutorService createExecutor() {
        // Because the queue is unbounded, tasks wait behind the five core threads instead of
        // starting extra ones, and the handler is reached only after the pool is shut down.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(5, 10, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // rejected tasks are silently dropped
            }
        });
        return threadPoolExecutor;
    }

    public synchronized ExecutorService getExecutor() {
        return executor;
    }

    /**
     * A parse failure clears the stored string first. That order matters because getDefaultPolicy
     * reads the asset only while the stored string is empty. The result can still be null: if the
     * stored text is non-empty but parses to null, getDefaultPolicy skips the asset and returns
     * null.
     */
    public AdPolicy loadStoredPolicy() {
        AdPolicy adPolicy = null;
        try {
            String adPolicyJson = PrefsStore.getInstance().getString("ad_policy_json");
            adPolicy = JSON.parseObject(adPolicyJson, AdPolicy.class);
        } catch (Exception e) {
            PrefsStore.getInstance().putString("ad_policy_json", "");
        }
        if(adPolicy == null) {
            adPolicy = getDefaultPolicy();
        }
        return adPolicy;
    }

    /**
     * Filled once on first use. Afterwards only loadServerPolicySync replaces it, so writes to
     * PrefsStore by other paths, such as refresh clearing the string, do not show up here.
     */
    public AdPolicy getPolicy() {
        if(cachedPolicy == null) {
            cachedPolicy = loadStoredPolicy();
        }
        return cachedPolicy;
    }

    /**
     * Reads the bundled asset only while nothing is stored. Otherwise, and on any read or parse
     * failure, it returns null. The asset's lines are concatenated without newlines.
     */
    public AdPolicy getDefaultPolicy() {
        try {
            String adPolicyJson = PrefsStore.getInstance().getString("ad_policy_json");
            if (TextUtils.isEmpty(adPolicyJson)) {
                StringBuilder stringBuilder = new StringBuilder();
                InputStream input  = context.getAssets().open("ad_policy_default.json");
                String line;
                BufferedReader in = new BufferedReader(new InputStreamReader(input,"UTF-8"));
                while ((line = in.readLine()) != null)
                    stringBuilder.append(line);
                in.close();
                AdPolicy adPolicy = JSON.parseObject(stringBuilder.toString(), AdPolicy.class);
                if(adPolicy != null) {
                    adPolicy.setExpireTime(0);
                    // Once the default is stored, a later getDefaultPolicy call finds a non-empty
                    // string and returns null. That is why loadStoredPolicy parses the stored copy
                    // first.
                    PrefsStore.getInstance().putString("ad_policy_json", JSONObject.toJSONString(adPolicy));
                    Log.d("placement", "default policy loaded");
                    return adPolicy;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the stored policy while it is unexpired. Otherwise it fetches a replacement, stamps
     * its deadline, updates cachedPolicy and PrefsStore, and returns it, all under lock.
     */
    public AdPolicy loadServerPolicySync() throws Exception{ // load from local override file or network

        try {
            synchronized (lock) {
                Log.d("PlacementManager", "loadServerPolicySync");
                // loadStoredPolicy falls back to getDefaultPolicy, which writes the bundled
                // default with expireTime 0. That policy is always expired, so the first call
                // after a fresh install always goes on to the file or the network.
                AdPolicy policy = loadStoredPolicy();

                if (policy == null || policy.isExpired()) {
                    // A non-null string from TrackerStrategy takes priority over the network and
                    // is treated like a server reply, including its ttl.
                    String localPolicy = TrackerStrategy.getInstance().getDefaultAdPolicyJson();
                    if (localPolicy != null) {
                        Log.d("policydebug", "loadServerPolicySync : load local file !!!!");
                        policy = JSON.parseObject(localPolicy, AdPolicy.class);
                    } else {
                        if (TextUtils.isEmpty(policyUrl)) {
                            // Resolved once and kept in the static field. refresh reads the same
                            // value to find the cache key.
                            policyUrl = ApiClient.getApiUrl(context, "affGetPolicy");
                        }

                        // The future serves as both the success and the error listener, so a
                        // Volley error surfaces from get as an ExecutionException.
                        final RequestFuture<JSONObject> future = RequestFuture.newFuture();
                        EncryptedJsonRequest request = new PolicyNetworkRequest(policyUrl, buildPolicyRequestJson(context), future, future);
                        request.setRetryPolicy(new DefaultRetryPolicy());
                        // With caching on, a reply still within the ttl that parseNetworkResponse
                        // set is answered from the Volley cache without a network call.
                        request.setShouldCache(true);
                        request.setTag(this);
                        future.setRequest(request);
                        VolleyManager.getRequestQueue().add(request);
                        // Blocks the calling thread for up to 10 seconds; a timeout throws
                        // TimeoutException.
                        JSONObject jsonObj = future.get(10, TimeUnit.SECONDS);

                        // Round-trips through a JSON string to map the reply onto AdPolicy.
                        policy = JSON.parseObject(jsonObj.toJSONString(), AdPolicy.class);
                    }
                    // ttl is in hours, so ttl 6 gives now plus 21,600,000 ms. Any expireTime that
                    // came in the JSON is overwritten. A ttl of 0 or a missing ttl gives
                    // expireTime equal to now, so the next call already finds the policy expired.
                    policy.setExpireTime(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(policy.getTtl()));

                    Log.d("PlacementManager", "network policy " + JSONObject.toJSONString(policy));
                    cachedPolicy = policy;
                    PrefsStore.getInstance().putString("ad_policy_json", JSONObject.toJSONString(policy));
                }
                return policy;
            }

        } catch (Exception exception) {
            // Every failure (parse error, timeout, Volley error, or a null policy at the stamping
            // step) is rethrown as one Exception with this fixed message and no cause, and nothing
            // is stored.
            throw new Exception("loadServerPolicySync exception");
        }
    }

    public void refresh() {
        // Returns at once. A rejected task is dropped and any exception inside is swallowed, so
        // callers get no signal of success.
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("placement", "refresh");
                    // Clearing the stored JSON and the Volley cache entry of the policy request
                    // forces the next load to go to the server instead of reusing either copy.
                    PrefsStore.getInstance().putString("ad_policy_json", "");
                    if (TextUtils.isEmpty(policyUrl)) {
                        policyUrl = ApiClient.getApiUrl(context, "affGetPolicy");
                    }
                    if(!TextUtils.isEmpty(policyUrl)) {
                        // A throwaway request with the same URL yields the same cache key as the
                        // real request, so removing it drops the cached reply. Without this, the
                        // Volley cache could answer the refetch with the old policy.
                        VolleyManager.getRequestQueue().getCache().remove(new PolicyNetworkRequest(policyUrl, null, null, null).getCacheKey());
                        // The refetch only runs when the network check passes. Otherwise the next
                        // load falls back to the bundled default.
                        if(DensityUtils.isNetworkAvailable(context)) {
                            // The prefs were just cleared, so loadStoredPolicy falls back to the
                            // expired bundled default and the call goes on to fetch.
                            loadServerPolicySync();
                        }
                    }
                } catch (Exception e){
                    // failures are ignored
                }
            }
        });
    }

    /**
     * Policy request whose reply body is compressed and whose cache lifetime comes from the
     * reply's own ttl field, not from HTTP headers.
     */
    private static class PolicyNetworkRequest extends EncryptedJsonRequest {

        public PolicyNetworkRequest(String url, String requestBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(url, requestBody, listener, errorListener);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // The body is inflated by ResponseCipher.decompress before it is decoded with the charset from the
                // response headers.
                byte[] bs = ResponseCipher.decompress(response.data);
                JSONObject jsonObj = JSON.parseObject(new String(bs, HttpHeaderParser.parseCharset(response.headers)));
                // cache the raw response for the ttl (in hours) the server sent
                Cache.Entry cacheEntry = new Cache.Entry();
                // The cache stores the raw bytes, so a cache hit is inflated again and
                // parsed the same way as a network response.
                cacheEntry.data = response.data;
                cacheEntry.serverDate = System.currentTimeMillis();
                // Volley's ttl is an absolute time in ms, so a reply with ttl 24 stays cached
                // until now plus 86,400,000 ms. A reply without ttl makes getLong return null;
                // unboxing it throws, and that ends as a ParseError.
                cacheEntry.ttl = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(jsonObj.getLong("ttl"));
                // With softTtl equal to ttl, Volley never serves the entry while refreshing it in
                // the background: the entry is either fresh or refetched.
                cacheEntry.softTtl = cacheEntry.ttl;

                return Response.success(jsonObj, cacheEntry);
            } catch (UnsupportedEncodingException e) {
                // Both failure paths report a ParseError, which the future rethrows from get.
                return Response.error(new ParseError(e));
            } catch (Exception je) {
                return Response.error(new ParseError(je));
            }
        }

        @Override
        public String getCacheKey() {
            return super.getCacheKey();
        }
    }

    /**
     * Serialized as the POST body of the policy request, with client and device info taken from
     * SystemInfoCollector.
     */
    private static class AdPolicyRequest implements EscapeProguard {

        @JSONField(name = "deviceInfo")
        DeviceInfo deviceInfo;

        @JSONField(name = "clientInfo")
        ClientInfo clientInfo;

        public DeviceInfo getDeviceInfo() {
            return deviceInfo;
        }

        public void setDeviceInfo(DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        public ClientInfo getClientInfo() {
            return clientInfo;
        }

        public void setClientInfo(ClientInfo clientInfo) {
            this.clientInfo = clientInfo;
        }
    }

    /**
     * Parsed from the server reply, the override string or the asset, and serialized back into
     * PrefsStore. expireTime is a JSON field too, so the deadline stamped by loadServerPolicySync
     * comes back with the stored copy.
     */
    public static class AdPolicy implements EscapeProguard {
        @JSONField(name = "status")
        private int status = 0;

        @JSONField(name = "policyId")
        private int policyId = 0;

        @JSONField(name = "ttl")
        private long ttl;

        /**
         * Defaults to an empty list, so a policy parsed without a policy array can still be
         * scanned by getPlacementPolicy.
         */
        @JSONField(name = "policy")
        private List<PlacementPolicy> policy = Collections.emptyList();

        @JSONField(name = "adsInterval")
        private int adsInterval;

        @JSONField(name = "expireTime")
        private long expireTime;

        @JSONField(name = "bdAppId")
        private String bdAppId;

        @JSONField(name = "txAppId")
        private String txAppId;

        /**
         * One shared, mutable instance; setEmpty replaces it for every caller.
         */
        public static AdPolicy empty = new AdPolicy();

        @Override
        public String toString() {
            return "AdPolicy{" +
                    "status=" + status +
                    ", policyId=" + policyId +
                    ", ttl=" + ttl +
                    ", policy=" + policy +
                    ", adsInterval=" + adsInterval +
                    ", expireTime=" + expireTime +
                    ", bdAppId='" + bdAppId + '\'' +
                    ", txAppId='" + txAppId + '\'' +
                    '}';
        }

        /**
         * Linear scan returning the first entry with a matching pageId, so with duplicates the
         * earlier entry wins; null when none matches. The loop variable shadows the policy field:
         * inside the loop it is a single PlacementPolicy.
         */
        public PlacementPolicy getPlacementPolicy(int pageId) {
            for (PlacementPolicy policy : policy) {
                if (policy.pageId == pageId) {
                    return policy;
                }
            }
            return null;
        }

        public static AdPolicy getEmpty() {
            return empty;
        }

        public static void setEmpty(AdPolicy empty) {
            AdPolicy.empty = empty;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getPolicyId() {
            return policyId;
        }

        public void setPolicyId(int policyId) {
            this.policyId = policyId;
        }

        public List<PlacementPolicy> getPolicy() {
            return policy;
        }

        public void setPolicy(List<PlacementPolicy> policy) {
            this.policy = policy;
        }

        public long getTtl() {
            return ttl;
        }

        public void setTtl(long ttl) {
            this.ttl = ttl;
        }

        public int getAdsInterval() {
            return adsInterval;
        }

        public void setAdsInterval(int adsInterval) {
            this.adsInterval = adsInterval;
        }

        /**
         * The test is strictly later than expireTime. An expireTime of 0 is always expired, and a
         * policy is still valid in the millisecond equal to its deadline.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() > expireTime;
        }

        public long getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }


        public String getBdAppId() {
            return bdAppId;
        }

        public void setBdAppId(String bdAppId) {
            this.bdAppId = bdAppId;
        }

        public String getTxAppId() {
            return txAppId;
        }

        public void setTxAppId(String txAppId) {
            this.txAppId = txAppId;
        }
    }

    /**
     * One page's placement entry; pageId is the key getPlacementPolicy matches on. The code here
     * only reads and writes these fields through their accessors.
     */
    public static class PlacementPolicy implements EscapeProguard {
        @JSONField(name = "br")
        private int br;
        @JSONField(name = "pageId")
        private int pageId;
        @JSONField(name = "enable")
        private boolean enable;
        @JSONField(name = "adRefreshInterval")
        private long adRefreshInterval;
        /**
         * Separate from AdPolicy.expireTime; nothing in this class sets or checks it.
         */
        @JSONField(name = "expireTime")
        private long expireTime;
        @JSONField(name = "order")
        private int order;
        @JSONField(name = "info")
        private PlacementInfo info;
        @JSONField(name = "interval")
        private int interval;
        /**
         * Left null when the JSON has no ads array, unlike AdInfo.adSources, which defaults to an
         * empty list.
         */
        @JSONField(name = "ads")
        private List<AdInfo> ads;
        @JSONField(name = "whiteListPkgs")
        private List<WhitePkgs> whiteListPkgs;


        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public int getBr() {
            return br;
        }

        public void setBr(int br) {
            this.br = br;
        }

        public int getPageId() {
            return pageId;
        }

        public void setPageId(int pageId) {
            this.pageId = pageId;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public PlacementInfo getInfo() {
            return info;
        }

        public void setInfo(PlacementInfo info) {
            this.info = info;
        }

        public long getAdRefreshInterval() {
            return adRefreshInterval;
        }

        public void setAdRefreshInterval(long adRefreshInterval) {
            this.adRefreshInterval = adRefreshInterval;
        }

        public long getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }

        public int getInterval() {
            return interval;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        public List<AdInfo> getAds() {
            return ads;
        }

        public void setAds(List<AdInfo> ads) {
            this.ads = ads;
        }

        public List<WhitePkgs> getWhiteListPkgs() {
            return whiteListPkgs;
        }

        public void setWhiteListPkgs(List<WhitePkgs> whiteListPkgs) {
            this.whiteListPkgs = whiteListPkgs;
        }
    }

    /**
     * String settings of a placement, kept exactly as the JSON gives them.
     */
    public static class PlacementInfo implements EscapeProguard {
        @JSONField(name = "ropeUrl")
        String ropeUrl;
        @JSONField(name = "topicId")
        String topicId;
        @JSONField(name = "startUp")
        String startUp;
        @JSONField(name = "foreground")
        String foreground;
        @JSONField(name = "iconUrl")
        String iconUrl;

        public String getRopeUrl() {
            return ropeUrl;
        }

        public void setRopeUrl(String ropeUrl) {
            this.ropeUrl = ropeUrl;
        }

        public String getTopicId() {
            return topicId;
        }

        public void setTopicId(String topicId) {
            this.topicId = topicId;
        }

        public String getStartUp() {
            return startUp;
        }

        public void setStartUp(String startUp) {
            this.startUp = startUp;
        }

        public String getForeground() {
            return foreground;
        }

        public void setForeground(String foreground) {
            this.foreground = foreground;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }
    }

    /**
     * A package in whose foreground the floating window may show.
     */
    public static class WhitePkgs implements EscapeProguard {
        @JSONField(name = "pkgName")
        String pkgName;

        public String getPkgName() {
            return pkgName;
        }

        public void setPkgName(String pkgName) {
            this.pkgName = pkgName;
        }
    }

    /**
     * One ad slot of a placement: the ad networks to try in order (6 = GDT), the GDT placement id,
     * and the wait deadlines in ms counted from the start of the load, one per network.
     */
    public static class AdInfo implements EscapeProguard {
        /**
         * Defaults to empty, so a slot without adSources yields an empty list rather than null.
         */
        @JSONField(name = "adSources")
        List<Integer> adSources = Collections.emptyList();
        @JSONField(name = "txPlacementId")
        String txPlacementId;
        @JSONField(name = "adWaitTime")
        List<Long> adWaitTime;

        public List<Integer> getAdSources() {
            return adSources;
        }

        public void setAdSources(List<Integer> adSources) {
            this.adSources = adSources;
        }

        public String getTxPlacementId() {
            return txPlacementId;
        }

        public void setTxPlacementId(String txPlacementId) {
            this.txPlacementId = txPlacementId;
        }

        public List<Long> getAdWaitTime() {
            return adWaitTime;
        }

        public void setAdWaitTime(List<Long> adWaitTime) {
            this.adWaitTime = adWaitTime;
        }

        /**
         * The deadline for the network at this index, or 0 when none is given.
         */
        public long getServerWaitTime(int index) {
            // A null list or an index past its end gives 0. With adWaitTime [3000, 5000], index 1
            // gives 5000 and index 2 gives 0. A negative index is not checked and makes get throw.
            return adWaitTime != null && index < adWaitTime.size() ? adWaitTime.get(index) : 0;
        }
    }
}
