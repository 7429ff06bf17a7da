/*
 * Two no-argument callbacks, one for resume and one for pause.
 */
package com.zenralix.sticker;

public interface LifecycleListener {

    void onResume();

    void onPause();
}
