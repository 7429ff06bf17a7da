package com.zenralix.multidroid.service;

import android.support.annotation.Keep;

import com.zenralix.doubleagent.service.PackageListener;

/**
 * Turns the engine's PackageListener into a class whose nine public callbacks a subclass overrides
 * one by one. The private adapter extends PackageListener, and each of its methods forwards its
 * arguments unchanged to the same-named method of the enclosing instance. Every public callback is
 * empty, so an event without an override is dropped. Started, stopped, visibility and enabled
 * events carry a uid, while added, removed, changed, data-cleared and restricted events carry only
 * the package name.
 */
public class DAPackageObserver {

    /**
     * One adapter method per listener callback, each delegating to the outer instance so that
     * overrides on a DAPackageObserver subclass take effect.
     */
    @Keep
    private class PackageObserverAdapter extends PackageListener
    {
        @Override
        public void onPackageStarted(int uid, String packageName)
        {
            DAPackageObserver.this.onPackageStarted(uid, packageName);
        }

        @Override
        public void onPackageStopped(int uid, String packageName)
        {
            DAPackageObserver.this.onPackageStopped(uid, packageName);
        }

        @Override
        public void onPackageAdded(String packageName)
        {
            DAPackageObserver.this.onPackageAdded(packageName);
        }

        @Override
        public void onPackageRemoved(String packageName)
        {
            DAPackageObserver.this.onPackageRemoved(packageName);
        }

        @Override
        public void onPackageChanged(String packageName)
        {
            DAPackageObserver.this.onPackageChanged(packageName);
        }

        @Override
        public void onPackageVisibilityChanged(int uid, String packageName, boolean visible)
        {
            DAPackageObserver.this.onPackageVisibilityChanged(uid, packageName, visible);
        }

        @Override
        public void onPackageEnabledChanged(int uid, String packageName, boolean enable)
        {
            DAPackageObserver.this.onPackageEnabledChanged(uid, packageName, enable);
        }

        @Override
        public void onPackageDataCleared(String packageName)
        {
            DAPackageObserver.this.onPackageDataCleared(packageName);
        }

        @Override
        public void onPackageRestricted(String packageName, boolean restricted)
        {
            DAPackageObserver.this.onPackageRestricted(packageName, restricted);
        }
    }

    /**
     * Paired with onPackageStopped; both identify the package by uid and name.
     */
    public void onPackageStarted(int uid, String packageName)
    {

    }

    public void onPackageStopped(int uid, String packageName)
    {

    }

    public void onPackageAdded(String packageName)
    {

    }

    public void onPackageRemoved(String packageName)
    {

    }

    public void onPackageChanged(String packageName)
    {

    }

    /**
     * visible is the new state, not a toggle.
     */
    public void onPackageVisibilityChanged(int uid, String packageName, boolean visible)
    {

    }

    /**
     * enable is the new enabled state for that uid.
     */
    public void onPackageEnabledChanged(int uid, String packageName, boolean enable)
    {

    }

    public void onPackageDataCleared(String packageName)
    {

    }

    /**
     * restricted is the new state; no uid is given, so it applies by package name alone.
     */
    public void onPackageRestricted(String packageName, boolean restricted)
    {

    }
}
