package app.survey;

import android.view.View;

import app.data.Prompt;
import app.data.Site2;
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
        final int action = this.action;
        final ConfigEditorFragment owner = this.owner;
        // Action 0 enters manually, 1 cancels, and any other value (2 from the fragment) saves.
        switch (action) {
            default: {
                // Save Config
                owner.saveEdits();
                owner.editor.saving = false;
                if (owner.applyToAllCheckBox.isChecked()) {
                    // From here on, originalSite holds the saved edits and serves as the template
                    // copied into the other prompts.
                    owner.originalSite = owner.editedSite;
                    int cfgId = owner.editor.currentPrompt.cfgId;

                    for (final Site2 site : owner.editor.survey.sites) {
                        for (final Prompt prompt : site.prompts) {
                            if (prompt.cfgId != cfgId || prompt.config.isEquivalentTo(owner.originalSite)) {
                                continue;
                            }
                            owner.editedSite = prompt.config;
                            if (owner.editedSite.shuntMultiplier != owner.originalSite.shuntMultiplier) {
                                // Each changed value keeps the prompt's previous value as its
                                // original before the new one is set.
                                owner.editedSite.setOrigMultiplier(owner.editedSite.shuntMultiplier);
                                owner.editedSite.setShuntMultiplier(owner.originalSite.shuntMultiplier);
                            }
                            if (owner.editedSite.electrodeOffset != owner.originalSite.electrodeOffset) {
                                owner.editedSite.setOrigOffset(owner.editedSite.electrodeOffset);
                                owner.editedSite.setElectrodeOffset(owner.originalSite.electrodeOffset);
                            }
                            owner.editedSite.displayMillis = owner.originalSite.displayMillis;
                            owner.editedSite.calculated = owner.originalSite.calculated;
                            owner.editedSite.style = owner.originalSite.style;
                            owner.editedSite.voltageRange = owner.originalSite.voltageRange;
                            owner.editedSite.shuntAmps = owner.originalSite.shuntAmps;
                            owner.editedSite.shuntVolts = owner.originalSite.shuntVolts;
                            // Marked dirty, as saveEdits does for an edited config.
                            owner.editedSite.dirty = true;
                            // Each prompt opens and closes its own writable database connection.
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
                owner.editedSite.copyFrom(owner.originalSite);
                owner.dismiss();
                return;
            }
            case 0: {
                // Enter Manually
                owner.saveEdits();
                // Unlike Save, this leaves saving set to true.
                owner.editor.saving = true;
                owner.dismiss();
                return;
            }
        }
    }
}
