/*
 * Adapts an EntryNameInvoker into a java.util.function.Function<Integer, String> for computing
 * missing cache entries; code 0, the only lookup, forwards to
 * WhatsAppAiBlocker.invokeEntryNameFunction.
 */
package unnamed;

import java.util.function.Function;

import io.github.jalneria.fuckaix.xposed.hooks.WhatsAppAiBlocker;

/**
 * Computes a cache entry for a view id; the code chooses the lookup.
 */
public final class LookupFunction implements Function<Integer, String> {
    private final EntryNameInvoker invoker;
    private final byte code;

    public LookupFunction(EntryNameInvoker invoker, byte code) {
        this.invoker = invoker;
        this.code = code;
    }

    @Override
    public String apply(Integer key) {
        // Any code other than 0 throws on every apply call.
        switch (code) {
            case 0:
                return WhatsAppAiBlocker.invokeEntryNameFunction(invoker, key);
            default:
                throw new IllegalStateException("Unknown lookup " + code);
        }
    }
}
