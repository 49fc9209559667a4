package cn.uc.paysdk.config;

/**
 * The game's channel and SMS channel id, from the init Bundle.
 */
public class PaySdkConfig {
    public static String channel = "";
    public static String smsChannelId = "";
}
