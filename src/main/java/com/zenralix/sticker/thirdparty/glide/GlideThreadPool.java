package com.zenralix.sticker.thirdparty.glide;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed pool of image-loading threads that take their work from the given queue.
 */
public class GlideThreadPool extends ThreadPoolExecutor {

    public GlideThreadPool(int threads, BlockingQueue<Runnable> queue) {
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, queue);
    }
}
