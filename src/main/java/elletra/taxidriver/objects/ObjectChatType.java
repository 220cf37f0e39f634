/*
 * Immutable id and title pair for one message kind; the id is stored as given and not checked
 * against the listed kinds.
 */
package elletra.taxidriver.objects;

/**
 * A kind of chat message: 0 chat room, 1 camera, 2 place marker.
 */
public class ObjectChatType {
    private final int id;
    private final String title;

    public ObjectChatType(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
