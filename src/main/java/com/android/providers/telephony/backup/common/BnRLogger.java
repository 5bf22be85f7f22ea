/*
 * Formats backup and restore messages into one padded line and writes them through
 * Logger.printFileLogger under the tag "TP/BnR". Callers pick a category key and, optionally, a
 * sub category. The contents are usually built with the LoggerMsg string builders.
 */
package com.android.providers.telephony.backup.common;

import android.text.TextUtils;

import com.android.providers.telephony.Logger;

public class BnRLogger {

    /**
     * Logs with no sub category, so the column holds only the mapped category label.
     */
    public static void printBnRFileLogger(String category, String contents) {
        printBnRFileLogger(category, "", contents);
    }

    /**
     * Logging method for BnR
     * The category column (category and optional sub category) is padded to 10 characters,
     * followed by the contents.
     * @param category is the value for category to log "category" column
     * @param subCategory is the value for sub category to log "sub category" column
     * @param contents is the value for contents column
     */
    public static void printBnRFileLogger(String category, String subCategory, String contents) {
        StringBuilder categoryColumn = new StringBuilder();
        // Maps the three known category keys to short labels. Any other value, null included, adds
        // no label, so the column may be empty or start with "/".
        if ("db_replacing".equals(category)) {
            categoryColumn.append("DB_REPLACE");
        } else if ("file_parsing".equals(category)) {
            categoryColumn.append("FILE");
        } else if ("bnr_delta".equals(category)) {
            categoryColumn.append("DELTA");
        }

        // The sub category follows a slash, e.g. "bnr_delta" with "sms" gives "DELTA/sms".
        if (!TextUtils.isEmpty(subCategory)) {
            categoryColumn.append("/");
            categoryColumn.append(subCategory);
        }

        // %-10s pads to at least 10 characters but never truncates. So "DELTA/sms" gains one space
        // before the separating space and the contents, while a longer column simply pushes the
        // contents to the right.
        Logger.printFileLogger("TP/BnR", String.format("%-10s %s", categoryColumn.toString(), contents));
    }

    /**
     * Builders of the contents strings passed to printBnRFileLogger. The count variants append the
     * number after a colon, e.g. getRestoreCount(7) gives "restore count : 7".
     */
    public static class LoggerMsg {

        public static String getBackupCount(int count) {
            StringBuilder message = new StringBuilder();
            message.append("backup count : ");
            message.append(count);
            return message.toString();
        }

        /**
         * A non-empty type is appended after the space, e.g. "sms" gives "restore start sms". Null
         * or empty gives "restore start" with no trailing space.
         */
        public static String getRestoreStart(String type) {
            StringBuilder message = new StringBuilder();
            message.append("restore start ");
            if (!TextUtils.isEmpty(type)) {
                message.append(type);
                return message.toString();
            }

            return "restore start";
        }

        public static String getRestoreCount(int count) {
            StringBuilder message = new StringBuilder();
            message.append("restore count : ");
            message.append(count);
            return message.toString();
        }

        public static String getAllRestoreFinished(int count) {
            StringBuilder message = new StringBuilder();
            message.append("all restore finished count : ");
            message.append(count);
            return message.toString();
        }

        public static String getAllBackupFinished() {
            return "all backup finished";
        }

        public static String getBackupFinished() {
            return "backup finished";
        }

        public static String getBackupStart() {
            return "backup start";
        }

        public static String getRestoreFinished() {
            return "restore finished";
        }

        public static String getRestoreTempDatabase() {
            return "restore temp database";
        }
    }
}
