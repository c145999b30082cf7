/*
 * Applies one UI update for the reading consumer. The list adapter is told its data changed, the
 * list scrolls to position 0, the read count is set from the item total, and the min and max
 * values are pushed only when their flags were raised. Both mode branches run this same sequence.
 */
package app.settings;

public final class RefreshTask implements Runnable {

    public final boolean lowChanged;
    public final boolean topChanged;
    public final int mode;
    public final WaveformFragment host;

    /**
     * flag controls setMin with voltLow, and flag1 controls setMax with voltTop.
     */
    public RefreshTask(WaveformFragment host, boolean flag, boolean flag1, int mode) {
        this.mode = mode;
        this.host = host;
        lowChanged = flag;
        topChanged = flag1;
    }

    @Override
    public final void run() {

        switch (mode) {
            case 0:
                WaveformFragment ft = host;
                boolean flag = lowChanged;
                boolean flag1 = topChanged;
                // A full data-set notification is used because items are added and removed
                // directly in the backing list, with no per-item notifications.
                ft.waveAdapter.notifyDataSetChanged();
                ft.recyclerView.smoothScrollToPosition(0);
                ft.setReadCount(ft.waveAdapter.items.size());
                // voltLow and voltTop are read when this runs, not when it was posted, so
                // they may already reflect later samples.
                if (flag) {
                    ft.setMin(ft.voltLow);
                }
                if (flag1) {
                    ft.setMax(ft.voltTop);
                }
                break;
            default:
                WaveformFragment fragment = host;
                boolean bl = lowChanged;
                boolean bl2 = topChanged;
                fragment.waveAdapter.notifyDataSetChanged();
                fragment.recyclerView.smoothScrollToPosition(0);
                // The count shown is the current list size, which is read when this task runs on
                // the UI thread.
                fragment.setReadCount(fragment.waveAdapter.items.size());
                if (bl) {
                    fragment.setMin(fragment.voltLow);
                }
                if (bl2) {
                    fragment.setMax(fragment.voltTop);
                }
        }


        return;
    }
}
