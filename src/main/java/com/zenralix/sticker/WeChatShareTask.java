/*
 * Shares a web page with an image file through WXShareManager, to either the chat session or the
 * timeline scene. The factory copies the share text, wraps the path in a File and derives the
 * scene from the target activity's class name. execute returns -3 when the scene is unsupported,
 * the file is missing or the base arguments fail, 0 when shareWebpage succeeds and -4 otherwise.
 */
package com.zenralix.sticker;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.zenralix.sticker.thirdparty.share.wechat.WXShareManager;

import java.io.File;

public class WeChatShareTask extends ShareTask {
    private File file;
    // 1: timeline, 0: chat session, -1: unsupported
    private int scene;

    public boolean canShare() {
        return hasValidArgs() && isValidScene() && hasFile();
    }

    @Override
    public int execute() {
        if (!canShare()) {
            return -3;
        }
        // Timeline shares pass content in place of the title as well as the description, while
        // session shares pass the title and then the content.
        if (scene == SendMessageToWX.Req.WXSceneTimeline) {
            if (WXShareManager.createInstance().shareWebpage(file, scene, content, content, targetUrl)) {
                return 0;
            }
        } else if (WXShareManager.createInstance().shareWebpage(file, scene, title, content, targetUrl)) {
            return 0;
        }
        return -4;
    }

    private boolean isValidScene() {
        return scene == SendMessageToWX.Req.WXSceneTimeline || scene == SendMessageToWX.Req.WXSceneSession;
    }

    private boolean hasFile() {
        return file != null && file.isFile() && file.exists();
    }

    public static class WeChatShareFactory implements ShareTaskFactory {

        @Override
        public ShareTask createTask(Activity activity, ResolveInfo resolveInfo, String path, String title, String content, String targetUrl) {
            WeChatShareTask task = new WeChatShareTask();
            task.title = title;
            task.content = content;
            task.targetUrl = targetUrl;
            task.file = new File(path);
            task.scene = getScene(resolveInfo);

            return task;
        }

        /**
         * ShareToTimeLineUI maps to the timeline scene and ShareImgUI to the session scene; any
         * other activity gets -1, which isValidScene rejects.
         */
        private int getScene(ResolveInfo resolveInfo) {
            return TextUtils.equals(resolveInfo.activityInfo.name, "com.tencent.mm.ui.tools.ShareToTimeLineUI") ?
                    SendMessageToWX.Req.WXSceneTimeline :
                    TextUtils.equals(resolveInfo.activityInfo.name, "com.tencent.mm.ui.tools.ShareImgUI") ?
                            SendMessageToWX.Req.WXSceneSession : -1;
        }
    }
}
