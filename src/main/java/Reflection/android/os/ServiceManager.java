/*
 * Mirror of android.os.ServiceManager exposing its static sCache map from service name to IBinder,
 * and the static getService(String) lookup.
 */
package Reflection.android.os;

import Reflection.ClassDef;
import Reflection.MethodInfo;
import Reflection.StaticFieldDef;
import Reflection.StaticMethodDef;

import android.os.IBinder;

import java.util.Map;

public class ServiceManager {
    public static Class<?> Class = ClassDef.init(ServiceManager.class, "android.os.ServiceManager");

    public static StaticFieldDef<Map<String, IBinder>> sCache;

    @MethodInfo({String.class})
    public static StaticMethodDef<IBinder> getService;
}
