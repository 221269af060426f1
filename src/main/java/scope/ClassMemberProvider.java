package scope;

import A8.q_2;

import D9.f_2;

import e9.e_2;

import java.util.Collection;

/**
 * Member lookups keyed by a class descriptor, plus a function name for getFunctions.
 */
public interface ClassMemberProvider {
    Collection getConstructors(final e_2 classDescriptor);

    Collection getNestedClassifiers(final e_2 classDescriptor);

    Collection getFunctions(final f_2 name, final e_2 classDescriptor);

    Collection getSyntheticNestedClasses(final e_2 classDescriptor);

    /**
     * Null-object provider used as a shared singleton. Every query returns q_2.k() whatever
     * descriptor or name is passed, so every class gets the same result.
     */
    final class EmptyMemberProvider implements ClassMemberProvider {
        public static final EmptyMemberProvider INSTANCE = new EmptyMemberProvider();

        private EmptyMemberProvider() {}

        @Override
        public Collection getConstructors(final e_2 classDescriptor) {
            O8.m_2.f(classDescriptor, "classDescriptor");
            // Each method checks its arguments before returning, so null descriptors or names are
            // still not accepted.
            return q_2.k();
        }

        @Override
        public Collection getNestedClassifiers(final e_2 classDescriptor) {
            O8.m_2.f(classDescriptor, "classDescriptor");
            return q_2.k();
        }

        @Override
        public Collection getFunctions(final f_2 name, final e_2 classDescriptor) {
            O8.m_2.f(name, "name");
            O8.m_2.f(classDescriptor, "classDescriptor");
            return q_2.k();
        }

        @Override
        public Collection getSyntheticNestedClasses(final e_2 classDescriptor) {
            O8.m_2.f(classDescriptor, "classDescriptor");
            return q_2.k();
        }
    }
}
