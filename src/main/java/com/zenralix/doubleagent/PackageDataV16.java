package com.zenralix.doubleagent;

/**
 * API 16: the generate*Info methods also take the stopped flag and enabled state, and the
 * package info the granted permissions.
 */
class PackageDataV16 extends PackageDataV14 {
    protected PackageDataV16(String apkPath, int flags, int mode) {
        super(apkPath, flags, mode);
    }

    @Override
    protected Object[] argsForComponent(int flags) {
        return new Object[] {flags, false, 0, userId};
    }

    @Override
    protected Object[] argsForApplication(int flags) {
        return new Object[] {packageObject, flags, false, 0, userId};
    }

    @Override
    protected Object[] argsForPackage(int flags) {
        return new Object[] {packageObject, gids, flags, 0L, 0L, noPermissions(), false, 0};
    }
}
