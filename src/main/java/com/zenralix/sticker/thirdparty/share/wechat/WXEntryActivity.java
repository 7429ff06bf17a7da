/*
 * Activity that the WeChat SDK sends its callbacks to. onCreate and onNewIntent hand the current
 * intent to the shared API through WXShareManager, which calls back onReq or onResp on this
 * activity. onResp turns the result code into a message and shows it as a long toast. Of the two
 * entry paths, only onNewIntent finishes the activity.
 */
package com.zenralix.sticker.thirdparty.share.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zenralix.sticker.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信分享入口
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public WXEntryActivity() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXShareManager.forContext(getBaseContext()).handleIntent(getIntent(), this);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent on the next line would still return the intent that first
        // created the activity.
        setIntent(intent);
        WXShareManager.forContext(getBaseContext()).handleIntent(getIntent(), this);
        finish();
        // Zero enter and exit animations make the close invisible to the user.
        overridePendingTransition(0, 0);
    }

    public void onReq(BaseReq req) {
        switch (req.getType()) {
            default:
                break;
        }
    }

    public void onResp(BaseResp resp) {
        int result;
        // Any code other than the three handled here falls to the unknown-result message.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.wechat_share_success;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.wechat_share_denied;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.wechat_share_cancel;
                break;
            default:
                result = R.string.wechat_share_unknow;
                break;
        }

        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }
}
