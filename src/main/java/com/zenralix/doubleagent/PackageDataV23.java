package com.zenralix.doubleagent;

/**
 * API 23 and later: as API 22; from API 33 the state parameter is FrameworkPackageUserState,
 * whose DEFAULT the state argument takes.
 */
class PackageDataV23 extends PackageDataV22 {
    protected PackageDataV23(String apkPath, int flags, int mode) {
        super(apkPath, flags, mode);
    }
}
