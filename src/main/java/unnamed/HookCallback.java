/*
 * One Hooker class serves seven WhatsAppAiBlocker bodies. The byte code fixed at construction
 * selects the static method that receives the shared HookContext and the call's chain, and that
 * method's return value becomes the hooked call's result.
 */
package unnamed;

import io.github.jalneria.fuckaix.xposed.HookContext;
import io.github.jalneria.fuckaix.xposed.hooks.WhatsAppAiBlocker;
import io.github.libxposed.api.XposedInterface;

/**
 * Hook body for the gating, preference and UI layers; the code picks the body.
 */
public final class HookCallback implements XposedInterface.Hooker {
    private final HookContext hookContext;
    private final byte code;

    public HookCallback(HookContext hookContext, byte code) {
        this.hookContext = hookContext;
        this.code = code;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) {
        // Only codes 0 to 6 are valid. Any other code fails each time the hook fires rather than
        // at construction, so a wrong code shows up only when the hooked method runs.
        switch (code) {
            case 0:
                return WhatsAppAiBlocker.blockMetaAiPref(hookContext, chain);
            case 1:
                return WhatsAppAiBlocker.blockGatingResult(hookContext, chain);
            case 2:
                return WhatsAppAiBlocker.blockGatingInstanceResult(hookContext, chain);
            case 3:
                return WhatsAppAiBlocker.blockMetaAiActivity(hookContext, chain);
            case 4:
                return WhatsAppAiBlocker.hideMetaAiView(hookContext, chain);
            case 5:
                return WhatsAppAiBlocker.collapseMetaAiRow(hookContext, chain);
            case 6:
                return WhatsAppAiBlocker.handleMetaAiTextView(hookContext, chain);
            default:
                throw new IllegalStateException("Unknown hook callback " + code);
        }
    }
}
