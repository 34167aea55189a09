/*
 * Reflection helpers that read a public field on any object and, when that field is null,
 * initialise it, plus a shared date formatter that renders a future instant in GMT. getFieldValue
 * resolves the field through getFieldOrNull, which also makes it accessible. It returns the
 * caller's default whenever the object or the field is missing or the read fails.
 */
package com.draredor.javaagent.instrumentation.helper;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    /**
     * One instance is shared by every caller of getDateFormat; the US locale keeps day and month
     * names in English whatever the JVM's default locale.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("E, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);

    static {
        // The pattern labels the time GMT, so it is formatted in GMT, not in the JVM's zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private Utils() {}

    public static Object getFieldValue(Object o, String fieldName) {
        return getFieldValue(o, fieldName, null);
    }

    public static Object getFieldValue(Object o, String fieldName, Object defaultValue) {
        if (o == null) {
            return defaultValue;
        }

        try {
            Field field = getFieldOrNull(o.getClass(), fieldName);
            setAccessible(field, true);
            // When the field is missing, the default is returned without being stored, so a fresh
            // default object from the caller does not persist between calls.
            if (field == null) {
                return defaultValue;
            }
            Object value = field.get(o);
            if (value == null) {
                // store the default so later calls share the same instance
                field.set(o, defaultValue);
                value = defaultValue;
            }
            return value;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static Field getFieldOrNull(Class<?> cls, String fieldName) {
        if (cls == null) {
            return null;
        }
        try {
            // getField finds only public fields, including inherited ones; a missing field throws
            // NoSuchFieldException, which becomes null below.
            Field field = cls.getField(fieldName);
            setAccessible(field, true);
            return field;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void setAccessible(Field field, boolean flag) {
        if (field == null) {
            return;
        }
        try {
            field.setAccessible(flag);
        } catch (SecurityException e) {
        }
    }

    public static DateFormat getDateFormat() {
        return dateFormat;
    }

    public static String getDateFormat(long expireMillis) {
        // Adds expireMillis to the current time, so 86400000 yields the instant one day from now,
        // formatted in GMT.
        return getDateFormat().format(new Date(System.currentTimeMillis() + expireMillis));
    }
}
