/*
 * Popup menu of home actions: two share rows plus emoticon, gallery, camera, account and settings
 * items, all inflated from one layout. Each item click is turned into an integer event code and
 * passed to the HomePopupClickListener, and the popup then closes. Share rows carry a package-name
 * tag: if that package is installed, a shortcut for it is created; otherwise the click is reported
 * with the row's code. A stored flag drives the red point on the emoticon item and is cleared on
 * that item's first click.
 */
package com.zenralix.sticker.widgets;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenralix.sticker.IconLoader;
import com.zenralix.sticker.ProcessNameResolver;
import com.zenralix.sticker.R;
import com.zenralix.sticker.utility.PackageUtils;
import com.zenralix.sticker.utility.PrefsStore;
import com.zenralix.sticker.utility.ViewUtils;

public class HomePopView extends PopupWindow {
	private Context context;
	private HomePopupClickListener clickListener;
	/**
	 * Card padding, read at bind time and subtracted from the show position.
	 */
	private int cardPaddingRight;
	private int cardPaddingTop;

	private LinearLayout wechatLayout;
	private LinearLayout qqLayout;

	public HomePopView(Context context) {
		super(context);
		this.context = context;
		setupContent();
	}

	private void setupContent() {
		View view = LayoutInflater.from(context).inflate(R.layout.home_popup_mainview, null);
		bindViews(view);

		setContentView(view);
		// The popup sizes itself to the inflated card.
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// The popup is focusable and outside-touchable with a background set, so touching outside
		// it or pressing back closes it.
		Drawable background = IconLoader.loadDrawable(context.getResources(), R.drawable.bg_home_popup, null);
		setBackgroundDrawable(background);
		setOutsideTouchable(true);
		setAnimationStyle(android.R.style.Animation_Dialog);
	}

	/**
	 * Each row reuses the same child ids for its image, text and red point, so they are looked up
	 * inside each row layout rather than in the root.
	 */
	private void bindViews(View view) {
		CardView card = (CardView) view.findViewById(R.id.card_view);
		cardPaddingRight = card.getPaddingRight();
		cardPaddingTop = card.getPaddingTop();

		wechatLayout = (LinearLayout) view.findViewById(R.id.layout_wechat);
		qqLayout = (LinearLayout) view.findViewById(R.id.layout_qq);

		LinearLayout emoticonLayout = (LinearLayout) view.findViewById(R.id.layout_emoticon);
		LinearLayout galleryLayout = (LinearLayout) view.findViewById(R.id.layout_gallery);
		LinearLayout cameraLayout = (LinearLayout) view.findViewById(R.id.layout_camera);
		LinearLayout accountLayout = (LinearLayout) view.findViewById(R.id.layout_account);
		LinearLayout settingsLayout = (LinearLayout) view.findViewById(R.id.layout_settings);

		if (accountLayout != null && PrefsStore.getInstance().getBoolean("emoction_red_point")) {
			ImageView emoction_red = (ImageView) emoticonLayout.findViewById(R.id.item_red_point);
			emoction_red.setVisibility(View.VISIBLE);
		}

		LinearLayout recentLayoutWechat = (LinearLayout) wechatLayout.findViewById(R.id.share_recent_layout);
		LinearLayout recentLayoutQQ = (LinearLayout) qqLayout.findViewById(R.id.share_recent_layout);

		// These tags are the event codes 1 and 2 that menuClickListener reports for these rows.
		recentLayoutWechat.setTag(Integer.valueOf(1));
		recentLayoutQQ.setTag(Integer.valueOf(2));

		recentLayoutWechat.setOnClickListener(menuClickListener);
		recentLayoutQQ.setOnClickListener(menuClickListener);

		emoticonLayout.setOnClickListener(menuClickListener);
		galleryLayout.setOnClickListener(menuClickListener);
		cameraLayout.setOnClickListener(menuClickListener);
		accountLayout.setOnClickListener(menuClickListener);
		settingsLayout.setOnClickListener(menuClickListener);

		// Share Tab
		ImageView logoWechat = (ImageView) wechatLayout.findViewById(R.id.item_image_view);
		LinearLayout installLayoutWechat = (LinearLayout) wechatLayout.findViewById(R.id.share_install_layout);
		// The package-name tag is what shareClickListener reads to choose between creating a
		// shortcut and reporting a click event.
		installLayoutWechat.setTag("com.tencent.mm");
		installLayoutWechat.setOnClickListener(shareClickListener);

		ImageView logoQQ = (ImageView) qqLayout.findViewById(R.id.item_image_view);
		LinearLayout installLayoutQQ = (LinearLayout) qqLayout.findViewById(R.id.share_install_layout);
		installLayoutQQ.setTag("com.tencent.mobileqq");
		installLayoutQQ.setOnClickListener(shareClickListener);

		ImageView logoEmoction = (ImageView) emoticonLayout.findViewById(R.id.item_image_view);
		ImageView logoGallery = (ImageView) galleryLayout.findViewById(R.id.item_image_view);
		ImageView logoCamera = (ImageView) cameraLayout.findViewById(R.id.item_image_view);
		ImageView logoAccount = (ImageView) accountLayout.findViewById(R.id.item_image_view);
		ImageView logoSettings = (ImageView) settingsLayout.findViewById(R.id.item_image_view);

		TextView txtRecentWechat = (TextView) wechatLayout.findViewById(R.id.item_text_view);
		TextView txtRecentQQ = (TextView) qqLayout.findViewById(R.id.item_text_view);

		TextView txtEmoticon = (TextView) emoticonLayout.findViewById(R.id.item_text_view);
		TextView txtGallery = (TextView) galleryLayout.findViewById(R.id.item_text_view);
		TextView txtCamera = (TextView) cameraLayout.findViewById(R.id.item_text_view);
		TextView txtAccount = (TextView) accountLayout.findViewById(R.id.item_text_view);
		TextView txtSettings = (TextView) settingsLayout.findViewById(R.id.item_text_view);


		logoWechat.setImageResource(R.drawable.ic_wechat);
		logoEmoction.setImageResource(R.drawable.ic_emoction);
		logoGallery.setImageResource(R.drawable.ic_gallery);
		logoCamera.setImageResource(R.drawable.ic_camera);
		logoAccount.setImageResource(R.drawable.ic_accounts);
		logoSettings.setImageResource(R.drawable.ic_settings);

		logoQQ.setImageResource(R.drawable.ic_tim);

		txtRecentWechat.setText(context.getString(R.string.home_share_wechat));
		txtRecentQQ.setText(context.getString(R.string.home_share_qq));
		txtEmoticon.setText(context.getString(R.string.home_emoticon));
		txtGallery.setText(context.getString(R.string.home_gallery));
		txtCamera.setText(context.getString(R.string.home_camera));
		txtAccount.setText(context.getString(R.string.home_account));
		txtSettings.setText(context.getString(R.string.home_settings));

		// When the flag is on, both share rows are hidden, leaving only the five other items.
		if (ProcessNameResolver.isFlagEnabled()) {
			wechatLayout.setVisibility(View.GONE);
			qqLayout.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				final String packageName = (String) v.getTag();
				if (packageName == null) {
					return;
				}
				if (PackageUtils.isPackageInstalled(packageName)) {
					PackageInfo packageInfo = PackageUtils.getPackageInfo(context, packageName, 0);
					ViewUtils.createAppShortcut(context, packageInfo, true);
				}

				else if (TextUtils.equals(packageName, "com.tencent.mm")) {
					if (wechatLayout != null) {
						notifyClick(wechatLayout, 1);
						dismiss();
					}
				}

				else if (TextUtils.equals(packageName, "com.tencent.mobileqq")) {
					if (qqLayout != null) {
						notifyClick(qqLayout, 2);
						dismiss();
					}
				}

			} catch (ClassCastException e) {
				e.printStackTrace();
			}

			dismiss();

		}
	};

	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Defaults to 1, so an unmatched id reports 1.
			int event = 1;
			int viewId = view.getId();
			switch (viewId) {
				case R.id.layout_emoticon:
					// Clearing the stored flag hides the red point now and keeps it hidden in
					// later popups.
					if (PrefsStore.getInstance().getBoolean("emoction_red_point")) {
						PrefsStore.getInstance().putBoolean("emoction_red_point", false);
						ImageView redPoint = (ImageView) view.findViewById(R.id.item_red_point);
						if (redPoint != null) {
							redPoint.setVisibility(View.GONE);
						}
					}
					event = 3;
					break;
				case R.id.layout_gallery:
					event = 4;
					break;
				case R.id.layout_camera:
					event = 5;
					break;
				case R.id.layout_account:
					event = 6;
					break;
				case R.id.layout_settings:
					event = 7;
					break;
				case R.id.share_recent_layout:
					// Reads the tag set in bindViews: 1 for the wechatLayout row, 2 for the
					// qqLayout row.
					event = (Integer) view.getTag();
					break;
				default:
					break;
			}
			notifyClick(view, event);
			dismiss();
		}
	};

	/**
	 * Does nothing when no listener is set; the callers still dismiss afterwards.
	 */
	private void notifyClick(View view, int event) {
		if (clickListener != null) {
			clickListener.onMenuItemClick(view, event);
		}
	}

	public void setClickListener(HomePopupClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public interface HomePopupClickListener {
		public void onMenuItemClick(View view, int event);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x - cardPaddingRight, y - cardPaddingTop);
	}

}
