/*
 * Background loader that fetches one page of up to 20 themes for a topic from ThemeManager. It
 * keeps the last theme id of each result as the cursor for the next load.
 */
package com.zenralix.sticker.ui.sticker.suspended;

import android.content.Context;

import com.zenralix.sticker.data.model.ThemeInfo;
import com.zenralix.sticker.data.remote.ThemeManager;
import com.zenralix.sticker.utility.ResultLoader;

public class ThemeLoader extends ResultLoader {
    /**
     * 0 asks for the first page; it changes only after a successful fetch.
     */
    private int lastThemeId = 0;
    private String topicId;

    public ThemeLoader(Context context, String topicId) {
        super(context);
        this.topicId = topicId;
    }

    @Override
    public Object loadInBackground() {
        return loadThemes();
    }

    public ThemeInfo loadThemes() {
        ThemeInfo themeInfo = null;
        try {
            themeInfo = ThemeManager.getInstance().fetchThemes(getContext(), topicId, lastThemeId, 20);
            lastThemeId = themeInfo.getLastThemeId();
        } catch (Exception e) {
            e.printStackTrace();
            themeInfo = new ThemeInfo();
        }
        return themeInfo;
    }

}
