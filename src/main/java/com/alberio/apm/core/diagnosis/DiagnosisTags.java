/*
 * Log tag that the diagnosis manager and utilities pass to ApmLog.
 */
package com.alberio.apm.core.diagnosis;

public final class DiagnosisTags {

    public static final String TAG = "[WSDIAGNOSIS]";
}
