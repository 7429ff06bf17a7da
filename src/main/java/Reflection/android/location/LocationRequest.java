/*
 * Mirror of android.location.LocationRequest giving reflective access to a request's mProvider
 * field.
 */
package Reflection.android.location;

import Reflection.ClassDef;
import Reflection.FieldDef;

public class LocationRequest {
    public static Class<?> Class = ClassDef.init(LocationRequest.class, "android.location.LocationRequest");

    public static FieldDef<String> mProvider;
}
