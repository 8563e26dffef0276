/*
 * Hit-tests a view tree against a recorded touch point and returns candidate views depth-first,
 * parents before children. Descent stops at the first visible view containing the point that is
 * clickable, a SeekBar or a RatingBar. An AdapterView is added and also searched, so both the list
 * and the item under the finger appear. A caught exception leaves whatever was collected so far.
 */
package com.alberio.apm.core.trace;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.SeekBar;

import java.util.ArrayList;

public final class TouchViewFinder {
    private static void collectChildViews(ViewGroup root, Collector.TouchPosition position, ArrayList<View> arrayList) {
        try {
            int childCount = root.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View childView = root.getChildAt(i);
                ArrayList<View> childViews = findViewsAt(childView, position);
                if (!childViews.isEmpty()) {
                    arrayList.addAll(childViews);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public static ArrayList<View> findViewsAt(View root, Collector.TouchPosition position) {
        ArrayList<View> arrayList = new ArrayList<>();
        try {
            if (isVisible(root)) {
                if (containsPoint(root, position)) {
                    if (root instanceof AdapterView) {
                        // ListView GridView Spinner Gallery
                        arrayList.add(root);
                        collectChildViews((ViewGroup) root, position, arrayList);
                    } else {
                        // A clickable ViewGroup is returned on its own; its children are not
                        // examined.
                        if ((root.isClickable()) || (root instanceof SeekBar) || (root instanceof RatingBar)) {
                            // SeekBar, RatingBar要重点处理
                            arrayList.add(root);
                        } else if (root instanceof ViewGroup) {
                            collectChildViews((ViewGroup) root, position, arrayList);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    private static boolean containsPoint(View view, Collector.TouchPosition position) {
        float x = position.x;
        float y = position.y;
        Rect rect = new Rect();
        // The global visible rect is in window-root coordinates. The point is truncated to int, so
        // x 10.9 becomes 10, and Rect.contains excludes the right and bottom edges.
        view.getGlobalVisibleRect(rect);
        return rect.contains((int) x, (int) y);
    }
}
