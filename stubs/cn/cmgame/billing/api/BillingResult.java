/*
 * Stand-in for the China Mobile NJ billing SDK's result codes, which cannot be had here.
 */
package cn.cmgame.billing.api;

public class BillingResult {
    public static final int SUCCESS = 1;
    public static final int FAILED = 2;
    public static final int CANCELLED = 3;
    public static final int EXTRA_SENDSMS_TIMEOUT = 1001;
}
