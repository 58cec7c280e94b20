// Stand-in for the host platform's extension-point proxy: no extension is registered, so the default runs.
package kd.bos.extplugin;

import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultImpl;

    private PluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultImpl);
    }

    public void callReplace(Function<T, ?> call) {
        call.apply(defaultImpl);
    }
}
