package cn.uc.paysdk.config;

import android.content.Context;

/**
 * The SDK's running settings. context is the pay page while it is open, else the game's context;
 * serverUrl and userFrom come from the init Bundle.
 */
public class PayConfig {
    public static final String version = "1.0.0";
    public static Context context;
    public static String simOperator = "";
    public static String serverUrl = "";
    public static String userFrom = "";
}
