/*
 * Builds Bundle parameters for sharing through the Tencent SDK to QQ or Qzone. One Tencent client
 * is held statically and is created on the first construction from the app id string resource.
 * Every getInstance call makes a new lightweight wrapper around that shared client. Each share
 * method fills in its keys, then hands them to the client with a fresh ShareListener, so the
 * result of a share is discarded.
 */
package com.zenralix.sticker;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class TencentShare {
    /**
     * Read from resources when the class loads, so DAApp's instance must already exist by then.
     */
    private static String appId = DAApp.getInstance().getString(R.string.qq_app_id);

    private static Tencent tencent = null;

    public static TencentShare getInstance() {
        return new TencentShare();
    }

    private TencentShare() {
        // Only the first construction creates the client; later ones reuse the static one.
        if(tencent == null)
            tencent = Tencent.createInstance(appId, DAApp.getInstance().getApplicationContext());
    }

    public void shareNews(Activity activity, String title, String summary, String imageLocalUrl) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        // The target link is fixed to the daurl string resource, whereas shareNewsWithUrl takes it
        // as an argument.
        params.putString("targetUrl", DAApp.getInstance().getString(R.string.daurl));
        params.putString("imageLocalUrl", imageLocalUrl);
        params.putString("appName", DAApp.getInstance().getString(R.string.app_title));
        // If createInstance gave no client, the share is silently skipped.
        if(tencent != null)
            tencent.shareToQQ(activity, params, new ShareListener());
    }

    public void shareImage(Activity activity, String imageLocalUrl) {
        Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", imageLocalUrl);
        params.putString("appName", DAApp.getInstance().getString(R.string.app_title));
        if(tencent != null)
            tencent.shareToQQ(activity, params, new ShareListener());
    }

    public void shareImageUrl(Activity activity, String imageUrl){
        Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("imageUrl", imageUrl);
        // Unlike shareImage, this labels the share with app_name rather than app_title and passes
        // a remote URL under imageUrl.
        params.putString("appName", DAApp.getInstance().getString(R.string.app_name));
        if(tencent != null)
            tencent.shareToQQ(activity, params, new ShareListener());
    }

    public void shareNewsWithUrl(Activity activity, String title, String summary, String imageLocalUrl, String targetUrl) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);
        params.putString("imageLocalUrl", imageLocalUrl);
        params.putString("appName", DAApp.getInstance().getString(R.string.app_title));
        if(tencent != null)
            tencent.shareToQQ(activity, params, new ShareListener());
    }

    public void shareNewsWithImageUrl(Activity activity, String title, String summary, String imageUrl, String targetUrl) {
        //分享图文
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);//发布分享的标题
        params.putString("summary", summary);//发布分享的摘要
        params.putString("targetUrl", targetUrl);//点击后跳转的url
        //发送分享的图片
        ArrayList<String> shareImages = new ArrayList<String>();
        shareImages.add(imageUrl);
        // Qzone takes images as a string list, here holding a single URL, and no appName is sent.
        params.putStringArrayList("imageUrl", shareImages);
        if(tencent != null)
            tencent.shareToQzone(activity, params, new ShareListener());
    }


}
