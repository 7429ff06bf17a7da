package com.zenralix.sticker.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.zenralix.stubs.server.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in Robolectric, its host here (not a test: it asserts nothing).
 * Creates the Application that the manifest names, launches the launcher activity, or the one
 * given as -Dactivity=NAME with -Dextras=key=value,..., follows each activity that a screen
 * starts, and for each screen prints its visible texts and writes target/screens/NN-Name.png.
 * The app talks to the server stand-in (stubs/java), started first on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final int MAX_SCREENS = 12;
    private static final int SETTLE_SECONDS = 8;

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        System.out.println("[start] server stand-in: " + server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application: " + app.getClass().getName());
        Intent intent = firstIntent(app);
        if (intent == null) {
            System.out.println("[start] no launcher activity is in the build yet");
            return;
        }
        Dialog shownDialog = null;
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int n = 1; intent != null && n <= MAX_SCREENS; n++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            settle(activity);
            View root = activity.getWindow().getDecorView().getRootView();
            System.out.println("[start] screen " + n + ": " + cls.getName()
                    + (activity.isFinishing() ? " (finishing)" : ""));
            printTexts(root);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = dialog;
                System.out.println("[start] dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
            File png = new File(dir, String.format("%02d-%s.png", n, cls.getSimpleName()));
            writePng(root, png);
            System.out.println("[start] wrote " + png.getPath());
            intent = shadowOf(activity).getNextStartedActivity();
            runStartedServices(app);
            if (intent == null) {
                intent = shadowOf(app).getNextStartedActivity();
            }
            if (intent != null && intent.getComponent() == null) {
                intent = resolve(intent);
            }
        }
    }

    /** Runs the services that the screens started, as the system would. */
    private static void runStartedServices(Application app) throws Exception {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent() == null) {
                continue;
            }
            Class<?> cls = Class.forName(service.getComponent().getClassName());
            System.out.println("[start] service: " + cls.getName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), service)
                        .create().handleIntent();
            } else {
                Robolectric.buildService(cls.asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the screen's timers and background answers (the server stand-in's) for up to
     * SETTLE_SECONDS of its time, until it starts another screen or finishes.
     */
    private static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < SETTLE_SECONDS * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (shadowOf(activity).peekNextStartedActivity() != null || activity.isFinishing()) {
                break;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent firstIntent(Application app) throws Exception {
        String name = System.getProperty("activity", "");
        Intent intent;
        if (!name.isEmpty()) {
            if (name.startsWith(".")) {
                name = app.getPackageName() + name;
            }
            intent = new Intent().setComponent(new ComponentName(app, name));
        } else {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            intent = resolve(main);
            if (intent == null) {
                return null;
            }
        }
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return intent;
    }

    private static Intent resolve(Intent intent) {
        List<ResolveInfo> list = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        if (list.isEmpty()) {
            System.out.println("[start] nothing in the app handles " + intent);
            return null;
        }
        ResolveInfo info = list.get(0);
        return new Intent(intent).setComponent(
                new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("    \"" + text + "\"");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePng(View root, File file) throws Exception {
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
