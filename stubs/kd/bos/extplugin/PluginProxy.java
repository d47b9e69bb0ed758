package kd.bos.extplugin;
/* Stand-in for the host platform (kd.bos): calls the plugins registered for an extension point (none: empty result). */

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<Class<?>, List<Object>> PLUGINS = new ConcurrentHashMap<>();
    private final List<T> plugins = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static <T> PluginProxy<T> create(Class<T> type, String extName) {
        PluginProxy<T> proxy = new PluginProxy<>();
        for (Object p : PLUGINS.getOrDefault(type, new ArrayList<>())) {
            proxy.plugins.add((T) p);
        }
        return proxy;
    }

    public static <T> void register(Class<T> type, T plugin) {
        PLUGINS.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T p : plugins) {
            results.add(call.apply(p));
        }
        return results;
    }
}
