/*
 * Keeps an error on a text field while it is empty and clears it once it holds any character.
 */
package biz.taltara.fuelandconsumerandroid.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class NonEmptyValidator implements TextWatcher {
    private final EditText content;
    private String before;

    /**
     * Checks the field's current length at construction, so a prefilled field starts without an
     * error.
     */
    public NonEmptyValidator(EditText content) {
        this.content = content;
        if (content.length() > 0) {
            clearError();
        } else {
            setError();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        before = charSequence.toString();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Any character counts, so a field holding only a space passes.
        boolean validated = charSequence.length()>0;
        if (validated) {
            clearError();
        } else {
            setError();
        }
    }

    @Override
    public synchronized void afterTextChanged(Editable editable) {

    }

    private void clearError()
    {
        this.content.setError(null);
    }

    private void setError()
    {
        this.content.setError("a valid amount is required");
    }
}
