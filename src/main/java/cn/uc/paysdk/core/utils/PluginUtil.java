package cn.uc.paysdk.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.uc.paysdk.lib.config.ConfigStore;

public class PluginUtil {
    /** The package of the WeChat pay plugin, which opens the pay info of a WeChat order. */
    public static final String WECHAT_PLUGIN_PACKAGE = "cn.uc.paysdk.plugin.wechat";

    /**
     * True when the server's config shows WeChat in its own view on the pay page.
     */
    public static boolean useWeChatView() {
        return ConfigStore.config.optBoolean("wechat_view");
    }

    public static boolean hasWeChatPlugin(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PLUGIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
