/*
 * Holds the player's launch preferences as public fields with built-in defaults, loaded from and
 * saved to settings.json in the data folder. load overlays whatever keys the file has onto the
 * defaults, and save writes every field back as one JSON object; callers change fields directly
 * and then call save.
 */
package dalvonix.launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import dalvonix.launcher.util.Json;
import dalvonix.launcher.util.Log;

/** Настройки игрока, хранятся в settings.json в папке данных. */
public final class Settings {
    public enum AfterLaunch { HIDE, CLOSE }

    public int ramMb = 4096;
    public int width = 1280;
    public int height = 720;
    public boolean fullscreen;
    public boolean autoConnect = true;
    public AfterLaunch afterLaunch = AfterLaunch.HIDE;
    public boolean animations = true;

    private final Path file;

    private Settings(Path file) {
        this.file = file;
    }

    /** Defaults for a missing or unreadable file, and for each missing key. */
    public static Settings load(Path dataDir) {
        Settings s = new Settings(dataDir.resolve("settings.json"));
        try {
            // No file yet is the normal first-run case: defaults are kept and nothing is logged.
            if (Files.isRegularFile(s.file)) {
                Map<String, Object> m = Json.parseObject(new String(Files.readAllBytes(s.file), StandardCharsets.UTF_8));
                s.ramMb = (int) Json.num(m, "ramMb", s.ramMb);
                s.width = (int) Json.num(m, "width", s.width);
                s.height = (int) Json.num(m, "height", s.height);
                s.fullscreen = Json.bool(m, "fullscreen", s.fullscreen);
                s.autoConnect = Json.bool(m, "autoConnect", s.autoConnect);
                // Only the exact string CLOSE selects CLOSE; any other value, including a missing
                // key or different case, falls back to HIDE.
                s.afterLaunch = "CLOSE".equals(Json.str(m, "afterLaunch", "")) ? AfterLaunch.CLOSE : AfterLaunch.HIDE;
                s.animations = Json.bool(m, "animations", s.animations);
            }
        } catch (Exception e) {
            Log.error("Настройки не прочитаны, взяты стандартные", e);
        }
        return s;
    }

    public void save() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ramMb", ramMb);
        m.put("width", width);
        m.put("height", height);
        m.put("fullscreen", fullscreen);
        m.put("autoConnect", autoConnect);
        m.put("afterLaunch", afterLaunch);
        m.put("animations", animations);
        try {
            // Creates the data folder on first save; any write failure is only logged, so callers
            // never see it.
            Files.createDirectories(file.getParent());
            Files.write(file, Json.write(m).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.error("Настройки не сохранены", e);
        }
    }
}
