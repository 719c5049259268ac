/*
 * Checks e-mail addresses by syntax and length only: the regex shape, 254 characters in total, 64
 * in the local part and 63 per domain label.
 */
package de.tk.automaterial;

final class ReportSettings {
    static boolean validEmail(String value) {
        if (value == null || value.length() > 254) return false;
        if (!value.matches("[A-Za-z0-9._+%'-]+@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?")) {
            return false;
        }
        int separator = value.indexOf('@');
        String local = value.substring(0, separator);
        if (separator == 0 || separator > 64 || local.startsWith(".")
                || local.endsWith(".") || local.contains("..")) {
            return false;
        }
        String domain = value.substring(separator + 1);
        for (String label : domain.split("\\.")) {
            if (label.length() > 63) return false;
        }
        return true;
    }
}
