// Stand-in for the Android support library v7 recyclerview (RecyclerView): a framework ScrollView
// holding a vertical LinearLayout with one row per adapter item. Rows are created by the
// adapter once and bound again on notifyDataSetChanged; nothing is recycled while scrolling.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

	private final LinearLayout rows = new LinearLayout(getContext());
	// holders.get(i) owns rows.getChildAt(i)
	private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
	private Adapter adapter;
	// Row to show at the top after the next layout, -1 for none.
	private int pendingScrollPosition = -1;

	{
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public RecyclerView(Context context) {
		super(context);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null)
			this.adapter.recyclerView = null;
		this.adapter = adapter;
		holders.clear();
		rows.removeAllViews();
		if (adapter != null) {
			adapter.recyclerView = this;
			fillRows();
		}
	}

	/** Every row is laid out anyway, so the hint changes nothing here. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layout) {
		layout.recyclerView = this;
	}

	/** The holder of a row, or null when the view is not a row of this list. */
	public ViewHolder getChildViewHolder(View child) {
		// A view that is not a row gives null here. The library throws IllegalArgumentException
		// when the view's parent is another view.
		int index = rows.indexOfChild(child);
		return index >= 0 ? holders.get(index) : null;
	}

	/** The position of a row, or -1 when the view is not a row of this list. */
	public int getChildLayoutPosition(View child) {
		return rows.indexOfChild(child);
	}

	/**
	 * Makes one row per item, reusing the rows there are (one view type), and binds each.
	 */
	@SuppressWarnings("unchecked")
	private void fillRows() {
		int count = adapter.getItemCount();
		while (holders.size() > count) {
			holders.remove(holders.size() - 1);
			rows.removeViewAt(rows.getChildCount() - 1);
		}
		for (int i = 0; i < count; i++) {
			ViewHolder holder;
			if (i < holders.size()) {
				holder = holders.get(i);
			} else {
				// The view type is always 0, and holders are reused by index whatever their type.
				// The library asks getItemViewType and keeps holders per type.
				holder = adapter.onCreateViewHolder(this, 0);
				holders.add(holder);
				rows.addView(holder.itemView);
			}
			holder.position = i;
			adapter.onBindViewHolder(holder, i);
		}
	}

	void scrollToRow(int position) {
		pendingScrollPosition = position;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pendingScrollPosition >= 0) {
			if (pendingScrollPosition < rows.getChildCount())
				scrollTo(0, rows.getChildAt(pendingScrollPosition).getTop());
			pendingScrollPosition = -1;
		}
	}

	/** The first laid-out row wholly inside the visible area, or -1. */
	int firstCompletelyVisibleRow() {
		int top = getScrollY();
		int bottom = top + getHeight() - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (row.isLaidOut() && row.getTop() >= top && row.getBottom() <= bottom)
				return i;
		}
		return -1;
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		private RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		/** Rebuilds the rows of the list showing this adapter. */
		public final void notifyDataSetChanged() {
			if (recyclerView != null)
				recyclerView.fillRows();
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		private int position = -1;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		/** The item position this row was last bound to, -1 before binding. */
		public final int getAdapterPosition() {
			return position;
		}
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	/** Kept for SelectiveDividerItemDecoration to compile; this list takes no decorations. */
	public abstract static class ItemDecoration {
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
			outRect.set(0, 0, 0, 0);
		}

		public void onDraw(Canvas c, RecyclerView parent, State state) {
		}
	}

	public static class State {
	}

	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}
}
