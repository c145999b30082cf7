/*
 * Carries out the editor dialog's three button actions on its owner's state, chosen by the action
 * code fixed at construction. Save and Enter Manually both run saveEdits and differ in the saving
 * flag they leave on the view model, while Cancel copies the snapshot back over the live
 * configuration. Every action ends by dismissing the dialog.
 */
package app.survey;

import android.view.View;

import app.data.Prompt;
import app.data.SurveySite;
import app.database.SurveyDatabase;

/**
 * Click listener for ConfigEditorFragment (Enter Manually, Cancel, Save Config).
 */
public final class EditorClickListener implements View.OnClickListener {
    public final int action;
    public final ConfigEditorFragment owner;

    public EditorClickListener(final ConfigEditorFragment owner, final int i) {
        this.action = i;
        this.owner = owner;
    }

    @Override
    public final void onClick(final View view) {
        switch (action) {
            // Code 2, and any code not matched below, saves.
            default: {
                // Save Config
                owner.saveEdits();
                owner.viewModel.saving = false;
                if (owner.applyToAllCheckBox.isChecked()) {
                    // From here on, originalConfig holds the saved edits and serves as the template
                    // copied into the other prompts.
                    owner.originalConfig = owner.editedConfig;
                    // Only prompts with the current prompt's configuration id whose configuration
                    // differs from the saved edits are changed and written.
                    int cfgId = owner.viewModel.currentPrompt.cfgId;

                    for (final SurveySite site : owner.viewModel.survey.sites) {
                        for (final Prompt prompt : site.prompts) {
                            if (prompt.cfgId != cfgId || prompt.config.isEquivalentTo(owner.originalConfig)) {
                                continue;
                            }
                            owner.editedConfig = prompt.config;
                            // Before overwriting, the prompt's own multiplier is recorded as its
                            // original value; the offset below follows the same pattern.
                            if (owner.editedConfig.shuntMultiplier != owner.originalConfig.shuntMultiplier) {
                                owner.editedConfig.setOrigMultiplier(owner.editedConfig.shuntMultiplier);
                                owner.editedConfig.setShuntMultiplier(owner.originalConfig.shuntMultiplier);
                            }
                            if (owner.editedConfig.electrodeOffset != owner.originalConfig.electrodeOffset) {
                                owner.editedConfig.setOrigOffset(owner.editedConfig.electrodeOffset);
                                owner.editedConfig.setElectrodeOffset(owner.originalConfig.electrodeOffset);
                            }
                            // The remaining settings are copied as they are, with no original
                            // value kept.
                            owner.editedConfig.displayMillis = owner.originalConfig.displayMillis;
                            owner.editedConfig.calculated = owner.originalConfig.calculated;
                            owner.editedConfig.style = owner.originalConfig.style;
                            owner.editedConfig.voltageRange = owner.originalConfig.voltageRange;
                            owner.editedConfig.shuntAmps = owner.originalConfig.shuntAmps;
                            owner.editedConfig.shuntVolts = owner.originalConfig.shuntVolts;
                            owner.editedConfig.dirty = true;
                            // Each updated prompt is written with its own database open and close.
                            final SurveyDatabase surveyDatabase = new SurveyDatabase();
                            surveyDatabase.openWritableDatabase();
                            SurveyDatabase.insertOrUpdatePrompt(prompt, surveyDatabase);
                            surveyDatabase.close();
                        }
                    }
                }
                owner.dismiss();
                return;
            }
            case 1: {
                // Cancel Edit
                owner.editedConfig.copyFrom(owner.originalConfig);
                owner.dismiss();
                return;
            }
            case 0: {
                // Enter Manually
                owner.saveEdits();
                // Unlike Save, this leaves the view model's saving flag true before dismissing.
                owner.viewModel.saving = true;
                owner.dismiss();
                return;
            }
        }
    }
}
