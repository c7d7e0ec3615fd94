package com.ixrorix.txdw.texture2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;

/**
 * Tints the icon of every item of a menu with one colour.
 */
public final class MenuTinter {

    private MenuTinter() {
    }

    public static void tint(Context context, Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
