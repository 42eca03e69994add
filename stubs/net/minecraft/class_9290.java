// Stand-in for Minecraft's LoreComponent (class_9290): only what ShadowCrates calls.
package net.minecraft;

import java.util.List;
import java.util.stream.Collectors;

/** comp_2400 = lines */
public record class_9290(List<class_2561> comp_2400) {
    public class_9290 {
        comp_2400 = List.copyOf(comp_2400);
    }

    @Override
    public String toString() {
        return comp_2400.stream().map(class_2561::getString).collect(Collectors.joining(", ", "[", "]"));
    }
}
