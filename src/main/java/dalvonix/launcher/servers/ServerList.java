/*
 * Turns the configuration's server objects into ServerEntry values for the showcase, keeping the
 * configured order.
 */
package dalvonix.launcher.servers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.util.Log;

/** Серверы витрины из конфигурации; неверная запись пропускается. */
public final class ServerList {
    private ServerList() {}

    public static List<ServerEntry> from(LauncherConfig config) {
        List<ServerEntry> out = new ArrayList<>();
        for (Map<String, Object> o : config.servers) {
            try {
                out.add(ServerEntry.fromJson(o));
            } catch (RuntimeException e) {
                Log.error("Сервер пропущен", e);
            }
        }
        return out;
    }
}
