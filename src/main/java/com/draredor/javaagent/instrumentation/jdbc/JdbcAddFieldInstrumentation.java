package com.draredor.javaagent.instrumentation.jdbc;

import com.draredor.javaagent.instrumentation.helper.BindParameter;

import io.opentelemetry.javaagent.extension.instrumentation.TypeInstrumentation;
import io.opentelemetry.javaagent.extension.instrumentation.TypeTransformer;

import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.description.field.FieldDescription;
import net.bytebuddy.description.field.FieldList;
import net.bytebuddy.description.method.MethodList;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.Implementation;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.pool.TypePool;
import net.bytebuddy.utility.OpenedClassReader;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Adds the public Object field PARAMETER_FIELD, where BindParameter keeps the bind map, to each
 * statement class as it loads.
 */
public class JdbcAddFieldInstrumentation implements TypeInstrumentation {
    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return JdbcTypeMatcher.typeMatcher();
    }

    @Override
    public void transform(TypeTransformer transformer) {
        // The agent hands over a decorating builder, which refuses defineField, so the field is
        // written through ASM instead.
        transformer.applyTransformer((builder, typeDescription, classLoader, module, protectionDomain) ->
                builder.visit(new AddFieldVisitorWrapper()));
    }

    public static class AddFieldVisitorWrapper extends AsmVisitorWrapper.AbstractBase {
        @Override
        public ClassVisitor wrap(
                TypeDescription instrumentedType,
                ClassVisitor classVisitor,
                Implementation.Context implementationContext,
                TypePool typePool,
                FieldList<FieldDescription.InDefinedShape> fields,
                MethodList<?> methods,
                int writerFlags,
                int readerFlags) {
            return new ClassVisitor(OpenedClassReader.ASM_API, classVisitor) {
                @Override
                public void visitEnd() {
                    // public, because Utils looks the field up with Class.getField
                    super.visitField(Opcodes.ACC_PUBLIC, BindParameter.PARAMETER_FIELD, "Ljava/lang/Object;", null, null)
                            .visitEnd();
                    super.visitEnd();
                }
            };
        }
    }
}
