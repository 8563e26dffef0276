/*
 * Low-level report queue persisted under "REPORT_List", which attempts one send on every fifth
 * update.
 */
package com.alberio.muf.report;

import android.content.Context;

import com.alberio.muf.Utils;
import com.alberio.muf.auth.MufEngine;
import com.alberio.muf.exception.KitNotRegisterException;
import com.alberio.muf.exception.ParameterException;
import com.alberio.muf.logging.MUFLog2;

import java.util.ArrayList;

/**
 * ReportQueue
 * <p> low level report queue, persisted under REPORT_List.
 * </p>
 */
public class ReportQueue extends ReportSender {

    public ReportQueue() {
        // With 5, a failing item is re-queued after failures 1 to 4. On the fifth failure its
        // count reaches 5, so its file is queued for deletion and the kit is notified.
        maxRetries = 5;
        sendInterval = 5;
        try {
            queue = Utils.requireNonNull(MufEngine.getUserData()).getReportList();
        } catch (NullPointerException e) {
            MUFLog2.logErrorStackTrace(e);
            queue = new ArrayList<>();
        }
    }

    @Override
    void save() {
        synchronized (this) {
            try {
                Utils.requireNonNull(MufEngine.getUserData()).saveList("REPORT_List", queue);
            } catch (NullPointerException e) {
                MUFLog2.logErrorStackTrace(e);
            }
        }
    }

    @Override
    protected void sendReport(Context context, ReportItem details) throws ParameterException, KitNotRegisterException {
        super.sendReport(context, details);
        // Logged after super.sendReport returns, unlike the high-level queue, which logs first.
        MUFLog2.logDebug("MUF.Report", "low onReport " + details.filePath);
    }
}
