/*
 * Fits the filter parameter of HookContext.hookDeclaredMethods: the code picks one of eleven
 * WhatsAppAiBlocker tests, codes 3 to 13, and each test judges one Method.
 */
package unnamed;

import java.lang.reflect.Method;

import io.github.jalneria.fuckaix.xposed.hooks.WhatsAppAiBlocker;
import kotlin.jvm.functions.Function1;

/**
 * Chooses which declared methods of a class a layer hooks; the code picks the predicate.
 */
public final class MethodFilter implements Function1<Method, Boolean> {
    private final byte code;

    public MethodFilter(byte code) {
        this.code = code;
    }

    @Override
    public Boolean invoke(Method method) {
        // Codes 0 to 2 are not handled here and throw like any unknown code. The error surfaces
        // during hookDeclaredMethods' scan of declared methods, which does not catch it, so that
        // whole scan stops.
        switch (code) {
            case 3:
                return WhatsAppAiBlocker.isFalcoLoggerMethod(method);
            case 4:
                return WhatsAppAiBlocker.isNonStaticVoidAnyHook(method);
            case 5:
                return WhatsAppAiBlocker.isDailyCronMethod(method);
            case 6:
                return WhatsAppAiBlocker.isTelemetryMethod(method);
            case 7:
                return WhatsAppAiBlocker.isNonStaticVoidTelemetry(method);
            case 8:
                return WhatsAppAiBlocker.isWaffleServiceMethod(method);
            case 9:
                return WhatsAppAiBlocker.matchesGatingBooleanMethod(method);
            case 10:
                return WhatsAppAiBlocker.isWaffleProviderMethod(method);
            case 11:
                return WhatsAppAiBlocker.isWaffleVoidInstance(method);
            case 12:
                return WhatsAppAiBlocker.matchesWaffleReceiverMethod(method);
            case 13:
                return WhatsAppAiBlocker.isGatingInstanceBoolean(method);
            default:
                throw new IllegalStateException("Unknown method filter " + code);
        }
    }
}
