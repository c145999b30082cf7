/*
 * Full-screen dialog that edits the view model's live sensor configuration for the current prompt,
 * with a voltmeter child fragment showing readings from the same view model. Its three buttons
 * route to EditorClickListener, which calls saveEdits, restores the snapshot, or copies the edits
 * to matching prompts before dismissing; onDismiss then runs the caller's action. saveEdits writes
 * the current prompt to the database only when the edited configuration differs from the snapshot
 * taken at construction.
 */
package app.survey;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import app.data.Prompt;
import app.data.SensorConfig;
import app.database.SurveyDatabase;
import com.pelsavik.android.tss.fragments.VoltmeterFragment;
import com.mcmiller.sitesurvey.R;

/**
 * Dialog for editing the sensor configuration of the current prompt, optionally applying it to all prompts that
 * share the same configuration.
 */
public final class ConfigEditorFragment extends androidx.fragment.app.DialogFragment {
    public SurveyViewModel viewModel;
    public CheckBox applyToAllCheckBox;
    public SensorConfig originalConfig;
    public SensorConfig editedConfig;
    public VoltmeterFragment voltmeterFragment;
    public Runnable onDismissAction;

    public ConfigEditorFragment(final SurveyViewModel viewModel, final Runnable onDismissAction) {
        // originalConfig is a separate snapshot, while editedConfig is the view model's live
        // unitSettings object, so edits reach the view model directly.
        final SensorConfig original = this.originalConfig = new SensorConfig();
        this.viewModel = viewModel;
        original.copyFrom(this.editedConfig = viewModel.unitSettings);
        this.onDismissAction = onDismissAction;
    }

    /** Used when the framework recreates the dialog, which then closes: its prompt is not kept. */
    public ConfigEditorFragment() {
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle bundle) {
        // A dialog recreated through the no-argument constructor has no view model, so it
        // dismisses itself and builds no view.
        if (this.viewModel == null) {
            this.dismiss();
            return null;
        }
        final View inflate = inflater.inflate(R.layout.activity_config_editor, viewGroup, false);
        this.voltmeterFragment = new VoltmeterFragment();
        final androidx.fragment.app.FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainerView2, this.voltmeterFragment);
        transaction.commit();
        // The voltmeter is given the view model as its device state before its first refresh.
        this.voltmeterFragment.deviceState = this.viewModel;
        this.voltmeterFragment.refreshView();
        (this.applyToAllCheckBox = (CheckBox) inflate.findViewById(R.id.chkApplyToAll)).setText(this.getString(R.string.apply_to_all_configs, this.viewModel.currentPrompt.name));
        ((Button) inflate.findViewById(R.id.btnEnterManually)).setOnClickListener(new EditorClickListener(this, 0));
        // Action codes: 0 enters manually, 1 cancels and 2 saves; EditorClickListener treats any
        // code other than 0 and 1 as save.
        inflate.findViewById(R.id.txtCancelEdit).setOnClickListener(new EditorClickListener(this, 1));
        inflate.findViewById(R.id.txtSaveConfig).setOnClickListener(new EditorClickListener(this, 2));
        return inflate;
    }

    @Override
    public final void onResume() {
        // Each window call has its own try, so a failure in sizing still lets the rounded
        // background be set, and neither failure stops super.onResume.
        try {
            this.getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
        }
        try {
            this.getDialog().getWindow().setBackgroundDrawableResource(R.drawable.button_rounded);
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Runs on every dismissal, whichever button closed the dialog; a recreated dialog has none.
        if (this.onDismissAction != null)
            this.onDismissAction.run();
    }

    public final void saveEdits() {
        // Nothing is written when the edits are equivalent to the snapshot, so an unchanged dialog
        // leaves the prompt and its dirty flag alone.
        if (!this.editedConfig.isEquivalentTo(this.originalConfig)) {
            this.editedConfig.dirty = true;
            // When the multiplier changed, the snapshot's effective multiplier is kept as the
            // original; the offset is handled the same way just below.
            if (this.editedConfig.shuntMultiplier != this.originalConfig.shuntMultiplier) {
                this.editedConfig.setOrigMultiplier(this.originalConfig.getEffectiveMultiplier());
            }
            if (this.editedConfig.electrodeOffset != this.originalConfig.electrodeOffset) {
                this.editedConfig.setOrigOffset(this.originalConfig.getEffectiveOffset());
            }
            final Prompt currentPrompt = this.viewModel.currentPrompt;
            // Each save opens its own writable database and closes it after writing the view
            // model's current prompt.
            final SurveyDatabase surveyDatabase = new SurveyDatabase();
            surveyDatabase.openWritableDatabase();
            SurveyDatabase.insertOrUpdatePrompt(currentPrompt, surveyDatabase);
            surveyDatabase.close();
        }
    }
}
