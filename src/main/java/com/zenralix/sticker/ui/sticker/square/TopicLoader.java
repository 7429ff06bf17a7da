/*
 * Background loader that fetches topic data through TopicManager with its default topics.
 * loadInBackground returns the loadTopics result. Any exception is printed and replaced by a new
 * TopicInfo, so a failed load yields an object rather than a thrown error.
 */
package com.zenralix.sticker.ui.sticker.square;

import android.content.Context;

import com.zenralix.sticker.data.model.TopicInfo;
import com.zenralix.sticker.data.remote.TopicManager;
import com.zenralix.sticker.utility.ResultLoader;

/**
 * 主题 加载器
 */
public class TopicLoader extends ResultLoader {

    @Override
    public Object loadInBackground() {
        return loadTopics();
    }


    public TopicLoader(Context context) {
        super(context);
    }

    public TopicInfo loadTopics() {
        TopicInfo result;
        try {
            result = TopicManager.getInstance().loadTopics(getContext(), TopicManager.defaultTopics);
        } catch (Exception e) {
            e.printStackTrace();
            result = new TopicInfo();
        }
        return result;
    }
}
