/*
 * Validates and formats a phone field as the user types: digits are extracted, more than ten
 * digits undo the edit, and otherwise the text is rewritten into the (xxx) xxx-xxxx layout. The
 * error clears at exactly ten digits, or at zero when the number is optional.
 */
package biz.taltara.fuelandconsumerandroid.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class PhoneValidator implements TextWatcher {
    private String before;
    private String stripped;
    private EditText phone;
    private boolean phoneNumberOptional;

    /**
     * The starting error depends only on whether the number is optional, not on text already in
     * the field.
     */
    public PhoneValidator(EditText phone, boolean phoneNumberOptional)
    {
        this.phoneNumberOptional = phoneNumberOptional;
        this.phone = phone;
        if (phoneNumberOptional) {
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
        // && binds tighter than ||, so this reads as ten digits, or no digits when the number is
        // optional.
        if (stripped.length() == 10 || stripped.length() == 0 && phoneNumberOptional) {
            clearError();
        } else {
            setError();
        }
    }

    private boolean editing = false;

    @Override
    public synchronized void afterTextChanged(Editable editable) {
        // More than ten digits restores the text captured before the edit, e.g. 5551234567
        // followed by an added 8 reverts.
        if (stripped.length() > 10) {
            editable.replace(0, editable.length(), before, 0, before.length());
        } else if (!editing) {
            editing = true;
            editable.replace(0, editable.length(), format(stripped));
            editing = false;
        }
    }

    /**
     * Groups a digit string by length: 5551234567 becomes (555) 123-4567, 55512 becomes (555) 12,
     * and 555 or fewer digits are returned unchanged.
     */
    public static String format(String number)
    {
        if (number.length() > 6) {
            number = String.format("(%s) %s-%s", number.substring(0,3), number.substring(3,6), number.substring(6));
        } else if (number.length() > 3) {
            number = String.format("(%s) %s", number.substring(0,3), number.substring(3));
        }
        return number;
    }

    /**
     * Keeps every character for which Character.isDigit is true, which also includes non-ASCII
     * digits.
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
        this.phone.setError(null);
    }
    private void setError()
    {
        this.phone.setError("a valid phone number is required");
    }
}
