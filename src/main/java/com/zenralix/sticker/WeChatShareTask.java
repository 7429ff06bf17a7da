package com.zenralix.sticker;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.zenralix.sticker.thirdparty.share.wechat.WXShareManager;

import java.io.File;

public class WeChatShareTask extends ShareTask {
    private File file;
    // 1: timeline, 0: chat session, -1: unsupported
    private int shareType;

    public boolean canShare() {
        return hasValidArgs() && isValidType() && hasFile();
    }

    @Override
    public int execute() {
        if (!canShare()) {
            return -3;
        }
        if (shareType == 1) {
            if (WXShareManager.createInstance().shareWebpage(file, shareType, content, content, targetUrl)) {
                return 0;
            }
        } else if (WXShareManager.createInstance().shareWebpage(file, shareType, title, content, targetUrl)) {
            return 0;
        }
        return -4;
    }

    private boolean isValidType() {
        return shareType == 1 || shareType == 0;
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
            task.shareType = getShareType(resolveInfo);

            return task;
        }

        private int getShareType(ResolveInfo resolveInfo) {
            return TextUtils.equals(resolveInfo.activityInfo.name, "com.tencent.mm.ui.tools.ShareToTimeLineUI") ?
                    1 :
                    TextUtils.equals(resolveInfo.activityInfo.name, "com.tencent.mm.ui.tools.ShareImgUI") ?
                            0 : -1;
        }
    }
}
