/*
 * Records one page transition. time holds whole seconds since the collector start, clamped at
 * zero, and the time cost is clamped to be non-negative. toString writes the fields as a bracketed
 * array.
 */
package com.alberio.apm.core;

import android.support.annotation.NonNull;

import com.alberio.apm.core.trace.Collector;

public class PageData implements Cloneable {
  public String subComponent = "";
  public String activity = "";
  public String preActivity = "";
  public long   time = 0;
  public long   timestamp;
  public long   timeCost = 0;
  public long   perStayTime = 0;

  public PageData(String component, String activity, String preActivity, long timestamp,
                  long timeCost) {
    this.subComponent = component;
    this.activity = activity;
    this.preActivity = preActivity;
    // A timestamp 2999 after the start gives 2, and one before the start gives 0.
    this.time = Math.max(timestamp - Collector.getInstance().startTime, 0) / 1000;
    this.timestamp = timestamp;
    // A negative cost is stored as 0.
    this.timeCost = Math.max(timeCost, 0);
  }

  @NonNull
  @Override
  public String toString() {
    return "[\"" + subComponent + "\",\"" + activity + "\",\"" + preActivity + "\"," + time + "," +
        timeCost + "," + perStayTime + "," + timestamp + "]";
  }

  @Override
  public PageData clone() throws CloneNotSupportedException {
    return (PageData) super.clone();
  }
}
