/*
 * A horizontal LinearLayout toolbar whose last child acts as the overflow ("more") button.
 * layoutButtons measures the collapsible children in priority order, shows as many as fit in the
 * current width, and puts the rest in a popup menu together with the items added through addItem;
 * the more button opens that menu. onAction sends a menu choice back to the matching overflow
 * button's click handling or to the extra item's callback. When separated is set, neighbouring
 * buttons with different groupId values get a gap, and onDraw paints a vertical divider inside it.
 * visibleButtons and overflowButtons are filled by layoutButtons and then read by drawing, clicks
 * and menu actions.
 */
package com.valvatra.WorkAudioBook.UI.Toolbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.valvatra.WorkAudioBook.ResourceIds;
import com.valvatra.WorkAudioBook.util.ChoiceCallback;
import com.valvatra.WorkAudioBook.util.DisplayHelper;
import com.valvatra.WorkAudioBook.util.PaintUtils;
import com.valvatra.WorkAudioBook.util.PopupMenuHelper;
import com.valvatra.WorkAudioBook.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public final class ToolbarView extends LinearLayout implements View.OnClickListener, ChoiceCallback {
    private static ToolbarButton.PriorityComparator priorityComparator = new ToolbarButton.PriorityComparator();
    private static ToolbarButton.IndexComparator indexComparator = new ToolbarButton.IndexComparator();

    /**
     * When true, every collapsible button is shown and no width check is made.
     */
    public boolean showAll;
    public boolean separated;
    /**
     * Read by ToolbarButton when a child becomes checked.
     */
    public int switchedOnTint;
    public OnOpenListener openListener;
    /**
     * Entries that appear only in the popup, after the overflow buttons. While any exist, the more
     * button is always shown.
     */
    private ArrayList<ExtraMenuItem> extraItems;
    private ArrayList<ToolbarButton> overflowButtons;
    private ArrayList<ToolbarButton> visibleButtons;
    private ToolbarButton moreButton;
    private final Paint dividerPaint = PaintUtils.createFillPaint(Color.DKGRAY);
    private int gapWidth;
    private int dividerWidth;

    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context ctx, AttributeSet attrs) {
        extraItems = new ArrayList<>();
        // A ViewGroup skips onDraw by default, and the dividers need it to run.
        setWillNotDraw(false);
        // The context must be an Activity, or the cast throws. The gap is 5dp and the divider is
        // 1dp, both converted to pixels.
        DisplayHelper helper = new DisplayHelper((Activity) ctx);
        gapWidth = helper.dpToPx(5);
        dividerWidth = helper.dpToPx(1);
        if (attrs != null) {
            TypedArray array = ctx.obtainStyledAttributes(attrs, ResourceIds.Styleable.ToolbarView);
            switchedOnTint = array.getColor(ResourceIds.Styleable.ToolbarView_switchedOnTint, switchedOnTint);
            separated = array.getBoolean(ResourceIds.Styleable.ToolbarView_showDelimiters, separated);
            showAll = array.getBoolean(ResourceIds.Styleable.ToolbarView_ignoreWidthConstraint, showAll);
            array.recycle();
        }
    }

    //region Items Management
    public void addItem(int id, String title, boolean enabled, boolean checkable, boolean checked, ChoiceCallback callback) {
        // Items appear in the menu in the order they are added. Duplicate ids are not rejected.
        ExtraMenuItem item = new ExtraMenuItem(id, title, enabled, checkable, checked, callback);
        extraItems.add(item);
    }

    /**
     * Changes only the first item with a matching id and ignores unknown ids. The edit shows up
     * the next time the popup is built in onClick, and the more button's enabled state is left
     * unchanged.
     */
    public void updateItem(int id, String title, boolean enabled, boolean checkable, boolean checked) {
        for (ExtraMenuItem item : extraItems) {
            if (item.id == id) {
                item.title = title;
                item.enabled = enabled;
                item.checkable = checkable;
                item.checked = checked;
                break;
            }
        }
    }
    //endregion

    //region Layout Buttons
    public void layoutButtons() {
        if (getChildCount() == 0) {
            return;
        }
        setVisibility(View.INVISIBLE);
        // The last child is taken as the more button and left out of the candidate list by the i <
        // getChildCount() - 1 check.
        moreButton = (ToolbarButton) getChildAt(getChildCount() - 1);
        moreButton.clickListener = this;

        //region Calculate initial visibility
        ArrayList<ToolbarButton> fixedButtons = new ArrayList<>();
        ArrayList<ToolbarButton> collapsibleButtons = new ArrayList<>();
        // getWidth is 0 before the first layout pass. Unless showAll is set, every candidate then
        // ends up in the overflow.
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            // Every child must be a ToolbarButton. All children start as GONE, and only
            // collapsible ones other than the last can be shown again.
            ToolbarButton button = (ToolbarButton) getChildAt(i);
            button.captureMargins();
            button.index = i;
            button.setVisibility(View.GONE);
            if (i < getChildCount() - 1 && button.collapsible) {
                collapsibleButtons.add(button);
            }
        }
        Collections.sort(collapsibleButtons, priorityComparator);
        int buttonsToShow;
        if (showAll) {
            buttonsToShow = collapsibleButtons.size();
        } else {
            int fixedButtonsWidth = 0;
            moreButton.measure(ViewUtils.UNSPECIFIED_SPEC, ViewUtils.UNSPECIFIED_SPEC);
            final int moreButtonWidth = moreButton.getMeasuredWidth() + moreButton.getTotalMargin();
            // Width left once the more button, its margins and, when separated, one gap are
            // reserved. For example, 300 available, a 40px more button with 8px of margins and a
            // 5px gap leave 247.
            final int maxWidthWithOverflow = availableWidth - (moreButtonWidth + (separated ? gapWidth : 0));
            HashSet<Integer> visibleGroupIds = new HashSet<>();
            buttonsToShow = 0;
            // Take buttons in priority order while they fit beside the overflow button;
            // the last one may use the whole width when there is nothing to overflow
            while (buttonsToShow <= collapsibleButtons.size() && buttonsToShow != collapsibleButtons.size()) {
                ToolbarButton button = collapsibleButtons.get(buttonsToShow);
                button.measure(ViewUtils.UNSPECIFIED_SPEC, ViewUtils.UNSPECIFIED_SPEC);
                int widthWithMargins = button.getMeasuredWidth() + button.getTotalMargin();
                // The first accepted button never pays a gap, and a group already shown adds none.
                if (separated && buttonsToShow > 0 && !visibleGroupIds.contains(button.groupId)) {
                    widthWithMargins += gapWidth;
                }
                fixedButtonsWidth += widthWithMargins;
                boolean show;
                // Continuing the example, three 90px buttons give running totals of 90 and 180,
                // which fit within 247. The total of 270 for the third does not, but with no extra
                // items it is the last candidate and fits in 300, so it is shown and nothing
                // overflows.
                if (fixedButtonsWidth <= maxWidthWithOverflow ||
                        (extraItems.size() == 0 && fixedButtonsWidth <= availableWidth && buttonsToShow == collapsibleButtons.size() - 1)) {
                    show = true;
                } else {
                    show = false;
                }
                if (show) {
                    visibleGroupIds.add(button.groupId);
                } else {
                    // Accepting stops at the first button that does not fit, so smaller buttons of
                    // lower priority are not tried.
                    break;
                }
                buttonsToShow++;
            }
        }
        for (int i = 0; i < buttonsToShow; i++) {
            fixedButtons.add(collapsibleButtons.get(i));
        }
        //endregion

        //region Set visible buttons
        visibleButtons = fixedButtons;
        // Sorting by index makes the gaps follow screen order. visibleButtons is the same list, so
        // onDraw sees this order too.
        Collections.sort(fixedButtons, indexComparator);
        for (int i = 0; i < buttonsToShow; i++) {
            ToolbarButton button = fixedButtons.get(i);
            if (separated && i > 0) {
                if (button.groupId != fixedButtons.get(i - 1).groupId) {
                    button.setExtraSpacing(button.getLeftMargin() + gapWidth);
                }
            }
            button.setVisibility(View.VISIBLE);
        }
        overflowButtons = new ArrayList<>();
        // Otherwise the more button stays GONE.
        if (buttonsToShow < collapsibleButtons.size() || extraItems.size() > 0) {
            if (buttonsToShow < collapsibleButtons.size()) {
                overflowButtons.addAll(collapsibleButtons.subList(buttonsToShow, collapsibleButtons.size()));
                // Overflow entries are listed in screen order rather than priority order.
                Collections.sort(overflowButtons, indexComparator);
            }
            // The more button always gets the gap when separated, which matches the divider onDraw
            // draws before it.
            moreButton.setExtraSpacing(moreButton.getLeftMargin() + (separated ? gapWidth : 0));
            moreButton.setVisibility(View.VISIBLE);
            updateMoreButton();
        }
        //endregion
        setVisibility(View.VISIBLE);
    }

    /**
     * Enables the more button when any extra item exists or any overflow button is enabled. It can
     * be called again after a button's enabled state changes. With nothing to overflow, the button
     * is left as it is.
     */
    public void updateMoreButton() {
        if (moreButton == null) {
            return;
        }
        if ((overflowButtons == null || overflowButtons.size() == 0) && extraItems.size() == 0) {
            return;
        }
        boolean enabled = extraItems.size() > 0;
        if (!enabled) {
            for (ToolbarButton button :
                    overflowButtons) {
                if (button.isEnabled()) {
                    enabled = true;
                    break;
                }
            }
        }
        moreButton.setEnabled(enabled);
    }

    @Override
    public void onClick(View view) {
        // Reached through moreButton.clickListener, which layoutButtons sets.
        if (overflowButtons.size() == 0 && extraItems.size() == 0) {
            return;
        }
        if (openListener != null) {
            // Runs before the menu is built, so the listener can call updateItem and have the new
            // values appear in this popup.
            openListener.onOpen(this);
        }
        PopupMenuHelper menu = new PopupMenuHelper();
        menu.initPopup(getContext(), moreButton, this);
        for (ToolbarButton button : overflowButtons) {
            // The content description becomes the menu title, so each overflow button needs one;
            // toString on a missing description throws.
            menu.addItem(button.getId(),
                    button.getContentDescription().toString(),
                    button.isEnabled(),
                    button.checkable,
                    button.getChecked());
        }
        for (ExtraMenuItem item : extraItems) {
            menu.addItem(item.id, item.title, item.enabled, item.checkable, item.checked);
        }
        menu.show();
    }
    //endregion

    //region Menu Actions and Drawing
    @Override
    public void onAction(int id, int type) {
        // Overflow buttons are matched before extra items, so a shared id goes to the button.
        // button.onClick toggles the button and forwards the click just as a tap would.
        for (ToolbarButton button : overflowButtons) {
            if (button.getId() == id) {
                button.onClick(button);
                return;
            }
        }
        for (ExtraMenuItem item : extraItems) {
            if (item.id == id) {
                if (item.listener != null) {
                    item.listener.onAction(id, type);
                }
                break;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until layoutButtons has run once.
        if (visibleButtons == null) {
            return;
        }
        if (!separated) {
            return;
        }
        for (int i = 1; i < visibleButtons.size(); i++) {
            ToolbarButton button = visibleButtons.get(i);
            ToolbarButton prevButton = visibleButtons.get(i - 1);
            if (prevButton.groupId != button.groupId) {
                drawDivider(canvas, button);
            }
        }
        if (overflowButtons.size() > 0 || extraItems.size() > 0) {
            drawDivider(canvas, moreButton);
        }
    }

    private void drawDivider(Canvas canvas, ToolbarButton button) {
        // The bar sits half a gap left of the button, centred in the extra margin added during
        // layout, and is inset by two divider widths from the padded top and bottom edges.
        int lineDiff = dividerWidth * 2;
        int x = button.getLeft() - (gapWidth / 2);
        int y = button.getTop() + button.getPaddingTop() + lineDiff;
        int length = button.getBottom() - button.getPaddingBottom() - lineDiff;
        PaintUtils.drawVerticalBar(canvas, dividerPaint, x, y, length, dividerWidth);
    }

    /**
     * A mutable holder that updateItem edits in place. listener may be null, and onAction then
     * does nothing for that item.
     */
    private static class ExtraMenuItem {
        public int id;
        public String title;
        public boolean checkable;
        public boolean checked;
        public boolean enabled;
        public ChoiceCallback listener;

        public ExtraMenuItem(int id, String title, boolean enabled, boolean checkable, boolean checked, ChoiceCallback listener) {
            this.id = id;
            this.title = title;
            this.enabled = enabled;
            this.checkable = checkable;
            this.checked = checked;
            this.listener = listener;
        }
    }
    //endregion

    public interface OnOpenListener {
        /**
         * Called each time the popup is about to open, before any items are added to it.
         */
        void onOpen(ToolbarView toolbar);
    }
}
