/*
 * Builds and shows a PopupMenu anchored to a view and passes item clicks to a ChoiceCallback.
 * initPopup must run before addItem or show, because it creates the menu that both use. showAt
 * first moves an anchor view to a point and then calls initPopup. Each click reports the item's id
 * and its insertion order.
 */
package com.valvatra.WorkAudioBook.util;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

public final class PopupMenuHelper implements PopupMenu.OnMenuItemClickListener {
    private Menu menu;
    private ChoiceCallback callback;
    private PopupMenu popupMenu;

    public void initPopup(Context context, final View viewBound, final ChoiceCallback callback) {
        popupMenu = new PopupMenu(context, viewBound);
        popupMenu.setOnMenuItemClickListener(this);
        menu = popupMenu.getMenu();
        this.callback = callback;
    }

    public void showAt(Context context, final ViewGroup panel, final View menuBound, final View sourceBound, final int ofsX, final int ofsY, final ChoiceCallback callback) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) menuBound.getLayoutParams();
        // Places menuBound's top-left corner at the source view's position plus the offset,
        // relative to the panel's padding. For example, source left 100, ofsX 10 and padding 8
        // give a left margin of 102. menuBound must use MarginLayoutParams for the cast to work.
        lp.leftMargin = sourceBound.getLeft() + ofsX - panel.getPaddingLeft();
        lp.topMargin = sourceBound.getTop() + ofsY - panel.getPaddingTop();
        menuBound.setLayoutParams(lp);
        initPopup(context, menuBound, callback);
    }

    public void addItem(int id, String caption, boolean enabled, boolean checkable, boolean checked) {
        // The order is the item count before adding, so it equals the zero-based insertion
        // position that onMenuItemClick passes as the callback parameter.
        MenuItem item = menu.add(0, id, menu.size(), caption).setEnabled(enabled);
        if (checkable) {
            item.setCheckable(true)
                    .setChecked(checked);
        }
    }

    public void show() {
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (callback != null) {
            callback.onAction(item.getItemId(), item.getOrder());
        }
        return true;
    }
}
