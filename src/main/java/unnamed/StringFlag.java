/*
 * Pairs a text with a selected flag, both set by the constructor.
 */
package unnamed;

public class StringFlag {
    public String text;
    public boolean selected;

    public StringFlag(String text, boolean selected) {
        this.text = text;
        this.selected = selected;
    }
}
