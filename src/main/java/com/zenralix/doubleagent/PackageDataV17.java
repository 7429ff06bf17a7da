/*
 * Supplies the argument lists for the parser's generate calls. USER_STATE takes the state slot,
 * and invoke replaces it with an object of that parameter's type.
 */
package com.zenralix.doubleagent;

/**
 * API 17: the per-user state comes as one PackageUserState object, with the user id.
 */
class PackageDataV17 extends PackageDataV14 {
    protected PackageDataV17(String apkPath, int flags, int mode) {
        super(apkPath, flags, mode);
    }

    @Override
    protected Object[] argsForComponent(int flags) {
        // After prepend adds the component, generateActivityInfo and its siblings are called with
        // four arguments.
        return new Object[] {flags, USER_STATE, userId};
    }

    @Override
    protected Object[] argsForApplication(int flags) {
        return new Object[] {packageObject, flags, USER_STATE, userId};
    }

    @Override
    protected Object[] argsForPackage(int flags) {
        return new Object[] {packageObject, gids, flags, 0L, 0L, noPermissions(), USER_STATE, userId};
    }
}
