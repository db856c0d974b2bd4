// Stand-in for Minecraft's net.minecraft.locale.Language: the English texts of the game and of
// every loaded mod, read from each one's assets/<id>/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.neoforged.fml.ModList;

public final class Language {
    private static Map<String, String> texts;

    private Language() {
    }

    /** The text of the key, or the given default when no language file has it. */
    public static synchronized String get(String key, String otherwise) {
        if (texts == null) {
            texts = new HashMap<>();
            for (String id : ModList.get().ids()) {
                try (InputStream in = Language.class.getClassLoader().getResourceAsStream("assets/" + id + "/lang/en_us.json")) {
                    if (in != null) texts.putAll(new Gson().<Map<String, String>>fromJson(
                            new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() { }.getType()));
                } catch (Exception e) {
                    // An unreadable language file leaves its keys untranslated, as in the game.
                }
            }
        }
        return texts.getOrDefault(key, otherwise);
    }
}
