package com.zenralix.doubleagent;

/**
 * API 22: generatePackageInfo is called in its form that ends with the state, without the user
 * id.
 */
class PackageDataV22 extends PackageDataV21 {
    protected PackageDataV22(String apkPath, int flags, int mode) {
        super(apkPath, flags, mode);
    }

    @Override
    protected Object[] argsForPackage(int flags) {
        return new Object[] {packageObject, gids, flags, 0L, 0L, noPermissions(), USER_STATE};
    }
}
