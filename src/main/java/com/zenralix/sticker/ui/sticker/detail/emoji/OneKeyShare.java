/*
 * Shows a horizontal row of share targets for an animated sticker and sends the share when one is
 * tapped. The host calls setInfo for the text, URLs and ids, then startLoad with a LoaderManager
 * and an outer RecyclerView. ShareThemeLoader delivers the target list through
 * ShareLoaderCallbacks into bindData, which fills the adapter or hides the view. Tapping a target
 * either opens a dialog offering two share modes or shares at once. goToShare downloads the cover
 * with Glide first, then calls ShareHelper and reports the result code to StatsReporter. startLoad
 * must come before the list arrives, since bindData pads the stored RecyclerView.
 */
package com.zenralix.sticker.ui.sticker.detail.emoji;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.zenralix.sticker.ProcessNameResolver;
import com.zenralix.sticker.R;
import com.zenralix.sticker.ShareHelper;
import com.zenralix.sticker.ShareTarget;
import com.zenralix.sticker.ShareThemeLoader;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.utility.PackageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 动图分享的View
 */

public class OneKeyShare extends FrameLayout {
  private ShareAdapter adapter;
  private RecyclerView shareContent;

  /**
   * Loader id used with initLoader; the same id reuses the same loader within a LoaderManager.
   */
  private int SHARE_LOADER = 2;
  private ShareLoaderCallbacks shareDataLoaderCallBack;

  private ShareThemeLoader shareThemeLoader;
  private String shareUrl;
  private String shareDesc;
  private String coverUrl;

  RecyclerView recyclerView;

  private String title;

  private String themeId;
  private String topicId;

  public OneKeyShare(Context context) {
    super(context);
    init();
  }

  public OneKeyShare(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public OneKeyShare(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public void setInfo(String shareDesc, String shareUrl, String coverUrl, String title,
      String topicId, String themeId) {
    this.shareUrl = shareUrl;
    this.shareDesc = shareDesc;
    this.coverUrl = coverUrl;
    this.title = title;
    this.themeId = themeId;
    this.topicId = topicId;
  }

  /**
   * initLoader gets shareThemeLoader through onCreateLoader, and forceLoad starts loading right
   * away. The RecyclerView is kept for the padding bindData sets.
   */
  public void startLoad(LoaderManager loaderManager, RecyclerView recyclerView) {
    this.recyclerView = recyclerView;
    loaderManager.initLoader(SHARE_LOADER, null, shareDataLoaderCallBack).forceLoad();
  }

  private View inflate;

  /**
   * With attachToRoot true, inflate returns this view itself, so hiding inflate in bindData hides
   * the whole share row.
   */
  private void init() {
    inflate = LayoutInflater.from(getContext()).inflate(R.layout.item_share, this, true);
    shareContent = (RecyclerView) findViewById(R.id.rv_share_content);
    LinearLayoutManager layoutManager =
        new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    adapter = new ShareAdapter();
    shareContent.setAdapter(adapter);
    shareContent.setLayoutManager(layoutManager);
    shareContent.setOverScrollMode(OVER_SCROLL_NEVER);
    shareDataLoaderCallBack = new ShareLoaderCallbacks();
    shareThemeLoader = new ShareThemeLoader(getContext());
  }

  /**
   * A null or empty list hides the row; otherwise the outer list gets 42 dp of top padding to make
   * room for it.
   */
  public void bindData(List<ShareTarget> shareInfos) {
    if (shareInfos == null || shareInfos.size() <= 0) {
      inflate.setVisibility(GONE);
    } else {
      adapter.setItems(shareInfos);
      recyclerView.setPadding(0, DensityUtils.dp2px(getContext(), 42), 0, 0);
    }
  }

  class ShareAdapter extends RecyclerView.Adapter {
    List<ShareTarget> shareItems = new ArrayList<ShareTarget>();

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createItemHolder(parent, viewType);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindItem((ShareItemHolder) holder, position);
    }

    public void setItems(List<ShareTarget> items) {
      this.shareItems = items;
      notifyDataSetChanged();
    }

    public ShareItemHolder createItemHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(getContext()).inflate(R.layout.item_share_item, parent, false);
      return new ShareItemHolder(view);
    }

    /**
     * The string array is read by index. Entries 0 and 1 are compared with activityName for the
     * package prefix checked here, and entries 2 to 4 with packageName. Only an empty array falls
     * back to the system icon.
     */
    public void bindItem(ShareItemHolder viewHolder, int position) {
      ShareTarget shareInfo = shareItems.get(position);
      String[] packageNames = getResources().getStringArray(R.array.oneshare_share_package_names);
      if (packageNames != null && packageNames.length > 0) {
        if (shareInfo.packageName.startsWith("com.tencent.mm")) {
          if (TextUtils.equals(shareInfo.activityName, packageNames[0])) {
            //朋友圈
            viewHolder.iconView.setImageResource(R.drawable.ic_sticker_share_mm_timeline);
          } else if (TextUtils.equals(shareInfo.activityName, packageNames[1])) {
            //微信好友
            viewHolder.iconView.setImageResource(R.drawable.ic_sticker_share_mm_chat);
          }
        } else if (TextUtils.equals(shareInfo.packageName, packageNames[2])) {
          viewHolder.iconView.setImageResource(R.drawable.ic_sticker_share_qzone);
        } else if (TextUtils.equals(shareInfo.packageName, packageNames[3])) {
          viewHolder.iconView.setImageResource(R.drawable.ic_sticker_share_qqfriend);
        } else if (TextUtils.equals(shareInfo.packageName, packageNames[4])) {
          viewHolder.iconView.setImageResource(R.drawable.ic_sticker_share_sinaweibo);
        }
      } else {
        Drawable drawable = shareInfo.getResolveInfo().loadIcon(getContext().getPackageManager());
        viewHolder.iconView.setImageDrawable(drawable);
      }
    }

    @Override public int getItemCount() {
      return shareItems == null ? 0 : shareItems.size();
    }

    class ShareItemHolder extends RecyclerView.ViewHolder {
      ImageView iconView;

      public ShareItemHolder(View view) {
        super(view);
        this.iconView = (ImageView) view.findViewById(R.id.iv_share_icon);
        view.setOnClickListener(new OnClickListener() {
          @Override public void onClick(View v) {
            // getLayoutPosition is read at click time, so the holder maps to the item it currently
            // shows.
            final ShareTarget target = shareItems.get(getLayoutPosition());
            // The two-mode dialog appears only when PackageUtils.needsShareChoice is true and this
            // is not the main process; otherwise the share goes straight out with timeline set to
            // true.
            if (PackageUtils.needsShareChoice(shareItems.get(getLayoutPosition()).packageName)
                && !ProcessNameResolver.isMainProcess()) {
              createDialog(target);
            } else {
              goToShare(target, true);
            }
          }
        });
      }
    }
  }

  /**
   * onResourceReady runs only after the cover download succeeds, so sharing and reporting both
   * wait for it. The context is cast to ThemeDetailsActivity, so the view must live in one.
   */
  private void goToShare(final ShareTarget target, final boolean timeline) {
    Glide.with(getContext())
        .load(coverUrl)
        .downloadOnly(new SimpleTarget<File>() {
          @Override public void onResourceReady(File resource, GlideAnimation<? super File> transition) {
            // -3 is the code reported when coverUrl is empty and ShareHelper is not called.
            int errCode = -3;
            if (!TextUtils.isEmpty(coverUrl)) {
              errCode =
                  ShareHelper.share((ThemeDetailsActivity) getContext(), target.getResolveInfo(),
                      timeline, title, shareDesc, coverUrl, shareUrl);
            }
            // The activity name is reported only when the package matches this one exactly; every
            // other target reports an empty string.
            if (TextUtils.equals(target.packageName, "com.tencent.mm")) {
              StatsReporter.reportShare(topicId, themeId, target.packageName,
                  String.valueOf(errCode), target.activityName);
            } else {
              StatsReporter.reportShare(topicId, themeId, target.packageName,
                  String.valueOf(errCode), "");
            }
          }
        });
  }

  private void createDialog(final ShareTarget target) {
    int[] images = new int[] {
        R.drawable.ic_share_show_qzone, R.drawable.ic_share_show_mm_timeline,
        R.drawable.ic_share_show_sinaweibo
    };

    // Sizes come from 1% of the screen width; e.g. 1080 px gives margin 10, width 1080 - 166 = 914
    // and height (int) 548.4 = 548.
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int margin = screenWidth / 100;
    final int dialogWidth = (int) (screenWidth - margin * 8.3 * 2);
    final int dialogHeight = (int) (dialogWidth * 0.6);

    final View dialogView =
        LayoutInflater.from(getContext()).inflate(R.layout.dialog_onekey_share, null, true);
    //根据不同的应用显示不同的view和share内容
    ImageView appIcon = (ImageView) dialogView.findViewById(R.id.iv_share_app_icon);
    ImageView showIcon = (ImageView) dialogView.findViewById(R.id.iv_share_show_icon);
    ImageView closeButton = (ImageView) dialogView.findViewById(R.id.iv_close_button);
    TextView appName = (TextView) dialogView.findViewById(R.id.tv_share_app_name);
    TextView dialogTitle = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
    FrameLayout timelineLayout = (FrameLayout) dialogView.findViewById(R.id.fl_share_to_timeline);
    FrameLayout friendLayout = (FrameLayout) dialogView.findViewById(R.id.fl_share_to_friend);
    Drawable drawable = target.getResolveInfo().loadIcon(getContext().getPackageManager());
    appIcon.setImageDrawable(drawable);
    appName.setText(target.label);
    dialogTitle.setText(getContext().getResources().getString(R.string.sticker_dialog_title_text, target.label));
    String[] packageNames = getResources().getStringArray(R.array.oneshare_share_package_names);
    Log.d("OneKeyShare", "shareInfo.packageName:" + target.packageName);
    // The second chain below sets showIcon again in every branch except one. That one is a package
    // with the prefix whose activityName matches neither entry 0 nor entry 1, and only there does
    // this first choice stay.
    if (TextUtils.equals(target.packageName, packageNames[0])) {
      showIcon.setImageResource(R.drawable.ic_share_show_qzone);
    } else if (TextUtils.equals(target.packageName, packageNames[1])) {
      showIcon.setImageResource(R.drawable.ic_share_show_sinaweibo);
    } else if (TextUtils.equals(target.packageName, packageNames[2])) {
      showIcon.setImageResource(R.drawable.ic_share_show_mm_timeline);
    } else {
      showIcon.setImageDrawable(drawable);
    }

    if (target.packageName.startsWith("com.tencent.mm")) {
      if (TextUtils.equals(target.activityName, packageNames[0])) {
        showIcon.setImageResource(R.drawable.ic_share_show_mm_timeline);
      } else if (TextUtils.equals(target.activityName, packageNames[1])) {
        showIcon.setImageDrawable(drawable);
      }
    } else if (TextUtils.equals(target.packageName, packageNames[2])) {
      showIcon.setImageResource(R.drawable.ic_share_show_qzone);
    } else {
      showIcon.setImageDrawable(drawable);
    }
    // Tapping outside does not close the dialog; the close button or either share choice dismisses
    // it.
    final Dialog dialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();
    dialog.setCanceledOnTouchOutside(false);
    // The layout params are set in onShow because dialogView has no parent params until the dialog
    // is shown; the root is made transparent so only the custom view is drawn.
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(DialogInterface dialog) {
        if (dialogView.getRootView() != null) {
          dialogView.getRootView().setBackgroundResource(android.R.color.transparent);
          ViewGroup.LayoutParams viewGroupParams = dialogView.getLayoutParams();
          viewGroupParams.width = dialogWidth;
          viewGroupParams.height = dialogHeight;
          dialogView.setLayoutParams(viewGroupParams);
        }
      }
    });

    // Both choices share the same target and differ only in the timeline flag passed on to
    // ShareHelper.
    timelineLayout.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        goToShare(target, true);
        dialog.dismiss();
      }
    });

    friendLayout.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        goToShare(target, false);
        dialog.dismiss();
      }
    });

    closeButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Always returns the single shareThemeLoader built in init, and hands its result to bindData.
   */
  class ShareLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<ShareTarget>> {
    @Override public Loader<List<ShareTarget>> onCreateLoader(int id, Bundle args) {
      return shareThemeLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<ShareTarget>> loader, List<ShareTarget> data) {
      bindData(data);
    }

    @Override public void onLoaderReset(Loader<List<ShareTarget>> loader) {

    }
  }
}
