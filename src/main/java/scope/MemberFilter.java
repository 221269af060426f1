package scope;

import e9.e_2;
import e9.g0_2;

import scope.d_2;

public interface MemberFilter {
    boolean accept(e_2 classDescriptor, g0_2 functionDescriptor);

    /**
     * Accepts every function of every class, only checking its arguments.
     */
    final class AcceptAll implements MemberFilter {
        public static final AcceptAll INSTANCE = new AcceptAll();

        private AcceptAll() {}

        @Override
        public boolean accept(e_2 classDescriptor, g0_2 functionDescriptor) {
            O8.m_2.f(classDescriptor, "classDescriptor");
            O8.m_2.f(functionDescriptor, "functionDescriptor");
            return true;
        }
    }

    final class ExcludeAnnotated implements MemberFilter {
        public static final ExcludeAnnotated INSTANCE = new ExcludeAnnotated();

        private ExcludeAnnotated() {}

        @Override
        public boolean accept(e_2 classDescriptor, g0_2 functionDescriptor) {
            O8.m_2.f(classDescriptor, "classDescriptor");
            O8.m_2.f(functionDescriptor, "functionDescriptor");
            // Rejects any function whose annotations contain d_2.a(). The class descriptor does
            // not affect the result.
            return !functionDescriptor.getAnnotations().e(d_2.a());
        }
    }
}
