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
    public SurveyViewModel editor;
    public CheckBox applyToAllCheckBox;
    public SensorConfig originalSite;
    public SensorConfig editedSite;
    public VoltmeterFragment voltmeterFragment;
    public Runnable onDismissAction;

    public ConfigEditorFragment(final SurveyViewModel editor, final Runnable onDismissAction) {
        // originalSite is a separate snapshot, while editedSite is the view model's live
        // unitSettings object, so edits reach the view model directly.
        final SensorConfig original = this.originalSite = new SensorConfig();
        this.editor = editor;
        original.copyFrom(this.editedSite = editor.unitSettings);
        this.onDismissAction = onDismissAction;
    }

    /** Used when the framework recreates the dialog, which then closes: its prompt is not kept. */
    public ConfigEditorFragment() {
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle bundle) {
        if (this.editor == null) {
            this.dismiss();
            return null;
        }
        final View inflate = inflater.inflate(R.layout.activity_config_editor, viewGroup, false);
        this.voltmeterFragment = new VoltmeterFragment();
        final androidx.fragment.app.FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainerView2, this.voltmeterFragment);
        transaction.commit();
        // The voltmeter shares the view model so it shows the configuration being edited.
        this.voltmeterFragment.deviceState = this.editor;
        this.voltmeterFragment.refreshView();
        (this.applyToAllCheckBox = (CheckBox) inflate.findViewById(R.id.chkApplyToAll)).setText(this.getString(R.string.apply_to_all_configs, this.editor.currentPrompt.name));
        ((Button) inflate.findViewById(R.id.btnEnterManually)).setOnClickListener(new EditorClickListener(this, 0));
        inflate.findViewById(R.id.txtCancelEdit).setOnClickListener(new EditorClickListener(this, 1));
        // Action codes match EditorClickListener: 0 enters manually, 1 cancels, 2 saves.
        inflate.findViewById(R.id.txtSaveConfig).setOnClickListener(new EditorClickListener(this, 2));
        return inflate;
    }

    @Override
    public final void onResume() {
        try {
            // -1 is MATCH_PARENT, so the dialog fills the screen; failures here are ignored.
            this.getDialog().getWindow().setLayout(-1, -1);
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
        // Nothing is written when the configuration is unchanged.
        if (!this.editedSite.isEquivalentTo(this.originalSite)) {
            this.editedSite.dirty = true;
            if (this.editedSite.shuntMultiplier != this.originalSite.shuntMultiplier) {
                // Original values are recorded only for the fields that changed, using the
                // effective values from before the edit.
                this.editedSite.setOrigMultiplier(this.originalSite.getEffectiveMultiplier());
            }
            if (this.editedSite.electrodeOffset != this.originalSite.electrodeOffset) {
                this.editedSite.setOrigOffset(this.originalSite.getEffectiveOffset());
            }
            final Prompt currentPrompt = this.editor.currentPrompt;
            // The current prompt is saved over a short-lived connection that is closed right
            // after.
            final SurveyDatabase surveyDatabase = new SurveyDatabase();
            surveyDatabase.openWritableDatabase();
            SurveyDatabase.insertOrUpdatePrompt(currentPrompt, surveyDatabase);
            surveyDatabase.close();
        }
    }
}
