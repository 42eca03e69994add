// Stand-in for Text Placeholder API's Placeholders: a static table of handlers by id, resolvable by the host.
package eu.pb4.placeholders.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_2960;

public final class Placeholders {
    private static final Map<class_2960, PlaceholderHandler> HANDLERS = Collections.synchronizedMap(new LinkedHashMap<>());

    private Placeholders() {}

    /** Registers (or replaces) the handler for an id such as shadowcrates:total_opened. */
    public static void register(class_2960 id, PlaceholderHandler handler) { HANDLERS.put(id, handler); }

    public static void remove(class_2960 id) { HANDLERS.remove(id); }

    /** Runs the handler for the id with no argument; null when no handler is registered. */
    public static PlaceholderResult resolve(class_2960 id, PlaceholderContext context) {
        return resolve(id, context, null);
    }

    public static PlaceholderResult resolve(class_2960 id, PlaceholderContext context, String argument) {
        PlaceholderHandler handler = HANDLERS.get(id);
        return handler == null ? null : handler.onPlaceholderRequest(context, argument);
    }

    /** A snapshot of the registered handlers in registration order. */
    public static Map<class_2960, PlaceholderHandler> getPlaceholders() {
        synchronized (HANDLERS) {
            return new LinkedHashMap<>(HANDLERS);
        }
    }

    public static void clear() { HANDLERS.clear(); }
}
