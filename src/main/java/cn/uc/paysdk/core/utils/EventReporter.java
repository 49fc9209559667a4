package cn.uc.paysdk.core.utils;

import cn.uc.paysdk.core.model.Operator;
import cn.uc.paysdk.lib.logger.Logs;

/**
 * User and pay events, written to the log.
 */
public class EventReporter {

    public static void report(String tag, String event, String params) {
        Logs.stat(tag, event, params);
    }

    /**
     * The number by which events name a pay type: its position in Operator, from 1; 0 for none.
     */
    public static int getPayTypeCode(Operator operator) {
        return operator == null ? 0 : operator.ordinal() + 1;
    }
}
