/*
 * Interface for asking, per ClassDescriptor, what extra members a class has. Every query returns a
 * raw, untyped Collection, so callers must cast the elements themselves. EmptyMemberProvider is
 * the shared implementation that supplies nothing.
 */
package scope;

import kotlin.collections.CollectionsKt;

import kotlin.reflect.jvm.internal.impl.name.Name;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;

import java.util.Collection;

public interface ClassMemberProvider {
    Collection getConstructors(final ClassDescriptor classDescriptor);

    Collection getNestedClassifiers(final ClassDescriptor classDescriptor);

    /**
     * getFunctions is the only query keyed by a Name as well as a class, so an implementation may
     * return different results for each requested function name.
     */
    Collection getFunctions(final Name name, final ClassDescriptor classDescriptor);

    Collection getSyntheticNestedClasses(final ClassDescriptor classDescriptor);

    /**
     * Null-object provider used as a shared singleton. Every query returns CollectionsKt.emptyList() whatever
     * descriptor or name is passed, so every class gets the same result.
     */
    final class EmptyMemberProvider implements ClassMemberProvider {
        public static final EmptyMemberProvider INSTANCE = new EmptyMemberProvider();

        /**
         * The private constructor leaves INSTANCE as the only instance.
         */
        private EmptyMemberProvider() {}

        @Override
        public Collection getConstructors(final ClassDescriptor classDescriptor) {
            // Arguments are null-checked even though they go unused, so passing null throws
            // instead of returning an empty list.
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            return CollectionsKt.emptyList();
        }

        @Override
        public Collection getNestedClassifiers(final ClassDescriptor classDescriptor) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            return CollectionsKt.emptyList();
        }

        @Override
        public Collection getFunctions(final Name name, final ClassDescriptor classDescriptor) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            // Kotlin's emptyList is read-only, so adding to the returned collection throws
            // UnsupportedOperationException.
            return CollectionsKt.emptyList();
        }

        @Override
        public Collection getSyntheticNestedClasses(final ClassDescriptor classDescriptor) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            return CollectionsKt.emptyList();
        }
    }
}
