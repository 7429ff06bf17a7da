/*
 * Describes the topics returned for a set of topic ids as plain bean properties. Each Topic has
 * its id, a Style holding its title, a hasMore flag and its first themes, reusing ThemeInfo.Theme.
 * newThemeIds lists the themes that are new across the result.
 */
package com.zenralix.sticker.data.model;

import com.zenralix.sticker.utility.EscapeProguard;

import java.util.ArrayList;
import java.util.List;

/**
 * The topics the "styleTopic" endpoint returns for the asked topic ids, each with its first
 * themes, plus the ids of the themes that are new.
 */
public class TopicInfo implements EscapeProguard {
    /**
     * Starts as an empty list; setTopics stores the given list without copying it.
     */
    private List<Topic> topics = new ArrayList<Topic>();
    /**
     * Starts as an empty array rather than null; getNewThemeIds returns this same array.
     */
    private int[] newThemeIds = new int[0];

    public List<Topic> getTopics() {
        return topics;
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics;
    }

    public int[] getNewThemeIds() {
        return newThemeIds;
    }

    public void setNewThemeIds(int[] newThemeIds) {
        this.newThemeIds = newThemeIds;
    }

    public static class Topic implements EscapeProguard {
        private String topicId;
        private Style style;
        /**
         * false until set, and read through isHasMore.
         */
        private boolean hasMore;
        /**
         * Uses the same Theme class as ThemeInfo's pages, starting as an empty list.
         */
        private List<ThemeInfo.Theme> themes = new ArrayList<ThemeInfo.Theme>();

        public String getTopicId() {
            return topicId;
        }

        public void setTopicId(String topicId) {
            this.topicId = topicId;
        }

        public Style getStyle() {
            return style;
        }

        public void setStyle(Style style) {
            this.style = style;
        }

        public boolean isHasMore() {
            return hasMore;
        }

        public void setHasMore(boolean hasMore) {
            this.hasMore = hasMore;
        }

        public List<ThemeInfo.Theme> getThemes() {
            return themes;
        }

        public void setThemes(List<ThemeInfo.Theme> themes) {
            this.themes = themes;
        }
    }

    /**
     * Holds only a title, null until set.
     */
    public static class Style implements EscapeProguard {
        private String title;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
