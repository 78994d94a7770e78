/*
 * An ImageButton used as a toolbar child that reads its priority, group and checkable settings
 * from XML attributes, flips its own checked state on each tap before passing the tap to
 * clickListener, and tints itself from its parent ToolbarView while checked. It records its layout
 * margins once, so ToolbarView can measure widths and add group gaps without losing the base
 * margin. Two comparators order buttons either by child index or by priority with index as the
 * tie-break.
 */
package com.valvatra.WorkAudioBook.UI.Toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.valvatra.WorkAudioBook.ResourceIds;
import com.valvatra.WorkAudioBook.util.ViewUtils;

import java.util.Comparator;

/**
 * Toolbar button that can toggle a checked state, tinted with the parent ToolbarView's
 * switchedOnTint while checked. The priority, groupId, collapsible and index fields drive how
 * ToolbarView decides which buttons to show.
 */
public final class ToolbarButton extends ImageButton implements View.OnClickListener {
    public boolean checkable;
    public int priority;
    public int groupId;
    public boolean collapsible;
    public int index;
    /**
     * Receives the click after any toggle. Because the constructor registers this button as its
     * own OnClickListener, outside code should set this field; calling setOnClickListener would
     * replace the toggle logic.
     */
    public OnClickListener clickListener;
    private int leftMargin;
    private int rightMargin;
    /**
     * Guards captureMargins so the margins are read only once. setExtraSpacing later changes the
     * left margin, and recapturing it would fold the added gap into the base value.
     */
    private boolean marginsCaptured;
    private boolean checked;

    public ToolbarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // When an attribute is absent, the current field value (0 or false) is kept as the
            // default. The TypedArray is recycled once it has been read.
            TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ToolbarButton);
            priority = array.getInteger(ResourceIds.Styleable.ToolbarButton_priority, priority);
            groupId = array.getInteger(ResourceIds.Styleable.ToolbarButton_group, groupId);
            checkable = array.getBoolean(ResourceIds.Styleable.ToolbarButton_canBeSwitched, checkable);
            array.recycle();
        }
        setOnClickListener(this);
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean value) {
        // Returning early skips re-filtering and invalidating when the state does not change.
        if (checked == value) {
            return;
        }
        checked = value;
        updateColorFilter();
    }

    public void captureMargins() {
        if (marginsCaptured) {
            return;
        }
        // The cast requires LinearLayout params, which holds while the parent is a ToolbarView.
        // The button must already have layout params when this is called.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        marginsCaptured = true;
        leftMargin = params.leftMargin;
        rightMargin = params.rightMargin;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public int getTotalMargin() {
        return leftMargin + rightMargin;
    }

    public void setExtraSpacing(int extraSpacing) {
        // Sets the absolute left margin rather than adding to it. Callers pass getLeftMargin()
        // plus a gap, so repeated layouts start from the captured base each time.
        ViewUtils.setLeftMargin(this, extraSpacing);
    }

    //region Checkable
    @Override
    public void onClick(View view) {
        // The toggle happens before clickListener runs, so the listener sees the new state.
        if (checkable) {
            setChecked(!getChecked());
        }
        if (clickListener != null) {
            clickListener.onClick(this);
        }
    }

    private void updateColorFilter() {
        if (checked) {
            ViewParent parent = getParent();
            // A button checked while detached, or under another kind of parent, gets no filter.
            // SRC_ATOP tints the drawable's opaque pixels and keeps its alpha.
            if (parent != null && parent instanceof ToolbarView) {
                int color = ((ToolbarView) parent).switchedOnTint;
                setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            clearColorFilter();
        }
        invalidate();
    }
    //endregion

    //region Comparators
    public static class IndexComparator implements Comparator {
        @Override
        public int compare(Object leftObj, Object rightObj) {
            ToolbarButton left = (ToolbarButton) leftObj;
            ToolbarButton right = (ToolbarButton) rightObj;
            return compareByIndex(left, right);
        }

        public int compareByIndex(ToolbarButton left, ToolbarButton right) {
            // Ascending child position, which is the on-screen order.
            return left.index - right.index;
        }
    }

    public static class PriorityComparator implements Comparator {
        @Override
        public int compare(Object leftObj, Object rightObj) {
            ToolbarButton left = (ToolbarButton) leftObj;
            ToolbarButton right = (ToolbarButton) rightObj;
            return compareByPriority(left, right);
        }

        public int compareByPriority(ToolbarButton left, ToolbarButton right) {
            // A lower priority value sorts first and so gets a visible slot sooner. For example,
            // priorities 2,1,1 at indexes 0,1,2 sort as index 1, index 2, index 0.
            if (left.priority == right.priority) {
                return left.index - right.index;
            }
            return left.priority - right.priority;
        }
    }
    //endregion
}
