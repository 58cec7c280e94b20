// Stand-in for the host platform's ResManager: returns the given text; callers fill in placeholders.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * The resId is ignored and the text comes back as given, whereas the host looks the text up by
     * resId for the current language.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
