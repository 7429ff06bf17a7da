/*
 * Wraps one IWXAPI held in a static field and builds share requests for images, webpages and
 * emoji. Both factories return a new lightweight object, but only the first construction creates
 * the API and registers the app ID; later instances reuse it. Each share method first checks that
 * WeChat is installed and, for images and webpages, that the scene is valid. It then builds a
 * WXMediaMessage with a square thumbnail, stamps a transaction ID and sends it through
 * sendRequest. Replies come back later through handleIntent, called from the entry activity.
 */
package com.zenralix.sticker.thirdparty.share.wechat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.R;
import com.zenralix.sticker.utility.ViewUtils;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

/**
 * 微信分享管理器
 */
public class WXShareManager {
    /**
     * Edge length in pixels of the square thumbnail; sources are scaled to exactly this size
     * whatever their aspect ratio, so a 300x200 image becomes a stretched 150x150 thumbnail.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Shared by every instance; each constructor fills it only while it is still null, and the
     * instance methods depend on that.
     */
    private static IWXAPI api;
    /**
     * Resolved once during class initialization, so the application instance must already exist
     * when the class is first used.
     */
    private static final String appId = DAApp.getInstance().getApplicationContext().getResources().getString(R.string.wechat_app_id);

    public static WXShareManager forContext(Context context) {
        return new WXShareManager(context);
    }

    public static WXShareManager createInstance() {
        return new WXShareManager();
    }

    /**
     * Uses the application context, so callers without a context of their own, such as the
     * broadcast receiver, can still get an instance.
     */
    private WXShareManager() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(DAApp.getInstance().getApplicationContext(), appId, false);
            registerApp();
        }
    }

    /**
     * The passed context is used only when no API exists yet; after that it is ignored.
     */
    private WXShareManager(Context context) {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, appId, false);
            registerApp();
        }
    }

    /**
     * Accepts only the session, timeline and favorite scenes; timeline also requires a WeChat
     * version that supports it, and any other int returns false.
     */
    private boolean isSceneValid(int scene) {
        if (scene == SendMessageToWX.Req.WXSceneTimeline && !isTimelineSupported()) {
            return false;
        }
        return !(scene != SendMessageToWX.Req.WXSceneTimeline &&
                scene != SendMessageToWX.Req.WXSceneSession &&
                scene != SendMessageToWX.Req.WXSceneFavorite);
    }

    /**
     * Appends the current millisecond clock to the type, so with "img" at millis 12345 this gives
     * "img12345"; a null type gives just "12345".
     */
    private String createTransaction(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) :
                type + System.currentTimeMillis();
    }

    public boolean registerApp() {
        // Returns false instead of throwing when the API has not been created.
        return api != null ? api.registerApp(appId) : false;
    }

    public int getSupportApi() {
        return api.getWXAppSupportAPI();
    }

    public boolean isInstalled() {
        return api.isWXAppInstalled();
    }

    public boolean isSupportApi() {
        // True when the installed WeChat reports an API level at least as high as the level of the
        // SDK bundled here.
        return api.getWXAppSupportAPI() >= Build.SDK_INT;
    }

    public boolean sendRequest(BaseReq req) {
        return api.sendReq(req);
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        return api.handleIntent(intent, handler);
    }

    /**
     * Short-circuits, so the version queries are skipped when WeChat is not installed.
     */
    public boolean isTimelineSupported() {
        return isInstalled() &&
                isSupportApi() &&
                getSupportApi() >= Build.TIMELINE_SUPPORTED_SDK_INT;
    }

    public boolean shareImage(File file, int scene) {
        boolean result = false;
        if (file != null && isInstalled() && isSceneValid(scene)) {
            // A missing file shows a toast with its path and leaves the result false.
            if (!file.exists()) {
                String tip = DAApp.getInstance().getApplicationContext().getString(R.string.file_not_exists);
                Toast.makeText(DAApp.getInstance().getApplicationContext(), tip + " path = " + file.getPath(), Toast.LENGTH_LONG).show();
            } else {
                WXImageObject imageObject = new WXImageObject();
                imageObject.setImagePath(file.getPath());

                WXMediaMessage mediaMessage = new WXMediaMessage();
                mediaMessage.mediaObject = imageObject;

                try {
                    // decodeFile returns null for a file it cannot decode; the resulting exception
                    // on getWidth is caught below, and the method returns false without sending.
                    Bitmap sourceBitmap = BitmapFactory.decodeFile(file.getPath());
                    // Scales only when the size differs, then recycles the source because only the
                    // thumbnail is kept.
                    if(sourceBitmap.getWidth() != THUMB_SIZE || sourceBitmap.getHeight() != THUMB_SIZE){
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(sourceBitmap, THUMB_SIZE, THUMB_SIZE, true);
                        sourceBitmap.recycle();
                        sourceBitmap = thumbBmp;
                    }

                    mediaMessage.setThumbImage(sourceBitmap);
                } catch (Exception e) {
                    return false;
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = createTransaction("img");
                req.message = mediaMessage;
                req.scene = scene;
                result = sendRequest(req);
            }
        }
        return result;
    }

    public boolean shareWebpage(File file, int scene, String title, String description, String url) {
        boolean result = false;
        // Unlike the other share methods, a missing file here fails silently, with no toast.
        if (file != null && file.exists() && isInstalled() && isSceneValid(scene)) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;

            WXMediaMessage mediaMessage = new WXMediaMessage(webpage);
            mediaMessage.title = title;
            mediaMessage.description = description;

            try {
                Bitmap sourceBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // Scaling here is unconditional; the source is recycled only when its size differs
                // from the thumbnail's, so a source that is already 150x150, which may be the very
                // object returned, stays usable.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(sourceBitmap, THUMB_SIZE, THUMB_SIZE, true);
                if(sourceBitmap.getWidth() != THUMB_SIZE || sourceBitmap.getHeight() != THUMB_SIZE){
                    sourceBitmap.recycle();
                }

                // The thumbnail is set as PNG bytes directly rather than through setThumbImage.
                mediaMessage.thumbData = ViewUtils.bitmapToPngBytes(thumbBmp, true);
            } catch (Exception e) {
                return false;
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = createTransaction("webpage");
            req.message = mediaMessage;
            req.scene = scene;
            result = sendRequest(req);
        }
        return result;
    }

    /**
     * No scene parameter and no scene check: emoji always go to a chat session.
     */
    public boolean shareEmoji(File file) {
        boolean result = false;
        if (file != null && isInstalled()) {
            if (!file.exists()) {
                String tip = DAApp.getInstance().getApplicationContext().getString(R.string.file_not_exists);
                Toast.makeText(DAApp.getInstance().getApplicationContext(), tip + " path = " + file.getPath(), Toast.LENGTH_LONG).show();
            } else {
                WXEmojiObject emojiObject = new WXEmojiObject();
                emojiObject.emojiPath = file.getPath();

                WXMediaMessage mediaMessage = new WXMediaMessage(emojiObject);

                try {
                    Bitmap sourceBitmap = BitmapFactory.decodeFile(file.getPath());
                    if(sourceBitmap.getWidth() != THUMB_SIZE || sourceBitmap.getHeight() != THUMB_SIZE){
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(sourceBitmap, THUMB_SIZE, THUMB_SIZE, true);
                        sourceBitmap.recycle();
                        sourceBitmap = thumbBmp;
                    }

                    mediaMessage.setThumbImage(sourceBitmap);
                } catch (Exception e) {
                    return false;
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = createTransaction("emoji");
                req.message = mediaMessage;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                result = sendRequest(req);
            }
        }
        return result;
    }
}
