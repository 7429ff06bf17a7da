/*
 * Mirror of android.content.ContentProviderClient binding its two-argument constructor; ctor stays
 * null where no constructor takes exactly a ContentResolver and an IContentProvider.
 */
package Reflection.android.content;

import Reflection.ClassDef;
import Reflection.CtorDef;
import Reflection.MethodInfo;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.IContentProvider;

public class ContentProviderClientICS {
    public static Class<?> Class = ClassDef.init(ContentProviderClientICS.class, "android.content.ContentProviderClient");

    @MethodInfo({ContentResolver.class, IContentProvider.class})
    public static CtorDef<ContentProviderClient> ctor;
}
