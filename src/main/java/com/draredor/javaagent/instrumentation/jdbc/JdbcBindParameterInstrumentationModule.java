/*
 * Registers the agent module, named jdbc with the extra name bind-parameter-values, that applies
 * JdbcBindParameterInstrumentation. Its hand-written muzzle data declares no references and names
 * BindParameter and Utils as helpers. Both are needed because the injected advice calls
 * BindParameter, which in turn calls Utils.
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
public final class JdbcBindParameterInstrumentationModule extends InstrumentationModule
        implements InstrumentationModuleMuzzle {

    public JdbcBindParameterInstrumentationModule() {
        // Either name can switch the module on or off through the agent's per-instrumentation
        // enabled settings.
        super("jdbc", "bind-parameter-values");
    }

    @Override
    public int order() {
        // Order 1 means this module is added after modules left at the default order of 0, such as
        // the add-field module.
        return 1;
    }

    @Override
    public boolean isHelperClass(String className) {
        // Uses the same package-prefix rule as the other jdbc modules, so classes in this package
        // are injected as helpers.
        return className.startsWith("com.draredor.javaagent.instrumentation.");
    }

    @Override
    public List<TypeInstrumentation> typeInstrumentations() {
        return Collections.singletonList(new JdbcBindParameterInstrumentation());
    }

    @Override
    public Map<String, ClassRef> getMuzzleReferences() {
        return new HashMap<>();
    }

    @Override
    public List<String> getMuzzleHelperClassNames() {
        List<String> helperClassNames = new ArrayList<>(2);
        helperClassNames.add("com.draredor.javaagent.instrumentation.helper.BindParameter");
        helperClassNames.add("com.draredor.javaagent.instrumentation.helper.Utils");
        return helperClassNames;
    }

    @Override
    public void registerMuzzleVirtualFields(VirtualFieldMappingsBuilder builder) {}
}
