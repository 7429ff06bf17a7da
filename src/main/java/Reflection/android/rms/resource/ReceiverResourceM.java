package Reflection.android.rms.resource;

import Reflection.ClassDef;
import Reflection.FieldDef;

public class ReceiverResourceM {
    /** Huawei's receiver resource as its M ROMs have it: Class is null without mWhiteList. */
    public static Class<?> Class = ClassDef.init(ReceiverResourceM.class, "android.rms.resource.ReceiverResource");

    public static FieldDef<String[]> mWhiteList;

    static {
        if (mWhiteList == null) {
            Class = null;
        }
    }
}
