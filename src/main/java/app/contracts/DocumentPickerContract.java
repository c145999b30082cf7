/*
 * Activity result contract that launches the caller's intent unchanged and turns whatever comes
 * back into a list of strings.
 */
package app.contracts;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the given intent and returns the picked items as strings: the "Selections" of a
 * selection screen, or the document URIs of a picker. Null when nothing was picked.
 */
public class DocumentPickerContract extends ActivityResultContract<Intent, List<String>> {
    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public List<String> parseResult(int resultCode, Intent intent) {
        // A cancelled result or a missing intent gives null, which callers can tell apart from an
        // empty list.
        if (resultCode != Activity.RESULT_OK || intent == null) return null;
        List<String> result = new ArrayList<>();
        // Sources are tried in order, Selections extra, then ClipData, then getData, and only the
        // first non-null one is used. With none, an empty list is returned.
        String[] selections = intent.getStringArrayExtra("Selections");
        if (selections != null) {
            for (String s : selections) result.add(s);
        } else if (intent.getClipData() != null) {
            ClipData clip = intent.getClipData();
            // Each clip item's URI is added as text, so an item with no URI adds "null".
            for (int i = 0; i < clip.getItemCount(); i++) result.add(String.valueOf(clip.getItemAt(i).getUri()));
        } else if (intent.getData() != null) {
            result.add(intent.getData().toString());
        }
        return result;
    }
}
