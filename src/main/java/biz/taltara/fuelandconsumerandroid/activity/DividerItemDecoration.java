/*
 * Paints the theme's listDivider drawable after every visible child of a RecyclerView: below each
 * child in vertical lists, to its right in horizontal ones. The constructor loads the drawable
 * from the theme and then validates the orientation through setOrientation. onDraw chooses the
 * drawing path on every pass. Dividers are drawn in onDraw, so they are painted before the item
 * views, and items drawn over the same pixels cover them.
 */
package biz.taltara.fuelandconsumerandroid.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class DividerItemDecoration extends RecyclerView.ItemDecoration
{

  /**
   * A one-entry attribute list, so the divider is read at index 0.
   */
  private static final int[] ATTRS = new int[] { android.R.attr.listDivider };

  private Drawable mDivider;
  private int mOrientation;

  DividerItemDecoration(Context context, int orientation)
  {
    // The typed array is recycled right after the drawable is read, as the platform requires.
    final TypedArray a = context.obtainStyledAttributes(ATTRS);
    mDivider = a.getDrawable(0);
    a.recycle();
    setOrientation(orientation);
  }

  public void setOrientation(int orientation)
  {
    // Any value other than the two layout manager constants throws, including when it comes
    // through the constructor.
    if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
    {
      throw new IllegalArgumentException("invalid orientation");
    }
    mOrientation = orientation;
  }

  @Override public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
  {
    if (mOrientation == LinearLayoutManager.VERTICAL)
    {
      drawVertical(c, parent);
    }
    else
    {
      drawHorizontal(c, parent);
    }
  }

  private void drawVertical(Canvas c, RecyclerView parent)
  {
    final int left = parent.getPaddingLeft();
    // The divider spans the parent's width inside its left and right padding.
    final int right = parent.getWidth() - parent.getPaddingRight();

    final int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++)
    {
      final View child = parent.getChildAt(i);
      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      // The divider starts just below the child's bottom margin and is as tall as its intrinsic
      // height. For example, a child bottom of 200, a margin of 8 and an intrinsic height of 2
      // give a span from 208 to 210.
      final int top = child.getBottom() + params.bottomMargin;
      final int bottom = top + mDivider.getIntrinsicHeight();
      mDivider.setBounds(left, top, right, bottom);
      mDivider.draw(c);
    }
  }

  private void drawHorizontal(Canvas c, RecyclerView parent)
  {
    // In horizontal mode the divider spans the parent's height inside its top and bottom padding.
    final int top = parent.getPaddingTop();
    final int bottom = parent.getHeight() - parent.getPaddingBottom();

    final int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++)
    {
      final View child = parent.getChildAt(i);
      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      // The divider starts just past the child's right margin, spans the padded height, and is as
      // wide as its intrinsic width.
      final int left = child.getRight() + params.rightMargin;
      final int right = left + mDivider.getIntrinsicWidth();
      mDivider.setBounds(left, top, right, bottom);
      mDivider.draw(c);
    }
  }

}
