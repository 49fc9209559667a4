package cn.uc.paysdk.core.order;

import org.json.JSONObject;

/**
 * The server's answer to an order: its data, or the error that refused it.
 */
public class OrderResponse {
    private final JSONObject data;
    private final int errorCode;
    private final String errorMessage;

    public OrderResponse(JSONObject data, int errorCode, String errorMessage) {
        this.data = data;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * The order's trade id, time and pay info, or null when it was refused.
     */
    public JSONObject getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
