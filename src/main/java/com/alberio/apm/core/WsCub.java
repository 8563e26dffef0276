package com.alberio.apm.core;

import android.content.Context;

import com.alberio.apm.core.trace.Collector;
import com.alberio.apm.core.trace.EventHook;
import com.alberio.apm.core.trace.HttpTracker;
import com.alberio.apm.core.trace.PageTracker;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Main interface class for apm data receive.
 */
public class WsCub {

  public static final String TAG = "WsCub";
  public static volatile boolean isDebug = false;
  /**
   * -1 means no startup is in progress. StartupData.setType sets it, and setLoadEnd resets it.
   */
  public static final AtomicInteger STARTUP_STATE = new AtomicInteger(-1);

  private static volatile WsCub instance;

  /**
   * Double-checked locking; the field is volatile so a fully built instance is published.
   */
  public static WsCub getInstance() {
    if (instance == null) {
      synchronized (WsCub.class) {
        if (instance == null) {
          instance = new WsCub();
        }
      }
    }
    return instance;
  }

  /**
   * init runs even when the collector ends up disabled, and then nothing is registered. A new
   * listener first gets clones of every buffered action, page and startup, so it cannot alter
   * stored records. Duplicates are ignored.
   */
  public void start(Context context, Cubable cubable) {
    Collector.getInstance().init(context);
    Collector collector = Collector.getInstance();
    if (collector.disabled) {
      return;
    }
    if (cubable != null) {
      // The lock order here is cubables, then each buffer list.
      synchronized (collector.cubables) {
        if (!collector.cubables.contains(cubable)) {
          collector.cubables.add(cubable);
          synchronized (collector.actions) {
            for (ActionData actionData : collector.actions) {
              try {
                cubable.onAction(actionData.clone());
              } catch (CloneNotSupportedException e) {
                e.printStackTrace();
              }
            }
          }
          synchronized (collector.pages) {
            for (PageData pageData : collector.pages) {
              try {
                cubable.onPageChange(pageData.clone());
              } catch (CloneNotSupportedException e) {
                e.printStackTrace();
              }
            }
          }
          synchronized (collector.startups) {
            for (StartupData startupData : collector.startups) {
              try {
                cubable.onStartup(startupData.clone());
              } catch (CloneNotSupportedException e) {
                e.printStackTrace();
              }
            }
          }
        }
      }
    }
  }

  public void stop(Cubable cubable) {
    Collector collector = Collector.getInstance();
    if (collector.disabled) {
      return;
    }
    if (cubable != null) {
      synchronized (collector.cubables) {
        collector.cubables.remove(cubable);
      }
    }
  }

  /**
   * The current action and page are closed before sending so they are included. Sending runs on
   * the executor, not the caller's thread.
   */
  public void stop() {
    final Collector collector = Collector.getInstance();
    if (collector.disabled) {
      return;
    }
    EventHook.endAction();
    PageTracker.reportCurrentPage();
    HttpTracker.stopTracking();
    collector.executor.execute(new Runnable() {
      @Override
      public void run() {
        collector.sendEvents();
      }
    });
  }

  public String getLastActionId() {
    Collector collector = Collector.getInstance();
    if (collector.disabled) {
      return "";
    }
    // Returns "" while the collector is disabled.
    return collector.lastActionId;
  }

  /**
   * A start time of zero or below is ignored, and the current start stays.
   */
  public void setStartTime(long startTime) {
    if (startTime <= 0) {
      return;
    }
    Collector.getInstance().startTime = startTime;
  }

  public void setDebug(boolean debug) {
    isDebug = debug;
  }

  /**
   * Null is ignored, and the current executor stays.
   */
  public void setThreadPool(ThreadPoolExecutor executor) {
    if (null == executor) {
      return;
    }
    Collector.getInstance().executor = executor;
  }
}
