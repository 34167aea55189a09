package com.draredor.javaagent.instrumentation.jdbc;

import io.opentelemetry.javaagent.extension.matcher.AgentElementMatchers;

import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * The types all three jdbc modules instrument: classes that implement java.sql.PreparedStatement.
 */
public final class JdbcTypeMatcher {

    private JdbcTypeMatcher() {}

    public static ElementMatcher<ClassLoader> classLoaderOptimization() {
        return AgentElementMatchers.hasClassesNamed("java.sql.PreparedStatement");
    }

    public static ElementMatcher<TypeDescription> typeMatcher() {
        // An interface that extends PreparedStatement cannot take the instance field, so only
        // classes match.
        return ElementMatchers.not(ElementMatchers.<TypeDescription>isInterface())
                .and(AgentElementMatchers.implementsInterface(ElementMatchers.named("java.sql.PreparedStatement")));
    }
}
