package com.zenralix.sticker.utility;

import android.content.Context;

/**
 * The loader that keeps its last result, under the name the sticker panel's loaders use; the work
 * is ResultLoader's.
 */
public abstract class AsyncDataLoader<D> extends ResultLoader<D> {

    public AsyncDataLoader(Context context) {
        super(context);
    }
}
