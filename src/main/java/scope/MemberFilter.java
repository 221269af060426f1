/*
 * Predicate deciding whether a class's function is kept, with two stateless singletons: one keeps
 * everything, and the other drops functions that carry the platform-dependent annotation.
 */
package scope;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor;

import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.PlatformDependentDeclarationFilterKt;

public interface MemberFilter {
    /**
     * Returning true keeps the function; both implementations reject null for either argument.
     */
    boolean accept(ClassDescriptor classDescriptor, SimpleFunctionDescriptor functionDescriptor);

    final class AcceptAll implements MemberFilter {
        public static final AcceptAll INSTANCE = new AcceptAll();

        private AcceptAll() {}

        @Override
        public boolean accept(ClassDescriptor classDescriptor, SimpleFunctionDescriptor functionDescriptor) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(functionDescriptor, "functionDescriptor");
            // Every function is kept regardless of its arguments, though null arguments still
            // throw from the checks above.
            return true;
        }
    }

    /**
     * Matching uses the fully qualified annotation name, looked up with hasAnnotation on the
     * function's own annotation set.
     */
    final class ExcludeAnnotated implements MemberFilter {
        public static final ExcludeAnnotated INSTANCE = new ExcludeAnnotated();

        private ExcludeAnnotated() {}

        @Override
        public boolean accept(ClassDescriptor classDescriptor, SimpleFunctionDescriptor functionDescriptor) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(functionDescriptor, "functionDescriptor");
            // Rejects any function whose annotations contain the platform-dependent annotation. The class descriptor does
            // not affect the result.
            return !functionDescriptor.getAnnotations().hasAnnotation(PlatformDependentDeclarationFilterKt.getPLATFORM_DEPENDENT_ANNOTATION_FQ_NAME());
        }
    }
}
