/*
 * Holds one page of a topic's themes as plain bean properties, where each Theme carries its id,
 * title, cover and share text and link. A lastThemeId other than -1 is the value to send back to
 * get the next page.
 */
package com.zenralix.sticker.data.model;

import com.zenralix.sticker.utility.EscapeProguard;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a topic's themes, as the "topicThemes" endpoint returns it. A lastThemeId of -1
 * marks the last page; otherwise it is the id to send as lastThemeId for the next page.
 */
public class ThemeInfo implements EscapeProguard {
    /**
     * 0 until set; only -1 marks the last page, per the class comment.
     */
    private int lastThemeId;
    /**
     * Starts as an empty list, so getThemes is non-null until setThemes stores null.
     */
    private List<Theme> themes = new ArrayList<Theme>();

    public int getLastThemeId() {
        return lastThemeId;
    }

    public void setLastThemeId(int lastThemeId) {
        this.lastThemeId = lastThemeId;
    }

    public List<Theme> getThemes() {
        return themes;
    }

    /**
     * Stores the given list itself; later changes to it show through getThemes.
     */
    public void setThemes(List<Theme> themes) {
        this.themes = themes;
    }

    public static class Theme implements EscapeProguard {
        /**
         * The string fields stay null until set.
         */
        private int id;
        private String title;
        private String cover;
        private String shareDesc;
        private String shareUrl;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getCover() {
            return cover;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public String getShareDesc() {
            return shareDesc;
        }

        public void setShareDesc(String shareDesc) {
            this.shareDesc = shareDesc;
        }

        public String getShareUrl() {
            return shareUrl;
        }

        public void setShareUrl(String shareUrl) {
            this.shareUrl = shareUrl;
        }
    }
}
