/*
 * Adapts a platform android.transition.Transition to the TransitionBase API, converting between
 * TransitionValues and ViewHolder on each call. init either wraps a given Transition or builds a
 * DelegatingTransition that sends captures and animator creation back to the Adapter host, so
 * values pass from the host to a ViewHolder, into TransitionValues and back. Most setters and
 * getters forward straight to the wrapped transition and return this for chaining. All callbacks
 * share one TransitionListenerProxy, which is attached on the first add and detached when the last
 * callback is removed.
 */
package com.zenralix.sticker;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Transition的兼容实现
 */
class TransitionImpl extends TransitionBase {
    /**
     * Adapter given to init; listener events report it as their source, and a DelegatingTransition
     * hands it captures and animator creation.
     */
    Adapter host;

    /**
     * The platform transition each call forwards to; it is null until init runs, so init must come
     * first.
     */
    Transition transition;

    /**
     * Copies the view and the value entries from a platform TransitionValues into a ViewHolder; a
     * null source leaves dest untouched. Entries merge with putAll, so keys already in dest that
     * the source lacks are kept.
     */
    static void copyFromValues(TransitionValues src, ViewHolder dest) {
        if (src != null) {
            dest.view = src.view;
            if (src.values.size() > 0)
                dest.values.putAll(src.values);
        }
    }

    /**
     * Mirror of copyFromValues: fills a platform TransitionValues from a ViewHolder, merging
     * entries and leaving dest untouched when src is null.
     */
    static void copyToValues(ViewHolder src, TransitionValues dest) {
        if (src != null) {
            dest.view = src.view;
            if (src.values.size() > 0)
                dest.values.putAll(src.values);
        }
    }

    /**
     * Passes a platform capture through the host: the values are copied into a fresh ViewHolder,
     * the host adds its entries, and the result is copied back into the same TransitionValues the
     * framework reads.
     */
    static void captureStartValuesByHost(Adapter host, TransitionValues values) {
        ViewHolder vh = new ViewHolder();
        copyFromValues(values, vh);
        host.captureStartValues(vh);
        copyToValues(vh, values);
    }

    static void captureEndValuesByHost(Adapter host, TransitionValues values) {
        ViewHolder vh = new ViewHolder();
        copyFromValues(values, vh);
        host.captureEndValues(vh);
        copyToValues(vh, values);
    }

    /**
     * 将原生TransitionValues包裹在ViewHolder中，传入null时返回null
     */
    static ViewHolder wrapValues(TransitionValues values) {
        ViewHolder vh;
        if (values == null) {
            vh = null;
        } else {
            vh = new ViewHolder();
            copyFromValues(values, vh);
        }
        return vh;
    }

    /**
     * Inverse of wrapValues: null stays null, otherwise a new TransitionValues is filled from the
     * holder.
     */
    static TransitionValues unwrapValues(ViewHolder vh) {
        TransitionValues values;
        if (vh == null) {
            values = null;
        } else {
            values = new TransitionValues();
            copyToValues(vh, values);
        }
        return values;
    }

    /**
     * wrappedTransition为空时，创建一个把捕获和创建动画都交给host处理的Transition
     */
    @Override
    public void init(Adapter host, Object wrappedTransition) {
        this.host = host;
        if (wrappedTransition == null) {
            transition = new DelegatingTransition(host);
        } else {
            // A non-null object must be a platform Transition; anything else fails here with
            // ClassCastException.
            transition = (Transition) wrappedTransition;
        }
    }

    private TransitionListenerProxy listenerProxy;

    @Override
    public TransitionBase addListener(TransitionCallback callback) {
        // The proxy is created and attached once. Later callbacks only join its list, so the
        // platform transition holds a single listener however many callbacks are added.
        if (listenerProxy == null) {
            listenerProxy = new TransitionListenerProxy();
            transition.addListener(listenerProxy);
        }
        listenerProxy.addListener(callback);
        return this;
    }

    @Override
    public TransitionBase removeListener(TransitionCallback callback) {
        // Removing a callback that was never added changes nothing. Once the list is empty the
        // proxy is detached and dropped, and the next addListener attaches a new one.
        if (listenerProxy != null) {
            listenerProxy.removeListener(callback);
            if (listenerProxy.hasNoListeners()) {
                transition.removeListener(listenerProxy);
                listenerProxy = null;
            }
        }
        return this;
    }

    @Override
    public TransitionBase addTarget(View target) {
        transition.addTarget(target);
        return this;
    }

    @Override
    public TransitionBase addTargetId(int targetId) {
        transition.addTarget(targetId);
        return this;
    }

    /**
     * Lets the wrapped transition capture into a temporary TransitionValues seeded from vh, then
     * merges what it captured back into vh.
     */
    @Override
    public void captureEndValues(ViewHolder vh) {
        TransitionValues values = new TransitionValues();
        copyToValues(vh, values);
        transition.captureEndValues(values);
        copyFromValues(values, vh);
    }

    @Override
    public void captureStartValues(ViewHolder vh) {
        TransitionValues values = new TransitionValues();
        copyToValues(vh, values);
        transition.captureStartValues(values);
        copyFromValues(values, vh);
    }

    /**
     * Each side is converted on its own; a null holder stays null, so the wrapped transition sees
     * the same missing side.
     */
    @Override
    public Animator createAnimator(ViewGroup sceneRoot, ViewHolder startValues, ViewHolder endValues) {
        TransitionValues startTmpValues;
        if (startValues != null) {
            startTmpValues = new TransitionValues();
            copyToValues(startValues, startTmpValues);
        } else {
            startTmpValues = null;
        }
        TransitionValues endTmpValues;
        if (endValues != null) {
            endTmpValues = new TransitionValues();
            copyToValues(endValues, endTmpValues);
        } else {
            endTmpValues = null;
        }
        return transition.createAnimator(sceneRoot, startTmpValues, endTmpValues);
    }

    @Override
    public TransitionBase excludeChildren(View target, boolean exclude) {
        transition.excludeChildren(target, exclude);
        return this;
    }

    @Override
    public TransitionBase excludeChildrenById(int target, boolean exclude) {
        transition.excludeChildren(target, exclude);
        return this;
    }

    @Override
    public TransitionBase excludeChildrenByClass(Class target, boolean exclude) {
        transition.excludeChildren(target, exclude);
        return this;
    }

    @Override
    public TransitionBase excludeTarget(View target, boolean exclude) {
        transition.excludeTarget(target, exclude);
        return this;
    }

    @Override
    public TransitionBase excludeTargetById(int target, boolean exclude) {
        transition.excludeTarget(target, exclude);
        return this;
    }

    @Override
    public TransitionBase excludeTargetByClass(Class target, boolean exclude) {
        transition.excludeTarget(target, exclude);
        return this;
    }

    @Override
    public long getDuration() {
        return transition.getDuration();
    }

    @Override
    public TransitionBase setDuration(long duration) {
        transition.setDuration(duration);
        return this;
    }

    @Override
    public TimeInterpolator getInterpolator() {
        return transition.getInterpolator();
    }

    @Override
    public TransitionBase setInterpolator(TimeInterpolator interpolator) {
        transition.setInterpolator(interpolator);
        return this;
    }

    @Override
    public String getName() {
        return transition.getName();
    }

    @Override
    public long getStartDelay() {
        return transition.getStartDelay();
    }

    @Override
    public TransitionBase setStartDelay(long startDelay) {
        transition.setStartDelay(startDelay);
        return this;
    }

    @Override
    public List<Integer> getTargetIds() {
        return transition.getTargetIds();
    }

    @Override
    public List<View> getTargets() {
        return transition.getTargets();
    }

    @Override
    public String[] getTransitionProperties() {
        return transition.getTransitionProperties();
    }

    /**
     * Returns a holder even when the transition has no values for the view; it then has no view
     * and no entries instead of being null.
     */
    @Override
    public ViewHolder getTransitionValues(View view, boolean start) {
        ViewHolder vh = new ViewHolder();
        TransitionValues values = transition.getTransitionValues(view, start);
        copyFromValues(values, vh);
        return vh;
    }

    @Override
    public TransitionBase removeTarget(View target) {
        transition.removeTarget(target);
        return this;
    }

    @Override
    public TransitionBase removeTargetId(int targetId) {
        // Ids of zero or below are ignored. Integer.valueOf makes remove drop the matching element
        // instead of treating the id as an index.
        if (targetId > 0) {
            getTargetIds().remove(Integer.valueOf(targetId));
        }
        return this;
    }

    @Override
    public String toString() {
        return transition.toString();
    }

    /**
     * Platform transition built when init gets none; captures and animator creation go to the
     * Adapter, with values wrapped as ViewHolders.
     */
    private static class DelegatingTransition extends Transition {
        public DelegatingTransition(Adapter host) {
            this.host = host;
        }

        private Adapter host;

        @Override
        public void captureStartValues(TransitionValues values) {
            captureStartValuesByHost(host, values);
        }

        @Override
        public void captureEndValues(TransitionValues values) {
            captureEndValuesByHost(host, values);
        }

        @Override
        public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
            // wrapValues keeps null sides null, so the host can tell which scene lacks the view.
            ViewHolder startVH = wrapValues(startValues);
            ViewHolder endVH = wrapValues(endValues);
            return host.createAnimator(sceneRoot, startVH, endVH);
        }

    }

    /**
     * Forwards each platform event to every registered callback, passing host as the transition.
     * Each event walks a copy of the list, so a callback may remove itself while it runs.
     */
    private class TransitionListenerProxy implements Transition.TransitionListener {
        /**
         * Callbacks in the order they were added; the same callback added twice gets each event
         * twice.
         */
        private final ArrayList<TransitionCallback> listeners = new ArrayList<>();

        TransitionListenerProxy() {
        }

        void addListener(TransitionCallback callback) {
            listeners.add(callback);
        }

        void removeListener(TransitionCallback callback) {
            listeners.remove(callback);
        }

        boolean hasNoListeners() {
            return listeners.isEmpty();
        }

        @Override
        public void onTransitionStart(Transition transition) {
            for (TransitionCallback callback : new ArrayList<>(listeners)) {
                callback.onTransitionStart(host);
            }
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            for (TransitionCallback callback : new ArrayList<>(listeners)) {
                callback.onTransitionEnd(host);
            }
        }

        @Override
        public void onTransitionCancel(Transition transition) {
            for (TransitionCallback callback : new ArrayList<>(listeners)) {
                callback.onTransitionCancel(host);
            }
        }

        @Override
        public void onTransitionPause(Transition transition) {
            for (TransitionCallback callback : new ArrayList<>(listeners)) {
                callback.onTransitionPause(host);
            }
        }

        @Override
        public void onTransitionResume(Transition transition) {
            for (TransitionCallback callback : new ArrayList<>(listeners)) {
                callback.onTransitionResume(host);
            }
        }
    }
}
