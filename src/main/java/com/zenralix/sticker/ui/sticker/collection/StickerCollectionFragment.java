/*
 * Shows a paged, three-column staggered grid of sticker images fetched from a remote wall, and
 * opens a share screen when one is tapped. loadByInfo starts the first load, and only once.
 * requestWall runs WallLoadTask on a new thread, which fetches 20 items after lastId and posts the
 * result to handler. handleWallMessage then runs on the handler's thread and either appends the
 * items or switches to the retry or no-more state. The scroll listener's onLoadMore requests each
 * further page. The state shared across these steps is lastId, reachedEnd and the adapter's data
 * list.
 */
package com.zenralix.sticker.ui.sticker.collection;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.zenralix.sticker.R;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.data.model.WallInfo;
import com.zenralix.sticker.data.remote.WallManager;
import com.zenralix.sticker.ui.share.shareemoji.ShareEmojiActivity;
import com.zenralix.sticker.ui.sticker.recycleEx.BaseListAdapter;
import com.zenralix.sticker.ui.sticker.recycleEx.PagingScrollListener;
import com.zenralix.sticker.ui.sticker.recycleEx.SpacingDecoration;

import java.util.ArrayList;
import java.util.List;

public class StickerCollectionFragment extends Fragment {
  private RecyclerView recyclerView;
  private FrameLayout loadingLayout;
  private ImageView loadingIcon;
  private FrameLayout retryLayout;
  private View rootView;
  private boolean reachedEnd = false;
  private EmoticonAdapter adapter;
  private EndlessScrollListener scrollListener;
  private int lastId = 0;
  private List<WallInfo.Emotion> emotions = new ArrayList<WallInfo.Emotion>();
  /**
   * Built with the no-argument constructor, so it binds to the looper of the thread that creates
   * the fragment; messages whose obj is not a WallInfo are dropped.
   */
  Handler handler = new Handler() {
    @Override public void handleMessage(Message msg) {
      if (msg.obj instanceof WallInfo) {
        handleWallMessage(msg);
      }
    }
  };

  /**
   * An empty or absent result shows retry only while the grid is still empty, otherwise it marks
   * the end. A lastId of -1 marks the last page.
   */
  private void handleWallMessage(Message msg) {
    WallInfo wallInfo = (WallInfo) msg.obj;
    if (wallInfo == null || wallInfo.getWall().size() <= 0
        || adapter == null
        || adapter.getData() == null) {
      //if nothing is loaded yet, show retry
      if (adapter == null
          || adapter.getData() == null
          || adapter.getData().size() <= 0) {
        //show retry
        showRetry();
      } else {
        //show no more
        showNoMore();
      }
    } else {
      if (wallInfo.getLastId() == -1) {
        //show no more
        showNoMore();
        // This runs before addAll, so the size is the count before this page; e.g. a first page of
        // 12 items with lastId -1 gives 0 and 12 < 20, so the footer is removed.
        if (adapter.getData().size() == 0
            && wallInfo.getWall().size() < 20) {
          adapter.setFooterLayout(0);
        }
      } else {
        // A page that is not the last re-enables paging, so the listener can ask for the next
        // page.
        scrollListener.setNoMore(false);
      }
      //refresh list
      int startIndex = adapter.getData().size();
      adapter.getData().addAll(wallInfo.getWall());
      adapter.notifyItemRangeInserted(startIndex, wallInfo.getWall().size());
      hideLoading();
    }
  }

  /**
   * reachedEnd is read by bindFooter, and the full refresh rebinds the footer so its text switches
   * to the no-more string.
   */
  private void showNoMore() {
    reachedEnd = true;
    scrollListener.setNoMore(true);
    adapter.notifyDataSetChanged();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_wall, container, false);
    bindViews();
    setupRecycler();
    return rootView;
  }

  private void bindViews() {
    loadingLayout = (FrameLayout) rootView.findViewById(R.id.fl_loading_layout);
    loadingIcon = (ImageView) rootView.findViewById(R.id.iv_loading_icon);
    retryLayout = (FrameLayout) rootView.findViewById(R.id.fl_retry_layout);
  }

  /**
   * A third of the screen width, used as both sides of each square cell; e.g. 1080 px gives 360.
   */
  int cellSize;

  private void setupRecycler() {
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    cellSize = screenWidth / 3;
    recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_wall);
    StaggeredGridLayoutManager layoutManager =
        new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
    adapter = new EmoticonAdapter(emotions);
    scrollListener = new EndlessScrollListener();
    // The load-more footer is on by default; handleWallMessage may clear it with
    // setFooterLayout(0) when a short first page is also the last.
    adapter.setFooterLayout(R.layout.item_load_more);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
    recyclerView.addOnScrollListener(scrollListener);
    SpacingDecoration itemDecoration = new SpacingDecoration(getContext());
    recyclerView.addItemDecoration(itemDecoration);
    recyclerView.setItemAnimator(new DefaultItemAnimator());

  }

  private void hideLoading() {
    if (loadingLayout != null && retryLayout != null) {
      loadingLayout.setVisibility(View.GONE);
      retryLayout.setVisibility(View.GONE);
    }
  }

  /**
   * The click listener is set again on each call, so retrying re-requests the wall and brings back
   * the loading view.
   */
  private void showRetry() {
    if (loadingAnimation != null && loadingAnimation.isRunning()) {
      loadingAnimation.stop();
    }
    if (loadingLayout != null && retryLayout != null) {
      loadingLayout.setVisibility(View.GONE);
      retryLayout.setVisibility(View.VISIBLE);
      retryLayout.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          requestWall();
          showLoading();
        }
      });
    }
  }

  private void showLoading() {
    if (loadingLayout != null && retryLayout != null) {
      loadingLayout.setVisibility(View.VISIBLE);
      retryLayout.setVisibility(View.GONE);
      getLoadingAnimation().start();
    }
  }

  private AnimationDrawable loadingAnimation;

  /**
   * The background is reapplied on each call, but only the first AnimationDrawable read is kept,
   * and showRetry stops that same instance.
   */
  private AnimationDrawable getLoadingAnimation() {
    loadingIcon.setBackgroundResource(R.drawable.pull_refresh_loading_animation);
    if (loadingAnimation == null) {
      loadingAnimation = (AnimationDrawable) loadingIcon.getBackground();
    }
    return loadingAnimation;
  }

  boolean firstLoad = true;
  String themeId;
  String topicId;

  /**
   * Later calls are ignored, even with a different info. themeId must be set before requestWall,
   * because WallLoadTask parses it with Integer.valueOf.
   */
  public void loadByInfo(EmoticonInfo info) {
    if (firstLoad) {
      firstLoad = false;
      showLoading();
      this.themeId = info.getThemeId();
      this.topicId = info.getTopicId();
      requestWall();
    }
  }

  private void requestWall() {
    WallLoadTask wallLoadTask = new WallLoadTask();
    new Thread(wallLoadTask).start();
  }

  class WallLoadTask implements Runnable {
    /**
     * Runs off the main thread and updates lastId there, before posting, so the next request
     * continues after this page.
     */
    @Override public void run() {
      try {
        WallInfo wallInfo =
            WallManager.getInstance()
                .loadWall(getContext(), Integer.valueOf(themeId), lastId, 20);
        lastId = wallInfo.getLastId();
        if (handler != null) {
          Message msg = Message.obtain();
          msg.obj = wallInfo;
          handler.sendMessage(msg);
        }
      } catch (Exception e) {
        if (handler != null) {
          Message msg = Message.obtain();
          msg.obj = new WallInfo();
          handler.sendMessage(msg);
        }
        e.printStackTrace();
      }
    }
  }

  class EmoticonAdapter extends BaseListAdapter<WallInfo.Emotion> {
    ArrayList<EmoticonInfo> selectedEmoticons = new ArrayList<EmoticonInfo>();

    public EmoticonAdapter(List<WallInfo.Emotion> data) {
      super(data);
    }

    @Override public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(getContext())
          .inflate(R.layout.item_wall_emoticon, parent, false);
      return new EmoticonHolder(view);
    }

    @Override protected void onFooterCreated(View v) {

    }

    @Override protected void bindFooter(View footerView) {
      TextView loadingText = (TextView) footerView.findViewById(R.id.tv_recycler_load_more);
      if (reachedEnd) {
        loadingText.setText(getString(R.string.loading_no_more));
      } else {
        loadingText.setText(getString(R.string.loading_text));
      }
    }

    @Override protected void bindItem(RecyclerView.ViewHolder viewHolder, WallInfo.Emotion emotion,
        final int position) {
      if (viewHolder instanceof EmoticonHolder) {
        EmoticonHolder itemHolder = (EmoticonHolder) viewHolder;
        ViewGroup.LayoutParams layoutParams = itemHolder.itemLayout.getLayoutParams();
        // Padding is 3.9% of the screen width on every side; e.g. 1080 px gives 42 px.
        int margin = (int) (getResources().getDisplayMetrics().widthPixels * 3.9 / 100);
        itemHolder.itemLayout.setPadding(margin, margin, margin, margin);
        layoutParams.height = cellSize;
        layoutParams.width = cellSize;
        itemHolder.itemLayout.setLayoutParams(layoutParams);
        itemHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Glide
            .with(getContext())
            .load(emotion.getUrl())
            .asBitmap()
            .placeholder(R.drawable.placeholder)
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .dontAnimate()
            .into(itemHolder.imageView);

        // The tapped position is fixed at bind time. The list passed on holds up to 25 items
        // before and 25 after it, clamped to the data size.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            // E.g. position 30 of 40 items gives start 5 and end min(55, 40) = 40, so 35 items are
            // sent with display_position 25; position 10 gives start 0, end 35 and
            // display_position 10.
            int start = 0;
            if (position - 25 >= 0) {
              start = position - 25;
            }
            int end = position + 25;
            if (end >= adapter.getData().size()) {
              end = adapter.getData().size();
            }
            List<WallInfo.Emotion> list = adapter.getData();
            List<WallInfo.Emotion> visibleEmoticon = list.subList(start, end);
            EmoticonInfo infoExt;
            selectedEmoticons.clear();
            if (list != null) {
              for (int i = 0; i < visibleEmoticon.size(); i++) {
                infoExt = new EmoticonInfo();
                infoExt.setRelUrl(visibleEmoticon.get(i).getUrl());
                infoExt.setEmotionId(visibleEmoticon.get(i).getEmotionId() + "");
                infoExt.setThemeId(themeId);
                infoExt.setTopicId(topicId);
                selectedEmoticons.add(infoExt);
              }
            }
            Intent intent = new Intent(getContext(), ShareEmojiActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The offset of the tapped item inside the sublist, not its position in the whole
            // grid.
            intent.putExtra("display_position", position - start);
            intent.putExtra("emoticon_json_list", selectedEmoticons);
            intent.putExtra("source_id", "source_id_detail");
            startActivity(intent);
          }
        });
      }
    }

    class EmoticonHolder extends RecyclerView.ViewHolder {
      public FrameLayout itemLayout;
      public ImageView imageView;

      public EmoticonHolder(View view) {
        super(view);
        itemLayout = (FrameLayout) view.findViewById(R.id.fl_wall_emoticon_item_container);
        imageView = (ImageView) view.findViewById(R.id.iv_emoticon);
      }
    }
  }

  class EndlessScrollListener extends PagingScrollListener<WallInfo.Emotion> {
    @Override public void scrollToEnd() {
      // With a footer present the target is one past the item count, otherwise the item count
      // itself.
      if (adapter.hasFooter()) {
        recyclerView.smoothScrollToPosition(adapter.getItemCount() + 1);
      } else {
        recyclerView.smoothScrollToPosition(adapter.getItemCount());
      }
    }

    /**
     * handler is never reset, so every load-more request is sent.
     */
    @Override public void onLoadMore() {
      if (handler != null) {
        requestWall();
      }
    }
  }
}
