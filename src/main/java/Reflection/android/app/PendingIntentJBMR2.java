/*
 * Mirror of android.app.PendingIntent binding the zero-argument instance method getIntent, which
 * stays null where the class lacks it.
 */
package Reflection.android.app;

import Reflection.ClassDef;
import Reflection.MethodDef;
import Reflection.MethodInfo;

import android.content.Intent;

public class PendingIntentJBMR2 {
    public static Class<?> Class = ClassDef.init(PendingIntentJBMR2.class, "android.app.PendingIntent");

    @MethodInfo({})
    public static MethodDef<Intent> getIntent;
}
