// Stand-in for Minecraft's I18n (not the game's code): texts from the mod's en_us.json, formatted
// with the caller's arguments as String.format does; an unknown key reads as itself, and a text
// its arguments don't fit reads "Format error: " and the text, as in the game.
package net.minecraft.client.resources.language;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public final class I18n {
    private static final Map<String, String> TEXTS = load();

    private I18n() {}

    private static Map<String, String> load() {
        try (InputStream in = I18n.class.getResourceAsStream("/assets/blockfinder/lang/en_us.json")) {
            if (in == null) return new HashMap<>();
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType());
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    public static String m_118938_(String key, Object... args) {
        String text = TEXTS.get(key);
        if (text == null) return key;
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + text;
        }
    }

    public static boolean m_118936_(String key) { return TEXTS.containsKey(key); }
}
