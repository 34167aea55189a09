/*
 * Attaches entry advice to the public parameter setters and registerOutParameter overloads of the
 * statement classes that JdbcTypeMatcher selects. On each call, the first two arguments reach
 * BindParameter.set and are stored on the statement before the driver's code runs. transform lists
 * each overload as a method name plus its leading parameter type names. applyAdviceToMethod wraps
 * every row in a matcher that also requires public visibility, and all rows share the single Set
 * advice class. Only an Integer or String first argument is recorded, and the second argument is
 * kept as the value, whatever it means for that method.
 */
package com.draredor.javaagent.instrumentation.jdbc;

import com.draredor.javaagent.instrumentation.helper.BindParameter;

import io.opentelemetry.javaagent.extension.instrumentation.TypeInstrumentation;
import io.opentelemetry.javaagent.extension.instrumentation.TypeTransformer;

import java.sql.PreparedStatement;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

public class JdbcBindParameterInstrumentation implements TypeInstrumentation {
    /**
     * Delegates the class-loader pre-check to JdbcTypeMatcher, so the agent can skip loaders
     * before examining any of their types.
     */
    @Override
    public ElementMatcher<ClassLoader> classLoaderOptimization() {
        return JdbcTypeMatcher.classLoaderOptimization();
    }

    /**
     * This is the same type matcher the execute instrumentation uses, so values are recorded on
     * the same classes whose execute calls read them back.
     */
    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return JdbcTypeMatcher.typeMatcher();
    }

    @Override
    public void transform(TypeTransformer transformer) {
        // These are index-based setters from the original PreparedStatement interface. For setNull
        // the recorded value is the SQL type code, so setNull(1, Types.INTEGER) stores key "1"
        // mapped to 4.
        applyAdviceToMethod(transformer, "setNull", "int", "int");
        applyAdviceToMethod(transformer, "setBoolean", "int", "boolean");
        applyAdviceToMethod(transformer, "setByte", "int", "byte");
        applyAdviceToMethod(transformer, "setShort", "int", "short");
        applyAdviceToMethod(transformer, "setInt", "int", "int");
        applyAdviceToMethod(transformer, "setLong", "int", "long");
        applyAdviceToMethod(transformer, "setFloat", "int", "float");
        applyAdviceToMethod(transformer, "setDouble", "int", "double");
        applyAdviceToMethod(transformer, "setBigDecimal", "int", "java.math.BigDecimal");
        // setString(2, "abc") reaches the advice with args {2, "abc"} and leaves "2" mapped to
        // "abc".
        applyAdviceToMethod(transformer, "setString", "int", "java.lang.String");
        // The array object itself is recorded, not a copy of its bytes.
        applyAdviceToMethod(transformer, "setBytes", "int", "byte[]");
        applyAdviceToMethod(transformer, "setDate", "int", "java.sql.Date");
        applyAdviceToMethod(transformer, "setTime", "int", "java.sql.Time");
        applyAdviceToMethod(transformer, "setTimestamp", "int", "java.sql.Timestamp");
        // Stream overloads record the stream object itself; the length in the third argument is
        // not stored.
        applyAdviceToMethod(transformer, "setAsciiStream", "int", "java.io.InputStream", "int");
        applyAdviceToMethod(transformer, "setUnicodeStream", "int", "java.io.InputStream", "int");
        applyAdviceToMethod(transformer, "setBinaryStream", "int", "java.io.InputStream", "int");
        // The target SQL type in the third position is not recorded; only the object in the second
        // position is.
        applyAdviceToMethod(transformer, "setObject", "int", "java.lang.Object", "int");
        applyAdviceToMethod(transformer, "setObject", "int", "java.lang.Object");
        applyAdviceToMethod(transformer, "setCharacterStream", "int", "java.io.Reader", "int");
        applyAdviceToMethod(transformer, "setRef", "int", "java.sql.Ref");
        applyAdviceToMethod(transformer, "setBlob", "int", "java.sql.Blob");
        applyAdviceToMethod(transformer, "setClob", "int", "java.sql.Clob");
        applyAdviceToMethod(transformer, "setArray", "int", "java.sql.Array");
        // Calendar overloads store the date or time value; the Calendar in the third position is
        // dropped.
        applyAdviceToMethod(transformer, "setDate", "int", "java.sql.Date", "java.util.Calendar");
        applyAdviceToMethod(transformer, "setTime", "int", "java.sql.Time", "java.util.Calendar");
        applyAdviceToMethod(transformer, "setTimestamp", "int", "java.sql.Timestamp", "java.util.Calendar");
        // Here too the recorded value is the type code, and the type name in the third argument is
        // ignored.
        applyAdviceToMethod(transformer, "setNull", "int", "int", "java.lang.String");
        // These overloads come from later JDBC versions; on a driver class that lacks one, that
        // row matches no method and has no effect.
        applyAdviceToMethod(transformer, "setURL", "int", "java.net.URL");
        applyAdviceToMethod(transformer, "setRowId", "int", "java.sql.RowId");
        applyAdviceToMethod(transformer, "setNString", "int", "java.lang.String");
        applyAdviceToMethod(transformer, "setNCharacterStream", "int", "java.io.Reader", "int");
        applyAdviceToMethod(transformer, "setNClob", "int", "java.sql.NClob");
        // These are the length-as-long variants of the large-object and stream setters; they
        // differ from the int-length rows above only in the third parameter type.
        applyAdviceToMethod(transformer, "setClob", "int", "java.io.Reader", "long");
        applyAdviceToMethod(transformer, "setBlob", "int", "java.io.InputStream", "long");
        applyAdviceToMethod(transformer, "setNClob", "int", "java.io.Reader", "long");
        applyAdviceToMethod(transformer, "setSQLXML", "int", "java.sql.SQLXML");
        // This setObject takes a target type and a scale or length after the object; only the
        // object is kept.
        applyAdviceToMethod(transformer, "setObject", "int", "java.lang.Object", "int", "int");
        applyAdviceToMethod(transformer, "setAsciiStream", "int", "java.io.InputStream", "long");
        applyAdviceToMethod(transformer, "setBinaryStream", "int", "java.io.InputStream", "long");
        applyAdviceToMethod(transformer, "setCharacterStream", "int", "java.io.Reader", "long");
        applyAdviceToMethod(transformer, "setAsciiStream", "int", "java.io.InputStream");
        applyAdviceToMethod(transformer, "setBinaryStream", "int", "java.io.InputStream");
        applyAdviceToMethod(transformer, "setCharacterStream", "int", "java.io.Reader");
        applyAdviceToMethod(transformer, "setNCharacterStream", "int", "java.io.Reader");
        applyAdviceToMethod(transformer, "setClob", "int", "java.io.Reader");
        applyAdviceToMethod(transformer, "setBlob", "int", "java.io.InputStream");
        applyAdviceToMethod(transformer, "setNClob", "int", "java.io.Reader");
        // In the SQLType overloads of setObject, the SQLType argument is not recorded.
        applyAdviceToMethod(transformer, "setObject", "int", "java.lang.Object", "java.sql.SQLType", "int");
        applyAdviceToMethod(transformer, "setObject", "int", "java.lang.Object", "java.sql.SQLType");
        // registerOutParameter is a CallableStatement method. Its second argument is the SQL type
        // code, so registerOutParameter(3, Types.VARCHAR) records "3" mapped to 12 and overwrites
        // any IN value bound to that index.
        applyAdviceToMethod(transformer, "registerOutParameter", "int", "int");
        applyAdviceToMethod(transformer, "registerOutParameter", "int", "int", "int");
        applyAdviceToMethod(transformer, "registerOutParameter", "int", "int", "java.lang.String");
        // Name-based forms store under the parameter name, so registerOutParameter("total",
        // Types.INTEGER) records "total" mapped to 4.
        applyAdviceToMethod(transformer, "registerOutParameter", "java.lang.String", "int");
        applyAdviceToMethod(transformer, "registerOutParameter", "java.lang.String", "int", "int");
        applyAdviceToMethod(transformer, "registerOutParameter", "java.lang.String", "int", "java.lang.String");
        // These named setters are also CallableStatement methods; a name and an index that refer
        // to the same parameter end up as two separate keys.
        applyAdviceToMethod(transformer, "setURL", "java.lang.String", "java.net.URL");
        applyAdviceToMethod(transformer, "setNull", "java.lang.String", "int");
        applyAdviceToMethod(transformer, "setBoolean", "java.lang.String", "boolean");
        applyAdviceToMethod(transformer, "setByte", "java.lang.String", "byte");
        applyAdviceToMethod(transformer, "setShort", "java.lang.String", "short");
        applyAdviceToMethod(transformer, "setInt", "java.lang.String", "int");
        applyAdviceToMethod(transformer, "setLong", "java.lang.String", "long");
        applyAdviceToMethod(transformer, "setFloat", "java.lang.String", "float");
        applyAdviceToMethod(transformer, "setDouble", "java.lang.String", "double");
        applyAdviceToMethod(transformer, "setBigDecimal", "java.lang.String", "java.math.BigDecimal");
        applyAdviceToMethod(transformer, "setString", "java.lang.String", "java.lang.String");
        applyAdviceToMethod(transformer, "setBytes", "java.lang.String", "byte[]");
        applyAdviceToMethod(transformer, "setDate", "java.lang.String", "java.sql.Date");
        applyAdviceToMethod(transformer, "setTime", "java.lang.String", "java.sql.Time");
        applyAdviceToMethod(transformer, "setTimestamp", "java.lang.String", "java.sql.Timestamp");
        applyAdviceToMethod(transformer, "setAsciiStream", "java.lang.String", "java.io.InputStream", "int");
        applyAdviceToMethod(transformer, "setBinaryStream", "java.lang.String", "java.io.InputStream", "int");
        // The named setObject forms carry the type and scale after the object; neither is
        // recorded.
        applyAdviceToMethod(transformer, "setObject", "java.lang.String", "java.lang.Object", "int", "int");
        applyAdviceToMethod(transformer, "setObject", "java.lang.String", "java.lang.Object", "int");
        applyAdviceToMethod(transformer, "setObject", "java.lang.String", "java.lang.Object");
        applyAdviceToMethod(transformer, "setCharacterStream", "java.lang.String", "java.io.Reader", "int");
        applyAdviceToMethod(transformer, "setDate", "java.lang.String", "java.sql.Date", "java.util.Calendar");
        applyAdviceToMethod(transformer, "setTime", "java.lang.String", "java.sql.Time", "java.util.Calendar");
        applyAdviceToMethod(transformer, "setTimestamp", "java.lang.String", "java.sql.Timestamp", "java.util.Calendar");
        // Named setNull records the type code under the name, just as the index forms do.
        applyAdviceToMethod(transformer, "setNull", "java.lang.String", "int", "java.lang.String");
        applyAdviceToMethod(transformer, "setRowId", "java.lang.String", "java.sql.RowId");
        applyAdviceToMethod(transformer, "setNString", "java.lang.String", "java.lang.String");
        applyAdviceToMethod(transformer, "setNCharacterStream", "java.lang.String", "java.io.Reader", "long");
        applyAdviceToMethod(transformer, "setNClob", "java.lang.String", "java.sql.NClob");
        applyAdviceToMethod(transformer, "setClob", "java.lang.String", "java.io.Reader", "long");
        applyAdviceToMethod(transformer, "setBlob", "java.lang.String", "java.io.InputStream", "long");
        applyAdviceToMethod(transformer, "setNClob", "java.lang.String", "java.io.Reader", "long");
        applyAdviceToMethod(transformer, "setSQLXML", "java.lang.String", "java.sql.SQLXML");
        // These named setBlob and setClob overloads take the LOB objects themselves, which are
        // stored as the value.
        applyAdviceToMethod(transformer, "setBlob", "java.lang.String", "java.sql.Blob");
        applyAdviceToMethod(transformer, "setClob", "java.lang.String", "java.sql.Clob");
        applyAdviceToMethod(transformer, "setAsciiStream", "java.lang.String", "java.io.InputStream", "long");
        applyAdviceToMethod(transformer, "setBinaryStream", "java.lang.String", "java.io.InputStream", "long");
        applyAdviceToMethod(transformer, "setCharacterStream", "java.lang.String", "java.io.Reader", "long");
        applyAdviceToMethod(transformer, "setAsciiStream", "java.lang.String", "java.io.InputStream");
        applyAdviceToMethod(transformer, "setBinaryStream", "java.lang.String", "java.io.InputStream");
        applyAdviceToMethod(transformer, "setCharacterStream", "java.lang.String", "java.io.Reader");
        applyAdviceToMethod(transformer, "setNCharacterStream", "java.lang.String", "java.io.Reader");
        applyAdviceToMethod(transformer, "setClob", "java.lang.String", "java.io.Reader");
        applyAdviceToMethod(transformer, "setBlob", "java.lang.String", "java.io.InputStream");
        applyAdviceToMethod(transformer, "setNClob", "java.lang.String", "java.io.Reader");
        applyAdviceToMethod(transformer, "setObject", "java.lang.String", "java.lang.Object", "java.sql.SQLType");
        // The SQLType forms of registerOutParameter record the SQLType object as the value; the
        // execute advice later turns it into text with %s, which uses its toString.
        applyAdviceToMethod(transformer, "registerOutParameter", "int", "java.sql.SQLType");
        applyAdviceToMethod(transformer, "registerOutParameter", "int", "java.sql.SQLType", "int");
        applyAdviceToMethod(transformer, "registerOutParameter", "int", "java.sql.SQLType", "java.lang.String");
        // The named SQLType forms key the same kind of value by parameter name instead of index.
        applyAdviceToMethod(transformer, "registerOutParameter", "java.lang.String", "java.sql.SQLType");
        applyAdviceToMethod(transformer, "registerOutParameter", "java.lang.String", "java.sql.SQLType", "int");
        applyAdviceToMethod(transformer, "registerOutParameter", "java.lang.String", "java.sql.SQLType", "java.lang.String");
    }

    /**
     * Every row points at the same advice class, given by its run-time binary name: the outer
     * class name plus $Set.
     */
    private void applyAdviceToMethod(TypeTransformer transformer, String methodName, String ...args) {
        transformer.applyAdviceToMethod(
                matcher(methodName, args).and(ElementMatchers.isPublic()),
                getClass().getName() + "$Set");
    }

    /**
     * Builds a matcher on the method name and on the declared type at each listed parameter
     * position, compared by fully qualified type name.
     */
    private ElementMatcher.Junction<MethodDescription> matcher(String methodName, String[] args) {
        ElementMatcher.Junction<MethodDescription> junction = ElementMatchers.named(methodName);
        // Only the listed leading positions are checked, not the total parameter count, so a row
        // such as setObject(int, Object) also matches setObject(int, Object, int).
        for (int i = 0; i < args.length; i++) {
            junction = junction.and(ElementMatchers.takesArgument(i, ElementMatchers.named(args[i])));
        }
        return junction;
    }

    @SuppressWarnings("unused")
    public static class Set {

        /**
         * Holds only static advice code and is never instantiated.
         */
        private Set() {}

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void set(
                @Advice.This PreparedStatement preparedStatement,
                @Advice.AllArguments Object[] args) {
            // AllArguments boxes primitives, so setInt(1, 5) arrives as {Integer 1, Integer 5} and
            // BindParameter.set picks the index form. Every row names at least two parameters, so
            // args[1] always exists.
            BindParameter.set(args[0], args[1], preparedStatement);
        }
    }
}
