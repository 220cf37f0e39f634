/*
 * Immutable wrapper around one line of text, which getText returns unchanged.
 */
package elletra.taxidriver.objects;

/**
 * An event line.
 */
public class ObjectEvent {
    private final String text;

    public ObjectEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
