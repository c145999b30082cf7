/*
 * A mutable holder whose public fields are set directly after construction; only the starting
 * values are fixed here.
 */
package app.device;

/**
 * One row of the menu screen: its label, its icon's drawable id and whether it is enabled.
 */
public final class MenuEntry {
    public boolean enabled;
    public String label;
    public int iconId;

    /**
     * New entries start enabled, with no label and icon 0.
     */
    public MenuEntry() {
        label = null;
        iconId = 0;
        enabled = true;
    }
}
