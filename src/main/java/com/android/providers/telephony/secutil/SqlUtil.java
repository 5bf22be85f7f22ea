/*
 * Builds compound SQL selection strings and checks row ids. The two concat methods gate on
 * isNotEmpty, join the non-empty parts with stringJoin and wrap the result with addParentheses.
 */
package com.android.providers.telephony.secutil;

public class SqlUtil {

    /**
     * ("a=1", null, "b=2") gives "(a=1 OR b=2)". If the first element is null or empty, "" is
     * returned even when later elements have text.
     */
    public static String concatSelectionsOr(String... selections) {
        if (isNotEmpty(selections)) {
            return addParentheses(stringJoin(selections," OR "));
        }
        return "";
    }

    public static String concatSelectionsAnd(String... selections) {
        // ("a=1", "", "b=2") gives "(a=1 AND b=2)", under the same rule on the first element as
        // concatSelectionsOr.
        if (isNotEmpty(selections)) {
            return addParentheses(stringJoin(selections," AND "));
        }
        return "";
    }

    private static boolean isNotEmpty(String[] strings) {
        // Only the first element is checked here; later null or empty elements are skipped by
        // stringJoin.
        if(strings == null || strings.length == 0 || strings[0] == null
                || "".equals(strings[0])) {
            return false;
        }
        return true;
    }

    private static String addParentheses(String string) {
        return "(" + string + ")";
    }

    private static String stringJoin(String[] strings, String conjunction) {
        if(strings == null || strings.length == 0) {
            return "";
        }

        boolean bFirst = true;
        StringBuilder builder = new StringBuilder();
        for(String s : strings) {
            // Null and empty parts are skipped, so no doubled conjunction such as "a OR  OR b" can
            // appear.
            if(s == null || s.isEmpty()) {
                continue;
            }
            if(bFirst) {
                bFirst = false;
            } else {
                builder.append(conjunction);
            }
            builder.append(s);
        }
        return builder.toString();
    }

    public static boolean isInvalidId(long id) {
        // Zero and negative ids are invalid; isValidId returns the exact negation.
        if(id <= 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isValidId(long id) {
        return id>0;
    }
}
