/*
 * Checks Utils.getFieldValue, which reads a named public field and fills it with the default when
 * it is null. Also checks Utils.getDateFormat, which prints a cookie expiry in GMT. The nested
 * classes declare that field name as public and as private.
 */
package com.draredor.javaagent.instrumentation.helper;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class UtilsTest {

    public static class Statement {
        public Object _j5_otel_param_;
    }

    public static class HiddenField {
        private Object _j5_otel_param_;
    }

    @Test
    void theDefaultComesBackWhenNoPublicFieldCanBeRead() {
        Object defaultValue = new Object();
        assertSame(defaultValue, Utils.getFieldValue(null, BindParameter.PARAMETER_FIELD, defaultValue));
        // A null target and an object without the field both give back the default without
        // throwing.
        assertSame(defaultValue, Utils.getFieldValue(new Object(), BindParameter.PARAMETER_FIELD, defaultValue));

        HiddenField hidden = new HiddenField();
        assertSame(defaultValue, Utils.getFieldValue(hidden, BindParameter.PARAMETER_FIELD, defaultValue));
        // The private field is neither read nor written: it stays null instead of taking the
        // default.
        assertNull(hidden._j5_otel_param_);
    }

    @Test
    void aNullFieldIsFilledWithTheDefaultThatLaterCallsReturn() {
        Statement statement = new Statement();
        Object first = Utils.getFieldValue(statement, BindParameter.PARAMETER_FIELD, new Object());
        assertSame(first, statement._j5_otel_param_);
        // A second call with a fresh default returns the first stored object, since the field is
        // no longer null.
        assertSame(first, Utils.getFieldValue(statement, BindParameter.PARAMETER_FIELD, new Object()));
    }

    @Test
    void theCookieExpiryIsInGmtAndADayAhead() throws Exception {
        // The build runs tests in a zone away from GMT (surefire's argLine), so a formatter in the
        // JVM's zone is caught.
        SimpleDateFormat gmt = new SimpleDateFormat("E, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        long oneDay = 86400000L;
        long before = System.currentTimeMillis();
        // Parsing with the GMT formatter gives back now plus one day only if Utils also printed
        // the time in GMT.
        long printed = gmt.parse(Utils.getDateFormat(oneDay)).getTime();
        long after = System.currentTimeMillis();
        // The pattern drops the milliseconds.
        assertTrue(printed > before + oneDay - 1000 && printed <= after + oneDay, Utils.getDateFormat(oneDay));
    }
}
