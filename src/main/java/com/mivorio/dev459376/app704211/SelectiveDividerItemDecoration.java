/*
 * A RecyclerView item decoration that reserves space for the theme's list divider and draws it
 * between items, with each view holder deciding through DividerProvider whether it gets one.
 * getItemOffsets adds an edge inset before the first content item and after the last, plus spacing
 * and the divider size before items that show a divider. onDraw then paints the divider at the
 * leading edge of those children. Holders that do not implement DividerProvider get no divider,
 * because showDividerByDefault is never set and stays false.
 */
package com.mivorio.dev459376.app704211;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private int dividerSpacing;
    private int edgeInset;
    private Drawable divider;
    private int orientation;
    private boolean showDividerByDefault;

    /**
     * Always true, so position 1 rather than 0 is treated as the first content item and gets the
     * leading edge inset.
     */
    private boolean hasHeader;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        // Only LinearLayoutManager's two orientations are accepted; any other value throws before
        // the remaining fields are set.
        if(orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        } else {
            this.orientation = orientation;
            hasHeader = true;
            // The edge inset and the divider spacing start equal, both taken as the
            // material_padding dimension in pixels.
            dividerSpacing = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
            edgeInset = dividerSpacing;
        }
    }

    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        return holder instanceof DividerProvider ? ((DividerProvider)holder).isDividerVisible() : showDividerByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        int headerOffset = 0;
        int footerOffset = 0;
        parent.getAdapter().getItemCount();
        // For example, with inset and spacing of 16, divider height 2, five items and vertical
        // orientation: position 1 with a divider gets top 16+16+2 = 34, position 4 gets top 18 and
        // bottom 16, and position 0 gets neither. With only two items, position 1 matches this
        // first branch and gets no bottom inset.
        if(itemPosition == (hasHeader ? 1 : 0)) {
            headerOffset = this.edgeInset;
        } else if(itemPosition == parent.getAdapter().getItemCount() - 1) {
            footerOffset = this.edgeInset;
        }

        // Position 0 never gets divider space, whatever its holder reports.
        if(itemPosition > 0 && this.shouldDrawDivider(view, parent)) {
            headerOffset += this.dividerSpacing;
            if(this.orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, this.divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, headerOffset + this.divider.getIntrinsicHeight(), 0, footerOffset);
            } else {
                outRect.set(this.divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(headerOffset + this.divider.getIntrinsicWidth(), 0, footerOffset, 0);
            }
        } else if(this.orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, headerOffset, 0, footerOffset);
        } else {
            outRect.set(headerOffset, 0, footerOffset, 0);
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if(this.orientation == LinearLayoutManager.VERTICAL) {
            int childCount = parent.getChildCount();
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int dividerHeight = this.divider.getIntrinsicHeight();

            // The loop starts at child index 1, so the first attached child, which may be any
            // adapter position once the list is scrolled, never gets a divider drawn.
            for(int i = 1; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                if(this.shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    // Adding 0.5 before truncating rounds positive translations, so 3.6 becomes 4
                    // and the divider follows an animating item.
                    int translation = (int)(child.getTranslationY() + 0.5F);
                    int top = child.getTop() - params.topMargin + translation;
                    this.divider.setBounds(left, top, right, top + dividerHeight);
                    this.divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int dividerWidth = this.divider.getIntrinsicWidth();

            for(int i = 1; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                if(this.shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    int translation = (int)(child.getTranslationX() + 0.5F);
                    int left = child.getLeft() - params.leftMargin + translation;
                    this.divider.setBounds(left, top, left + dividerWidth, bottom);
                    this.divider.draw(c);
                }
            }
        }

    }

    public interface DividerProvider {
        boolean isDividerVisible();
    }
}
