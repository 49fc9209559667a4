/*
 * A mutable holder for one paid order: status, type, data, trade id and the game's reply, each set
 * through a plain setter. The message stays null until the game calls setMessage.
 */
package cn.uc.paysdk.face.commons;

/**
 * A paid order handed to the game. The game answers with setMessage: "00" delivered, "01" not.
 */
public class Response {
    private int status;
    private int type;
    /**
     * The tests read this as JSON text with keys such as CP_ORDER_ID and ORDER_STATUS.
     */
    private String data;
    private String tradeId;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    public void setType(int type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTradeId() {
        return tradeId;
    }

    public void setTradeId(String tradeId) {
        this.tradeId = tradeId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
