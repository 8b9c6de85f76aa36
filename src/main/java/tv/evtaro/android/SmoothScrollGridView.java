/*
 * GridView that keeps the selection away from the visible edges: when idle scrolling finds the
 * selection in the top or bottom visible row, it smooth-scrolls by one item height. The scroll
 * listener tracks the scroll state, which also blocks D-pad up/down while a scroll is running.
 * setAdapter posts the recomputation of the column count and of where the last row starts.
 */
package tv.evtaro.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * To prevent the jumping of the list
 */
public class SmoothScrollGridView extends GridView {
	/**
	 * grid_max_columns stays -1 until the runnable posted by setAdapter runs, and onScroll does
	 * nothing before then. The bottom row is taken as row grid_max_rows - 1, that is 2.
	 */
	int scroll_state = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	int scroll_duration = 500;
	int grid_max_columns = -1;
	int grid_max_rows = 3;
	int last_line_start_at = 0;
	int grid_item_height = 0;
	OnScrollListener scroll_listener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView absListView, int new_state) {
			if (new_state != scroll_state) {
				scroll_state = new_state;
			}
		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (scroll_state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) return;
			if (grid_max_columns < 1) return;

			int selected_item = getSelectedItemPosition();
			// The height is measured once from the first child and cached; it is not reset when
			// the adapter changes.
			if (grid_item_height == 0) {
				View v = getChildAt(0);
				if (v == null) return;
				grid_item_height = v.getMeasuredHeight();
			}
			// Example: with 4 columns, first visible item 8 and selection 17, (17-8)/4 = 2, the
			// bottom row, so the grid scrolls down if 17 < last_line_start_at.
			int row_of_selection = (selected_item - firstVisibleItem) / grid_max_columns;

			// The selection is in the top visible row but not the grid's first row, so the grid
			// scrolls up one row to show the row above.
			if (row_of_selection == 0 && selected_item >= grid_max_columns) {
				smoothScrollBy(-grid_item_height, scroll_duration);
			}
			if (row_of_selection == grid_max_rows - 1 && selected_item < last_line_start_at) {
				smoothScrollBy(grid_item_height, scroll_duration);
			}
		}
	};

	/**
	 * @see {@link GridView#GridView(Context)}
	 */
	public SmoothScrollGridView(Context context) {
		super(context);
		setOnScrollListener(scroll_listener);
	}

	/**
	 * @see {@link GridView#GridView(Context, AttributeSet)}
	 */
	public SmoothScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(scroll_listener);
	}

	/**
	 * @see {@link GridView#GridView(Context, AttributeSet, int)}
	 */
	public SmoothScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnScrollListener(scroll_listener);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Deferred to the view's message queue so the counts are read after pending layout, not
		// during setAdapter.
		post(new Runnable() {
			@Override
			public void run() {
				grid_max_columns = getNumColumns();
				// Index of the first item in the last row: 10 items in 4 columns gives 9/4 = 2,
				// times 4 = 8. An empty adapter gives -1/4 = 0 under Java's integer division.
				last_line_start_at = (getCount() - 1) / getNumColumns() * getNumColumns();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Up and down are swallowed while a scroll is running, so the selection cannot run
				// ahead of the animation; other keys fall through.
				if (scroll_state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					return true;
				}
		}
		return super.onKeyDown(keyCode, event);
	}

}
