// Stand-in for Text Placeholder API's PlaceholderHandler: computes one placeholder's value.
package eu.pb4.placeholders.api;

@FunctionalInterface
public interface PlaceholderHandler {
    PlaceholderResult onPlaceholderRequest(PlaceholderContext context, String argument);
}
