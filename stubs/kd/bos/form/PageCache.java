// Stand-in for the host platform's page cache: a map per view, and one shared app cache.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class PageCache implements IPageCache {
    private static final PageCache APP = new PageCache();
    private final Map<String, String> values = new LinkedHashMap<>();

    public static IPageCache app() {
        return APP;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }

    public void clear() {
        values.clear();
    }
}
