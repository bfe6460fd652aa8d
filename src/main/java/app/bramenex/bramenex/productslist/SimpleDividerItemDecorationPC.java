/*
 * Draws a divider drawable under each visible row of a RecyclerView, spanning the width inside the
 * list's left and right padding. Because it draws in onDrawOver, the line is painted on top of the
 * row content.
 */
package app.bramenex.bramenex.productslist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.bramenex.bramenex.R;

public class SimpleDividerItemDecorationPC extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    public SimpleDividerItemDecorationPC(Context context) {
        mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider_listprod);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {

            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The line starts below the row's bottom margin. A child with bottom 200, bottomMargin
            // 8 and a divider height of 2 gets bounds from top 208 to bottom 210.
            int top = child.getBottom() + params.bottomMargin;

            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);

            mDivider.draw(c);
        }
    }

}
