/*
 * Supplies a ViewPager with one page per emoticon, each page showing that emoticon's image loaded
 * through Glide. Each page is wrapped in a PageHolder, which is also the key the pager keeps for
 * it. instantiateItem reuses a holder that destroyItem parked in the holders pool, or inflates a
 * new one, then loads the image and attaches the root view. Because getItemPosition returns
 * POSITION_NONE, every page is rebuilt whenever the pager is told the data changed.
 */
package com.zenralix.sticker.ui.share.shareemoji;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zenralix.sticker.R;
import com.zenralix.sticker.ShareDispatcher;
import com.zenralix.sticker.data.model.EmoticonInfo;

import java.util.ArrayList;
import java.util.List;

class EmoticonPagerAdapter extends PagerAdapter{

    private List<EmoticonInfo> emoticons;

    /**
     * Pool of detached page holders. destroyItem appends to it and instantiateItem takes from the
     * front, so inflated layouts are reused instead of inflated again.
     */
    private List<PageHolder> holders = new ArrayList<>();

    private Context context;
    EmoticonPagerAdapter(List<EmoticonInfo> emoticons, Context context){
        this.emoticons = emoticons;
        this.context = context;
    }
    @Override
    public int getCount() {
        return emoticons.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // A page's key is its PageHolder, so a view matches only that holder's own root view.
        return view == ( (PageHolder) o ).rootView;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PageHolder holder = (PageHolder) object;
        container.removeView(holder.rootView);
        holders.add(holder);
        container.removeView(holder.rootView);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        PageHolder holder;

        if (holders.size() > 0) {
            holder = holders.get(0);
            holders.remove(0);
        } else {
            // Inflated with a null parent because the container adds the view itself below.
            View root = LayoutInflater.from(context).inflate(R.layout.item_pager_emoji, null);
            holder = new PageHolder(root);
        }

        loadImage(emoticons.get(position).getRelUrl(), holder.imageView, position);

        container.addView(holder.rootView, -1, null);

        return holder;
    }


    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate each page after notifyDataSetChanged,
        // instead of keeping pages at their old positions.
        return POSITION_NONE;
    }

    public static class PageHolder {
        public View rootView;
        public ImageView imageView;

        public PageHolder(View rootView) {
            this.rootView = rootView;
            imageView = (ImageView)rootView.findViewById(R.id.imageView);
        }
    }

    public void loadImage(final String url, final ImageView imageView ,int position) {
        // Background and scale type are set on every load, so a reused holder starts from the same
        // look as a new one.
        imageView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.item_default_background_color, null));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Also stores the emoticon's local cache path from ShareDispatcher on the model as its
        // url. The image is still loaded from the url argument, which was read before this change.
        emoticons.get(position).setUrl(ShareDispatcher.getCacheFilePath(emoticons.get(position), context));
        Glide
                .with(context)
                .load( url )
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.drawable.img_holder)
                .priority(Priority.IMMEDIATE)
                .dontAnimate()
                .dontTransform()
                .into(imageView);
    }
}
