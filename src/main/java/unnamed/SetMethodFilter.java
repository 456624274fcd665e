/*
 * Works like MethodFilter but carries a set of method names, which the chosen WhatsAppAiBlocker
 * test receives along with each Method; only codes 0 and 1 are valid.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.Set;

import io.github.jalneria.fuckaix.xposed.hooks.WhatsAppAiBlocker;
import kotlin.jvm.functions.Function1;

/**
 * Chooses declared methods by a resolved set of names; the code picks the predicate.
 */
public final class SetMethodFilter implements Function1<Method, Boolean> {
    /**
     * Stored by reference, so each test sees whatever the set holds at that moment.
     */
    private final Set<String> names;
    private final byte code;

    public SetMethodFilter(Set<String> names, byte code) {
        this.names = names;
        this.code = code;
    }

    @Override
    public Boolean invoke(Method method) {
        switch (code) {
            case 0:
                return WhatsAppAiBlocker.isVoidMatchingSet(names, method);
            case 1:
                return WhatsAppAiBlocker.matchesTelemetryName(names, method);
            default:
                throw new IllegalStateException("Unknown method filter " + code);
        }
    }
}
