/*
 * Mirrors of android.content.pm.PackageParser and its nested classes. Package exposes a parsed
 * package's component lists and identity fields, while the component mirrors expose className,
 * intents and the info objects. Each nested mirror is bound by its own ClassDef.init when that
 * nested class loads. Touching one mirror does not load the others, and a missing nested class
 * leaves only that mirror's fields null.
 */
package Reflection.android.content.pm;

import Reflection.ClassDef;
import Reflection.FieldDef;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import java.util.List;

public class PackageParser {
    public static Class<?> Class = ClassDef.init(PackageParser.class, "android.content.pm.PackageParser");

    public static class Package {
        /**
         * Class.forName needs the binary name with $ for a nested class.
         */
        public static Class<?> Class = ClassDef.init(Package.class, "android.content.pm.PackageParser$Package");

        /**
         * These are raw List types; FieldDef casts without checking, so the element types are up
         * to the caller.
         */
        public static FieldDef<List> activities;
        public static FieldDef<List> receivers;
        public static FieldDef<List> services;
        public static FieldDef<List> providers;
        public static FieldDef<String> packageName;
        public static FieldDef<List> permissions;
        public static FieldDef<List> permissionGroups;
        /**
         * Integer boxes the real int field: reading returns a boxed value, and writing needs a
         * non-null Integer.
         */
        public static FieldDef<Integer> mVersionCode;
        public static FieldDef<String> mSharedUserId;
        public static FieldDef<List<String>> requestedPermissions;
        public static FieldDef<List<String>> protectedBroadcasts;
        public static FieldDef<Bundle> mAppMetaData;
        public static FieldDef<Signature[]> mSignatures;
    }

    public static class Component {
        public static Class<?> Class = ClassDef.init(Component.class, "android.content.pm.PackageParser$Component");

        public static FieldDef<String> className;
        public static FieldDef<List<IntentFilter>> intents;
    }

    public static class Activity {
        public static Class<?> Class = ClassDef.init(Activity.class, "android.content.pm.PackageParser$Activity");

        /**
         * Each info field is looked up from its own real class, so use it only on objects of that
         * class or its subclasses.
         */
        public static FieldDef<ActivityInfo> info;
    }

    public static class Service {
        public static Class<?> Class = ClassDef.init(Service.class, "android.content.pm.PackageParser$Service");

        public static FieldDef<ServiceInfo> info;
    }

    public static class Provider {
        public static Class<?> Class = ClassDef.init(Provider.class, "android.content.pm.PackageParser$Provider");

        public static FieldDef<ProviderInfo> info;
    }

    public static class Permission {
        public static Class<?> Class = ClassDef.init(Permission.class, "android.content.pm.PackageParser$Permission");

        public static FieldDef<PermissionInfo> info;
    }

    public static class PermissionGroup {
        public static Class<?> Class = ClassDef.init(PermissionGroup.class, "android.content.pm.PackageParser$PermissionGroup");

        public static FieldDef<PermissionGroupInfo> info;
    }
}
