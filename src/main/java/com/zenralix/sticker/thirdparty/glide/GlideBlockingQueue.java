package com.zenralix.sticker.thirdparty.glide;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The unbounded first-in, first-out queue of Glide's load tasks.
 */
public class GlideBlockingQueue extends LinkedBlockingQueue<Runnable> {
}
