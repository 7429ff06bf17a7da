/*
 * Drives the floating sticker window under Robolectric with a paused main looper. Each case sets
 * off a cause and then advances the looper's clock with idle so that delayed posts and animations
 * run. The causes are the application's connect and disconnect callbacks for the com.tencent.mm
 * launcher screen, an accessibility window event, or a click in settings. A window counts as
 * present only when isShowing is true and its view is in the shadow window manager's list. setUp
 * clears the window singletons, grants the overlay permission and switches on the drop-down
 * preference, so each case starts from the same state whatever ran before.
 */
package com.zenralix.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import com.zenralix.stubs.server.StubServer;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.service.LBEAccessibilityService;
import com.zenralix.sticker.ui.settings.EmoticonManagementActivity;
import com.zenralix.sticker.ui.settings.EmoticonSettingsFragment;
import com.zenralix.sticker.ui.share.shareemoji.sharedelegate.ShareDelegateActivity;
import com.zenralix.sticker.ui.sticker.suspended.SuspendedActivity;
import com.zenralix.sticker.ui.sticker.suspended.SuspendedFloatWindow;
import com.zenralix.sticker.ui.sticker.suspended.SuspendedManager;
import com.zenralix.sticker.utility.PrefsStore;
import com.zenralix.sticker.widgets.BaseFloatWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Jobs 10-11: a cloned WeChat screen (or WeChat in front, through the accessibility service)
 * brings the floating sticker window, its panel shares a picked sticker back to WeChat, and the
 * settings switch turns the window off.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    /**
     * The screen reported as connected or disconnected; the share case also expects this same
     * component back as the share intent's component extra.
     */
    private static final ComponentName WECHAT_SCREEN =
            new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");

    /**
     * Kept as the concrete application type because the cases call onServiceConnected and
     * onServiceDisconnected on it.
     */
    private DAApp app;

    @Before
    public void setUp() {
        app = (DAApp) RuntimeEnvironment.getApplication();
        // The window singletons outlive Robolectric's per-test application.
        ReflectionHelpers.setStaticField(SuspendedManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SuspendedFloatWindow.class, "instance", null);
        // Overlay permission and the drop-down preference are set before every case; the settings
        // case turns the preference off, so without this reset a later case could inherit its
        // value.
        ShadowSettings.setCanDrawOverlays(true);
        PrefsStore.getInstance().putBoolean("is_enable_drop_down_emotion", true);
    }

    /**
     * Advances the main looper's fake clock by millis and runs each task due by then; the window's
     * delays and animations move forward only through this call.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Asks the shadow window manager whether view is currently added, a check that does not depend
     * on the window's own isShowing flag.
     */
    private boolean attached(View view) {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(view);
    }

    /** DAApp's status broadcast for a cloned WeChat screen, as its engine callbacks send it. */
    private void wechatScreen(boolean shown) {
        // Both branches pass the same component, so a disconnect matches the earlier connect; the
        // 100 ms idle lets the resulting broadcast be delivered and handled before the caller
        // checks anything.
        if (shown) {
            app.onServiceConnected(WECHAT_SCREEN);
        } else {
            app.onServiceDisconnected(WECHAT_SCREEN);
        }
        idle(100);
    }

    @Test
    public void statusBroadcastShowsAndHidesTheFloatingWindow() {
        wechatScreen(true);
        SuspendedFloatWindow window = SuspendedFloatWindow.getInstance();
        // Checked both ways, so a window that reports showing but was never added to the window
        // manager fails here.
        assertTrue(window.isShowing());
        assertTrue(attached(window.getContentView()));

        wechatScreen(false);
        // Docking waits 2 s, after the 1.5 s slide-in, then slides off the edge.
        idle(4000);
        // After 4000 ms the slide-off has ended, and both the flag and the window manager agree
        // the window is gone.
        assertFalse(window.isShowing());
        assertFalse(attached(window.getContentView()));
    }

    @Test
    public void dismissAnimationPlaysBeforeTheWindowGoes() {
        // A bare view inside an anonymous BaseFloatWindow tests the base class's show and dismiss
        // order on its own, apart from the sticker window's layout and timings.
        final View view = new View(app);
        BaseFloatWindow window = new BaseFloatWindow(app) {
            @Override
            public View createView(LayoutInflater layoutInflater) {
                return view;
            }

            @Override
            public WindowManager.LayoutParams createLayoutParams() {
                return new WindowManager.LayoutParams();
            }

            @Override
            public Animator getDismissAnimator() {
                // A 300 ms fade from opaque to transparent; the checks below expect the view to
                // leave the window manager only once this animator has run to its end.
                return ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).setDuration(300);
            }
        };
        window.show();
        window.dismiss();
        // Straight after dismiss the view is still attached and visible, because the fade has only
        // been started and the looper has not moved.
        assertTrue(attached(view));
        assertEquals(View.VISIBLE, view.getVisibility());
        // 500 ms is more than the 300 ms duration, so the fade has ended by now and the view has
        // been removed.
        idle(500);
        assertFalse(attached(view));
    }

    @Test
    public void accessibilityServiceFollowsTheAppInFront() {
        // Also clears AccessibilityMonitor's singleton, so this case starts without foreground
        // state left by an earlier one.
        ReflectionHelpers.setStaticField(AccessibilityMonitor.class, "instance", null);
        LBEAccessibilityService service = Robolectric.setupService(LBEAccessibilityService.class);
        // A window-state change naming the com.tencent.mm launcher screen; the 2000 ms idle gives
        // the window time to appear.
        service.onAccessibilityEvent(windowEvent("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
        idle(2000);
        SuspendedFloatWindow window = SuspendedFloatWindow.getInstance();
        assertTrue(window.isShowing());

        // A home launcher now comes to the front; after 1000 ms the same window instance is
        // expected to be hidden.
        service.onAccessibilityEvent(windowEvent("com.android.launcher3", "com.android.launcher3.Launcher"));
        idle(1000);
        assertFalse(window.isShowing());
        // Called by hand, since setupService only takes the service through creation.
        service.onDestroy();
    }

    /**
     * Builds the smallest TYPE_WINDOW_STATE_CHANGED event the service is given: just a package
     * name and a class name.
     */
    private static AccessibilityEvent windowEvent(String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        return event;
    }

    @Test
    public void panelSharesThePickedStickerToTheScreenBelow() throws Exception {
        StubServer.start(0);
        // Emotion id 11 is the value the share intent must carry at the end; the url and theme id
        // 7 describe the same sticker.
        EmoticonInfo sticker = new EmoticonInfo();
        sticker.setRelUrl("http://stickers.test/theme7/cat.png");
        sticker.setEmotionId("11");
        sticker.setThemeId("7");
        // A favourite sticker: the panel's first page lists the favourites.
        CollectionDao.getInstance().addToCollection(sticker, app);

        wechatScreen(true);
        View icon = SuspendedFloatWindow.getInstance().getContentView().findViewById(R.id.icon);
        long now = SystemClock.uptimeMillis();
        // A down and then an up at the same point (10, 10), 50 ms apart and with no move in
        // between, make a plain tap on the icon.
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));

        // The tap only records a start intent for the panel; the activity is then built by hand
        // from that intent.
        Intent panelIntent = shadowOf(app).getNextStartedActivity();
        assertNotNull(panelIntent);
        assertEquals(SuspendedActivity.class.getName(), panelIntent.getComponent().getClassName());
        SuspendedActivity panel = Robolectric.buildActivity(SuspendedActivity.class, panelIntent).setup().get();
        // The panel slides in, then loads the topic's themes in the background.
        idle(1000);
        View loading = panel.findViewById(R.id.view_loading);
        // The themes load on a real background thread, so real time has to pass through sleep
        // while the looper is idled to deliver results; after 30 s the loop stops and the
        // assertion below fails.
        for (long end = System.currentTimeMillis() + 30000; loading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            idle(50);
        }
        assertEquals(View.GONE, loading.getVisibility());
        // A further 500 ms of looper time for any posts queued after loading ended.
        idle(500);

        // findRecyclerView skips empty lists, so this returns the first list under view_top_real
        // that already has rows, here the favourites holding the one sticker added above.
        RecyclerView favourites = findRecyclerView(panel.findViewById(R.id.view_top_real));
        assertNotNull(favourites);
        // Position 0 is the sticker added to favourites at the start of the case.
        favourites.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(100);

        Intent share = shadowOf(app).getNextStartedActivity();
        assertNotNull(share);
        assertEquals(ShareDelegateActivity.class.getName(), share.getComponent().getClassName());
        // The share is aimed back at the screen the window was shown for, which the panel gets
        // from the window's status.
        assertEquals(WECHAT_SCREEN, share.getParcelableExtra("component"));
        ArrayList<?> stickers = (ArrayList<?>) share.getSerializableExtra("emoticon_json_list");
        assertEquals("11", ((EmoticonInfo) stickers.get(0)).getEmotionId());
        // The panel finishes itself once it has started the share.
        assertTrue(panel.isFinishing());
    }

    /**
     * Depth-first search that returns the first RecyclerView with at least one child, or null when
     * none exists; the caller's assertNotNull turns null into a failure.
     */
    private static RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getChildCount() > 0) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecyclerView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void settingsSwitchTurnsTheFloatingWindowOff() {
        // setup runs the activity through create, start and resume, so the fragment tagged
        // single_fragment is already attached when it is looked up.
        EmoticonManagementActivity settings =
                Robolectric.buildActivity(EmoticonManagementActivity.class).setup().get();
        EmoticonSettingsFragment fragment = (EmoticonSettingsFragment)
                settings.getSupportFragmentManager().findFragmentByTag("single_fragment");
        CheckBoxPreference floatSwitch = (CheckBoxPreference) fragment.findPreference("float_window_switcher");
        // Starts checked, matching the true value setUp stored for is_enable_drop_down_emotion.
        assertTrue(floatSwitch.isChecked());

        ListView list = (ListView) fragment.getView();
        // Position 0 is the switch's row; one click turns it off and also stores false under the
        // preference key checked next.
        list.performItemClick(null, 0, 0);
        assertFalse(floatSwitch.isChecked());
        assertFalse(PrefsStore.getInstance().getBoolean("is_enable_drop_down_emotion"));

        // The same connect that shows the window in the first case now leaves it hidden, because
        // the preference is off.
        wechatScreen(true);
        assertFalse(SuspendedFloatWindow.getInstance().isShowing());
    }
}
