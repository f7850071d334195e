/*
 * Formats doubles with exactly two decimals, using DecimalFormat's default HALF_EVEN rounding and
 * the default locale's decimal separator. The percent form multiplies by 100 first.
 */
package com.jalrevex.utils;

import java.text.DecimalFormat;

/**
 * 数字格式化。
 */
public class NumberFormatUtil {

    //金额，保留两位小数，如 12.50
    public static String getDoubleStr(double number) {
        return new DecimalFormat("0.00").format(number);
    }

    //0~1 的比例转成百分数，如 0.37 -> 37.00%
    public static String getDoubleStrPercent(double number) {
        return new DecimalFormat("0.00").format(number * 100) + "%";
    }
}
