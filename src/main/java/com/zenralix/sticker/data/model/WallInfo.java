package com.zenralix.sticker.data.model;

import com.zenralix.sticker.utility.EscapeProguard;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a theme's wall, as the "themeWall" endpoint returns it. A lastId of -1 marks the
 * last page; otherwise it is the id to send as lastId for the next page.
 */
public class WallInfo implements EscapeProguard {
    private int lastId;
    private List<Emotion> wall = new ArrayList<Emotion>();

    public int getLastId() {
        return lastId;
    }

    public void setLastId(int lastId) {
        this.lastId = lastId;
    }

    public List<Emotion> getWall() {
        return wall;
    }

    public void setWall(List<Emotion> wall) {
        this.wall = wall;
    }

    public static class Emotion implements EscapeProguard {
        private int emotionId;
        private String url;

        public int getEmotionId() {
            return emotionId;
        }

        public void setEmotionId(int emotionId) {
            this.emotionId = emotionId;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
