/*
 * Follows the same switch-on-code pattern as HookCallback for sixteen more WhatsAppAiBlocker
 * bodies, codes 14 to 29. Each one receives the HookContext and the chain, and whatever the chosen
 * body returns is returned to the framework.
 */
package unnamed;

import io.github.jalneria.fuckaix.xposed.HookContext;
import io.github.jalneria.fuckaix.xposed.hooks.WhatsAppAiBlocker;
import io.github.libxposed.api.XposedInterface;

/**
 * Hook body for the AB-config, telemetry and waffle layers; the code picks the body.
 */
public final class HookDispatcher implements XposedInterface.Hooker {
    private final HookContext hookContext;
    /**
     * Fixed at construction, so one instance always runs the same body.
     */
    private final byte code;

    public HookDispatcher(HookContext hookContext, byte code) {
        this.hookContext = hookContext;
        this.code = code;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) {
        // These codes do not overlap HookCallback's 0 to 6, so a code meant for that class, such
        // as 3, reaches the default branch and throws IllegalStateException each time the hook
        // fires; it never runs a different body by mistake.
        switch (code) {
            case 14:
                return WhatsAppAiBlocker.blockAbProp(hookContext, chain);
            case 15:
                return WhatsAppAiBlocker.blockStaticBooleanProp(hookContext, chain);
            case 16:
                return WhatsAppAiBlocker.blockBooleanProp(hookContext, chain);
            case 17:
                return WhatsAppAiBlocker.blockStaticIntProp(hookContext, chain);
            case 18:
                return WhatsAppAiBlocker.blockStaticStringProp(hookContext, chain);
            case 19:
                return WhatsAppAiBlocker.blockTelemetryVoidAny(hookContext, chain);
            case 20:
                return WhatsAppAiBlocker.skipDailyCronHook(hookContext, chain);
            case 21:
                return WhatsAppAiBlocker.blockTelemetryBoolean(hookContext, chain);
            case 22:
                return WhatsAppAiBlocker.blockTelemetryBooleanInstance(hookContext, chain);
            case 23:
                return WhatsAppAiBlocker.blockTelemetryNull(hookContext, chain);
            case 24:
                return WhatsAppAiBlocker.blockTelemetryVoid(hookContext, chain);
            case 25:
                return WhatsAppAiBlocker.blockTelemetryVoidSet(hookContext, chain);
            case 26:
                return WhatsAppAiBlocker.blockWaffleServiceStart(hookContext, chain);
            case 27:
                return WhatsAppAiBlocker.blockWaffleDbWrite(hookContext, chain);
            case 28:
                return WhatsAppAiBlocker.blockWaffleVoid(hookContext, chain);
            case 29:
                return WhatsAppAiBlocker.blockWaffleNull(hookContext, chain);
            default:
                throw new IllegalStateException("Unknown hook dispatcher " + code);
        }
    }
}
