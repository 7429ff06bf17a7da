package Reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Binds a small mirror of android.graphics.Rect and uses its fields, methods and constructor.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorTest {

    /** Mirror of android.graphics.Rect, bound by name. */
    public static class RectMirror {
        public static Class<?> Class = ClassDef.init(RectMirror.class, "android.graphics.Rect");

        public static FieldDef<Integer> left;

        public static MethodDef<Integer> width;

        @MethodInfo({Rect.class, Rect.class})
        public static StaticMethodDef<Boolean> intersects;

        @MethodInfo({int.class, int.class, int.class, int.class})
        public static CtorDef<Rect> ctor;

        public static FieldDef<Object> noSuchField;
    }

    /** Mirror of a class that does not exist. */
    public static class AbsentMirror {
        public static Class<?> Class = ClassDef.init(AbsentMirror.class, "android.graphics.NoSuchRect");

        public static FieldDef<Object> left;
    }

    @Test
    public void mirrorBindsRealMembersAndLeavesAbsentOnesNull() {
        assertSame(Rect.class, RectMirror.Class);

        Rect rect = RectMirror.ctor.newInstance(1, 2, 11, 12);
        assertEquals(1, rect.left);
        assertEquals(Integer.valueOf(1), RectMirror.left.get(rect));
        RectMirror.left.set(rect, 5);
        assertEquals(5, rect.left);
        assertEquals(Integer.valueOf(6), RectMirror.width.invoke(rect));
        assertTrue(RectMirror.intersects.invoke(rect, new Rect(0, 0, 6, 6)));

        assertNull(RectMirror.noSuchField);
        assertNull(AbsentMirror.Class);
        assertNull(AbsentMirror.left);
    }
}
