/*
 * Shows a dialog for sharing one emoticon out of a list. A ViewPager pages through the emoticons
 * passed in the launching intent, and a grid lists share targets that ShareEmojiPresenter loads in
 * the background and hands back through showShareTargets. A grid tap does one of three things: it
 * toggles the favorite, it saves the file through CopyFileService, or it shares the current page's
 * cached file, either directly through launchShare or by way of the presenter, which calls back
 * onShareComplete or showAppChooser. Each grid action works on the pager's current item. Closing
 * the main dialog or the app chooser ends the activity, and shareCompleted decides whether a
 * no-share event is reported on the way out.
 */
package com.zenralix.sticker.ui.share.shareemoji;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.zenralix.sticker.CollectionDao;
import com.zenralix.sticker.R;
import com.zenralix.sticker.ShareAppAdapter;
import com.zenralix.sticker.ShareDispatcher;
import com.zenralix.sticker.ShareTarget;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.TencentShare;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.service.CopyFileService;
import com.zenralix.sticker.thirdparty.share.wechat.WXShareManager;
import com.zenralix.sticker.utility.PackageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareEmojiActivity extends AppCompatActivity implements ShareEmojiContract.Callback {
    /**
     * Source id from the intent, passed unchanged into each stats report that takes one.
     */
    private String sourceId;
    private ImageView prevButton, nextButton;
    private ViewPager viewPager;
    private GridView gridView;
    private TextView emotionIdLabel;
    /**
     * Deserialized from the intent and given to the pager adapter; every lookup by
     * viewPager.getCurrentItem() indexes this list, so it must stay the same list the pager shows.
     */
    private ArrayList<EmoticonInfo> emoticons;
    //emotion position to display
    private int startPosition;
    private ShareEmojiPresenter presenter;
    /**
     * The main share dialog; showShareDialog replaces it on each new intent.
     */
    private AlertDialog dialog;
    /**
     * The last app chooser shown; directShareListener dismisses it after launching.
     */
    private AlertDialog chooserDialog;
    //flag of share completed
    boolean shareCompleted;

    /**
     * Starts empty and is replaced by the presenter's list; grid click positions index into it, so
     * it must match the list the grid adapter was built on.
     */
    private List<ShareTarget> shareTargets = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before handleIntent, because showShareDialog starts the target
        // load through it.
        presenter = new ShareEmojiPresenter(this, getSupportLoaderManager(), this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new launch replaces the extras and rebuilds the dialog inside this same activity.
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys both loaders and detaches this view before the reference is dropped.
        presenter.release();
        presenter = null;
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            try {
                // Any exception while reading extras or building the dialog ends the activity; an
                // example is a serializable extra that is not an ArrayList, which fails the cast.
                StatsReporter.reportEvent("event_share_show_emoji");
                sourceId = intent.getStringExtra("source_id");
                // Defaults to the first emoticon when the extra is absent.
                startPosition = intent.getIntExtra("display_position", 0);
                emoticons = (ArrayList<EmoticonInfo>) intent.getSerializableExtra("emoticon_json_list");
                showShareDialog(emoticons);
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        } else {
            finish();
        }
    }

    public void showShareDialog(ArrayList<EmoticonInfo> emoticons) {
        // The old dialog's dismiss listener is removed first; otherwise dismissing it here would
        // report a no-share event and finish the activity that is about to show the new dialog.
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        // Each new dialog starts with no share done.
        shareCompleted = false;
        // Targets load in the background; showShareTargets fills the grid only while this dialog
        // is showing.
        presenter.loadTargets();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = createDialogView(this, emoticons);
        builder.setView(view);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The close button, the back key and the dismissals that follow a share all end up
                // here. Only a dismissal without a completed share is reported as no-share, and
                // the activity always finishes.
                if (!shareCompleted) {
                    StatsReporter.reportShareNoShare("share_source_emoji");
                }
                finish();
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first down event of a back press is reported. Returning false leaves
                // the key to the dialog, which is cancelable and so dismisses itself through the
                // listener above.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    StatsReporter.reportEvent("event_share_close_emoji_by_back");
                }
                return false;
            }
        });

        dialog = builder.create();
        // A touch outside the dialog is ignored, but back still cancels it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Makes the dialog window's root view transparent, so only the inflated layout's
                // own background shows.
                if (view.getRootView() != null)
                    view.getRootView().setBackgroundResource(android.R.color.transparent);
            }
        });
        dialog.show();
    }

    public View createDialogView(Context context, List<EmoticonInfo> emoticons) {
        View view = LayoutInflater.from(context).inflate(R.layout.share_dialog, null);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // The pager is set up before the arrows and label are looked up, so a page callback it
        // fires sees them as null; onPageChanged and updateEmotionIdLabel guard for that.
        setupPager(viewPager, context, emoticons);
        emotionIdLabel = (TextView) view.findViewById(R.id.emoticonId);
        ImageView closeButton = (ImageView) view.findViewById(R.id.close);
        prevButton = (ImageView) view.findViewById(R.id.actionPrev);
        nextButton = (ImageView) view.findViewById(R.id.actionNext);
        prevButton.setOnClickListener(buttonClickListener);
        nextButton.setOnClickListener(buttonClickListener);
        closeButton.setOnClickListener(buttonClickListener);

        gridView = (GridView) view.findViewById(R.id.gridView);
        // This only creates the adapter, which lets updateFavoriteIcon work before targets arrive;
        // the grid gets its click listener, its animation and a fresh adapter in setupGrid.
        gridAdapter = new ShareTargetAdapter(context, shareTargets);
        return view;
    }

    /**
     * Prev and next step the pager by one page and refresh the arrows, the favorite icon and the
     * label directly; setCurrentItem also fires onPageSelected, which repeats this work.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.actionPrev:
                    // Example: from page 1, prev moves to page 0 and hides the prev arrow.
                    if (viewPager.getCurrentItem() > 0) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                        nextButton.setVisibility(View.VISIBLE);
                        if (viewPager.getCurrentItem() == 0) {
                            prevButton.setVisibility(View.INVISIBLE);
                        }
                        updateFavoriteIcon(viewPager.getCurrentItem());
                        updateEmotionIdLabel();
                    }
                    break;
                case R.id.actionNext:
                    if (viewPager.getCurrentItem() < emoticons.size()) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                        prevButton.setVisibility(View.VISIBLE);
                        if (viewPager.getCurrentItem() == emoticons.size() - 1) {
                            nextButton.setVisibility(View.INVISIBLE);
                        }
                        updateFavoriteIcon(viewPager.getCurrentItem());
                        updateEmotionIdLabel();
                    }
                    break;
                case R.id.close:
                    // The dismissal below goes through the dismiss listener, which adds the
                    // no-share report when nothing was shared and finishes.
                    StatsReporter.reportEvent("event_share_close_emoji_force");
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    break;
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            onPageChanged(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    };

    /**
     * Prev is hidden only on the first page and next only on the last. With 5 emoticons, position
     * 4 shows prev and hides next; with a single emoticon both are hidden.
     */
    private void onPageChanged(int position) {
        if (prevButton != null) {
            if (position != 0) {
                prevButton.setVisibility(View.VISIBLE);
            } else {
                prevButton.setVisibility(View.INVISIBLE);
            }
        }
        if (nextButton != null) {
            if (position != emoticons.size() - 1) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.INVISIBLE);
            }
        }

        updateFavoriteIcon(viewPager.getCurrentItem());
        updateEmotionIdLabel();
    }


    private EmoticonPagerAdapter pagerAdapter;

    void setupPager(ViewPager pager, Context context, List<EmoticonInfo> emoticons) {
        // Keeps three pages on each side of the current one alive.
        pager.setOffscreenPageLimit(3);
        pagerAdapter = new EmoticonPagerAdapter(emoticons, context);
        pager.setAdapter(pagerAdapter);
        // The listener is attached before jumping to startPosition, so a nonzero start fires
        // onPageChanged right away.
        pager.addOnPageChangeListener(pageChangeListener);
        pager.setCurrentItem(startPosition);
    }

    private ShareTargetAdapter gridAdapter;

    /**
     * Runs each time targets are delivered and replaces gridAdapter with a new adapter over the
     * current shareTargets. When the layout animation ends, animationListener refreshes the
     * favorite icon.
     */
    void setupGrid(GridView grid, Context context) {
        grid.setOnItemClickListener(itemClickListener);
        grid.setLayoutAnimation(createGridAnimation());
        grid.setLayoutAnimationListener(animationListener);
        gridAdapter = new ShareTargetAdapter(context, shareTargets);
        grid.setAdapter(gridAdapter);
    }

    AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // A null entry just closes the dialog.
                    ShareTarget target = shareTargets.get(position);
                    boolean closeDialog = false;
                    if (target == null) {
                        dialog.dismiss();
                        return;
                    }

                    // FAVORITE and SAVE mark the built-in favorite and save actions; any other
                    // packageName is treated as an app to share to.
                    if (!"FAVORITE".equals(target.packageName) && !"SAVE".equals(target.packageName)) {
                        //check if selected app is installed or not
                        if (target.selected && !PackageUtils.isInstalled(target.packageName)) {
                            // A selected target whose package is not installed gets a toast with
                            // its label, and the dialog closes.
                            showToast(String.format(getResources().getString(R.string.dialog_not_installed_hint), target.label));
                            dialog.dismiss();
                            return;
                        }
                        //check if non-selected app has any resolvers
                        if (!target.selected && !PackageUtils.isResolvable(target.packageName)) {
                            // For an unresolvable package the toast uses the label taken from the
                            // package's app info.
                            CharSequence app = PackageUtils.getAppLabel(PackageUtils.getAppInfo(ShareEmojiActivity.this, target.packageName, 0));
                            showToast(String.format(getResources().getString(R.string.dialog_not_resolvable_hint), app));
                            dialog.dismiss();
                            return;
                        }
                        // True only when the file exists and neither a chooser nor the presenter
                        // took over; false keeps the dialog open.
                        closeDialog = shareToTarget(target);
                    } else if ("FAVORITE".equals(target.packageName)) {

                        EmoticonInfo emoticon = emoticons.get(viewPager.getCurrentItem());
                        File file = getEmoticonFile();
                        if (file != null && file.exists()) {
                            // The copy service starts before the icon flips, because
                            // startCopyService reads isFavoriteIconSet to choose between cancel
                            // and set; swapping these steps would send the opposite request.
                            startCopyService(file, emoticon, "collection");
                            // When isFavoriteIconSet is true, the cancel branch runs and shows
                            // gridview05. Otherwise the set branch runs and shows gridview12, the
                            // icon updateFavoriteIcon uses for emoticons already in the
                            // collection.
                            if (gridAdapter.isFavoriteIconSet()) {
                                gridAdapter.setFavoriteIcon(R.drawable.gridview05);
                                StatsReporter.reportShareEmojiFavorite(emoticon.getEmotionId(), emoticon.getThemeId(), emoticon.getTopicId(), sourceId, "favorite_cancel");
                            } else {
                                gridAdapter.setFavoriteIcon(R.drawable.gridview12);
                                StatsReporter.reportShareEmojiFavorite(emoticon.getEmotionId(), emoticon.getThemeId(), emoticon.getTopicId(), sourceId, "favorite_set");
                            }
                        }
                    } else{
                        EmoticonInfo emoticon = emoticons.get(viewPager.getCurrentItem());
                        StatsReporter.reportShareEmojiSave(emoticon.getEmotionId(), emoticon.getThemeId(), emoticon.getTopicId(), sourceId);
                        File file = getEmoticonFile();
                        if (file != null && file.exists()) {
                            startCopyService(file, emoticon, "save");
                        }
                    }
                    // Only the app path can set closeDialog, so favorite and save leave the dialog
                    // open.
                    if (closeDialog) {
                        dialog.dismiss();
                    }
                }
            };

    /**
     * update the grid favorite icon when the layout animation ends
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            updateFavoriteIcon(startPosition);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * update grid favorite icon with item position
     */
    void updateFavoriteIcon(int position) {
        // gridAdapter is null until createDialogView assigns it, and page changes fired from
        // setupPager can come first.
        if (gridAdapter == null)
            return;
        // gridview12 marks an emoticon in the collection and gridview05 one that is not; the
        // favorite toggle in the item click relies on this pairing.
        if(CollectionDao.getInstance().isInCollection(emoticons.get(position),this))
            gridAdapter.setFavoriteIcon(R.drawable.gridview12);
        else
            gridAdapter.setFavoriteIcon(R.drawable.gridview05);
    }

    /**
     * Each grid child fades in from 0 to full opacity while sliding up from half its own height
     * into place, both over 100 ms. AnimationSet(true) makes the two parts share the decelerating
     * interpolator.
     */
    protected LayoutAnimationController createGridAnimation() {
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(100);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(100);
        set.addAnimation(animation);

        set.setInterpolator(new DecelerateInterpolator());
        // A delay of 0.5 spaces children by half of the 100 ms child animation, and the
        // decelerating controller interpolator then reshapes that spacing; ORDER_NORMAL starts
        // them in child order.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        controller.setInterpolator(new DecelerateInterpolator());
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        return controller;
    }

    @Override
    public void showShareTargets(List<ShareTarget> shareTargets) {
        // Targets that arrive after the dialog has closed are ignored.
        if (dialog.isShowing()) {
            this.shareTargets = shareTargets;
            gridAdapter.setItems(shareTargets);
            // setItems updates the current adapter, then setupGrid swaps in a new adapter over the
            // same list.
            setupGrid(gridView, this);
            // The arrows are revealed here by the same rule as onPageChanged, applied to
            // startPosition.
            if (startPosition != 0) {
                prevButton.setVisibility(View.VISIBLE);
            }
            if (startPosition != emoticons.size() - 1) {
                nextButton.setVisibility(View.VISIBLE);
            }
            updateEmotionIdLabel();
        }
    }

    /**
     * Looks up the cached file for the current page through ShareDispatcher. If the file is
     * missing or the lookup throws, it shows a toast and returns null.
     */
    private File getEmoticonFile() {
        try {
            File file = new File(ShareDispatcher.getCacheFilePath(emoticons.get(viewPager.getCurrentItem()), this));
            if (null == file || !file.exists()) {
                showToast(getString(R.string.toast_emoji_file_cannot_resolved));
            } else {
                return file;
            }
        } catch (Exception e) {
            showToast(getString(R.string.toast_emoji_file_cannot_resolved));
        }
        return null;
    }

    /**
     * Decided by the relUrl suffix alone: a null relUrl gives false, and so does ".GIF", because
     * endsWith is case-sensitive.
     */
    private boolean isGifEmoticon() {
        return emoticons.get(viewPager.getCurrentItem()).getRelUrl() != null
                && emoticons.get(viewPager.getCurrentItem()).getRelUrl().endsWith(".gif");
    }

    /**
     * Builds an image ACTION_SEND intent for the target's package, pinned to its activity when one
     * is named. Selected targets are resolved and launched here; the others are handed to the
     * presenter.
     */
    public boolean shareToTarget(ShareTarget target) {
        Intent intent = new Intent();
        intent.setPackage(target.packageName);
        intent.setAction(Intent.ACTION_SEND);
        if (target.activityName != null) {
            intent.setComponent(new ComponentName(target.packageName, target.activityName));
        }

        boolean closeDialog = false;
        File file = getEmoticonFile();
        // When no file is found, getEmoticonFile has already shown a toast, and the method returns
        // false.
        if (file != null && file.exists()) {
            EmoticonInfo emoticonInfo = emoticons.get(viewPager.getCurrentItem());
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.setType("image/*");
            closeDialog = true;
            if (target.selected) {
                List<ResolveInfo> resolvers = getPackageManager().queryIntentActivities(intent, 0);
                // Resolvers are passed through filterQqResolves for this package before they are
                // counted.
                resolvers = ShareDispatcher.filterQqResolves(target.packageName, resolvers);
                if (resolvers != null) {
                    // Several resolvers open a chooser of type 0, which uses directShareListener;
                    // returning false leaves the main dialog open under it.
                    if (resolvers.size() > 1) {
                        showAppChooser(resolvers, 0);
                        return false;
                    } else if (resolvers.size() == 1) {
                        launchShare(intent, resolvers.get(0), emoticonInfo);
                    }
                }
            } else {
                List<ResolveInfo> resolvers = getPackageManager().queryIntentActivities(intent, 0);
                if (resolvers != null && resolvers.size() > 0) {
                    //only has one resolver
                    if (resolvers.size() == 1) {
                        // With a single resolver the file is adapted to the target activity and
                        // shared right away; the presenter then calls onShareComplete, which
                        // dismisses and finishes.
                        file = ShareDispatcher.resolveSharedFile(file, emoticonInfo.getRelUrl(), target.activityName);
                        presenter.shareWithApp(resolvers.get(0), file);
                    } else {
                        // With several resolvers the presenter looks up activities for the first
                        // resolver's package in the background and answers through shareWithApp or
                        // showAppChooser.
                        presenter.loadResolvers(file, resolvers.get(0), emoticonInfo.getRelUrl());
                    }
                    return false;
                }
            }
        }
        return closeDialog;
    }

    private void launchShare(Intent intent, ResolveInfo resolveInfo, EmoticonInfo emoticon) {
        // Set before launching, so the later dismissal does not count as a no-share.
        shareCompleted = true;
        StatsReporter.reportShareEmojiClickApp(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name,
                emoticon.getEmotionId(), emoticon.getThemeId(), emoticon.getTopicId(), "destination_original",
                sourceId);

        String[] shareActivities = getResources().getStringArray(R.array.shareActivities);
        List<String> shareActivityArray = new ArrayList<>();
        Collections.addAll(shareActivityArray, shareActivities);
        // Routing uses the activity's index in the shareActivities array resource. Indices 0 to 2
        // go to WXShareManager or TencentShare, and any other name, including one not in the array
        // (index -1), falls to the default.
        switch (shareActivityArray.indexOf(resolveInfo.activityInfo.name)) {
            case 0:
                if (isGifEmoticon()) {
                    WXShareManager.createInstance().shareEmoji(getEmoticonFile());
                } else {
                    WXShareManager.createInstance().shareImage(getEmoticonFile(), SendMessageToWX.Req.WXSceneSession);
                }
                break;
            case 1:
                WXShareManager.createInstance().shareImage(getEmoticonFile(), SendMessageToWX.Req.WXSceneTimeline);
                break;

            case 2:
                if (getEmoticonFile() != null) {
                    TencentShare.getInstance().shareImage(this, getEmoticonFile().getAbsolutePath());
                } else {
                    // Without a local file, TencentShare is given the emoticon's relUrl instead.
                    TencentShare.getInstance().shareImageUrl(this, emoticon.getRelUrl());
                }
                break;
            default:
                // The caller's intent is sent explicitly to the resolved component, with the
                // action and type set again.
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                startActivity(intent);
                break;
        }
    }

    //callback from resolvers use dual share
    @Override
    public void onShareComplete(ResolveInfo resolveInfo, Intent intent) {
        // shareCompleted takes the result of startMiddlewareShare, so a failed start leads the
        // dismiss listener to report no-share.
        shareCompleted = ShareDispatcher.startMiddlewareShare(this, intent, resolveInfo);
        if (shareCompleted) {
            EmoticonInfo emoticon = emoticons.get(viewPager.getCurrentItem());
            // The reported package comes from the intent that shareWithApp bound to the resolver's
            // package.
            StatsReporter.reportShareEmojiClickApp(intent.getPackage(), resolveInfo.activityInfo.name,
                    emoticon.getEmotionId(), emoticon.getThemeId(), emoticon.getTopicId(), "destination_dual",
                    sourceId);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        finish();
    }

    @Override
    public void showAppChooser(List<ResolveInfo> resolveInfos, int shareType) {
        PackageManager manager = this.getPackageManager();
        final LayoutInflater dialogInflater = LayoutInflater.from(this);
        ShareAppAdapter appAdapter = new ShareAppAdapter(this, manager);
        appAdapter.setApps(resolveInfos);

        switch (shareType) {
            case 1:
                appAdapter.setOnItemClickListener(copyAndShareListener);
                break;
            case 0:
                appAdapter.setOnItemClickListener(directShareListener);
                break;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogChooser = dialogInflater.inflate(R.layout.share_resolver_dialog, null);

        RecyclerView appsRecyclerView = (RecyclerView) dialogChooser.findViewById(R.id.apps);
        appsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        appsRecyclerView.setAdapter(appAdapter);
        appsRecyclerView.setHasFixedSize(true);


        builder.setView(dialogChooser);
        // Closing the chooser in any way ends the activity.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        AlertDialog chooserDialog = builder.create();
        chooserDialog.show();
        // Kept so that directShareListener can dismiss this chooser after launching.
        this.chooserDialog = chooserDialog;
    }

    /**
     * Chooser listener for type 1: it adapts the file to the picked activity and lets the
     * presenter build the explicit intent, which comes back through onShareComplete.
     */
    private ShareAppAdapter.OnItemClickListener copyAndShareListener = new ShareAppAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View v, ResolveInfo resolveInfo) {
            File file = getEmoticonFile();
            if (file != null) {
                final String activityName = resolveInfo.activityInfo.name;
                EmoticonInfo emoticon = emoticons.get(viewPager.getCurrentItem());
                shareCompleted = true;
                file = ShareDispatcher.resolveSharedFile(file, emoticon.getRelUrl(), activityName);
                presenter.shareWithApp(resolveInfo, file);
            }
        }
    };


    /**
     * Chooser listener for type 0: it builds an intent bound to the chosen package and hands it to
     * launchShare, which may route by activity name. It then closes the chooser and finishes.
     */
    private ShareAppAdapter.OnItemClickListener directShareListener = new ShareAppAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, ResolveInfo resolveInfo) {
            File file = getEmoticonFile();
            if (file != null) {
                String packageName = resolveInfo.activityInfo.packageName;
                shareCompleted = true;
                EmoticonInfo emoticon = emoticons.get(viewPager.getCurrentItem());
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.setPackage(packageName);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                launchShare(intent, resolveInfo, emoticon);
                chooserDialog.dismiss();
                finish();
            }
        }
    };

    /**
     * start copy file service
     */
    private void startCopyService(File src, EmoticonInfo emoticonJson, String srcFileType) {
        Intent intent = new Intent(this, CopyFileService.class);
        intent.putExtra("srcFile", src);
        intent.putExtra("srcFileType", srcFileType);
        intent.putExtra("emoticonJson", emoticonJson);
        // Only collection requests carry database_favorite_type; save requests leave it out.
        if ("collection".equals(srcFileType)){
            if (gridAdapter.isFavoriteIconSet()) {
                // cancel
                intent.putExtra("database_favorite_type", 1);
            }else{
                // set
                intent.putExtra("database_favorite_type", 0);
            }
        }
        startService(intent);
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void finish() {
        super.finish();
        // Turns off the finishing transition; because finish is overridden, this covers every
        // finish call, including those from the dialog listeners and the presenter.
        overridePendingTransition(0, 0);
    }

    private void updateEmotionIdLabel() {
        if (("WDJ".equals("0") || "WDJ".equals("A0") || "WDJ".equals("B0"))
                && emotionIdLabel != null
                && emoticons != null
                && viewPager != null) {
            emotionIdLabel.setVisibility(View.VISIBLE);
            emotionIdLabel.setText("EmotionId:" + emoticons.get(viewPager.getCurrentItem()).getEmotionId());
        }
    }
}
