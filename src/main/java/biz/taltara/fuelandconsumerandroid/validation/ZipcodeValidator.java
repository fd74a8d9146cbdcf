/*
 * Validates and formats a US-style zipcode field as the user types: digits are extracted, more
 * than nine digits undo the edit, and otherwise the text is rewritten as five digits, a hyphen,
 * then the rest. The error clears at five or nine digits, or at zero when the zipcode is optional.
 */
package biz.taltara.fuelandconsumerandroid.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class ZipcodeValidator implements TextWatcher {
    private String before;
    private String stripped;
    private EditText zipcode;
    private boolean zipcodeOptional;

    /**
     * The starting error depends only on whether the zipcode is optional, not on text already in
     * the field.
     */
    public ZipcodeValidator(EditText zipcode, boolean zipcodeOptional)
    {
        this.zipcodeOptional = zipcodeOptional;
        this.zipcode = zipcode;
        if (zipcodeOptional) {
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
        stripped = unformat(charSequence);
        // && binds tighter than ||, so six to eight digits stay flagged even though they are
        // formatted.
        if (stripped.length() == 5 || stripped.length() == 9 || stripped.length() == 0 && zipcodeOptional) {
            clearError();
        } else {
            setError();
        }
    }

    private boolean editing = false;

    @Override
    public synchronized void afterTextChanged(Editable editable) {
        // More than nine digits restores the text captured before the edit, e.g. adding a digit to
        // 12345-6789 reverts it.
        if (stripped.length() > 9) {
            editable.replace(0, editable.length(), before, 0, before.length());
        } else if (!editing) {
            // The replace below fires the watcher again synchronously; the flag stops that nested
            // call from reformatting a second time.
            editing = true;
            editable.replace(0, editable.length(), format(stripped));
            editing = false;
        }
    }

    /**
     * Only strings longer than five digits gain a hyphen: 123456789 becomes 12345-6789, 123456
     * becomes 12345-6, and 12345 is unchanged.
     */
    public static String format(String zip)
    {
        if (zip.length() > 5) {
            zip = String.format("%s-%s", zip.substring(0,5), zip.substring(5));
        }
        return zip;
    }

    /**
     * Drops everything except characters Character.isDigit accepts, so the hyphen added by format
     * is removed before the next length check.
     */
    public static String unformat(CharSequence charSequence)
    {
        StringBuilder cb = new StringBuilder();
        for(int ii=0; ii<charSequence.length(); ii++) {
            char ch = charSequence.charAt(ii);
            if (Character.isDigit(ch)) {
                cb.append(ch);
            }
        }

        return cb.toString();
    }

    private void clearError()
    {
        this.zipcode.setError(null);
    }
    private void setError()
    {
        this.zipcode.setError("a valid zipcode number is required");
    }
}
