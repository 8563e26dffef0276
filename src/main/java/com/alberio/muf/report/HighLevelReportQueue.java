/*
 * Queue for high-priority reports, loaded from and saved to the user data list "HIGH_REPORT_List".
 * It reuses the ReportSender send cycle, with a send attempt on every fifth update and no retry
 * limit, and logs the file path before each upload.
 */
package com.alberio.muf.report;

import android.content.Context;

import com.alberio.muf.Utils;
import com.alberio.muf.auth.MufEngine;
import com.alberio.muf.exception.KitNotRegisterException;
import com.alberio.muf.exception.ParameterException;
import com.alberio.muf.logging.MUFLog2;

import java.util.ArrayList;

import org.json.JSONObject;

public class HighLevelReportQueue extends ReportSender {

    public HighLevelReportQueue() {
        // Zero makes handleFailure put a failed item back at the end of the queue every time
        // instead of dropping it.
        maxRetries = 0;
        sendInterval = 5;
        try {
            queue = Utils.requireNonNull(MufEngine.getUserData()).getHighReportList();
        } catch (NullPointerException e) {
            MUFLog2.logErrorStackTrace(e);
            queue = new ArrayList<>();
        }
    }

    @Override
    void save() {
        synchronized (this) {
            try {
                // Holds this object's monitor, the same one update and dequeue use, so the list is
                // not changed while it is written.
                Utils.requireNonNull(MufEngine.getUserData()).saveList("HIGH_REPORT_List", queue);
            } catch (NullPointerException e) {
                MUFLog2.logErrorStackTrace(e);
            }
        }
    }

    @Override
    protected void sendReport(Context context, ReportItem details) throws ParameterException, KitNotRegisterException {
        MUFLog2.logDebug("MUF.Report", "high onReport " + details.filePath);

        super.sendReport(context, details);
    }

    private void retrySend() {
        try {
            trySendNext();
        } catch (Exception e) {
            // Clearing the flag lets a later update start a new send; otherwise a failed attempt
            // would leave sending true and block the queue.
            e.printStackTrace();
            sending = false;
        }
    }

    @Override
    public boolean addReportFile(String url, String filePath, boolean ignoreFile, JSONObject data, String kitName, String kitClass) {
        boolean res = super.addReportFile(url, filePath, ignoreFile, data, kitName, kitClass);

        if (res && "muf-crash".equals(data.optString("type"))) {
        }
        return res;
    }
}
