package app.settings;

/**
 * Runs on the UI thread to redraw the reading list and count, and updates the min and max labels
 * when flagged.
 */
public final class RefreshTask implements Runnable {

    public final boolean offChanged;
    public final boolean onChanged;
    public final int mode;
    public final WaveformFragment host;

    /**
     * flag controls setMin with voltTarget, and flag1 controls setMax with voltCurrent.
     */
    public RefreshTask(WaveformFragment host, boolean flag, boolean flag1, int mode) {
        this.mode = mode;
        this.host = host;
        offChanged = flag;
        onChanged = flag1;
    }

    @Override
    public final void run() {

        switch (mode) {
            case 0:
                WaveformFragment ft = host;
                boolean flag = offChanged;
                boolean flag1 = onChanged;
                ft.waveAdapter.notifyDataSetChanged();
                ft.recyclerView.smoothScrollToPosition(0);
                ft.setReadCount(ft.waveAdapter.items.size());
                // voltTarget and voltCurrent are read when this runs, not when it was posted, so
                // they may already reflect later samples.
                if (flag) {
                    ft.setMin(ft.voltTarget);
                }
                if (flag1) {
                    ft.setMax(ft.voltCurrent);
                }
                break;
            // Both modes perform the same steps.
            default:
                WaveformFragment fragment = host;
                boolean bl = offChanged;
                boolean bl2 = onChanged;
                fragment.waveAdapter.notifyDataSetChanged();
                fragment.recyclerView.smoothScrollToPosition(0);
                fragment.setReadCount(fragment.waveAdapter.items.size());
                if (bl) {
                    fragment.setMin(fragment.voltTarget);
                }
                if (bl2) {
                    fragment.setMax(fragment.voltCurrent);
                }
        }


        return;
    }
}
