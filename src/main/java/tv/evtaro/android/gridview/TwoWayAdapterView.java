package tv.evtaro.android.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A view whose children come from an Adapter, with one selected item and listeners for a click
 * on an item and for a change of the selection: android.widget.AdapterView for grids that lay out
 * their children themselves (TwoWayGridView).
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends ViewGroup {
    static final int INVALID_POSITION = -1;

    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(TwoWayAdapterView<?> parent, View view, int position, long id);
        void onNothingSelected(TwoWayAdapterView<?> parent);
    }

    private OnItemClickListener onItemClickListener;
    private OnItemSelectedListener onItemSelectedListener;
    int selectedPosition = INVALID_POSITION;
    private int notifiedPosition = INVALID_POSITION;
    private long notifiedId = Long.MIN_VALUE;

    TwoWayAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public abstract void setSelection(int position);

    abstract View getSelectedView();

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public int getCount() {
        T adapter = getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    public Object getItemAtPosition(int position) {
        T adapter = getAdapter();
        return adapter == null || position < 0 ? null : adapter.getItem(position);
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    boolean performItemClick(View view, int position) {
        if (onItemClickListener == null)
            return false;
        playSoundEffect(SoundEffectConstants.CLICK);
        onItemClickListener.onItemClick(this, view, position, getAdapter().getItemId(position));
        return true;
    }

    /**
     * Called after a layout: tells the listener when the selected item is another one than it was
     * last told, or that there is none. It is posted, so the listener may change other views.
     */
    void checkSelectionChanged() {
        final long id = selectedPosition == INVALID_POSITION ? Long.MIN_VALUE : getAdapter().getItemId(selectedPosition);
        if (selectedPosition == notifiedPosition && id == notifiedId)
            return;
        notifiedPosition = selectedPosition;
        notifiedId = id;
        final int position = selectedPosition;
        final View view = getSelectedView();
        post(new Runnable() {
            @Override
            public void run() {
                if (onItemSelectedListener == null)
                    return;
                if (position == INVALID_POSITION)
                    onItemSelectedListener.onNothingSelected(TwoWayAdapterView.this);
                else
                    onItemSelectedListener.onItemSelected(TwoWayAdapterView.this, view, position, id);
            }
        });
    }
}
