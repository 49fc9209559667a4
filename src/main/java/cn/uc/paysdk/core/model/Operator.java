package cn.uc.paysdk.core.model;

/**
 * The pay types of the server's config. An operator's code is also what PayService.getSimOperator
 * returns for its SIM, and the start of its channels' names.
 */
public enum Operator {
    ALIPAY_207("207"),
    ALIPAY_BANK("208"),
    WECHAT("401"),
    NOW_WECHAT_SDK("402"),
    OPERATOR_CHINA_MOBILE("CM"),
    OPERATOR_CHINA_UNICOM("CU"),
    OPERATOR_CHINA_TELECOM("CT");

    private final String code;

    Operator(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the pay type of this code, or null for an unknown one.
     */
    public static Operator fromCode(String code) {
        for (Operator operator : values()) {
            if (operator.code.equals(code)) {
                return operator;
            }
        }
        return null;
    }
}
