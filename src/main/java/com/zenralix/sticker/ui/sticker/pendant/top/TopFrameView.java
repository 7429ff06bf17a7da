/*
 * A FrameLayout wrapping a TopRealView whose three data sets are read on a new thread. bindData
 * stores the topic and starts a DataLoadTask, which reads the collected emoticons, the first
 * topic's hot themes and the theme emoticons. It then posts these, with the first topic's id, to
 * the handler to bind TopRealView. setFrameLayoutY and destroy pass straight through to the inner
 * view.
 */
package com.zenralix.sticker.ui.sticker.pendant.top;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zenralix.sticker.CollectionDao;
import com.zenralix.sticker.R;
import com.zenralix.sticker.ThemeDao;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.data.model.ThemeInfo;
import com.zenralix.sticker.data.model.TopicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 在后台线程读取收藏、热门和主题数据，再交给TopRealView显示
 */
public class TopFrameView extends FrameLayout {
    private TopRealView topContent;
    /**
     * Created with no looper argument, so it posts to the thread that constructed this view.
     */
    Handler handler = new Handler();
    private TopicInfo topic;
    private Thread thread;

    public TopFrameView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.list_top_frame_view, this);
        topContent = (TopRealView) findViewById(R.id.top_frame_content);
    }

    public void setFrameLayoutY(int y) {
        if (topContent != null) {
            topContent.setTranslationY(y);
        }
    }

    /**
     * Each call starts a new thread and none is cancelled, so overlapping loads each post their
     * own result and the last to finish binds last; topic and its topic list must be non-null,
     * since the task reads them.
     */
    public void bindData(final TopicInfo topic) {
        this.topic = topic;
        thread = new Thread(new DataLoadTask());
        thread.start();
    }

    private ArrayList<EmoticonInfo> readyTheme() {
        return ThemeDao.getInstance().getEmoticons(getContext());
    }

    /**
     * Uses only the first topic. An empty topic list gives no hot themes.
     */
    private List<ThemeInfo.Theme> readyHotData(TopicInfo topic) {
        return topic.getTopics().isEmpty() ? new ArrayList<ThemeInfo.Theme>() : topic.getTopics().get(0).getThemes();
    }

    private ArrayList<EmoticonInfo> readyCollection() {
        return CollectionDao.getInstance().getEmoticons(getContext());
    }

    class DataLoadTask implements Runnable {
        // Taken in bindData, so a later bindData call changes neither the data nor the id that
        // this load binds.
        private final TopicInfo topic = TopFrameView.this.topic;

        @Override
        public void run() {
            final ArrayList<EmoticonInfo> collectionList = readyCollection();
            final List<ThemeInfo.Theme> hotList = readyHotData(topic);
            final ArrayList<EmoticonInfo> themeList = readyTheme();
            // Matches readyHotData: the id comes from the first topic, and an empty list gives
            // null.
            final String topicId = topic.getTopics().isEmpty() ? null : topic.getTopics().get(0).getTopicId();
            // The reads above run on the worker thread; binding is posted back to the handler's
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    topContent.bindData(collectionList, hotList, themeList
                            , topicId);
                }
            });
        }
    }


    public void destroy() {
        if (topContent != null) {
            topContent.destroy();
        }
    }

}
