/*
 * Extracts the text inside the braces after resultStatus=. For example,
 * "resultStatus={9000};memo={}" gives "9000", and null input or no match gives "".
 */
package cn.uc.paysdk.core.pay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Alipay's result string: resultStatus={9000};memo={...};result={...}.
 */
public class PayResult {
    private static final Pattern STATUS = Pattern.compile("resultStatus=\\{([^}]*)\\}");
    public String statusCode;

    public PayResult(String result) {
        Matcher matcher = STATUS.matcher(result == null ? "" : result);
        statusCode = matcher.find() ? matcher.group(1) : "";
    }
}
