/*
 * After the normal drawing, finds the nearest header at or above the first visible row and draws a
 * copy of it at the top, over the list. The copy is built from the adapter once per section and
 * reused until the section or the adapter changes. The next visible header pushes the copy up as
 * it arrives.
 */
package jp.garvafen.keypad.originalview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header row of the section at its top pinned there while the section
 * scrolls; the next header pushes it up. The adapter tells which view types are headers.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    private int pinnedPosition = -1;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Clears the cached copy so that a view from the old adapter is never drawn.
        pinnedView = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!(getAdapter() instanceof PinnedSectionListAdapter) || getChildCount() == 0) {
            return;
        }
        PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) getAdapter();
        int first = getFirstVisiblePosition();
        int section = first;
        while (section >= 0 && !isPinned(adapter, section)) {
            section--;
        }
        // With no header above, there is nothing to pin. When the first row is itself a header
        // still fully in place, the real row shows and no copy is drawn.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }
        if (section != pinnedPosition) {
            // Passing a null convertView makes a new view that is not a child of the list. It gets
            // an exact width and a free height and is laid out here by hand.
            pinnedView = adapter.getView(section, null, this);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
            pinnedPosition = section;
        }
        // The next header, once it reaches the pinned one, pushes it up.
        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (isPinned(adapter, first + i)) {
                // For example, a copy 40 px high with the next header 25 px below the padding
                // gives 25 - 40 = -15, so the copy moves up 15 px. At 40 px or more, the offset
                // stays 0.
                offset = Math.min(0, getChildAt(i).getTop() - getPaddingTop() - pinnedView.getHeight());
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        pinnedView.draw(canvas);
        canvas.restore();
    }

    private static boolean isPinned(PinnedSectionListAdapter adapter, int position) {
        // The count check stops the lookups at positions past the end of the adapter's data.
        return position < adapter.getCount() && adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }
}
