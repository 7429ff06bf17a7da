package com.zenralix.sticker;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Formats a protocol buffer to a human readable textual format.
 * Example:
 * <code>
 * foo: 123
 * bar <
 * a: 1
 * >
 * </code>
 */
public final class ProtoPrinter {

    /**
     * A null message gives an empty string. Reflection failures return an error string instead of
     * throwing.
     */
    public static <T extends ProtoMessage> String toDebugString(T proto) {
        if (proto == null) {
            return "";
        }

        StringBuffer result = new StringBuffer();
        try {
            // A null name marks the top level: no header, no closing '>', and fields start at zero
            // indentation.
            printField(null, proto, new StringBuffer(), result);
        } catch (IllegalAccessException e) {
            return "Error printing proto: " + e.getMessage();
        } catch (InvocationTargetException e) {
            return "Error printing proto: " + e.getMessage();
        }

        return result.toString();
    }

    /**
     * Recursively prints a field definition and its sub-fields or array elements.
     *
     * @param name Field name that will be used for output (if not null).
     * @param object Object to print, can be {@code null}, a message or a single value.
     * @param indentation Current indentation level.
     * @param result Accumulates the result.
     * @throws IllegalAccessException Thrown from field.get() if the caller does not have
     * permission to acccess the field.
     * @throws InvocationTargetException Thrown from method.invoke() when the method being called
     * throws an exception.
     */
    private static void printField(String name, Object object,
                                   StringBuffer indentation, StringBuffer result)
            throws IllegalAccessException, InvocationTargetException {
        if (object == null) {
            return;
        }

        if (object instanceof ProtoMessage) {
            // The indentation buffer is shared across recursion, so its length is saved here and
            // restored when the nested block closes.
            int previous_length = indentation.length();

            if (name != null) {
                result
                        .append(indentation)
                        .append(toSnakeCase(name))
                        .append(" <\n");
                indentation.append("  ");
            }

            Class<?> clazz = object.getClass();
            // getFields yields only public fields, including inherited ones. The modifier test
            // still has to drop static ones.
            for (Field field : clazz.getFields()) {
                int modifiers = field.getModifiers();
                String fieldName = field.getName();
                if ((modifiers & Modifier.PUBLIC) != Modifier.PUBLIC
                        || (modifiers & Modifier.STATIC) == Modifier.STATIC) {
                    continue;
                }
                // Fields whose names start or end with an underscore are never printed.
                if (fieldName.startsWith("_") || fieldName.endsWith("_")) {
                    continue;
                }
                Class<?> fieldType = field.getType();
                Object value = field.get(object);
                if (fieldType.isArray()) {
                    // A byte[] prints as one quoted value. Other arrays print one entry per
                    // element, and a null array prints nothing.
                    if (fieldType.getComponentType() == byte.class) {
                        printField(fieldName, value, indentation, result);
                    } else {
                        int length = value == null ? 0 : Array.getLength(value);
                        for (int i = 0; i < length; i++) {
                            printField(fieldName, Array.get(value, i), indentation, result);
                        }
                    }
                } else {
                    printField(fieldName, value, indentation, result);
                }
            }

            // Prints setter-style properties X only when both hasX and getX exist and hasX returns
            // true. hasX must return a non-null Boolean, or the cast or unboxing throws.
            for (Method method : clazz.getMethods()) {
                String methodName = method.getName();
                if (methodName.startsWith("set")) {
                    String subfieldName = methodName.substring(3);
                    Method hasMethod = null;
                    try {
                        hasMethod = clazz.getMethod("has" + subfieldName);
                    } catch (NoSuchMethodException e) {
                        continue;
                    }
                    if ((Boolean) hasMethod.invoke(object)) {
                        Method getMethod = null;
                        try {
                            getMethod = clazz.getMethod("get" + subfieldName);
                        } catch (NoSuchMethodException e) {
                            continue;
                        }
                        printField(subfieldName, getMethod.invoke(object), indentation, result);
                    }
                }
            }

            if (name != null) {
                indentation.setLength(previous_length);
                result.append(indentation).append(">\n");
            }
            return;
        }

        // Reached only for named fields, because the top-level object is always a message.
        String fieldName = toSnakeCase(name);
        result.append(indentation).append(fieldName).append(": ");
        if (object instanceof String) {
            String stringMessage = escapeString((String) object);
            result.append("\"").append(stringMessage).append("\"");
        } else if (object instanceof byte[]) {
            appendBytes((byte[]) object, result);
        } else {
            result.append(object);
        }
        result.append("\n");
    }

    /**
     * For example, "fooBarId" becomes "foo_bar_id". The first character is lowercased with no
     * underscore, and an empty name gives an empty result.
     */
    private static String toSnakeCase(String name) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i == 0) {
                result.append(Character.toLowerCase(c));
            } else if (Character.isUpperCase(c)) {
                result.append('_').append(Character.toLowerCase(c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Truncates strings longer than 200 characters (unless they start with "http") and escapes them.
     */
    private static String escapeString(String input) {
        String truncationMark = "[...]";
        // Keeps the first 200 characters plus "[...]". Strings starting with "http" are never
        // truncated.
        if (!input.startsWith("http") && input.length() > 200) {
            input = input.substring(0, 200) + truncationMark;
        }
        return escapeUnicode(input);
    }

    /**
     * Replaces every character outside printable ASCII, as well as double and single quotes,
     * with a \\uXXXX escape.
     */
    private static String escapeUnicode(String input) {
        int length = input.length();
        StringBuilder output = new StringBuilder(length);

        for (int i = 0; i < length; ++i) {
            char c = input.charAt(i);
            if (c < ' ' || c > '~' || c == '"' || c == '\'') {
                output.append(String.format("\\u%04x", (int) c));
            } else {
                output.append(c);
            }
        }
        return output.toString();
    }

    /**
     * Appends the given bytes as a quoted literal; backslashes and quotes are escaped,
     * non-printable bytes are written as octal escapes.
     *
     * @param bytes the bytes to append.
     * @param output to where the escaped bytes will be written.
     */
    private static void appendBytes(final byte[] bytes, final StringBuffer output) {
        if (bytes == null) {
            output.append("\"\"");
        } else {
            output.append('\"');
            for (int i = 0; i < bytes.length; ++i) {
                // Masks to 0..255 so high bytes print as unsigned octal, e.g. 0xFF becomes \377
                // and a newline becomes \012.
                int ch = bytes[i] & 0xff;
                if (ch == '\\' || ch == '\"') {
                    output.append('\\').append((char) ch);
                } else if (ch >= 0x20 && ch < 0x7F) {
                    output.append((char) ch);
                } else {
                    output.append(String.format("\\%03o", ch));
                }
            }
            output.append('\"');
        }
    }
}
