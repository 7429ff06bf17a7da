/*
 * Mirror of android.app.NotificationManager exposing its static sService field, which stays null
 * where the member is absent.
 */
package Reflection.android.app;

import Reflection.ClassDef;
import Reflection.StaticFieldDef;

import android.os.IInterface;

public class NotificationManager {
    public static Class<?> Class = ClassDef.init(NotificationManager.class, "android.app.NotificationManager");

    public static StaticFieldDef<IInterface> sService;
}
