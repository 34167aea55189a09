/*
 * Registers the agent module, named jdbc with the extra name execute, that applies
 * JdbcExecuteInstrumentation at order 1, after modules left at the default order of 0. Its
 * hand-written muzzle data declares no references.
 */
package com.draredor.javaagent.instrumentation.jdbc;

import com.google.auto.service.AutoService;

import io.opentelemetry.javaagent.extension.instrumentation.InstrumentationModule;
import io.opentelemetry.javaagent.extension.instrumentation.TypeInstrumentation;
import io.opentelemetry.javaagent.tooling.muzzle.InstrumentationModuleMuzzle;
import io.opentelemetry.javaagent.tooling.muzzle.VirtualFieldMappingsBuilder;
import io.opentelemetry.javaagent.tooling.muzzle.references.ClassRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AutoService(InstrumentationModule.class)
public final class JdbcExecuteInstrumentationModule extends InstrumentationModule
        implements InstrumentationModuleMuzzle {

    public JdbcExecuteInstrumentationModule() {
        super("jdbc", "execute");
    }

    @Override
    public int order() {
        return 1;
    }

    @Override
    public boolean isHelperClass(String className) {
        // Uses the same package-prefix rule as the other jdbc modules, so classes in this package
        // are injected as helper code.
        return className.startsWith("com.draredor.javaagent.instrumentation.");
    }

    @Override
    public List<TypeInstrumentation> typeInstrumentations() {
        return Collections.singletonList(new JdbcExecuteInstrumentation());
    }

    @Override
    public Map<String, ClassRef> getMuzzleReferences() {
        return new HashMap<>();
    }

    @Override
    public List<String> getMuzzleHelperClassNames() {
        // Only Utils is listed because the advice uses BindParameter just for PARAMETER_FIELD, a
        // compile-time constant that javac copies into the advice, so the advice holds no
        // reference to the BindParameter class.
        List<String> helperClassNames = new ArrayList<>(1);
        helperClassNames.add("com.draredor.javaagent.instrumentation.helper.Utils");
        return helperClassNames;
    }

    @Override
    public void registerMuzzleVirtualFields(VirtualFieldMappingsBuilder builder) {}
}
