/*
 * A second mirror of android.location.LocationRequest for mWorkSource and mHideFromAppOps; each
 * stays null where the real class lacks it.
 */
package Reflection.android.location;

import Reflection.ClassDef;
import Reflection.FieldDef;

import android.os.WorkSource;

public class LocationRequestL {
    public static Class<?> Class = ClassDef.init(LocationRequestL.class, "android.location.LocationRequest");

    public static FieldDef<WorkSource> mWorkSource;

    public static FieldDef<Boolean> mHideFromAppOps;
}
