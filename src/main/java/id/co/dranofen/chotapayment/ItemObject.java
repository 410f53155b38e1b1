/*
 * An immutable grid menu entry: a label and the drawable resource id shown beside it.
 */
package id.co.dranofen.chotapayment;

public class ItemObject {
    private final String name;
    private final int icon;

    public ItemObject(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
