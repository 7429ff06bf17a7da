package com.zenralix.sticker.ui.sticker.detail.emoji;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenralix.sticker.R;
import com.zenralix.sticker.ThemeDao;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.ui.sticker.collection.StickerCollectionFragment;

/**
 * One theme's stickers: the endless wall of the theme, the row of apps to share the theme to, and,
 * unless the opener turned collecting off, a switch that keeps the theme among the saved themes.
 * Extras: topicID, themeID, titleID (the title), themeUrl (the cover), shareDesc, shareUrl,
 * can_collection (default true).
 */
public class ThemeDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    private StickerCollectionFragment wallFragment;
    private OneKeyShare oneKeyShare;
    private TextView collectView;
    private EmoticonInfo themeInfo;
    private String shareDesc;
    private String shareUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_details);
        themeInfo = new EmoticonInfo();
        themeInfo.setTopicId(getIntent().getStringExtra("topicID"));
        themeInfo.setThemeId(getIntent().getStringExtra("themeID"));
        themeInfo.setThemeTitle(getIntent().getStringExtra("titleID"));
        themeInfo.setThemeIcon(getIntent().getStringExtra("themeUrl"));
        shareDesc = getIntent().getStringExtra("shareDesc");
        shareUrl = getIntent().getStringExtra("shareUrl");
        setTitle(themeInfo.getThemeTitle());

        collectView = (TextView) findViewById(R.id.tv_collect_theme);
        if (getIntent().getBooleanExtra("can_collection", true)) {
            collectView.setVisibility(View.VISIBLE);
            collectView.setOnClickListener(this);
            showCollectState();
        } else {
            collectView.setVisibility(View.GONE);
        }
        oneKeyShare = (OneKeyShare) findViewById(R.id.one_key_share);

        wallFragment = new StickerCollectionFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_wall_container, wallFragment).commit();
    }

    /**
     * The wall's views exist from onStart on; the wall and the share row start loading here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        wallFragment.loadByInfo(themeInfo);
        oneKeyShare.setInfo(shareDesc, shareUrl, themeInfo.getThemeIcon(), themeInfo.getThemeTitle(),
                themeInfo.getTopicId(), themeInfo.getThemeId());
        oneKeyShare.startLoad(getSupportLoaderManager(),
                (RecyclerView) wallFragment.getView().findViewById(R.id.rv_wall));
    }

    @Override
    public void onClick(View v) {
        if (ThemeDao.getInstance().isThemeSaved(themeInfo.getThemeId(), this)) {
            ThemeDao.getInstance().removeTheme(themeInfo.getThemeId(), this);
        } else {
            ThemeDao.getInstance().addTheme(themeInfo, this);
        }
        showCollectState();
    }

    private void showCollectState() {
        collectView.setText(ThemeDao.getInstance().isThemeSaved(themeInfo.getThemeId(), this)
                ? R.string.theme_collected : R.string.theme_collect);
    }
}
