/*
 * Maps app package names to drawable ids from a fixed table filled once at class load; any
 * unregistered or null name gets the generic icon.
 */
package com.zenralix.sticker;

import java.util.HashMap;
import java.util.Map;

public class PackageIconMap {
    private static Map<String, Integer> iconByPackage = new HashMap<String, Integer>();

    static {
        iconByPackage.put("com.tencent.mm", R.drawable.ic_da_weixin);
        iconByPackage.put("com.tencent.mobileqq", R.drawable.ic_da_qq);
    }

    public static int getIconRes(String packageName) {
        Integer iconRes = iconByPackage.get(packageName);
        return iconRes != null ? iconRes : R.drawable.ic_da_generic;
    }
}
