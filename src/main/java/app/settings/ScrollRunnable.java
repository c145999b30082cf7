package app.settings;

public final class ScrollRunnable implements Runnable {

    public final SettingsFragment owner;

    public final int targetY, offsetY;

    /**
     * Scrolls the settings scroll view to the target position minus an offset.
     *
     * @param host SettingsFragment
     * @param step Target y position
     * @param yOffset Amount subtracted from the target position
     */
    public ScrollRunnable(SettingsFragment host, int step, int yOffset) {
        owner = host;
        targetY = step;
        offsetY = yOffset;
    }

    @Override
    public void run() {
        // The x position is always 0. For example, target 500 with offset 100 scrolls to y = 400.
        owner.scrollView.smoothScrollTo(0, targetY - offsetY);
    }
}
