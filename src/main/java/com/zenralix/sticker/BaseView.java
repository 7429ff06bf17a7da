package com.zenralix.sticker;

/**
 * What every presenter's view offers: a busy indicator shown while work runs.
 */
public interface BaseView {

    void showLoading();

    void hideLoading();
}
