package Reflection.android.provider;

import Reflection.ClassDef;
import Reflection.FieldDef;
import Reflection.StaticFieldDef;

public class Settings {

    /**
     * Nested holders bind to the real Settings classes; NameValueCache is found by its binary name
     * with '$' because the class is not public.
     */
    public static Class<?> Class = ClassDef.init(Settings.class, android.provider.Settings.class);

    public static class NameValueCache {
        public static Class<?> Class = ClassDef.init(NameValueCache.class,"android.provider.Settings$NameValueCache");

        public static FieldDef <Object>mContentProvider;
    }

    public static class Secure {

        public static Class<?> Class = ClassDef.init(Secure.class, android.provider.Settings.Secure.class);

        public static StaticFieldDef<Object> sNameValueCache;

    }

    public static class Global {

        public static Class<?> Class = ClassDef.init(Global.class, android.provider.Settings.Global.class);

        public static StaticFieldDef<Object> sNameValueCache;

    }

    public static class System {
        public static Class<?> Class = ClassDef.init(System.class, android.provider.Settings.System.class);

        public static StaticFieldDef<Object> sNameValueCache;

    }
}
