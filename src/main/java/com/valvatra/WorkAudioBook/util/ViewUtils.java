/*
 * Static helpers that read or change a view's layout params, minimum width, inner width,
 * unconstrained measured size and text colour. The margin readers and setters all go through one
 * cast to MarginLayoutParams. measureWidth and measureHeight check the params type first, so they
 * also work on views that have no margins.
 */
package com.valvatra.WorkAudioBook.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Measuring and layout-parameter helpers for views. Margin setters need a parent that uses
 * MarginLayoutParams, and re-apply the params so that the change is laid out.
 */
public final class ViewUtils {

    /** Measure spec that puts no limit on a size. */
    public static final int UNSPECIFIED_SPEC = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    /**
     * Throws ClassCastException when the params are not MarginLayoutParams; when the view has no
     * params yet, null comes back and the caller's field access throws NullPointerException.
     */
    private static ViewGroup.MarginLayoutParams getMargins(View view) {
        return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    }

    public static int getTopMargin(View view) {
        return getMargins(view).topMargin;
    }

    public static void setLeftMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams lp = getMargins(view);
        lp.leftMargin = margin;
        view.setLayoutParams(lp);
    }

    public static void setBottomMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams lp = getMargins(view);
        lp.bottomMargin = margin;
        view.setLayoutParams(lp);
    }

    public static void setHeight(View view, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    public static void setMinWidth(View view, int width) {
        // View and TextView keep separate minimum widths, and a TextView measures with its own, so
        // both are set; other views get only the View minimum.
        view.setMinimumWidth(width);
        if (view instanceof TextView) {
            ((TextView) view).setMinWidth(width);
        }
    }

    /** Width of the view less its padding: the room for its content. */
    public static int getWidth(View view) {
        // For a 300 px view with 16 px padding on each side this gives 268. Before the first
        // layout getWidth is still 0, so the result is 0 or negative.
        return view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
    }

    /** Size the view wants with no limits; with margins, its margins are added. */
    public static int measureWidth(View view, boolean withMargins) {
        // UNSPECIFIED on both axes lets the view report its natural size even when that exceeds
        // its parent. The call also replaces the size the view has stored as measured.
        view.measure(UNSPECIFIED_SPEC, UNSPECIFIED_SPEC);
        int width = view.getMeasuredWidth();
        // The type check keeps views without margin params away from the cast in getMargins; such
        // views return the bare measured width.
        if (withMargins && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            width += getMargins(view).leftMargin + getMargins(view).rightMargin;
        }
        return width;
    }

    public static int measureHeight(View view, boolean withMargins) {
        view.measure(UNSPECIFIED_SPEC, UNSPECIFIED_SPEC);
        int height = view.getMeasuredHeight();
        if (withMargins && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            height += getMargins(view).topMargin + getMargins(view).bottomMargin;
        }
        return height;
    }

    /** The colour the text is drawn in now (current), else its default colour. */
    public static int getTextColor(TextView view, boolean current) {
        return current ? view.getCurrentTextColor() : view.getTextColors().getDefaultColor();
    }

    /** Colours a text view, or the selected item shown by a spinner. */
    public static void setTextColor(View view, int color) {
        // A Spinner is not a TextView, so its selected row is coloured instead. When there is no
        // selected view, or it is not a text view, nothing changes.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedView() instanceof TextView) {
            ((TextView) ((Spinner) view).getSelectedView()).setTextColor(color);
        }
    }
}
