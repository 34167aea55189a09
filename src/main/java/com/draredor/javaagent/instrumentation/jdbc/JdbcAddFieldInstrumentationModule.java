/*
 * Registers an agent instrumentation module, named jdbc with the extra name add-field, that
 * applies JdbcAddFieldInstrumentation and injects Utils and BindParameter as helpers. It supplies
 * its own muzzle data, with no references and no muzzle helpers, so helper injection rests on
 * isHelperClass and getAdditionalHelperClassNames. Leaving order at its default of 0 means it is
 * added ahead of the order-1 bind-parameter and execute modules.
 */
package com.draredor.javaagent.instrumentation.jdbc;

import com.google.auto.service.AutoService;

import io.opentelemetry.javaagent.extension.instrumentation.InstrumentationModule;
import io.opentelemetry.javaagent.extension.instrumentation.TypeInstrumentation;
import io.opentelemetry.javaagent.tooling.muzzle.InstrumentationModuleMuzzle;
import io.opentelemetry.javaagent.tooling.muzzle.VirtualFieldMappingsBuilder;
import io.opentelemetry.javaagent.tooling.muzzle.references.ClassRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AutoService(InstrumentationModule.class)
public final class JdbcAddFieldInstrumentationModule extends InstrumentationModule
        implements InstrumentationModuleMuzzle {

    public JdbcAddFieldInstrumentationModule() {
        super("jdbc", "add-field");
    }

    @Override
    public boolean isHelperClass(String className) {
        // Any class whose name starts with this package prefix is treated as agent helper code, to
        // be injected into the instrumented class's loader instead of being looked up in the
        // application.
        return className.startsWith("com.draredor.javaagent.instrumentation.");
    }

    @Override
    public List<String> getAdditionalHelperClassNames() {
        return Arrays.asList(
                "com.draredor.javaagent.instrumentation.helper.Utils",
                "com.draredor.javaagent.instrumentation.helper.BindParameter"
        );
    }

    @Override
    public List<TypeInstrumentation> typeInstrumentations() {
        return Collections.singletonList(new JdbcAddFieldInstrumentation());
    }

    @Override
    public Map<String, ClassRef> getMuzzleReferences() {
        return new HashMap<>();
    }

    @Override
    public List<String> getMuzzleHelperClassNames() {
        return new ArrayList<>(0);
    }

    @Override
    public void registerMuzzleVirtualFields(VirtualFieldMappingsBuilder builder) {}
}
