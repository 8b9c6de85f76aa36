/*
 * Keeps one page of adapter items as child views and moves that page as the selection moves. The
 * constructor maps the attributes once onto orientation-free minor/major fields. measureCells
 * turns those fields into a line count and cell sizes, and both onMeasure and layoutChildren call
 * it. layoutChildren picks the page that holds selectedPosition, drops children off that page,
 * binds the missing ones through obtainView with views from scrap, and places each in its cell.
 * Keys, taps, setSelection and the adapter's observer change selectedPosition or dataChanged and
 * request a layout; onLayout then reports the selection through checkSelectionChanged.
 */
package tv.evtaro.android.gridview;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;

import tv.evtaro.client.android.R;

/**
 * A grid of adapter items that scrolls either vertically, as android.widget.GridView does
 * (numColumns items to a row, rows one under another), or horizontally (numRows items to a column,
 * columns side by side). scrollDirectionPortrait / scrollDirectionLandscape (enum vertical = 0,
 * horizontal = 1; default vertical) choose it for the screen's orientation.
 * The D-pad moves the selection and OK (or a tap) clicks the selected item. It scrolls a page at
 * a time: the page holding the selection is shown, a page being as many whole lines as fit.
 * Attributes (R.styleable.TwoWayGridView): numColumns, numRows (integer or auto_fit = -1; default 1),
 * columnWidth, rowHeight, horizontalSpacing, verticalSpacing (dimensions), stretchMode
 * (none = 0, spacingWidth = 1, columnWidth = 2, spacingWidthUniform = 3; default columnWidth; it
 * stretches the items across the scroll direction), gravity (of an item within its cell);
 * (R.styleable.TwoWayAbsListView): listSelector, drawSelectorOnTop and the scroll directions.
 * An item's size along the scroll direction is columnWidth (horizontal) or rowHeight (vertical),
 * or else what the first item measures.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {
    private static final int AUTO_FIT = -1;
    private static final int NO_STRETCH = 0;
    private static final int STRETCH_SPACING = 1;
    private static final int STRETCH_COLUMN_WIDTH = 2;
    private static final int STRETCH_SPACING_UNIFORM = 3;
    private static final int SCROLL_VERTICAL = 0;
    private static final int SCROLL_HORIZONTAL = 1;

    /**
     * Read once, from the orientation at construction; layout never checks the orientation again.
     */
    private final boolean horizontal;
    // "lines" are rows in the vertical grid and columns in the horizontal one; "minor" is across
    // the scroll direction, "major" along it.
    private final int requestedLines;
    /**
     * This is -1 when the attribute is unset, and measureCells then shares the available space
     * among the lines.
     */
    private final int requestedMinor;
    private final int requestedMajor;
    private final int minorSpacing;
    private final int majorSpacing;
    private final int stretchMode;
    private final int gravity;
    private final Drawable selector;
    private final boolean drawSelectorOnTop;

    private ListAdapter adapter;
    /**
     * Set by the observer. The next layout throws away every bound child and rebinds, and until
     * then measureCells measures a fresh view for item 0.
     */
    private boolean dataChanged;
    /**
     * Holds only the positions of the page last laid out. getSelectedView is null until a layout
     * brings the selection onto the page.
     */
    private final SparseArray<View> visible = new SparseArray<View>(); // position -> child
    private final ArrayList<View> scrap = new ArrayList<View>();
    private boolean inLayout;
    /**
     * Set only by a first, non-repeated OK press in this view, so a release whose press went
     * elsewhere clicks nothing.
     */
    private boolean centerDown;
    /**
     * Index of the first line on the page; after a layout it is a multiple of the page's line
     * count.
     */
    private int firstLine;
    // geometry of the last measure
    private int lines = 1;
    private int cellMinor;
    private int spaceMinor;
    private int offsetMinor;
    private int cellMajor;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            int count = getCount();
            // Keeps the selection on an item. If 10 items shrink to 4 with item 7 selected, item 3
            // becomes selected; if the list was empty, item 0 is selected.
            if (count == 0)
                selectedPosition = INVALID_POSITION;
            else if (selectedPosition == INVALID_POSITION)
                selectedPosition = 0;
            else if (selectedPosition >= count)
                selectedPosition = count - 1;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public TwoWayGridView(Context context) {
        this(context, null);
    }

    public TwoWayGridView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.gridViewStyle);
    }

    public TwoWayGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The grid takes focus itself and blocks its children, so D-pad and OK keys reach
        // onKeyDown here rather than an item.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoWayAbsListView, defStyle, 0);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        horizontal = a.getInt(landscape ? R.styleable.TwoWayAbsListView_scrollDirectionLandscape
                : R.styleable.TwoWayAbsListView_scrollDirectionPortrait, SCROLL_VERTICAL) == SCROLL_HORIZONTAL;
        Drawable d = a.getDrawable(R.styleable.TwoWayAbsListView_listSelector);
        selector = d != null ? d : context.getDrawable(android.R.drawable.list_selector_background);
        // The callback lets the selector's state changes redraw this view, and verifyDrawable
        // accepts the selector.
        selector.setCallback(this);
        drawSelectorOnTop = a.getBoolean(R.styleable.TwoWayAbsListView_drawSelectorOnTop, false);
        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.TwoWayGridView, defStyle, 0);
        int columnWidth = a.getDimensionPixelSize(R.styleable.TwoWayGridView_columnWidth, -1);
        int rowHeight = a.getDimensionPixelSize(R.styleable.TwoWayGridView_rowHeight, -1);
        int horizontalSpacing = a.getDimensionPixelSize(R.styleable.TwoWayGridView_horizontalSpacing, 0);
        int verticalSpacing = a.getDimensionPixelSize(R.styleable.TwoWayGridView_verticalSpacing, 0);
        // Only numRows counts for a horizontal grid, and only numColumns for a vertical one.
        requestedLines = horizontal ? a.getInt(R.styleable.TwoWayGridView_numRows, 1)
                : a.getInt(R.styleable.TwoWayGridView_numColumns, 1);
        requestedMinor = horizontal ? rowHeight : columnWidth;
        requestedMajor = horizontal ? columnWidth : rowHeight;
        minorSpacing = horizontal ? verticalSpacing : horizontalSpacing;
        majorSpacing = horizontal ? horizontalSpacing : verticalSpacing;
        stretchMode = a.getInt(R.styleable.TwoWayGridView_stretchMode, STRETCH_COLUMN_WIDTH);
        gravity = a.getInt(R.styleable.TwoWayGridView_gravity, Gravity.TOP | Gravity.START);
        a.recycle();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        // The old views are dropped rather than kept as scrap, because they were made by the old
        // adapter.
        removeAllViewsInLayout();
        visible.clear();
        scrap.clear();
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        firstLine = 0;
        selectedPosition = getCount() > 0 ? 0 : INVALID_POSITION;
        requestLayout();
        invalidate();
    }

    /** Selects the item at position (kept within the items) and scrolls to its page. */
    @Override
    public void setSelection(int position) {
        int count = getCount();
        if (count == 0)
            return;
        // With 10 items, 12 selects item 9 and -3 selects item 0; an empty grid ignores the call.
        // The page follows in the next layout.
        selectedPosition = Math.max(0, Math.min(position, count - 1));
        requestLayout();
        invalidate();
    }

    @Override
    View getSelectedView() {
        return selectedPosition == INVALID_POSITION ? null : visible.get(selectedPosition);
    }

    @Override
    public void requestLayout() {
        // Binding children in onLayout must not start another layout.
        if (!inLayout)
            super.requestLayout();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private View obtainView(int position) {
        // Takes the most recently scrapped view; if the adapter returns a different view, the
        // unused one goes back to scrap.
        View convertView = scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
        View child = adapter.getView(position, convertView, this);
        if (convertView != null && child != convertView)
            scrap.add(convertView);
        return child;
    }

    private void recycle(View child) {
        // Views are reused only when they are all of one kind.
        if (adapter.getViewTypeCount() == 1)
            scrap.add(child);
    }

    /** Measures a child into a cell of cellMinor across and majorSize along the scroll direction. */
    private void measureChild(View child, int majorSpec) {
        LayoutParams lp = child.getLayoutParams();
        if (lp == null)
            lp = generateDefaultLayoutParams();
        // Across the scroll direction the child gets exactly cellMinor. Along it,
        // getChildMeasureSpec combines the given spec with the child's own size, so WRAP_CONTENT
        // gets at most cellMajor in layout and its natural size under UNSPECIFIED.
        int minorSpec = MeasureSpec.makeMeasureSpec(Math.max(0, cellMinor), MeasureSpec.EXACTLY);
        if (horizontal)
            child.measure(getChildMeasureSpec(majorSpec, 0, lp.width), minorSpec);
        else
            child.measure(minorSpec, getChildMeasureSpec(majorSpec, 0, lp.height));
    }

    /** Works out the lines across the grid, their size and spacing, and the size of a cell along it. */
    private void measureCells(int availMinor) {
        int n = requestedLines;
        if (n == AUTO_FIT)
            n = requestedMinor > 0 ? (availMinor + minorSpacing) / (requestedMinor + minorSpacing) : 2;
        // At least one line, even when not one cell fits.
        n = Math.max(1, n);
        int size = requestedMinor > 0 ? requestedMinor : (availMinor - (n - 1) * minorSpacing) / n;
        int space = minorSpacing;
        int offset = 0;
        // The space left over is spread according to stretchMode. For example, 560 px with 5 cells
        // of 100 and spacing 10 leaves 20, so columnWidth makes cells of 104 and spacingWidth
        // makes gaps of 15. Integer division can leave a few pixels unused.
        int left = availMinor - n * size - (n - 1) * minorSpacing;
        switch (stretchMode) {
            case STRETCH_COLUMN_WIDTH:
                size += left / n;
                break;
            case STRETCH_SPACING:
                if (n > 1)
                    space += left / (n - 1);
                break;
            case STRETCH_SPACING_UNIFORM:
                space += left / (n + 1);
                offset = space;
                break;
            case NO_STRETCH:
                break;
        }
        lines = n;
        cellMinor = size;
        spaceMinor = space;
        offsetMinor = offset;

        // A size set along the scroll direction wins; with no items the size is 0.
        if (requestedMajor > 0 || getCount() == 0) {
            cellMajor = Math.max(0, requestedMajor);
        } else {
            // Reuses item 0's bound view when it is on the page and current; a view obtained only
            // for measuring goes back to scrap.
            View first = dataChanged ? null : visible.get(0);
            View child = first != null ? first : obtainView(0);
            measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            cellMajor = horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight();
            if (first == null)
                recycle(child);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingMinor = horizontal ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int paddingMajor = horizontal ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int minorSpec = horizontal ? heightMeasureSpec : widthMeasureSpec;
        measureCells(MeasureSpec.getSize(minorSpec) - paddingMinor);
        // Lines needed, rounded up: 10 items at 3 per line take 4 lines.
        int lineCount = (getCount() + lines - 1) / lines;
        int minor = paddingMinor + 2 * offsetMinor + lines * cellMinor + (lines - 1) * spaceMinor;
        // There is no spacing after the last line, so 4 lines of 120 with spacing 10 take 4 * 130
        // - 10 = 510 plus padding; no items give 0.
        int major = paddingMajor + Math.max(0, lineCount * (cellMajor + majorSpacing) - majorSpacing);
        setMeasuredDimension(resolveSize(horizontal ? major : minor, widthMeasureSpec),
                resolveSize(horizontal ? minor : major, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // inLayout stays set while children are added, so their requests start no further layout;
        // finally clears it even if the adapter throws.
        inLayout = true;
        try {
            layoutChildren();
        } finally {
            inLayout = false;
        }
        checkSelectionChanged();
    }

    private void layoutChildren() {
        int availMinor = horizontal ? getHeight() - getPaddingTop() - getPaddingBottom()
                : getWidth() - getPaddingLeft() - getPaddingRight();
        int availMajor = horizontal ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        // Geometry is worked out again for the size the grid actually got, which can differ from
        // the measured spec.
        measureCells(availMinor);
        if (dataChanged) {
            // After a data change any bound child may show a stale item, so all of them go to
            // scrap and are rebound below.
            for (int i = 0; i < visible.size(); i++)
                recycle(visible.valueAt(i));
            removeAllViewsInLayout();
            visible.clear();
            dataChanged = false;
        }
        int count = getCount();
        if (count == 0)
            return;

        // At least 1, so a zero cell size with zero spacing never divides by zero.
        int pitch = Math.max(1, cellMajor + majorSpacing);
        // Counts the whole lines that fit, with no spacing needed after the last: 520 px with
        // pitch 130 (cell 120, spacing 10) gives 530 / 130 = 4.
        int pageLines = Math.max(1, (availMajor + majorSpacing) / pitch);
        int lineCount = (count + lines - 1) / lines;
        if (selectedPosition != INVALID_POSITION)
            firstLine = selectedPosition / lines / pageLines * pageLines;
        firstLine = Math.min(firstLine, (lineCount - 1) / pageLines * pageLines);
        // A line cut by the edge is shown too.
        int shownLines = (availMajor + majorSpacing + pitch - 1) / pitch;
        // With the numbers above, shownLines is 659 / 130 = 5, so positions 20 to 44 are bound, or
        // up to the last item.
        int first = firstLine * lines;
        int last = Math.min(count, (firstLine + shownLines) * lines) - 1;

        // Goes backwards, so removing an entry does not shift the entries still to be checked.
        for (int i = visible.size() - 1; i >= 0; i--) {
            int position = visible.keyAt(i);
            if (position < first || position > last) {
                View child = visible.valueAt(i);
                removeViewInLayout(child);
                visible.removeAt(i);
                recycle(child);
            }
        }
        int majorSpec = MeasureSpec.makeMeasureSpec(cellMajor, MeasureSpec.EXACTLY);
        Rect cell = new Rect();
        Rect frame = new Rect();
        for (int position = first; position <= last; position++) {
            View child = visible.get(position);
            if (child == null) {
                child = obtainView(position);
                LayoutParams lp = child.getLayoutParams();
                addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
                visible.put(position, child);
            }
            measureChild(child, majorSpec);
            int major = (position / lines - firstLine) * pitch;
            // Across the lines, item 23 is fourth in its line, at offsetMinor + 3 * (cellMinor +
            // spaceMinor).
            int minor = offsetMinor + position % lines * (cellMinor + spaceMinor);
            if (horizontal)
                cell.set(getPaddingLeft() + major, getPaddingTop() + minor,
                        getPaddingLeft() + major + cellMajor, getPaddingTop() + minor + cellMinor);
            else
                cell.set(getPaddingLeft() + minor, getPaddingTop() + major,
                        getPaddingLeft() + minor + cellMinor, getPaddingTop() + major + cellMajor);
            // The child keeps its measured size and is placed in its cell by gravity, with START
            // following the layout direction.
            Gravity.apply(gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), cell, frame, getLayoutDirection());
            child.layout(frame.left, frame.top, frame.right, frame.bottom);
            child.setSelected(position == selectedPosition);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        View selected = getSelectedView();
        // The selector covers the selected child's bounds, drawn beneath the children or above
        // them with drawSelectorOnTop. Nothing is drawn while the selection is off the page.
        if (selected != null)
            selector.setBounds(selected.getLeft(), selected.getTop(), selected.getRight(), selected.getBottom());
        if (selected != null && !drawSelectorOnTop)
            selector.draw(canvas);
        super.dispatchDraw(canvas);
        if (selected != null && drawSelectorOnTop)
            selector.draw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (selector.setState(getDrawableState()))
            invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == selector || super.verifyDrawable(who);
    }

    /** Moves the selection by one item within its line (-1 or 1). */
    private boolean moveInLine(int step, int direction) {
        int index = selectedPosition % lines + step;
        // Stops at either end of the line and after the last item. With 5 to a line, item 9 cannot
        // move right, and the key passes on to super.
        if (index < 0 || index >= lines || selectedPosition + step >= getCount())
            return false;
        return moveTo(selectedPosition + step, direction);
    }

    /** Moves the selection to the line before or after (-1 or 1); a shorter last line gets its last item. */
    private boolean moveAcrossLines(int step, int direction) {
        int target = selectedPosition + step * lines;
        if (target < 0)
            return false;
        // Past the end, the move takes the last item if that item is on a later line. With 5 to a
        // line and 22 items, item 18 goes to 21, while item 20 is already on the last line and
        // stays.
        if (target >= getCount()) {
            if (selectedPosition / lines == (getCount() - 1) / lines)
                return false;
            target = getCount() - 1;
        }
        return moveTo(target, direction);
    }

    private boolean moveTo(int position, int direction) {
        // setSelection keeps the position within the items and requests the layout that scrolls
        // the page.
        setSelection(position);
        playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (getCount() > 0 && selectedPosition != INVALID_POSITION) {
            // In a horizontal grid, left and right change the line and up and down move within it;
            // a vertical grid is the other way round. A move that cannot happen falls through to
            // super.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (horizontal ? moveAcrossLines(-1, FOCUS_LEFT) : moveInLine(-1, FOCUS_LEFT))
                        return true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (horizontal ? moveAcrossLines(1, FOCUS_RIGHT) : moveInLine(1, FOCUS_RIGHT))
                        return true;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (horizontal ? moveInLine(-1, FOCUS_UP) : moveAcrossLines(-1, FOCUS_UP))
                        return true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (horizontal ? moveInLine(1, FOCUS_DOWN) : moveAcrossLines(1, FOCUS_DOWN))
                        return true;
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // The click comes with the key's release, as in a list.
                    if (event.getRepeatCount() == 0)
                        centerDown = true;
                    // Repeats are consumed as well, but only the first press arms the click.
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (centerDown) {
                    centerDown = false;
                    // Clicks the selection only if it is still within the items; the release is
                    // consumed either way.
                    if (selectedPosition != INVALID_POSITION && selectedPosition < getCount())
                        performItemClick(getSelectedView(), selectedPosition);
                    return true;
                }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getCount() == 0)
            return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Acts only on release: the first child on the page whose bounds hold the point is
            // selected and clicked, and a tap in a gap does nothing.
            for (int i = 0; i < visible.size(); i++) {
                View child = visible.valueAt(i);
                if (event.getX() >= child.getLeft() && event.getX() < child.getRight()
                        && event.getY() >= child.getTop() && event.getY() < child.getBottom()) {
                    setSelection(visible.keyAt(i));
                    performItemClick(child, visible.keyAt(i));
                    break;
                }
            }
        }
        // Every event is consumed, so the grid keeps receiving the gesture until its release.
        return true;
    }
}
