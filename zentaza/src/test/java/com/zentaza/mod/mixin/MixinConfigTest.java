/*
 * Checks that the NeoForge mod metadata names the mixin JSON config, and that this config agrees
 * with the mixin sources. It parses the TOML, matches the first mod's id against the @Mod
 * annotation, then reads the config that the first mixins entry names. It walks the mixin source
 * tree and keeps the files containing "@Mixin(". The common and client entries must together equal
 * that set, with no repeats. Each entry must load, and common ones must not mention client
 * packages.
 */
package com.zentaza.mod.mixin;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentaza.mod.neoforge.ZentaZaForge;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.neoforged.fml.common.Mod;

import org.junit.jupiter.api.Test;

/** The mod metadata names the mixin config, and the config lists every mixin class once, built and
 *  loadable, on the side its target lives. */
class MixinConfigTest {
    /**
     * A relative path, resolved against the working directory, so the test expects to run from the
     * module root.
     */
    private static final Path SOURCES = Path.of("src/main/java/com/zentaza/mod/mixin");

    @Test
    void metadataNamesTheConfigThatListsEveryMixinOnItsSide() throws IOException {
        Config toml = new TomlParser().parse(read("META-INF/neoforge.mods.toml"));
        assertEquals(ZentaZaForge.class.getAnnotation(Mod.class).value(), toml.<List<Config>>get("mods").getFirst().get("modId"));
        String name = toml.<List<Config>>get("mixins").getFirst().get("config");
        JsonObject config = JsonParser.parseReader(read(name)).getAsJsonObject();
        assertEquals("com.zentaza.mod.mixin", config.get("package").getAsString());

        List<String> listed = new ArrayList<>();
        config.getAsJsonArray("mixins").forEach(e -> listed.add(e.getAsString()));
        // The common entries are snapshot before the client ones are appended, so the client-class
        // check below covers only common mixins.
        List<String> common = List.copyOf(listed);
        config.getAsJsonArray("client").forEach(e -> listed.add(e.getAsString()));

        Map<String, String> sources;
        try (Stream<Path> files = Files.walk(SOURCES)) {
            sources = files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toMap(
                    f -> SOURCES.relativize(f).toString().replace(".java", "").replace('/', '.'), MixinConfigTest::text));
        }
        // Removing through the values view drops the whole map entry, leaving only mixin classes.
        sources.values().removeIf(text -> !text.contains("@Mixin("));
        assertEquals(new TreeSet<>(sources.keySet()), new TreeSet<>(listed), "every mixin class, and only those");
        // The set comparison above ignores repeats, so this count catches an entry listed twice,
        // even once in each array.
        assertEquals(listed.size(), new TreeSet<>(listed).size(), "each one once");
        for (String mixin : listed) {
            // Passing false loads the class without running its static initializers.
            assertDoesNotThrow(() -> Class.forName("com.zentaza.mod.mixin." + mixin, false, MixinConfigTest.class.getClassLoader()), mixin);
        }
        // A dedicated server has no client classes: a common mixin must not reach them.
        for (String mixin : common) {
            assertTrue(Stream.of("net.minecraft.client.", "com.mojang.blaze3d.", "com.mojang.renderpearl.", "com.zentaza.mod.client.")
                    .noneMatch(sources.get(mixin)::contains), mixin + " reaches client classes");
        }
    }

    private static Reader read(String resource) {
        return new InputStreamReader(MixinConfigTest.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8);
    }

    private static String text(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            // Wrapped because the method reference used in toMap cannot throw the checked
            // IOException.
            throw new IllegalStateException(e);
        }
    }
}
