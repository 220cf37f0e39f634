/*
 * Holds one immutable order option: an id, a display name and a textual cost, all set once in the
 * constructor and read through getters. Every option reports the same nophoto drawable as its
 * image.
 */
package elletra.taxidriver.objects;

import elletra.economl.viewer.R;

/**
 * An order option the driver can offer; cost is text, e.g. "150".
 */
public class ObjectOption {
    private final int id;
    private final String name;
    private final String cost;

    public ObjectOption(int id, String name, String cost) {
        this.id = id;
        this.name = name;
        this.cost = cost;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCost() {
        return cost;
    }

    // Options have no picture of their own.
    public int getImageResource() {
        return R.drawable.nophoto;
    }
}
