/*
 * Copies the three entries of a payment result map into fields. toString joins them in the form
 * resultStatus={...};memo={...};result={...}.
 */
package com.ralmerex.chotel.util;

import java.util.Map;

/**
 * The result map that Alipay's PayTask returns: resultStatus ("9000" paid, "8000" being
 * confirmed, else failed), result and memo.
 */
public class AlipayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public AlipayResult(Map<String, String> rawResult) {
        // A null map leaves all three fields null, and toString then shows each of them as null.
        if (rawResult == null) {
            return;
        }
        // A missing key also gives null.
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
