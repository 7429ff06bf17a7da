package com.zenralix.sticker.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkInfo;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import com.zenralix.stubs.server.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in Robolectric, its host here (not a test: it asserts nothing). Starts the
 * server stand-in (stubs/java) on this machine, creates the Application that the manifest names
 * and launches the launcher activity, or the one given as -Dactivity=NAME with -Daction=ACTION
 * and -Dextras=key=value,... (a value int:N or bool:B is typed). On the first screen it taps the
 * first view of id -Dtap=NAME. It follows each activity that a screen or a service starts, and
 * for each screen prints its visible texts and writes target/screens/NN-Name.png. Options for
 * the device: -Dnetwork=mobile, -Dinstalled=PKG,... (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final int MAX_SCREENS = 12;
    private static final int SETTLE_SECONDS = 15;

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        System.out.println("[start] server stand-in: " + server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application: " + app.getClass().getName());
        // The device has mounted storage with free space (Robolectric's has none)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        if ("mobile".equals(System.getProperty("network"))) {
            // -Dnetwork=mobile: the device is on a mobile network instead of Wi-Fi
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        }
        for (String pkg : System.getProperty("installed", "").split(",")) {
            if (!pkg.isEmpty()) {
                installOnDevice(app, pkg);
            }
        }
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
                File dialogPng = new File(dir, String.format("%02d-%s-dialog.png", n, cls.getSimpleName()));
                writePng(dialog.getWindow().getDecorView(), dialogPng);
                System.out.println("[start] wrote " + dialogPng.getPath());
            }
            File png = new File(dir, String.format("%02d-%s.png", n, cls.getSimpleName()));
            writePng(root, png);
            System.out.println("[start] wrote " + png.getPath());
            String tap = System.getProperty("tap", "");
            if (n == 1 && !tap.isEmpty()) {
                View target = root.findViewById(
                        app.getResources().getIdentifier(tap, "id", app.getPackageName()));
                System.out.println("[start] tap " + tap + (target == null ? ": not shown" : ""));
                if (target != null) {
                    target.performClick();
                    settle(activity);
                }
            }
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

    /**
     * -Dinstalled=PKG,...: the device gets an app of that package with a launcher activity, and
     * the receivers that the manifest declares for it get the system's package-added broadcast.
     */
    private static void installOnDevice(Application app, String pkg) throws Exception {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = pkg;
        appInfo.nonLocalizedLabel = pkg;
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = pkg + ".MainActivity";
        main.theme = android.R.style.Theme_DeviceDefault;
        main.applicationInfo = appInfo;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = appInfo;
        info.activities = new ActivityInfo[] {main};
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = main;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(added, 0)) {
            System.out.println("[start] installed " + pkg + ": " + receiver.activityInfo.name);
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor()
                    .newInstance()).onReceive(app, added);
        }
        shadowOf(Looper.getMainLooper()).idle();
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
                // Its work runs off the main thread, as on a device, while the main looper runs
                final IntentService instance = Robolectric.buildIntentService(
                        cls.asSubclass(IntentService.class), service).create().get();
                final Intent work = service;
                final Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                Thread worker = new Thread(() -> {
                    try {
                        onHandleIntent.invoke(instance, work);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                worker.start();
                for (int i = 0; i < SETTLE_SECONDS * 20 && worker.isAlive(); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    worker.join(50);
                }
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
        String action = System.getProperty("action", "");
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq);
                String value = pair.substring(eq + 1);
                if (value.startsWith("int:")) {
                    intent.putExtra(key, Integer.parseInt(value.substring(4)));
                } else if (value.startsWith("bool:")) {
                    intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
                } else {
                    intent.putExtra(key, value);
                }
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
