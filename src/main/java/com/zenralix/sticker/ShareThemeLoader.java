package com.zenralix.sticker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.zenralix.sticker.utility.PackageUtils;
import com.zenralix.sticker.utility.ResultLoader;

import java.util.ArrayList;
import java.util.List;

public class ShareThemeLoader extends ResultLoader {

    private Context context;

    public ShareThemeLoader(Context context) {
        super(context);
        this.context = context;
    }

    public List<ShareTarget> getItems() {
        return buildItems(this.context);
    }

    private List<ShareTarget> buildItems(Context context) {
        List<ShareTarget> items = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        String[] packages = context.getResources().getStringArray(R.array.shareablePackages);
        for (String pkg : packages) {
            if (pkg.contains("com.tencent.mm")) { // special handle for wechat
                if (PackageUtils.isInstalled("com.tencent.mm")) {
                    // Icon resource 0 makes loadIconInto fall back to the ResolveInfo icon, and
                    // the whole array entry is stored as the activity name.
                    ShareTarget item = new ShareTarget(PackageUtils.getAppLabel("com.tencent.mm").toString(), 0, true, "com.tencent.mm", pkg);
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.tencent.mm", pkg));
                    ResolveInfo resolveInfo = ShareDispatcher.resolveActivity(pm, intent);
                    item.setResolveInfo(resolveInfo);
                    items.add(item);
                }
            } else {
                Intent intent = new Intent();
                intent.setPackage(pkg);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                // The query runs before the install check, but its result is used only when the
                // package is installed.
                ResolveInfo resolveInfo = ShareDispatcher.findResolveInfoForPackage(pm, intent);
                if (PackageUtils.isInstalled(pkg)) {
                    ShareTarget item = new ShareTarget(PackageUtils.getAppLabel(pkg).toString(), 0, true, pkg);
                    item.setResolveInfo(resolveInfo);
                    items.add(item);
                }
            }
        }
        return items;
    }

    @Override
    public Object loadInBackground() {
        return getItems();
    }
}
