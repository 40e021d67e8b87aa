/*
 * Data for one menu row: an id reported as the result by ListMenuFragment, a title, a subtitle,
 * and a selection flag that MenuItemView draws.
 */
package app.menu;

public class MenuItem2 {
    protected int id;
    private String title;
    private String subtitle;
    private boolean selected;

    public MenuItem2(int id, String title, String subtitle) {
        this.id = id;
        // Items start unselected until setSelected is called.
        this.selected = false;
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Package-private, so only code in app.menu can read the subtitle and selection flag.
     */
    String getSubtitle() {
        return this.subtitle;
    }

    public int getId() {
        return this.id;
    }

    boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
