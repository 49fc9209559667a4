package cn.uc.paysdk.lib.config;

/**
 * The pay mode from the init Bundle: "SELF" lets operator payments go through the operators'
 * SDKs.
 */
public class SdkSettings {
    public static String payMode = "";
}
