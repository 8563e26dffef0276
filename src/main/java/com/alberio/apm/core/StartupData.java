/*
 * Holds startup timing. The marks must be set in order: setInitStart, setInitEnd, setCreateEnd,
 * then setLoadEnd. Each phase cost is its mark minus the previous one, and -1 means not yet
 * measured. setType publishes the startup type to WsCub.STARTUP_STATE, and setLoadEnd resets that
 * state to -1.
 */
package com.alberio.apm.core;

import android.support.annotation.NonNull;

public class StartupData implements Cloneable {

  public long time = 0;
  private int type = 0;
  private long extraTime = 0;
  private long initCost = -1;
  private long createCost = -1;
  private long loadCost = -1;
  private long totalCost = -1;

  private long initStart;
  private long initEnd;
  private long createEnd;

  public StartupData(long startTime) {
    time = startTime;
  }

  public void setType(int type) {
    this.type = type;
    WsCub.STARTUP_STATE.set(type);
  }

  public void setInitStart(long initStart) {
    this.initStart = initStart;
  }

  public void setInitEnd(long initEnd) {
    this.initCost = initEnd - initStart;
    this.initEnd = initEnd;
  }

  public void setCreateEnd(long createEnd) {
    this.createCost = createEnd - initEnd;
    this.createEnd = createEnd;
  }

  public void setLoadEnd(long loadEnd) {
    // For type 2, every phase cost is reported as 0 and only totalCost is measured.
    if (this.type == 2) {
      this.initCost = 0;
      this.createCost = 0;
      this.loadCost = 0;
    } else {
      this.loadCost = loadEnd - createEnd;
      this.createEnd = loadEnd;
    }
    // Measured from the constructor's start time, so a start of 1000 and a loadEnd of 1800 give
    // 800.
    this.totalCost = loadEnd - time;
    WsCub.STARTUP_STATE.set(-1);
  }

  @NonNull
  @Override
  public String toString() {
    return time + "\t" + type + "\t" + extraTime + "\t" + initCost + "\t" + createCost + "\t" +
        loadCost + "\t" + totalCost;
  }

  @Override
  public StartupData clone() throws CloneNotSupportedException {
    return (StartupData) super.clone();
  }
}
