/*
 * Mirror of android.content.ContentProviderNative binding its static asInterface that takes an
 * IBinder; the field stays null where that exact signature is missing.
 */
package Reflection.android.content;

import Reflection.ClassDef;
import Reflection.MethodInfo;
import Reflection.StaticMethodDef;

import android.os.IBinder;
import android.os.IInterface;

public class ContentProviderNative {
    public static Class<?> Class = ClassDef.init(ContentProviderNative.class, "android.content.ContentProviderNative");

    @MethodInfo({IBinder.class})
    public static StaticMethodDef<IInterface> asInterface;
}
