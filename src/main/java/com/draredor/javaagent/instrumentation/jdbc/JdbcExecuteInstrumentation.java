/*
 * Copies the bind values collected on a statement onto the current span when one of its
 * no-argument execute methods is entered. The entry advice reads the map left in PARAMETER_FIELD,
 * makes the current span current again in a scope, and writes one string attribute per entry. The
 * exit advice closes that scope whether execute returns or throws.
 */
package com.draredor.javaagent.instrumentation.jdbc;

import com.draredor.javaagent.instrumentation.helper.BindParameter;
import com.draredor.javaagent.instrumentation.helper.Utils;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;
import io.opentelemetry.javaagent.bootstrap.Java8BytecodeBridge;
import io.opentelemetry.javaagent.extension.instrumentation.TypeInstrumentation;
import io.opentelemetry.javaagent.extension.instrumentation.TypeTransformer;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

public class JdbcExecuteInstrumentation implements TypeInstrumentation {
    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return JdbcTypeMatcher.typeMatcher();
    }

    @Override
    public void transform(TypeTransformer transformer) {
        // Matches execute, executeQuery, executeUpdate, executeBatch and any other public
        // no-argument method whose name begins with execute, on the classes JdbcTypeMatcher
        // selects.
        transformer.applyAdviceToMethod(
                ElementMatchers.nameStartsWith("execute")
                        .and(ElementMatchers.takesArguments(0))
                        .and(ElementMatchers.isPublic()),
                getClass().getName() + "$ExecuteAdvice");
    }

    @SuppressWarnings("unused")
    public static class ExecuteAdvice {

        private ExecuteAdvice() {}

        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void onEnter(
                @Advice.This PreparedStatement preparedStatement,
                @Advice.Local("otelScope") Scope scope
        ) {
            // No default is passed, so a statement without the field, or with a field that is
            // still null, yields null and the advice stops before opening any scope.
            Object parameter = Utils.getFieldValue(preparedStatement, BindParameter.PARAMETER_FIELD);
            if (parameter == null) { return; }

            // The scope is kept in an advice local so that onExit closes the same instance.
            Span span = Java8BytecodeBridge.currentSpan();
            scope = span.makeCurrent();

            // copy the collected bind values onto the current span
            if (parameter instanceof HashMap) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (HashMap<String, Object>) parameter;
                // Entries stay in the map, so a later execute on the same statement reports them
                // again, together with any new ones.
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    // Key "2" with value 42 becomes attribute db.bind_parameter.2 = "42"; a null
                    // value becomes the text "null".
                    String key = String.format("db.bind_parameter.%s", entry.getKey());
                    String value = String.format("%s", entry.getValue());
                    span.setAttribute(key, value);
                }
            }
        }

        /**
         * onThrowable makes this run on the exceptional path too, so the scope opened on entry is
         * closed either way.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(
                @Advice.Thrown Throwable throwable,
                @Advice.Local("otelScope") Scope scope
        ) {
            // The span belongs to the JDBC instrumentation (or an enclosing operation), which ends it.
            if (scope != null) {
                scope.close();
            }
        }
    }
}
