/*
 * Robolectric tests of the ad placement layer against a local StubServer. They cover fetching the
 * ad policy and falling back on it, showing a registered native ad in the square and reporting its
 * click, the splash's ad, reuse of a loaded ad, dropping an installed app's ad, and counting
 * impressions. setUp drains the PlacementManager singleton's executor and clears its statics, the
 * AdLoadCache singleton and NativeAD's registry, so each test gets a fresh manager with no stored
 * policy. Blocking loads run on a worker thread through offMain, and asynchronous results are
 * awaited with idleUntil; both keep idling the main looper, where Volley delivers its replies. A
 * test makes an ad available by registering a TestAd under a placement ID with NativeAD before the
 * code under test asks for it.
 */
package com.zenralix.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.zenralix.sticker.ads.placement.PlacementLoader;
import com.zenralix.sticker.ads.placement.PlacementManager;
import com.zenralix.sticker.ads.placement.SplashPlacementLoader;
import com.zenralix.sticker.ui.ads.InsetAdActivity;
import com.zenralix.sticker.ui.home.HomeActivity;
import com.zenralix.sticker.ui.sticker.square.AdLoader;
import com.zenralix.sticker.ui.tour.SplashActivity;
import com.zenralix.sticker.utility.PrefsStore;
import com.zenralix.stubs.server.ApiHandler;
import com.zenralix.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AdPlacementTest {

    private Application app;
    /**
     * Started on a free port in each setUp. Tests that point the app at another server put this
     * one's API list URL back in a finally block.
     */
    private StubServer server;
    /**
     * Rebuilt in every setUp after the statics are cleared, so it carries no policy from an
     * earlier test.
     */
    private PlacementManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(0);
        PrefsStore.init(app);
        VolleyManager.init(app);
        // the start's own policy refresh (DAApp) ends first; statics outlive Robolectric's per-test application
        ThreadPoolExecutor executor = (ThreadPoolExecutor) PlacementManager.getInstance(app).getExecutor();
        // The pool is polled until no task runs and none waits, and the main looper is idled in
        // between, because the refresh's Volley callbacks arrive there and the task cannot end
        // without them.
        while (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Clearing the instance and its cached policy makes the getInstance call below build a new
        // manager. Emptying policyUrl and the stored JSON leaves it neither a remembered URL nor a
        // stored policy.
        ReflectionHelpers.setStaticField(PlacementManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PlacementManager.class, "cachedPolicy", null);
        ReflectionHelpers.setStaticField(AdLoadCache.class, "instance", null);
        PlacementManager.policyUrl = "";
        PrefsStore.getInstance().putString("ad_policy_json", "");
        // Empties the registry in which tests register ads by placement ID.
        NativeAD.clear();
        manager = PlacementManager.getInstance(app);
    }

    /** Runs a blocking call off the main thread while the main looper delivers Volley's replies. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // A blocking call made on the main thread could not finish, since Volley posts its
        // responses to the main looper; so this thread keeps idling the looper while the worker
        // waits.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A failure inside the call is rethrown here wrapped in ExecutionException, which tests
        // catch to check a refused request.
        return task.get();
    }

    /** The policy requests that arrived (the app's reachability check comes as GET). */
    private static List<ApiHandler.Received> posted(StubServer server) {
        List<ApiHandler.Received> posted = new ArrayList<>();
        for (ApiHandler.Received r : server.received("affGetPolicy")) {
            // Counting POSTs only keeps the reachability GET to the same API from inflating the
            // count.
            if ("POST".equals(r.method)) {
                posted.add(r);
            }
        }
        return posted;
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // Fifteen-second deadline. The condition is polled every 10 ms with the main looper idled
        // in between, so that main-thread callbacks can make it true.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void policyComesFromTheStandInOrTheDefaultAsset() throws Exception {
        // Policy 7 is what the stub server serves, and the first POST it received must carry the
        // app's package name.
        PlacementManager.AdPolicy policy = offMain(() -> manager.loadServerPolicySync());
        assertEquals(7, policy.getPolicyId());
        assertFalse(policy.isExpired());
        assertTrue(posted(server).get(0).text.contains(app.getPackageName()));
        // the floating window's placement: its icon and the apps it shows over
        PlacementLoader floating = new PlacementLoader(app, 6);
        assertEquals(server.imageUrl("float-icon"), floating.getInfo().getIconUrl());
        assertEquals("com.tencent.mm", floating.getWhiteListPkgs().get(0).getPkgName());

        // A second server on the same data directory refuses every policy request: 405 for the GET
        // and 403 for the POST.
        StubServer refusing = new StubServer(0, server.dataDir());
        refusing.addApi("ads", "affGetPolicy", r -> new ApiHandler.Reply("GET".equals(r.method) ? 405 : 403, "text/plain", new byte[0]));
        // Along with clearing policyUrl and the stored JSON, this makes the manager look the
        // policy URL up again, this time in the refusing server's list.
        System.setProperty(StubServer.API_LIST_URL_PROPERTY, refusing.apiListUrl());
        PlacementManager.policyUrl = "";
        PrefsStore.getInstance().putString("ad_policy_json", "");
        try {
            offMain(() -> manager.loadServerPolicySync());
            fail("a refused policy request must fail");
        } catch (ExecutionException expected) {
            // The failure must follow exactly one POST to the refusing server.
            assertEquals(1, posted(refusing).size());
        } finally {
            System.setProperty(StubServer.API_LIST_URL_PROPERTY, server.apiListUrl());
            refusing.stop();
        }
        // With nothing stored, the default asset applies: policy ID 0, placement 6 enabled and no
        // entry at all for placement 9.
        PlacementManager.AdPolicy fallback = manager.loadStoredPolicy();
        assertEquals(0, fallback.getPolicyId());
        assertTrue(fallback.getPlacementPolicy(6).isEnable());
        assertNull(fallback.getPlacementPolicy(9));

        // The stand-in's policy changes: a refresh asks it again instead of Volley's cached answer.
        final AtomicInteger policyId = new AtomicInteger(7);
        StubServer changing = new StubServer(0, server.dataDir());
        changing.addApi("ads", "affGetPolicy", r -> "GET".equals(r.method) ? new ApiHandler.Reply(405, "text/plain", new byte[0])
                : new ApiHandler.Reply(200, "application/json", ResponseCipher.compress(
                ("{\"status\":1,\"policyId\":" + policyId.get() + ",\"ttl\":6,\"policy\":[]}").getBytes(StandardCharsets.UTF_8))));
        System.setProperty(StubServer.API_LIST_URL_PROPERTY, changing.apiListUrl());
        PlacementManager.policyUrl = "";
        PrefsStore.getInstance().putString("ad_policy_json", "");
        try {
            assertEquals(7, offMain(() -> manager.loadServerPolicySync()).getPolicyId());
            policyId.set(8);
            // refresh does not block. The policy ID can only become 8 through a new request to the
            // server, which idleUntil waits for.
            manager.refresh();
            idleUntil(() -> manager.getPolicy().getPolicyId() == 8);
        } finally {
            System.setProperty(StubServer.API_LIST_URL_PROPERTY, server.apiListUrl());
            changing.stop();
        }
    }

    @Test
    public void registeredAdIsShownInTheSquareAndItsClickReported() throws Exception {
        // The splash placement's image URL comes from the policy loaded here.
        offMain(() -> manager.loadServerPolicySync());
        // The splash placement stores its image's URL for the next start, on a thread of its own.
        new SplashPlacementLoader(app).getSplashBitmap();
        // The click report checked below must carry the splash image's URL, so the test waits
        // until that URL is stored.
        idleUntil(() -> !PrefsStore.getInstance().getString("splash_url").isEmpty());
        TestAd ad = new TestAd();
        NativeAD.register("stub-square", ad);
        final View[] shown = new View[1];
        final int[] location = new int[1];
        // The callback gets the ad's view and its location in the square; location 2 is expected.
        AdLoader.getInstance().loadAd(app, (adView, adLocation) -> {
            shown[0] = adView;
            location[0] = adLocation;
        });
        idleUntil(() -> shown[0] != null);
        assertEquals(2, location[0]);

        // Reports already received are counted first, so that only the report caused by this click
        // is checked.
        int reports = server.received("affReport").size();
        shown[0].performClick();
        // The view's click reaches the registered ad's onClicked exactly once.
        assertEquals(1, ad.clicks);
        // the stand-in keeps a request before it decodes it
        idleUntil(() -> server.received("affReport").size() > reports && server.received("affReport").get(reports).text != null);
        assertTrue(server.received("affReport").get(reports).text.contains(server.imageUrl("splash")));
        // Releases the shared loader once the test is done with its ad.
        AdLoader.getInstance().release();
    }

    @Test
    public void splashShowsItsAdOnlyWithASplashPlacement() throws Exception {
        // A stored version code marks this as a later start, the case in which the splash may ask
        // for an ad.
        PrefsStore.getInstance().putInt("version_code", 9);
        // default policy: no splash placement
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the server's policy and a registered splash ad, the splash must start both home and
        // InsetAdActivity, in either order.
        offMain(() -> manager.loadServerPolicySync());
        NativeAD.register("stub-splash", new TestAd());
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // home and, over it, the ad
        List<String> started = new ArrayList<>();
        // Drains every intent started since the previous check.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(next.getComponent().getClassName());
        }
        assertEquals(2, started.size());
        assertTrue(started.contains(HomeActivity.class.getName()));
        assertTrue(started.contains(InsetAdActivity.class.getName()));
    }

    @Test
    public void backOnTheSplashWhileItsAdLoadsOpensNothing() throws Exception {
        PrefsStore.getInstance().putInt("version_code", 9);
        offMain(() -> manager.loadServerPolicySync());
        // the splash's ad request waits (behind its loader's lock) until the splash is gone
        synchronized (SplashPlacementLoader.class) {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            splash.get().onBackPressed();
            splash.pause().stop().destroy();
            // The looper runs seven more seconds while the ad request is still blocked, so work
            // the splash posted with a delay runs before the lock is released.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        }
        ThreadPoolExecutor executor = (ThreadPoolExecutor) manager.getExecutor();
        // Once the lock is released the blocked request finishes on the manager's executor. After
        // that the pool is idle, and neither home nor the ad may have been started.
        idleUntil(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loadedAdIsReusedByTheNextLoad() throws Exception {
        // three ad entries for the square, of which one ad fills the load
        String square = "{\"adSources\":[6],\"txPlacementId\":\"stub-square\",\"adWaitTime\":[3000]}";
        // The policy is written straight into the preferences that setUp cleared. It gives
        // placement 9 three identical entries, while a single registered ad fills the load.
        PrefsStore.getInstance().putString("ad_policy_json", "{\"status\":1,\"policyId\":7,\"expireTime\":4102444800000,"
                + "\"txAppId\":\"stub-gdt-app\",\"policy\":[{\"pageId\":9,\"enable\":true,\"ads\":[" + square + "," + square + "," + square + "]}]}");
        NativeAD.register("stub-square", new TestAd());
        List<AdItem> first = loadSquare();
        // the second load takes the first one's ad from the cache
        assertSame(first.get(0), loadSquare().get(0));
    }

    /** Loads the square's ads: the ads, or none when the load failed. */
    private List<AdItem> loadSquare() throws Exception {
        List<AdItem> loaded = new ArrayList<>();
        boolean[] answered = new boolean[1];
        // answered is set by either callback, so the wait ends on success and on failure; on an
        // error the list stays empty.
        new PlacementLoader(app, 9).load(new AdLoaderConfig.Builder().setListener(new AdLoadListener() {
            public void onAdsLoaded(List<AdItem> ads) { loaded.addAll(ads); answered[0] = true; }
            public void onError(AdException e) { answered[0] = true; }
        }).build());
        idleUntil(() -> answered[0]);
        return loaded;
    }

    @Test
    public void filterDropsTheAdOfAnInstalledApp() throws Exception {
        // Installs a package whose name matches the one the app ad carries, so the ad counts as an
        // installed app's.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(game);
        NativeAD.register("stub-app", new TestAd() {
            final String a = "com.example.game"; // where the SDK keeps an app ad's package
            public boolean isAPP() { return true; }
        });
        // The extras name the app ID, the placement whose ad was registered above, and one
        // expected ad.
        Bundle extras = new Bundle();
        extras.putString("key_gdt_app_id", "stub-gdt-app");
        extras.putString("key_gdt_placement_id", "stub-app");
        extras.putInt("key_expected_count", 1);
        AdCollector<GdtAd> ads = new NativeAdLoader().loadAds(app, extras, new AdFilter<GdtAd>() {
            // This filter accepts every ad, so the rejection must come from the loader's own check
            // for installed apps.
            public boolean accept(GdtAd ad) { return true; }
        });
        try {
            offMain(() -> ads.awaitAdsWithTimeout(5, TimeUnit.SECONDS));
            fail("the installed app's ad must be dropped");
        } catch (ExecutionException expected) {
            // The timed wait fails, and the cause's message shows that the ad was rejected rather
            // than missing.
            assertEquals("Ad rejected", expected.getCause().getMessage());
        }
    }

    @Test
    public void impressionIsCountedOnceWhileOnScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // the window manager shows the window, as on a device
        ReflectionHelpers.callInstanceMethod(root.getRootView().getParent(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        TestAd data = new TestAd();
        View view = new View(activity);
        // attachView ties the ad's exposure reporting to this view.
        new GdtAd(data).attachView(activity, view);
        // Scrolled 5000 px down, the 100 px view sits off screen, so two seconds pass without an
        // exposure.
        root.scrollTo(0, 5000); // the view is scrolled off screen
        root.addView(view, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, data.exposures);
        // it leaves its window while a check is pending, and comes back on screen
        root.removeView(view);
        root.scrollTo(0, 0);
        root.addView(view, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, data.exposures);
    }

    /** An ad as a caller registers it on the ad network stand-in. */
    private class TestAd implements NativeADDataRef {
        /**
         * Raised by onClicked and onExposured, so tests can count how often each callback ran.
         */
        int clicks;
        int exposures;

        public String getTitle() { return "Stand-in ad"; }
        public String getDesc() { return "An ad the test registered"; }
        /**
         * A non-static inner class, so the image URLs come from the current test's server.
         */
        public String getIconUrl() { return server.imageUrl("ad-icon"); }
        public String getImgUrl() { return server.imageUrl("ad-cover"); }
        public boolean isAPP() { return false; }
        public int getAPPStatus() { return 0; }
        public void onClicked(View view) { clicks++; }
        public void onExposured(View view) { exposures++; }
    }
}
