package cn.uc.paysdk.core.model;

/**
 * An order's final state as the game answered it, stored in OrderDb and synced to the server.
 */
public enum OrderState {
    SUCCESSFUL("00"),
    FAILURE("01");

    private final String code;

    OrderState(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
