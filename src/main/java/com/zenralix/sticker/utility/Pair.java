package com.zenralix.sticker.utility;

/**
 * The pair of ShareCache: Pair2 under the name it imports.
 */
public class Pair<F, S> extends Pair2<F, S> {

    public Pair(F first, S second) {
        super(first, second);
    }
}
