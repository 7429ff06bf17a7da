/*
 * Tencent UI callback whose completion, error and cancel handlers all do nothing, so share
 * outcomes are ignored.
 */
package com.zenralix.sticker;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class ShareListener implements IUiListener {

    @Override
    public void onComplete(Object o) {

    }

    @Override
    public void onError(UiError error) {

    }

    @Override
    public void onCancel() {

    }
}
