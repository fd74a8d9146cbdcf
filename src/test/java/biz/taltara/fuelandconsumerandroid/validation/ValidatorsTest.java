/*
 * Checks the text-field validators by attaching each to an EditText as a TextWatcher, then setting
 * or appending text. The error on the field shows whether the text is accepted, and the phone and
 * zip validators also rewrite the text into their display format and undo input that is too long.
 * Some validators judge the text already in the field as soon as they are attached, which the
 * checks made before any edit show.
 */
package biz.taltara.fuelandconsumerandroid.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private EditText field(String text) {
        EditText field = new EditText(activity);
        field.setText(text);
        return field;
    }

    @Test
    public void amountMustBeANumberWithinBothBounds() {
        EditText amount = field("100.00");
        // Both bounds are inclusive: 100.00 and 1 pass, 100.01 is over, and abc is not a number.
        amount.addTextChangedListener(new AmountValidator(amount, BigDecimal.ONE, new BigDecimal("100")));
        assertNull(amount.getError());
        amount.setText("100.01");
        assertNotNull(amount.getError());
        amount.setText("abc");
        assertNotNull(amount.getError());
        amount.setText("1");
        assertNull(amount.getError());
    }

    @Test
    public void cvvTakesThreeCharactersAndRevertsALongerEntry() {
        EditText cvv = field("12");
        cvv.addTextChangedListener(new CvvValidator(cvv));
        cvv.setText("123");
        assertNull(cvv.getError());
        // A fourth character is undone, leaving 123 with no error.
        cvv.append("4");
        assertEquals("123", cvv.getText().toString());
        assertNull(cvv.getError());
        // Two characters are too few.
        cvv.setText("12");
        assertNotNull(cvv.getError());
    }

    @Test
    public void nonEmptyFlagsOnlyAnEmptyField() {
        EditText content = field("");
        content.addTextChangedListener(new NonEmptyValidator(content));
        // The error is set as soon as the validator is attached, before any edit.
        assertNotNull(content.getError());
        content.setText(" ");
        // A single space counts as content, so the text is not trimmed.
        assertNull(content.getError());
    }

    @Test
    public void phoneIsFormattedWhileTypedAndMoreThanTenDigitsAreReverted() {
        EditText phone = field("");
        phone.addTextChangedListener(new PhoneValidator(phone, false));
        // A required phone flags the empty field at once.
        assertNotNull(phone.getError());
        // Five digits show as (123) 45 while typing and are still too few.
        phone.setText("12345");
        assertEquals("(123) 45", phone.getText().toString());
        assertNotNull(phone.getError());
        phone.setText("1234567890");
        assertEquals("(123) 456-7890", phone.getText().toString());
        assertNull(phone.getError());
        // An eleventh digit is undone.
        phone.append("1");
        assertEquals("(123) 456-7890", phone.getText().toString());
        // unformat strips the brackets, space and dash, leaving the ten digits.
        assertEquals("1234567890", PhoneValidator.unformat(phone.getText()));
    }

    @Test
    public void anOptionalPhoneMayBeEmpty() {
        EditText phone = field("");
        // true makes the field optional: empty is accepted, but a partial number is not.
        phone.addTextChangedListener(new PhoneValidator(phone, true));
        assertNull(phone.getError());
        phone.setText("123");
        assertNotNull(phone.getError());
        phone.setText("");
        assertNull(phone.getError());
    }

    @Test
    public void zipTakesFiveOrNineDigitsFormattedWhileTyped() {
        EditText zip = field("");
        zip.addTextChangedListener(new ZipcodeValidator(zip, false));
        // Four digits are too few.
        zip.setText("7620");
        assertNotNull(zip.getError());
        zip.setText("76201");
        assertNull(zip.getError());
        // Seven digits get a dash after the fifth, but they are neither five nor nine digits, so
        // the field is flagged.
        zip.setText("7620112");
        assertEquals("76201-12", zip.getText().toString());
        assertNotNull(zip.getError());
        zip.setText("762011234");
        assertEquals("76201-1234", zip.getText().toString());
        assertNull(zip.getError());
        // A tenth digit is undone.
        zip.append("5");
        assertEquals("76201-1234", zip.getText().toString());
    }

    @Test
    public void anOptionalZipMayBeEmpty() {
        EditText zip = field("");
        zip.addTextChangedListener(new ZipcodeValidator(zip, true));
        assertNull(zip.getError());
        zip.setText("1");
        // Clearing a partial entry leaves an optional zip with no error.
        zip.setText("");
        assertNull(zip.getError());
    }
}
