package Reflection.android.net;

import Reflection.ClassDef;
import Reflection.MethodInfo;
import Reflection.StaticMethodDef;

import android.net.Uri;

public class ProxyKK {

    /**
     * ClassDef.init binds this holder to android.net.Proxy by name, so the class is looked up when
     * the code runs.
     */
    public static Class<?> Class = ClassDef.init(ProxyKK.class,"android.net.Proxy");

    @MethodInfo({String.class, String.class, String.class, Uri.class})
    public static StaticMethodDef<Void> setHttpProxySystemProperty;

}
