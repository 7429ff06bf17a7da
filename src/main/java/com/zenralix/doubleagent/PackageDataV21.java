package com.zenralix.doubleagent;

/**
 * API 21: the parser is made without arguments and parsePackage(File, int) reads the APK (or a
 * folder of split APKs).
 */
class PackageDataV21 extends PackageDataV17 {
    protected PackageDataV21(String apkPath, int flags, int mode) {
        super(apkPath, flags, mode);
    }

    @Override
    protected Object createParser() throws Exception {
        return Reflection.android.content.pm.PackageParser.Class.newInstance();
    }

    @Override
    protected Object parse(int mode) throws Exception {
        return invoke(attachedObject, "parsePackage", packageFile, mode);
    }
}
