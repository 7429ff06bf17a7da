/*
 * Robolectric tests of how the app starts and of its entry points. They cover the splash handing
 * over to home and storing the version code, home asking before a second back press leaves it, the
 * access check opening CADialogActivity when the signing certificate does not match, and
 * NotificationProxyActivity forwarding a wrapped PendingIntent. No server is started: each test
 * drives an activity or the service directly and reads the next started intent from the shadow
 * application.
 */
package com.zenralix.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zenralix.sticker.service.ConditionAccessService;
import com.zenralix.sticker.ui.CADialogActivity;
import com.zenralix.sticker.ui.NotificationProxyActivity;
import com.zenralix.sticker.ui.home.HomeActivity;
import com.zenralix.sticker.ui.tour.SplashActivity;
import com.zenralix.sticker.utility.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PrefsStore.init(app);
    }

    @Test
    public void splashOpensHomeAndCloses() {
        // The manifest's application class is the one Robolectric builds for each test.
        assertTrue(app instanceof DAApp);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // The first start stores the version code, so the next start may ask for a splash ad.
        assertEquals(9, PrefsStore.getInstance().getInt("version_code"));
    }

    @Test
    public void secondBackOnHomeAsksBeforeLeaving() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first back press leaves home open.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(home.isFinishing());
        // The second back press is handled and shows the dialog checked below instead of closing
        // home.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView content = (TextView) dialog.findViewById(R.id.lbetipdialog_content);
        assertEquals(app.getString(R.string.home_recharge_title), content.getText().toString());
    }

    @Test
    public void wrongSigningHashOpensNotEnabledDialog() throws Exception {
        // The build's certificate hashes to something other than R.string.apk_hash.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{0x30, 0x01, 0x02, 0x03})};
        // Grants the overlay permission, so that the signature is the only condition this test
        // changes.
        ShadowSettings.setCanDrawOverlays(true);

        ConditionAccessService service = Robolectric.buildService(ConditionAccessService.class).create().get();
        // onHandleIntent is not public, so it is called by reflection on the service built above,
        // and it runs on the test thread.
        Method onHandleIntent = ConditionAccessService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, new Intent(app, ConditionAccessService.class));

        assertTrue(ConditionAccessService.isConditionAccessInvalid());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CADialogActivity.class.getName(), next.getComponent().getClassName());

        // Building the activity from the started intent shows its dialog, and the activity stays
        // open behind it.
        CADialogActivity dialogActivity = Robolectric.buildActivity(CADialogActivity.class, next).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = (TextView) dialog.findViewById(R.id.title);
        assertEquals(app.getString(R.string.title_enable_app), title.getText().toString());
        assertFalse(dialogActivity.isFinishing());
    }

    @Test
    public void notificationTapForwardsWrappedPendingIntent() {
        Intent target = new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName("com.example.clone", "com.example.clone.Main"));
        // The target names a component of another package; request code 7 ties the wrapped intent
        // to this test.
        PendingIntent wrapped = PendingIntent.getActivity(app, 7, target, PendingIntent.FLAG_IMMUTABLE);

        // The returned PendingIntent's saved intent is the one a tap would deliver, and it opens
        // the proxy activity.
        PendingIntent proxy = NotificationProxyActivity.createProxyIntent(app, 0, "com.example.clone", 7, "open", wrapped);
        Intent tap = shadowOf(proxy).getSavedIntent();
        assertEquals(NotificationProxyActivity.class.getName(), tap.getComponent().getClassName());

        NotificationProxyActivity activity = Robolectric.buildActivity(NotificationProxyActivity.class, tap).setup().get();

        // Starting the proxy sends the wrapped intent on, so the next started activity has the
        // target's component, and the proxy then finishes.
        Intent forwarded = shadowOf(app).getNextStartedActivity();
        assertNotNull(forwarded);
        assertEquals(target.getComponent(), forwarded.getComponent());
        assertTrue(activity.isFinishing());
    }
}
