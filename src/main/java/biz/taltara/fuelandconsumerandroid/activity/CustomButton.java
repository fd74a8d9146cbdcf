/*
 * Immutable holder for an ID, a label text and a URL, each set once in the constructor.
 */
package biz.taltara.fuelandconsumerandroid.activity;

public class CustomButton
{
  private final int auxID;
  private final String text;
  private final String url;

  public CustomButton(int auxID, String text, String url)
  {
    this.auxID = auxID;
    this.text = text;
    this.url = url;
  }

  public int getAuxID()
  {
    return auxID;
  }

  public String getText()
  {
    return text;
  }

  public String getUrl()
  {
    return url;
  }
}
