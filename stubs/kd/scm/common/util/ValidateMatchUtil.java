// Stand-in for the vendor's ValidateMatchUtil: text format checks for imported values.
package kd.scm.common.util;

import java.util.regex.Pattern;

public class ValidateMatchUtil {
    private static final Pattern DOUBLE = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");

    public static boolean isDouble(String text) {
        return text != null && DOUBLE.matcher(text.trim()).matches();
    }
}
