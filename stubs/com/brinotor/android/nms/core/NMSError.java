// Stand-in for the chart SDK's NMSError (com.brinotor.android.nms.core), outside code that is not available.
package com.brinotor.android.nms.core;

public class NMSError {
    private final int errorCode;
    private final String errorDescription;
    private final String errorFailureReason;
    private final String errorRecoverySuggestion;

    public NMSError(int errorCode, String errorDescription, String errorFailureReason, String errorRecoverySuggestion) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.errorFailureReason = errorFailureReason;
        this.errorRecoverySuggestion = errorRecoverySuggestion;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getErrorFailureReason() {
        return errorFailureReason;
    }

    public String getErrorRecoverySuggestion() {
        return errorRecoverySuggestion;
    }
}
