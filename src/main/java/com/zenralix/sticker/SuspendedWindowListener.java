/*
 * Relays each window change from AccessibilityMonitor to the SuspendedManager singleton, passing
 * the match flag and false.
 */
package com.zenralix.sticker;

import android.content.ComponentName;

import com.zenralix.sticker.ui.sticker.suspended.SuspendedManager;

public class SuspendedWindowListener implements AccessibilityMonitor.Listener {

  @Override
  public void onWindowChanged(ComponentName component, boolean match) {
      SuspendedManager.getInstance()
          .onComponentChanged(component, match, false);
  }
}
