/*
 * Robolectric tests of the sticker browsing screens, run against a StubServer that setUp starts
 * before each test, together with PrefsStore and VolleyManager. They cover the collection wall's
 * paged loading, the square adapter and its topic rows, cover binding inside a topic section, the
 * corner clip of CornersImageView, and the pendant's windows and top frame. Replies reach the UI
 * through the paused main looper, so most checks poll with idleUntil, which both advances the
 * looper clock and sleeps so other threads can progress. Three tests share loadTopics, which
 * fetches the server's topics on a separate thread.
 */
package com.zenralix.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.data.model.ThemeInfo;
import com.zenralix.sticker.data.model.TopicInfo;
import com.zenralix.sticker.ui.sticker.collection.StickerCollectionFragment;
import com.zenralix.sticker.ui.sticker.pendant.PendantManager;
import com.zenralix.sticker.ui.sticker.pendant.top.TopFrameView;
import com.zenralix.sticker.ui.sticker.square.SquareAdapter;
import com.zenralix.sticker.ui.sticker.square.SquareTopicView;
import com.zenralix.sticker.ui.sticker.square.TopicLoader;
import com.zenralix.sticker.utility.PrefsStore;
import com.zenralix.sticker.widgets.CornersImageView;
import com.zenralix.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StickerBrowseTest {

    /**
     * Application context, set again before every test by setUp.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The server and both singletons must be ready before any test builds a screen that sends
        // requests.
        StubServer.start(0);
        PrefsStore.init(context);
        VolleyManager.init(context);
    }

    /** Delivers the main looper's messages (Volley's replies, the wall's pages) until the condition holds. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // A 30 second deadline turns a condition that never holds into an AssertionError instead
        // of a hung test.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // let the clock run too, so that frames (layout after new items) are drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep gives background threads, such as Volley's network threads or the
            // loadTopics worker, time to post replies before the next idle.
            Thread.sleep(10);
        }
    }

    @Test
    public void wallPagesOnWhenScrolledAndFindsTheEnd() throws Exception {
        // setup() drives the activity through resume, and commitNow attaches the fragment
        // synchronously, so getView below is not null.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StickerCollectionFragment fragment = new StickerCollectionFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        EmoticonInfo theme = new EmoticonInfo();
        theme.setThemeId("1");  // 45 stickers in the stand-in: pages of 20, 20 and 5
        theme.setTopicId("listTopic001");
        // The wall then fills from the server's replies for theme 1 in topic listTopic001.
        fragment.loadByInfo(theme);

        final RecyclerView wall = (RecyclerView) fragment.getView().findViewById(R.id.rv_wall);
        final RecyclerView.Adapter adapter = wall.getAdapter();
        // The count is stickers plus one footer row, so 21 means the first page of 20 has arrived.
        idleUntil(() -> adapter.getItemCount() == 20 + 1);
        // Each round expects one more page: 20 + 20 = 40, then 40 + 5 = 45, each plus the footer.
        for (final int shown : new int[]{40, 45}) {
            // new items go in above the footer, which stays in view: the user scrolls back up, then down to the end
            wall.scrollToPosition(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Scrolling far past the end brings the footer into view, which is what asks for the
            // next page.
            wall.scrollBy(0, 100000);
            idleUntil(() -> adapter.getItemCount() == shown + 1);
        }
        // Position 45 is the footer, after the sticker rows at 0 through 44.
        wall.scrollToPosition(45);
        shadowOf(Looper.getMainLooper()).idle();
        View footer = wall.findViewHolderForAdapterPosition(45).itemView;
        // After the short last page of 5, the footer shows the no-more text instead of a loading
        // one.
        assertEquals(context.getString(R.string.loading_no_more),
                ((TextView) footer.findViewById(R.id.tv_recycler_load_more)).getText().toString());
        // at the end a further scroll asks for nothing more
        wall.scrollBy(0, 100000);
        // The real sleep lets any request that this scroll might start come back before the count
        // is checked; it must still be 45 stickers plus the footer.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(46, adapter.getItemCount());
    }

    /** The stand-in's topics, as the square loads them. */
    private TopicInfo loadTopics() throws Exception {
        // loadTopics returns its result directly, so it runs on its own thread while idleUntil
        // keeps the main looper turning; the one-element array carries the result out of the
        // lambda.
        final TopicLoader loader = new TopicLoader(context);
        final TopicInfo[] topics = new TopicInfo[1];
        new Thread(() -> topics[0] = loader.loadTopics()).start();
        idleUntil(() -> topics[0] != null);
        return topics[0];
    }

    @Test
    public void squareShowsTopicsAndMarksNewThemes() throws Exception {
        final TopicInfo[] topics = {loadTopics()};
        // Without at least one new theme id in the reply, the new-mark checks further down would
        // prove nothing.
        assertTrue(topics[0].getNewThemeIds().length > 0);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView square = new RecyclerView(activity);
        square.setLayoutManager(new LinearLayoutManager(activity));
        SquareAdapter adapter = new SquareAdapter(activity);
        square.setAdapter(adapter);
        activity.setContentView(square);
        // The adapter is attached before the data is set, so setTopicInfo must notify the
        // RecyclerView itself; the idle then runs the layout pass.
        adapter.setTopicInfo(topics[0]);
        shadowOf(Looper.getMainLooper()).idle();

        // The count equals the topic list size exactly, so the banner row is one of the topics,
        // not an extra row.
        assertEquals(topics[0].getTopics().size(), adapter.getItemCount());
        // row 0 is the banner, "popularTopic001" the popular row, the others topic rows
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(2, adapter.getItemViewType(1));
        // findViewHolderForAdapterPosition returns null for rows not laid out, hence the scroll
        // and idle before each lookup.
        square.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        SquareTopicView animals = (SquareTopicView) square.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Animals", ((TextView) animals.findViewById(R.id.title)).getText().toString());

        // the server's new themes are stored as new, and a cover of a new theme carries the mark
        String newId = String.valueOf(topics[0].getNewThemeIds()[0]);
        // The new theme ids from the reply must already be stored, read back here through
        // NewThemeDao with the activity context.
        assertTrue(NewThemeDao.getInstance().getNewThemeIds(activity).contains(newId));
        // "New this week" opens with theme 8, new since version 2
        square.scrollToPosition(4);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 4 holds its own horizontal RecyclerView of covers, whose child 0 is the first cover
        // of that topic.
        RecyclerView covers = (RecyclerView) square.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.item_recycle);
        assertEquals(View.VISIBLE, covers.getChildAt(0).findViewById(R.id.new_mark).getVisibility());
    }

    @Test
    public void recycledCoverKeepsItsThemesImage() throws Exception {
        // Index 2 is the Animals row checked in the test above.
        TopicInfo.Topic animals = loadTopics().getTopics().get(2);
        final List<ThemeInfo.Theme> themes = animals.getThemes();
        for (ThemeInfo.Theme theme : themes) {
            // The unique query string also means the last theme's cover is still loading when the
            // holder is rebound below.
            theme.setCover(theme.getCover() + "?" + System.nanoTime());  // no cover loaded before
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SquareTopicView section = new SquareTopicView(activity);
        activity.setContentView(section);
        section.bindView(animals, new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView covers = (RecyclerView) section.findViewById(R.id.item_recycle);
        RecyclerView.ViewHolder holder = covers.findViewHolderForAdapterPosition(0);
        final ImageView cover = (ImageView) holder.itemView.findViewById(R.id.cover);
        // Returns the bitmap shown now, or null while the cover has no drawable; once loaded, the
        // drawable is cast to BitmapDrawable.
        final Callable<Bitmap> shown = () -> cover.getDrawable() == null ? null : ((BitmapDrawable) cover.getDrawable()).getBitmap();
        idleUntil(() -> shown.call() != null);
        // The first theme's bitmap, the reference for the final assertSame.
        Bitmap own = shown.call();

        // a quick scroll binds the holder to the last theme, still loading, and back to the first
        RecyclerView.Adapter adapter = covers.getAdapter();
        // Binding directly, with no layout pass, mimics a fast scroll: the holder first asks for
        // the last theme's cover, then for the first again before that cover has arrived.
        adapter.onBindViewHolder(holder, themes.size() - 1);
        adapter.onBindViewHolder(holder, 0);
        final Bitmap[] late = new Bitmap[1];
        // A separate Glide request for the same last cover URL signals when that image has loaded,
        // so a stale delivery to the holder would already have happened.
        Glide.with(activity).load(themes.get(themes.size() - 1).getCover()).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                late[0] = resource;
            }
        });
        idleUntil(() -> late[0] != null);
        // The cover must still show the very same Bitmap object, not the late one.
        assertSame(own, shown.call());
    }

    @Test
    public void coverCornersClipTheWholeCover() {
        CornersImageView cover = new CornersImageView(context);
        // Laid out at 100 by 80, the outline rect must span from (0,0) to (100,80), so the clip
        // covers the whole view and nothing of the cover escapes it.
        cover.layout(0, 0, 100, 80);
        Outline outline = new Outline();
        cover.getOutlineProvider().getOutline(cover, outline);
        Rect clip = new Rect();
        outline.getRect(clip);
        assertEquals(new Rect(0, 0, 100, 80), clip);
    }

    @Test
    public void pendantShowsItsWindowsAndKeepsThemOnNewData() throws Exception {
        TopicInfo topics = loadTopics();
        // Clearing the static instance makes getInstance build a new PendantManager bound to this
        // test's context.
        ReflectionHelpers.setStaticField(PendantManager.class, "instance", null);
        // The private handler is read by reflection so the test can post a message with what 0 and
        // the topics as obj straight to it.
        Handler pendant = ReflectionHelpers.getField(PendantManager.getInstance(context), "handler");
        // The shadow window manager lists every view added to it and not yet removed.
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        for (int i = 0; i < 2; i++) {  // the second message only replaces the data
            pendant.obtainMessage(0, topics).sendToTarget();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // After 500 ms of looper time there are exactly two windows on both rounds, so a
            // repeated message adds none.
            assertEquals(2, windows.getViews().size());
            for (View window : windows.getViews()) {
                assertEquals(View.VISIBLE, window.getVisibility());
            }
        }
    }

    @Test
    public void pendantTopBindsATopicWithoutTopics() throws Exception {
        TopFrameView top = new TopFrameView(context);
        TopicInfo topic = new TopicInfo();
        topic.setTopics(new ArrayList<TopicInfo.Topic>());
        // The topic list is empty but not null.
        top.bindData(topic);
        final TabLayout tabs = (TabLayout) top.findViewById(R.id.top_layout);
        // Polling rather than checking at once also catches a tab that is added only when the main
        // looper runs.
        idleUntil(() -> tabs.getTabCount() == 1);  // the favourites tab alone
    }
}
