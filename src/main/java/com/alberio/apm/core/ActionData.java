/*
 * Builds one record of a user interaction. The constructor works out which view was acted on. That
 * view comes from a menu item, a dialog button, a pager or a plain view. If none of those yields
 * one, it takes the first view found under the collector's last touch position. setOtherProperty
 * then fills the component, id and type from that view, the host and the current activity. Errors
 * during initialisation are logged instead of thrown, so a partly filled record can still be
 * built. toString writes the fields as a JSON-like array.
 */
package com.alberio.apm.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.alberio.apm.core.crypto.ViewInspector;
import com.alberio.apm.core.trace.Collector;
import com.alberio.apm.core.trace.Logger;
import com.alberio.apm.core.trace.PageTracker;
import com.alberio.apm.core.trace.TouchViewFinder;

import java.util.Iterator;
import java.util.UUID;

public class ActionData implements Cloneable {
  public String component = "";
  public String id = "";
  public String func = "";
  public String text = "";
  public String type = "";
  public int time;
  public long timestamp;
  public long actionConsuming;
  public String actionId;

  public ActionData(Object host, Object object, String type, String func, long timestamp,
                    Object extras) {
    this.type = type;
    // If init throws partway, the fields it had not reached keep their "" or zero defaults.
    try {
      init(host, object, func, timestamp, extras);
    } catch (Throwable e) {
      Logger.warnWithThrowable("ActionData init error: ", e);
    }
  }

  void init(Object host, Object object, String func, long timestamp, Object extras) {
    actionId = UUID.randomUUID().toString().toUpperCase();
    // Gap from the collector start time, divided by 1000 and truncated to an int. A gap of 5500
    // gives 5, and a timestamp before the start clamps to 0.
    time = (int) (Math.max(timestamp - Collector.getInstance().startTime, 0) / 1000);
    this.timestamp = timestamp;
    this.func = func;

    View view = null;
    Activity activity = PageTracker.getCurrentActivity();
    Resources resources = null;
    if (null != activity) {
      resources = activity.getResources();
    }

    if (object instanceof MenuItem) {
      view = ViewInspector.findMenuItemView((MenuItem) object);
      CharSequence title = ((MenuItem) object).getTitle();
      if (!TextUtils.isEmpty(title)) {
        text = title.toString();
      }
      // The id is set here so that setOtherProperty keeps it, since that method only fills id when
      // it is empty.
      id = getIdOrName(((MenuItem) object).getItemId(), resources);
    } else if (object instanceof DialogInterface) {
      // extras is cast to Integer here and in the pager branch. A value of another type throws
      // ClassCastException, which the constructor catches and logs.
      view = ViewInspector.getDialogButton((DialogInterface) object, (Integer) extras);
      text = ViewInspector.getViewText(view);
    } else if (ViewInspector.viewPagerClass.isInstance(object)) {
      view = (View) object;
      text = ViewInspector.getPageTitle(object, (Integer) extras);
    } else if (object instanceof View) {
      view = (View) object;
      text = ViewInspector.getViewText(view);
    }

    if (null == view) {
      // Fall back to the first view found at the last recorded position.
      View perPosView = null;
      Collector collector = Collector.getInstance();
      // When the collector is disabled, no position lookup happens and view stays null.
      if (!collector.disabled) {
        Logger.debug("tryGetViewFromPerPos");
        Collector.TouchPosition position = collector.getTouchPosition();
        Activity currentActivity = PageTracker.getCurrentActivity();
        if (position != null && currentActivity != null) {
          Iterator iterator = TouchViewFinder.findViewsAt(
              (ViewGroup) currentActivity.getWindow().getDecorView(), position).iterator();
          // Takes the first non-null view in the order findViewsAt returns them.
          while (iterator.hasNext()) {
            View candidate = (View) iterator.next();
            if (candidate != null) {
              Logger.debug("tryGetViewFromPerPos Success." + candidate.toString());
              perPosView = candidate;
              break;
            }
          }
        }
      }
      view = perPosView;
    }
    // view may still be null here; setOtherProperty then names the component after the fragment or
    // activity class.
    setOtherProperty(view, host, object, resources);
  }

  /**
   * Picks the activity in this order: the host if it is one, then the view's own activity, then
   * the current page activity. The component becomes the view name plus "#" and the activity
   * title, so a title "Home" gives "<viewName>#Home".
   */
  private void setOtherProperty(View view, final Object host, Object object, Resources resources) {
    Activity activity = null;
    if (host instanceof Activity) {
      activity = (Activity) host;
    }

    String activityTitle = "";
    if (null != view) {
      // Only fills id when the MenuItem branch did not already set it.
      if (TextUtils.isEmpty(id)) {
        id = getIdOrName(view.getId(), resources);
      }
      if (null == activity) {
        activity = ViewInspector.findActivity(view);
        if (activity == null) {
          activity = PageTracker.getCurrentActivity();
        }
      }

      if (null != activity) {
        activityTitle = ViewInspector.getActivityTitle(activity);
        component = ViewInspector.getViewName(view, activity);
        if (!TextUtils.isEmpty(activityTitle)) {
          component += "#" + activityTitle;
        }
      }
    } else {
      if (null == activity) {
        activity = PageTracker.getCurrentActivity();
      }
      if (null != activity) {
        // A fragment host names the component after the fragment class; any other host uses the
        // activity class.
        if (ViewInspector.isAndroidxFragment(host) || ViewInspector.isSupportFragment(host)) {
          component = host.getClass().getName();
        } else {
          component = activity.getClass().getName();
        }
        activityTitle = ViewInspector.getActivityTitle(activity);
        if (!TextUtils.isEmpty(activityTitle)) {
          component += "#" + activityTitle;
        }
      }
    }

    // A type passed to the constructor is kept. An empty one becomes the acted-on object's class
    // name, and a null object leaves it empty.
    if (TextUtils.isEmpty(type) && null != object) {
      type = object.getClass().getName();
    }
  }

  /**
   * Returns the resource entry name for the id, or the id in decimal when the lookup fails or
   * gives nothing. For example, an id of -1 or null resources gives "-1".
   */
  private String getIdOrName(int id, Resources resources) {
    String key = null;
    try {
      key = resources.getResourceEntryName(id);
    } catch (Throwable throwable) {
      // ignored
    }
    if (TextUtils.isEmpty(key)) {
      key = String.valueOf(id);
    }
    return key;
  }

  /**
   * Returns true only when that class can be loaded and the object is an instance of it; if the
   * class is absent, it returns false.
   */
  static boolean instanceOfActionBarSherlockMenuItem(Object object) {
    try {
      return Class.forName("com.actionbarsherlock.view.MenuItem").isInstance(object);
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  @NonNull
  @Override
  public String toString() {
    // String fields are escaped, so a text of a"b is written as a\"b. actionId is written without
    // escaping.
    return "[\"" + escape(component) + "\",\"" + escape(id) + "\",\"" + escape(func) + "\",\"" +
        escape(text) + "\",\"" + escape(type) + "\"," +
        time + "," + actionConsuming + ",\"" + actionId + "\"," + timestamp + "]";
  }

  private static String escape(String value) {
    // String.valueOf turns null into "null". Backslashes are escaped first so that the backslashes
    // added for quotes are not doubled.
    return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
  }

  @Override
  public ActionData clone() throws CloneNotSupportedException {
    // The copy is shallow, but every field is a String or a primitive, so reassigning a field on
    // the clone leaves the original unchanged.
    return (ActionData) super.clone();
  }
}
