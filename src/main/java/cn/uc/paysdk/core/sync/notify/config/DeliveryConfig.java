package cn.uc.paysdk.core.sync.notify.config;

import cn.uc.paysdk.lib.config.ConfigStore;

/**
 * How SMS payments are delivered: "2" waits for the first SMS's delivery report.
 */
public class DeliveryConfig {

    public static String getDeliveryMethod() {
        return ConfigStore.config.optString("delivery_method", "1");
    }
}
