package cn.uc.paysdk.face.commons;

/**
 * Implemented by the game: the results of its payments.
 */
public interface SDKCallbackListener {
    void onSuccessful(int status, Response response);

    void onErrorResponse(SDKError error);
}
