/*
 * Abstract base that holds the package name an install target refers to.
 */
package com.zenralix.sticker.install;

public abstract class InstallTarget {
    String packageName;

    public InstallTarget(String packageName) {
        this.packageName = packageName;
    }
}
