/*
 * A one-method callback that receives a single result of type T.
 */
package cn.uc.paysdk.lib.callback;

public interface Callback<T> {
    void onResult(T t);
}
