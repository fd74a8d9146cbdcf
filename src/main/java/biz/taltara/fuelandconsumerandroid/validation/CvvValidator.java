/*
 * Flags a CVV field unless it holds exactly three characters and refuses edits that would make it
 * longer.
 */
package biz.taltara.fuelandconsumerandroid.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class CvvValidator implements TextWatcher
{
  private EditText cvv;
  private String before;

  /**
   * The field starts flagged whatever text it already holds; the flag clears on the first change
   * that leaves three characters.
   */
  public CvvValidator(EditText cvv)
  {
    this.cvv = cvv;
    setError();
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    before = charSequence.toString();
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    // Only the length is checked, so any three characters, digits or not, clear the error.
    if (charSequence.length() == 3) {
      clearError();
    } else {
      setError();
    }
  }

  @Override
  public synchronized void afterTextChanged(Editable editable) {
    if (editable.length() > 3) {
      // Restores the text captured before the edit, e.g. typing 4 after 123 puts back 123; this
      // replace fires the watcher again, where the three-character text clears the error.
      editable.replace(0, editable.length(), before, 0, before.length());
    }
  }

  private void clearError()
  {
    this.cvv.setError(null);
  }
  private void setError()
  {
    this.cvv.setError("a valid cvv number is required");
  }
}
