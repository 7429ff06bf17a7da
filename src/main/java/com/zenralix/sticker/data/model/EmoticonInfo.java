/*
 * Holds one sticker image: its resource path, its local copy, the local size, and the theme and
 * topic it belongs to. It implements Serializable, so an instance can be passed as a
 * Java-serialized extra, for example in a Bundle. No field is validated, and any field never set
 * stays null.
 */
package com.zenralix.sticker.data.model;

import com.zenralix.sticker.utility.EscapeProguard;

import java.io.Serializable;

public class EmoticonInfo implements EscapeProguard, Serializable {
    private String relUrl;//资源路径
    private String localUrl;//本地图
    /**
     * Width and height are kept as strings, so callers must parse them before doing arithmetic. A
     * missing value is null rather than 0.
     */
    private String width;//本地图宽
    private String height;//本地图高
    private String themeId;
    private String emotionId;
    private String topicId;
    private String themeIcon;
    private String themeTitle;

    public String getThemeTitle() {
        return themeTitle;
    }

    public void setThemeTitle(String themeTitle) {
        this.themeTitle = themeTitle;
    }

    public String getThemeIcon() {
        return themeIcon;
    }

    public void setThemeIcon(String themeIcon) {
        this.themeIcon = themeIcon;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getRelUrl() {
        return relUrl;
    }

    public void setRelUrl(String relUrl) {
        this.relUrl = relUrl;
    }

    /**
     * The url accessors read and write localUrl. The bean property is therefore named url, while
     * the field and the toString label say localUrl.
     */
    public String getUrl() {
        return localUrl;
    }

    public void setUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public String getEmotionId() {
        return emotionId;
    }

    public void setEmotionId(String emotionId) {
        this.emotionId = emotionId;
    }

    @Override
    public String toString() {
        return "EmoticonInfo{" +
                "relUrl='" + relUrl + '\'' +
                ", localUrl='" + localUrl + '\'' +
                ", width='" + width + '\'' +
                ", height='" + height + '\'' +
                ", themeId='" + themeId + '\'' +
                ", emotionId='" + emotionId + '\'' +
                ", topicId='" + topicId + '\'' +
                ", themeIcon='" + themeIcon + '\'' +
                ", themeTitle='" + themeTitle + '\'' +
                '}';
    }

    /**
     * Returns the constant 2 whatever the fields hold, so every instance reports the same type.
     */
    public int getType() {
        return 2;
    }
}
