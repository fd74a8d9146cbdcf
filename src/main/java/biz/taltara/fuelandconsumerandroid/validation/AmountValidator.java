/*
 * Marks an amount field with an error unless its text parses as a BigDecimal within the inclusive
 * range from min to max.
 */
package biz.taltara.fuelandconsumerandroid.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;

public class AmountValidator implements TextWatcher {
    private final BigDecimal min;
    private final BigDecimal max;
    private EditText amountField;
    private String before;

    public AmountValidator(EditText amountField, BigDecimal min, BigDecimal max) {
        this.min = min;
        this.max = max;
        this.amountField = amountField;
        // Checks the field's current text at construction, so the error shows before the user
        // types.
        onTextChanged(amountField.getText().toString(), 0, 0, 0);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        before = charSequence.toString();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (isValid(charSequence)) {
            clearError();
        } else {
            setError();
        }
    }

    /**
     * Text that does not parse, including an empty string, is invalid; compareTo ignores scale, so
     * with min 1 and max 100 the text 100.00 passes and 0.5 fails.
     */
    private boolean isValid(CharSequence charSequence) {
        try {
            BigDecimal amount = new BigDecimal(charSequence.toString());
            return min.compareTo(amount) <= 0 && amount.compareTo(max) <= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public synchronized void afterTextChanged(Editable editable) { }

    private void clearError() {
        amountField.setError(null);
    }

    private void setError() {
        amountField.setError("a valid amount is required");
    }
}
