/*
 * An immutable error for the game's listener: a message and a numeric code fixed at construction.
 */
package cn.uc.paysdk.face.commons;

public class SDKError {
    private final String message;
    private final int code;

    public SDKError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
