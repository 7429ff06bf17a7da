package Reflection.android.net.wifi;

import Reflection.ClassDef;
import Reflection.StaticFieldDef;

public final class WifiScanner {

    public static StaticFieldDef<String> GET_AVAILABLE_CHANNELS_EXTRA;

    public static Class<?> Class;

    static {
        // The result of init is not stored here, so Class is set only if ClassDef.init fills it in
        // itself.
        ClassDef.init(WifiScanner.class,"android.net.wifi.WifiScanner");
    }

}
