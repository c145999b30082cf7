package app.settings;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watch user entry of numbers in EditText and make entry negative only if they are not given as positive
 */
public final class NegativeNumberWatcher implements TextWatcher {

    /**
     * True when the field was empty just before the current edit.
     */
    public boolean wasEmptyBefore = false;
    /**
     * Set when a lone "-" is typed into an empty field; cleared by a "+" entry or by the field
     * becoming empty.
     */
    public boolean minusTyped = false;

    // Unused
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    // If number is entered that is not explicitly positive, make it negative.
    @Override
    public void afterTextChanged(Editable str) {
        String string = str.toString();
        if (string.trim().isEmpty()) //For trimming spaces
            return;
        if ("-".equals(string)) { // If just a minus is typed process further
            if (wasEmptyBefore) { // If just a minus after emptiness:
                minusTyped = true;  // user may want to type just minus
            }
        }else if(string.startsWith("+")){ // Explicitly positive entry
            minusTyped = false;
        }else {
            try{
                Double.parseDouble(string); // Try to convert to double
                // If we got here the entry is a number
                String value = str.toString();
                // Inserting re-runs this watcher; the second pass sees the leading "-" and leaves
                // it, so "5" ends as "-5".
                if(!value.startsWith("-")) // Numbers default to negative
                    str.insert(0, "-");
                if (!value.endsWith(""))
                    str.append("");
            }catch(Exception e){
                // Entry is not a number
                if(minusTyped) // If minus was typed when blank it is kept
                    return;
                // For example "-a" becomes "a", but a partial "-." survives when the minus was
                // typed first into an empty field.
                if(string.startsWith("-")) {
                    str.delete(0, 1); // Remove the minus from entries that are not numbers
                }
            }
        }
    }

    // Remember if blank, or starting to blank, so minus can be typed over blank entry
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        try{
            // Emptying the field resets minusTyped so the next lone minus is judged afresh.
            if(s.length() == 0){
                wasEmptyBefore = true;
                minusTyped = false;
            }else{
                wasEmptyBefore = false;
            }
        }catch (Exception ignored){}
    }
}
