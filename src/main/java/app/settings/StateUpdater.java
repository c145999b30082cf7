/*
 * Runnable that applies one toggle to the survey: mode 0 passes the cycle-start toggle to
 * setCycleEnabled, and any other mode stores the shunt-units toggle on the loaded survey as 1 for
 * on or 0 for off.
 */
package app.settings;

public final class StateUpdater implements Runnable {

    public final SettingsFragment owner;
    public final int mode;

    public StateUpdater(SettingsFragment host, int updateMode) {
        mode = updateMode;
        owner = host;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                owner.survey.setCycleEnabled(owner.cycleStartToggle.getState());
                break;
            default:
                owner.survey.survey.shuntUnits = owner.shuntUnitsToggle.getState() ? 1 : 0;
                break;
        }
    }

}
