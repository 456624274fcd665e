/*
 * Holds a view and an id so that a one-argument Kotlin function call forwards both, together with
 * its key, to WhatsAppAiBlocker.resolveResourceEntryName; LookupFunction wraps it.
 */
package unnamed;

import android.view.View;

import io.github.jalneria.fuckaix.xposed.hooks.WhatsAppAiBlocker;
import kotlin.jvm.functions.Function1;

/**
 * Looks up the resource entry name of one view's id.
 */
public final class EntryNameInvoker implements Function1<Object, Object> {
    private final View view;
    private final int id;

    public EntryNameInvoker(View view, int id) {
        this.view = view;
        this.id = id;
    }

    @Override
    public Object invoke(Object key) {
        // A key that is not an Integer throws ClassCastException.
        return WhatsAppAiBlocker.resolveResourceEntryName(view, id, (Integer) key);
    }
}
