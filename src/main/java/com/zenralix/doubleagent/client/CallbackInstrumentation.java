/*
 * Wraps another Instrumentation and lets registered ActivityCallback objects run code before or
 * after the wrapped instance handles activity and application lifecycle calls. install builds a
 * new wrapper around a delegate and, when one already exists, moves its callback set to the new
 * wrapper and clears it on the old one, so only the newest wrapper dispatches to callbacks.
 * Lifecycle hooks lock the callback set while iterating, call each callback inside a try that
 * swallows any Exception, and call the delegate once between the before and after passes.
 * newActivity lets callbacks supply an activity before falling back to the delegate; the remaining
 * methods forward straight to the delegate, onException after printing the stack trace.
 */
package com.zenralix.doubleagent.client;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashSet;

public class CallbackInstrumentation extends Instrumentation {

    /**
     * Static variables
     */

    private static volatile CallbackInstrumentation instance;

    /**
     * The wrapped Instrumentation; every overridden method ends up calling it.
     */
    private Instrumentation delegate;

    /**
     * Registered callbacks, also used as the lock for add, remove and every dispatch pass. Set to
     * null on a wrapper that a later install replaced, which makes that wrapper skip all callback
     * dispatch.
     */
    private HashSet<ActivityCallback> callbacks;

    /**
     * Hooks the wrapper calls. The before/after pairs bracket the delegate call, while
     * onActivityStarted and onActivityStopped run only after the delegate has handled the call.
     */
    public interface ActivityCallback {
        // Activity
        Activity createActivity(String className,Intent intent);

        void beforeActivityCreate(final Activity activity, final Bundle savedInstanceState);

        void afterActivityCreate(final Activity activity, final Bundle savedInstanceState);

        void beforeActivityResume(final Activity activity);

        void afterActivityResume(final Activity activity);

        void beforeActivityDestroy(final Activity activity);

        void afterActivityDestroy(final Activity activity);

        void beforeActivityPause(final Activity activity);

        void afterActivityPause(final Activity activity);

        void beforeNewIntent(final Activity activity, final Intent intent);

        void afterNewIntent(final Activity activity, final Intent intent);


        // Application

        void beforeApplicationCreate(final Application application);

        void afterApplicationCreate(final Application application);

        // LifeCycle Methods
        void onActivityStarted(final Activity activity);
        void onActivityStopped(final Activity activity);
    }

    /**
     * Every hook is empty and createActivity returns null, so a subclass can override only the
     * hooks it needs and activity creation is left to the delegate unless it overrides
     * createActivity.
     */
    public static class NoOpActivityCallback implements ActivityCallback{

        @Override
        public void beforeActivityCreate(final Activity activity, final Bundle savedInstanceStates) {

        }

        @Override
        public void afterActivityCreate(final Activity activity, final Bundle savedInstanceStates) {

        }

        @Override
        public void beforeActivityResume(final Activity activity) {

        }

        @Override
        public void afterActivityResume(final Activity activity) {

        }

        @Override
        public void beforeActivityDestroy(final Activity activity) {

        }

        @Override
        public void afterActivityDestroy(final Activity activity) {

        }

        @Override
        public void beforeActivityPause(final Activity activity) {

        }

        @Override
        public void afterActivityPause(final Activity activity) {

        }

        @Override
        public void beforeNewIntent(final Activity activity, final Intent intent) {

        }

        @Override
        public void afterNewIntent(final Activity activity, final Intent intent) {

        }

        @Override
        public void beforeApplicationCreate(final Application application) {

        }

        @Override
        public void afterApplicationCreate(final Application application) {

        }

        @Override
        public Activity createActivity(String className,Intent intent) {
            return null;
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

    }

    /**
     * May return null before the first install.
     */
    public static synchronized CallbackInstrumentation getInstance() {
        return instance;
    }

    /**
     * Example: the first install creates wrapper W1 with an empty set. A second install creates
     * W2, gives it W1's set and sets W1's set to null, so callbacks registered on W1 keep firing
     * through W2, while addCallback on W1 after that point does nothing.
     */
    public static synchronized void install(final Instrumentation delegate) {
        final CallbackInstrumentation instrumentation = new CallbackInstrumentation(delegate);
        if (instance != null) {
            // Shares the same set object, so callbacks added through either reference before the
            // swap are kept.
            instrumentation.callbacks = instance.callbacks;
            instance.callbacks = null;
        }
        instance = instrumentation;
    }

    /**
     * Starts with a fresh empty set, which install replaces when an older wrapper exists.
     */
    private CallbackInstrumentation(final Instrumentation delegate) {
        this.delegate = delegate;
        callbacks = new HashSet<>();
    }

    /**
     * Public methods
     */

    public void addCallback(final ActivityCallback callback) {
        // A wrapper replaced by install has a null set, and registration on it is silently
        // dropped. Because the set is a HashSet, adding an equal callback twice keeps one entry
        // and it is called once per event.
        if (callbacks != null) {
            synchronized (callbacks) {
                callbacks.add(callback);
            }
        }
    }

    /**
     * Like addCallback, this does nothing on a wrapper whose set was cleared by install.
     */
    public void removeCallback(final ActivityCallback callback) {
        if (callbacks != null) {
            synchronized (callbacks) {
                callbacks.remove(callback);
            }
        }
    }

    @Override
    public void addMonitor(Instrumentation.ActivityMonitor monitor) {
        delegate.addMonitor(monitor);
    }

    @Override
    public Instrumentation.ActivityMonitor addMonitor(IntentFilter filter, Instrumentation.ActivityResult result,
            boolean block) {
        return delegate.addMonitor(filter, result, block);
    }

    @Override
    public Instrumentation.ActivityMonitor addMonitor(String cls, Instrumentation.ActivityResult result, boolean block) {
        return delegate.addMonitor(cls, result, block);
    }

    @Override
    public void callActivityOnCreate(final Activity activity, final Bundle savedInstanceState) {
        // The lock is held for the whole pass, so add or remove from another thread waits until it
        // ends. Each callback has its own try, so one that throws neither skips the others nor
        // stops the activity from being created.
        if (callbacks != null) {
            synchronized (callbacks) {
                for (final ActivityCallback callback : callbacks) {
                    try {
                        callback.beforeActivityCreate(activity, savedInstanceState);
                    } catch (final Exception ignored) {}
                }
            }
        }
        // The delegate runs once between the two passes, even if every before-hook threw.
        delegate.callActivityOnCreate(activity, savedInstanceState);
        // Checked again because install can set callbacks to null between the two passes.
        if (callbacks != null) {
            synchronized (callbacks) {
                for (final ActivityCallback callback : callbacks) {
                    try {
                        callback.afterActivityCreate(activity, savedInstanceState);
                    } catch (final Exception ignored) {}
                }
            }
        }
    }

    @Override
    public void callActivityOnDestroy(final Activity activity) {
        if (callbacks != null) {
            synchronized (callbacks) {
                for (final ActivityCallback callback : callbacks) {
                    try {
                        callback.beforeActivityDestroy(activity);
                    } catch (final Exception ignored) {}
                }
            }
        }
        // Same bracketing as creation: before-hooks, then the delegate's destroy, then
        // after-hooks.
        delegate.callActivityOnDestroy(activity);

        if (callbacks != null) {
            synchronized (callbacks) {
                for (final ActivityCallback callback : callbacks) {
                    try {
                        callback.afterActivityDestroy(activity);
                    } catch (final Exception ignored) {}
                }
            }
        }
    }

    @Override
    public void callActivityOnNewIntent(final Activity activity, final Intent intent) {
        if (callbacks != null) {
            synchronized (callbacks) {
                for (final ActivityCallback callback : callbacks) {
                    try {
                        callback.beforeNewIntent(activity, intent);
                    } catch (final Exception ignored) {}
                }
            }
        }
        // The delegate delivers the intent between beforeNewIntent and afterNewIntent.
        delegate.callActivityOnNewIntent(activity, intent);

        if (callbacks != null) {
            synchronized (callbacks) {
                for (final ActivityCallback callback : callbacks) {
                    try {
                        callback.afterNewIntent(activity, intent);
                    } catch (final Exception ignored) {}
                }
            }
        }
    }

    @Override
    public void callActivityOnPause(final Activity activity) {
        if (callbacks != null) {
            synchronized (callbacks) {
                for (final ActivityCallback callback : callbacks) {
                    try {
                        callback.beforeActivityPause(activity);
                    } catch (final Exception ignored) {}
                }
            }
        }
        // Same before/delegate/after order as the other bracketed hooks.
        delegate.callActivityOnPause(activity);

        if (callbacks != null) {
            synchronized (callbacks) {
                for (final ActivityCallback callback : callbacks) {
                    try {
                        callback.afterActivityPause(activity);
                    } catch (final Exception ignored) {}
                }
            }
        }
    }

    /**
     * Post-create, restart, restore, save-state and user-leaving calls have no hooks and go
     * straight to the delegate.
     */
    @Override
    public void callActivityOnPostCreate(final Activity activity, final Bundle savedInstanceState) {
        delegate.callActivityOnPostCreate(activity, savedInstanceState);
    }

    @Override
    public void callActivityOnRestart(final Activity activity) {
        delegate.callActivityOnRestart(activity);
    }

    @Override
    public void callActivityOnRestoreInstanceState(final Activity activity, final Bundle savedInstanceState) {
        delegate.callActivityOnRestoreInstanceState(activity, savedInstanceState);
    }

    @Override
    public void callActivityOnResume(final Activity activity) {
        if (callbacks != null) {
            synchronized (callbacks) {
                for (final ActivityCallback callback : callbacks) {
                    try {
                        callback.beforeActivityResume(activity);
                    } catch (final Exception ignored) {}
                }
            }
        }
        // Resume hooks bracket the delegate call the same way pause hooks do.
        delegate.callActivityOnResume(activity);

        if (callbacks != null) {
            synchronized (callbacks) {
                for (final ActivityCallback callback : callbacks) {
                    try {
                        callback.afterActivityResume(activity);
                    } catch (final Exception ignored) {}
                }
            }
        }
    }

    @Override
    public void callActivityOnSaveInstanceState(final Activity activity, final Bundle outState) {
        delegate.callActivityOnSaveInstanceState(activity, outState);
    }

    @Override
    public void callActivityOnStart(final Activity activity) {
        // The delegate runs first and onActivityStarted after it; there is no hook before start.
        delegate.callActivityOnStart(activity);
        if (callbacks != null) {
            synchronized (callbacks) {
                for (final ActivityCallback callback : callbacks) {
                    try {
                        callback.onActivityStarted(activity);
                    } catch (final Exception ignored) {}
                }
            }
        }
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        // Like start, the stop notification fires only after the delegate has handled the call.
        delegate.callActivityOnStop(activity);
        if (callbacks != null) {
            synchronized (callbacks) {
                for (final ActivityCallback callback : callbacks) {
                    try {
                        callback.onActivityStopped(activity);
                    } catch (final Exception ignored) {}
                }
            }
        }
    }

    @Override
    public void callActivityOnUserLeaving(final Activity activity) {
        delegate.callActivityOnUserLeaving(activity);
    }

    @Override
    public void callApplicationOnCreate(final Application app) {
        if (callbacks != null) {
            synchronized (callbacks) {
                for (final ActivityCallback callback : callbacks) {
                    try {
                        callback.beforeApplicationCreate(app);
                    } catch (final Exception ignored) {}
                }
            }
        }
        // The application's own creation runs between beforeApplicationCreate and
        // afterApplicationCreate.
        delegate.callApplicationOnCreate(app);

        if (callbacks != null) {
            synchronized (callbacks) {
                for (final ActivityCallback callback : callbacks) {
                    try {
                        callback.afterApplicationCreate(app);
                    } catch (final Exception ignored) {}
                }
            }
        }
    }

    @Override
    public boolean checkMonitorHit(Instrumentation.ActivityMonitor monitor, int minHits) {
        return delegate.checkMonitorHit(monitor, minHits);
    }

    @Override
    public void endPerformanceSnapshot() {
        delegate.endPerformanceSnapshot();
    }

    @Override
    public void finish(final int resultCode, final Bundle results) {
        delegate.finish(resultCode, results);
    }

    @Override
    public Bundle getAllocCounts() {
        return delegate.getAllocCounts();
    }

    @Override
    public Bundle getBinderCounts() {
        return delegate.getBinderCounts();
    }

    @Override
    public ComponentName getComponentName() {
        return delegate.getComponentName();
    }

    @Override
    public Context getContext() {
        return delegate.getContext();
    }

    @Override
    public Context getTargetContext() {
        return delegate.getTargetContext();
    }

    @Override
    public boolean invokeContextMenuAction(final Activity activity, final int id, final int flag) {
        return delegate.invokeContextMenuAction(activity, id, flag);
    }

    @Override
    public boolean invokeMenuActionSync(final Activity activity, final int id, final int flag) {
        return delegate.invokeMenuActionSync(activity, id, flag);
    }

    @Override
    public boolean isProfiling() {
        return delegate.isProfiling();
    }

    /**
     * This overload does not consult callbacks; only the ClassLoader variant lets callbacks supply
     * an activity.
     */
    @Override
    public Activity newActivity(final Class<?> clazz, final Context context, final IBinder token,
            final Application application,
            final Intent intent, final ActivityInfo info, final CharSequence title, final Activity parent,
            final String id,
            final Object lastNonConfigurationInstance) throws InstantiationException, IllegalAccessException {
        return delegate.newActivity(clazz, context, token, application, intent, info, title, parent, id,
                lastNonConfigurationInstance);
    }

    @Override
    public Activity newActivity(final ClassLoader cl, final String className, final Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Callbacks are asked in the set's iteration order, which HashSet does not define, so when
        // several return non-null the one used is not fixed. A callback that throws is treated as
        // if it returned null.
        if (callbacks != null) {
            synchronized (callbacks) {
                for (final ActivityCallback callback : callbacks) {
                    try {
                        final Activity activity = callback.createActivity(className,intent);
                        if (activity != null) {
                            // The first non-null activity is returned at once, skipping the
                            // remaining callbacks and the delegate; leaving the synchronized block
                            // this way releases the lock.
                            return activity;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Reached when callbacks is null or every callback returned null or threw.
        return delegate.newActivity(cl, className, intent);
    }

    @Override
    public Application newApplication(final ClassLoader cl, final String className, final Context context)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return delegate.newApplication(cl, className, context);
    }

    @Override
    public void onCreate(final Bundle arguments) {
        delegate.onCreate(arguments);
    }

    @Override
    public void onDestroy() {
        delegate.onDestroy();
    }

    @Override
    public boolean onException(final Object obj, final Throwable e) {
        // The trace is printed before delegating, and the delegate's return value decides whether
        // the exception counts as handled.
        e.printStackTrace();
        return delegate.onException(obj, e);
    }

    @Override
    public void onStart() {
        delegate.onStart();
    }

    @Override
    public void removeMonitor(Instrumentation.ActivityMonitor monitor) {
        delegate.removeMonitor(monitor);
    }

    @Override
    public void runOnMainSync(final Runnable runner) {
        delegate.runOnMainSync(runner);
    }

    @Override
    public void sendCharacterSync(final int keyCode) {
        delegate.sendCharacterSync(keyCode);
    }

    @Override
    public void sendKeyDownUpSync(final int key) {
        delegate.sendKeyDownUpSync(key);
    }

    @Override
    public void sendKeySync(final KeyEvent event) {
        delegate.sendKeySync(event);
    }

    @Override
    public void sendPointerSync(final MotionEvent event) {
        delegate.sendPointerSync(event);
    }

    @Override
    public void sendStatus(final int resultCode, final Bundle results) {
        delegate.sendStatus(resultCode, results);
    }

    @Override
    public void sendStringSync(final String text) {
        delegate.sendStringSync(text);
    }

    @Override
    public void sendTrackballEventSync(final MotionEvent event) {
        delegate.sendTrackballEventSync(event);
    }

    @Override
    public void setAutomaticPerformanceSnapshots() {
        delegate.setAutomaticPerformanceSnapshots();
    }

    @Override
    public void setInTouchMode(final boolean inTouch) {
        delegate.setInTouchMode(inTouch);
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public Activity startActivitySync(final Intent intent) {
        return delegate.startActivitySync(intent);
    }

    @Override
    public void startAllocCounting() {
        delegate.startAllocCounting();
    }

    @Override
    public void startPerformanceSnapshot() {
        delegate.startPerformanceSnapshot();
    }

    @Override
    public void startProfiling() {
        delegate.startProfiling();
    }

    @Override
    public void stopAllocCounting() {
        delegate.stopAllocCounting();
    }

    @Override
    public void stopProfiling() {
        delegate.stopProfiling();
    }

    @Override
    public void waitForIdle(final Runnable recipient) {
        delegate.waitForIdle(recipient);
    }

    @Override
    public void waitForIdleSync() {
        delegate.waitForIdleSync();
    }

    @Override
    public Activity waitForMonitor(Instrumentation.ActivityMonitor monitor) {
        return delegate.waitForMonitor(monitor);
    }

    @Override
    public Activity waitForMonitorWithTimeout(Instrumentation.ActivityMonitor monitor, long timeOut) {
        return delegate.waitForMonitorWithTimeout(monitor, timeOut);
    }
}
