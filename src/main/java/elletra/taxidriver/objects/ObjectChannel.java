/*
 * Immutable pair of a channel key and its colour text; the colour is kept exactly as given, with
 * no '#' prefix added.
 */
package elletra.taxidriver.objects;

/**
 * A channel (car group) and its colour, hex without '#'.
 */
public class ObjectChannel {
    private final String ch;
    private final String color;

    public ObjectChannel(String ch, String color) {
        this.ch = ch;
        this.color = color;
    }

    public String getCh() {
        return ch;
    }

    public String getColor() {
        return color;
    }
}
