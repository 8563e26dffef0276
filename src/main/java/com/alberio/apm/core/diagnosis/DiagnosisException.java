/*
 * IOException subtype that tags a diagnosis failure as client-side, network-side or untyped, so it
 * can travel through DiagnosisCallback.onFailure. The public constructor wraps a message and a
 * cause with TYPE_NONE. The two factories wrap only a cause and set the matching type.
 */
package com.alberio.apm.core.diagnosis;

import java.io.IOException;

public final class DiagnosisException extends IOException {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_CLIENT = 1;
    public static final int TYPE_NETWORK = 2;
    public int type;

    public DiagnosisException(String detailMessage, Exception innerException) {
        super(detailMessage, innerException);
        this.type = TYPE_NONE;
    }

    public static DiagnosisException ofNetworkError(Exception exception) {
        return new DiagnosisException(exception, TYPE_NETWORK);
    }

    public static DiagnosisException ofClientError(Exception exception) {
        return new DiagnosisException(exception, TYPE_CLIENT);
    }

    private int getType() {
        return type;
    }

    private DiagnosisException(Exception cause, int type) {
        super(cause);
        this.type = type;
    }
}
