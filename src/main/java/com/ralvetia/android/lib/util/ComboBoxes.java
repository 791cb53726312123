/*
 * Selects the first Spinner position whose item the Selector accepts, leaving the selection
 * unchanged when none matches; items are cast unchecked to T.
 */
package com.ralvetia.android.lib.util;

import android.widget.Spinner;

public class ComboBoxes
{
    public static interface Selector<T> { boolean isItem(T item); }

    public static <T> void selectItem(Spinner sp, Selector<T> selector)
    {
        int n = sp.getCount();
        for (int i = 0; i < n; ++ i) {
            T item = (T) sp.getItemAtPosition(i);
            if (selector.isItem(item)) {
                sp.setSelection(i);
                break;
            }
        }
    }
}
