/*
 * Entry point for consumers of the collected data. start runs the shared Collector and registers a
 * Cubable, then replays the actions, pages and startups already buffered to it. stop(Cubable)
 * unregisters a listener, and stop() resets tracking. The remaining setters configure the same
 * Collector singleton. Every method except setDebug returns early or returns "" while the
 * collector is disabled.
 */
package com.alberio.apm.core;

import android.content.Context;

import com.alberio.apm.core.trace.Collector;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Main interface class for apm data receive.
 */
public class WsCub {

  public static final String TAG = "WsCub";
  public static volatile boolean isDebug = false;
  /**
   * Holds -1 when no startup is in progress. StartupData.setType sets it and setLoadEnd clears it.
   */
  public static final AtomicInteger STARTUP_STATE = new AtomicInteger(-1);

  private static volatile WsCub instance;

  /**
   * Uses double-checked locking on the volatile field, so only one instance is ever created across
   * threads.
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

  public void start(Context context, Cubable cubable) {
    // Started before the disabled check, so the collector can disable itself during start.
    Collector.getInstance().start(context);
    Collector collector = Collector.getInstance();
    if (collector.disabled) {
      return;
    }
    if (cubable != null) {
      // The lock order here is listeners, then each buffer list.
      synchronized (collector.listeners) {
        // A listener that is already registered is ignored, so its buffered data is never replayed
        // twice.
        if (!collector.listeners.contains(cubable)) {
          collector.listeners.add(cubable);
          synchronized (collector.actionList) {
            for (ActionData actionData : collector.actionList) {
              try {
                // Each listener receives a clone, so changing the record it gets leaves the
                // buffered entry unchanged.
                cubable.onAction(actionData.clone());
              } catch (CloneNotSupportedException e) {
                e.printStackTrace();
              }
            }
          }
          synchronized (collector.pageList) {
            for (PageData pageData : collector.pageList) {
              try {
                cubable.onPageChange(pageData.clone());
              } catch (CloneNotSupportedException e) {
                e.printStackTrace();
              }
            }
          }
          synchronized (collector.startupList) {
            for (StartupData startupData : collector.startupList) {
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
      synchronized (collector.listeners) {
        // Removing a listener that is not registered does nothing.
        collector.listeners.remove(cubable);
      }
    }
  }

  /**
   * The current action, page and fragments are closed before the listeners are dropped, so they
   * are included. Dropping runs on the executor, after the deliveries already queued there.
   */
  public void stop() {
    final Collector collector = Collector.getInstance();
    if (collector.disabled) {
      return;
    }
    collector.resetTracking();
  }

  public String getLastActionId() {
    Collector collector = Collector.getInstance();
    if (collector.disabled) {
      return "";
    }
    return collector.currentActionId;
  }

  public void setStartTime(long startTime) {
    // A zero or negative value is ignored and the previous start time is kept. The time fields of
    // records created afterwards are measured from this value.
    if (startTime <= 0) {
      return;
    }
    Collector.getInstance().startTime = startTime;
  }

  public void setDebug(boolean debug) {
    isDebug = debug;
  }

  public void setThreadPool(ThreadPoolExecutor executor) {
    // A null executor is ignored and the current one is kept.
    if (null == executor) {
      return;
    }
    Collector.getInstance().executor = executor;
  }
}
