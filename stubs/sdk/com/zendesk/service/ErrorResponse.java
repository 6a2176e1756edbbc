// Stand-in for the support SDK's failure description (com.zendesk.service.ErrorResponse).
package com.zendesk.service;

public class ErrorResponse {
    private final int status;
    private final String reason;
    private final String responseBody;

    public ErrorResponse(int status, String reason, String responseBody) {
        this.status = status;
        this.reason = reason;
        this.responseBody = responseBody;
    }

    /** The HTTP status, or 0 when no response came. */
    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
