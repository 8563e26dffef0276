package com.alberio.apm.core.crypto;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alberio.apm.core.trace.PageTracker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads names, texts and owners of the views, dialogs, menu items, pagers and fragments that user
 * actions and pages are recorded on. ViewPager and Fragment come from the app's androidx or support
 * library, so they are looked up by name.
 */
public final class ViewInspector {
    /**
     * The app's ViewPager class, androidx first. Without either library it is Void, of which no
     * object is an instance, so isInstance checks stay false and the field is never null.
     */
    public static final Class<?> viewPagerClass = findViewPagerClass();
    private static final Class<?> androidxFragmentClass = Reflect.findClass(new String[]{"androidx.fragment.app.Fragment"});
    private static final Class<?> supportFragmentClass = Reflect.findClass(new String[]{"android.support.v4.app.Fragment"});

    private static Class<?> findViewPagerClass() {
        Class<?> cls = Reflect.findClass(new String[]{"androidx.viewpager.widget.ViewPager", "android.support.v4.view.ViewPager"});
        return cls != null ? cls : Void.class;
    }

    /**
     * The item's action view, else the menu view in the current activity's window that shows
     * this item (its getItemData() returns it). Null when neither is found.
     */
    public static View findMenuItemView(MenuItem item) {
        if (item == null) {
            return null;
        }
        View actionView = item.getActionView();
        if (actionView != null) {
            return actionView;
        }
        Activity activity = PageTracker.getCurrentActivity();
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        for (View view : getDescendants(activity.getWindow().getDecorView())) {
            try {
                Method method = view.getClass().getMethod("getItemData");
                if (method.invoke(view) == item) {
                    return view;
                }
            } catch (Exception ignored) {
                // not a menu item view
            }
        }
        return null;
    }

    /**
     * For a button index (BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL, all below 0) the
     * AlertDialog's button; for a list index (0 or more) the visible row of its list. Null for
     * other dialogs or a row scrolled out of view.
     */
    public static View getDialogButton(DialogInterface dialog, int which) {
        if (dialog == null) {
            return null;
        }
        try {
            if (which < 0) {
                return (View) Reflect.invokeMethod(dialog, "getButton", new Object[]{which}, int.class);
            }
            AdapterView<?> listView = (AdapterView<?>) Reflect.invokeMethod(dialog, "getListView", new Object[0]);
            if (listView == null) {
                return null;
            }
            return listView.getChildAt(which - listView.getFirstVisiblePosition());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A TextView's text, else the content description, else the first non-empty text found in a
     * ViewGroup's children, depth first. "" when there is none.
     */
    public static String getViewText(View view) {
        if (view == null) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (!TextUtils.isEmpty(text)) {
                return text.toString();
            }
        }
        CharSequence description = view.getContentDescription();
        if (!TextUtils.isEmpty(description)) {
            return description.toString();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = getViewText(group.getChildAt(i));
                if (!TextUtils.isEmpty(text)) {
                    return text;
                }
            }
        }
        return "";
    }

    /**
     * The pager adapter's title for the page at position; "" when the pager has no adapter or no
     * title.
     */
    public static String getPageTitle(Object viewPager, int position) {
        try {
            Object adapter = Reflect.invokeMethod(viewPager, "getAdapter", new Object[0]);
            if (adapter == null) {
                return "";
            }
            Object title = Reflect.invokeMethod(adapter, "getPageTitle", new Object[]{position}, int.class);
            return title == null ? "" : title.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Unwraps the view's context until an Activity is found; null when the view is not in one.
     */
    public static Activity findActivity(View view) {
        if (view == null) {
            return null;
        }
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The activity's title; "" for a null activity or an empty title.
     */
    public static String getActivityTitle(Activity activity) {
        if (activity == null) {
            return "";
        }
        CharSequence title = activity.getTitle();
        return TextUtils.isEmpty(title) ? "" : title.toString();
    }

    /**
     * The activity class followed by the view's path from its window root, each step the simple
     * class name and the index in its parent, e.g. "com.example.MainActivity/LinearLayout[0]/Button[1]".
     */
    public static String getViewName(View view, Activity activity) {
        StringBuilder path = new StringBuilder();
        View current = view;
        while (current != null) {
            ViewParent parent = current.getParent();
            if (!(parent instanceof ViewGroup)) {
                break;
            }
            path.insert(0, "/" + current.getClass().getSimpleName() + "[" + ((ViewGroup) parent).indexOfChild(current) + "]");
            current = (View) parent;
        }
        String owner = activity == null ? "" : activity.getClass().getName();
        return owner + path;
    }

    public static boolean isAndroidxFragment(Object object) {
        return androidxFragmentClass != null && androidxFragmentClass.isInstance(object);
    }

    public static boolean isSupportFragment(Object object) {
        return supportFragmentClass != null && supportFragmentClass.isInstance(object);
    }

    /**
     * Every view below root, breadth first; root itself is not included.
     */
    public static List<View> getDescendants(View root) {
        List<View> views = new ArrayList<>();
        if (!(root instanceof ViewGroup)) {
            return views;
        }
        List<ViewGroup> groups = new ArrayList<>();
        groups.add((ViewGroup) root);
        for (int g = 0; g < groups.size(); g++) {
            ViewGroup group = groups.get(g);
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                views.add(child);
                if (child instanceof ViewGroup) {
                    groups.add((ViewGroup) child);
                }
            }
        }
        return views;
    }

    /**
     * Whether the pager is the callback's object itself or has it registered as a page change
     * listener.
     */
    public static boolean matches(View pager, Object callback) {
        if (pager == null || callback == null) {
            return false;
        }
        if (pager == callback) {
            return true;
        }
        if (callback == Reflect.readField(viewPagerClass, pager, "mOnPageChangeListener")) {
            return true;
        }
        List<?> listeners = Reflect.readField(viewPagerClass, pager, "mOnPageChangeListeners");
        return listeners != null && listeners.contains(callback);
    }
}
