package com.renronix.utils;

public class FormatUtils {
    public static String formatInt(int num){
        double base;//divisor for the chosen unit
        String suffix;//unit letter appended to the number
        if (num >= 1000000000) {
            base = 1000000000;
            suffix = "B";
        }
        else if (num >= 1000000) {
            base = 1000000;
            suffix = "M";
        }
        else if (num >= 1000) {
            base = 1000;
            suffix = "K";
        }
        else {
            base = 1;
            suffix = "";
        }

        // Example: 1500 → "1.5K"; 2000 → "2.0K" → "2K"; 999999 → "1000.0K" → "1000K". Negative
        // values keep base 1 and only lose a trailing ".0".
        String result = String.format(java.util.Locale.ROOT, "%.1f%s", num / base, suffix);

        // drop a trailing ".0" from the number
        return result.replaceAll("([0-9])\\.0+([^0-9]|$)", "$1$2");
    }
}
