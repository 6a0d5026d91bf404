/*
 * Stand-in for the horizontal picker library (not served by any registry): a LinearLayoutManager
 * that scales items down (and fades them, if asked) by their distance from the centre, and hands
 * the centre item's view to the listener whenever a scroll stops. The list gets side room of half
 * its width less half an item, so the first and the last item can reach the centre, and a smooth
 * scroll to an item ends with it there.
 */
package travel.ithaka.android.horizontalpickerlib;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PickerLayoutManager extends LinearLayoutManager {
    private float scaleDownBy = 0.66f;
    private float scaleDownDistance = 0.9f;
    private boolean changeAlpha = true;
    private onScrollStopListener onScrollStopListener;
    private RecyclerView recyclerView;

    public PickerLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
        view.setClipToPadding(false);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() > 0) {
            int sideRoom = (getWidth() - itemWidth(recycler)) / 2;
            if (sideRoom != getPaddingLeft()) {
                recyclerView.setPadding(sideRoom, getPaddingTop(), sideRoom, getPaddingBottom());
            }
        }
        super.onLayoutChildren(recycler, state);
        scaleDownView();
    }

    /** The items' width: an attached item's, or else the first item's, measured for this. */
    private int itemWidth(RecyclerView.Recycler recycler) {
        if (getChildCount() > 0) {
            return getDecoratedMeasuredWidth(getChildAt(0));
        }
        View first = recycler.getViewForPosition(0);
        measureChildWithMargins(first, 0, 0);
        int width = getDecoratedMeasuredWidth(first);
        recycler.recycleView(first);
        return width;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        scaleDownView();
        return scrolled;
    }

    /** Items at the centre keep their size; at scaleDownDistance of the width they are scaled by 1 - scaleDownBy. */
    private void scaleDownView() {
        float mid = getWidth() / 2.0f;
        float unitScaleDownDist = scaleDownDistance * mid;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childMid = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2.0f;
            float distance = Math.min(unitScaleDownDist, Math.abs(mid - childMid));
            float scale = 1 - scaleDownBy * distance / unitScaleDownDist;
            child.setScaleX(scale);
            child.setScaleY(scale);
            if (changeAlpha) {
                child.setAlpha(scale);
            }
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE && onScrollStopListener != null) {
            View selected = null;
            float mid = getWidth() / 2.0f;
            float closest = Float.MAX_VALUE;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                float distance = Math.abs(mid - (getDecoratedLeft(child) + getDecoratedRight(child)) / 2.0f);
                if (distance < closest) {
                    closest = distance;
                    selected = child;
                }
            }
            if (selected != null) {
                onScrollStopListener.selectedView(selected);
            }
        }
    }

    public void setScaleDownBy(float scaleDownBy) {
        this.scaleDownBy = scaleDownBy;
    }

    public void setScaleDownDistance(float scaleDownDistance) {
        this.scaleDownDistance = scaleDownDistance;
    }

    public void setChangeAlpha(boolean changeAlpha) {
        this.changeAlpha = changeAlpha;
    }

    public void setOnScrollStopListener(onScrollStopListener onScrollStopListener) {
        this.onScrollStopListener = onScrollStopListener;
    }

    public interface onScrollStopListener {
        void selectedView(View view);
    }
}
