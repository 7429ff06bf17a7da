/*
 * Mirror of android.net.Proxy binding the static setHttpProxySystemProperty overload that takes
 * three String arguments.
 */
package Reflection.android.net;

import Reflection.ClassDef;
import Reflection.MethodInfo;
import Reflection.StaticMethodDef;

public class ProxyJB {
    public static Class<?> Class = ClassDef.init(ProxyJB.class, "android.net.Proxy");

    @MethodInfo({String.class, String.class, String.class})
    public static StaticMethodDef<Void> setHttpProxySystemProperty;
}
