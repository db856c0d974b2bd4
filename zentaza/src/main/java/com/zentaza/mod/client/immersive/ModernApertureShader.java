/*
 * Rewrites GLSL sources as the shader manager loads them so terrain and block material programs
 * can discard fragments inside the aperture. loaded picks a rewrite by file key. wrap renames a
 * terrain shader's main under ZENTAZA_APERTURE and appends a main that forwards the clip position
 * or discards first. wrapBlockMaterial does the same for block materials, but cuts only vertices
 * whose light coordinates carry the marker. Both take their pixel test from fragmentTest, and both
 * return sources without a recognisable main unchanged.
 */
package com.zentaza.mod.client.immersive;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModernApertureShader {
    private ModernApertureShader() {
    }

    /**
     * Matches "void main()" or "void main(void)" with any spacing; the wrappers use only the first
     * match.
     */
    private static final Pattern MAIN =
            Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)");

    /**
     * Vanilla shader programs used for block entity materials that get an
     * aperture variant.
     */
    public static boolean isBlockMaterial(String path) {
        // Exact string match, applied both to a pipeline's shader path at registration and to a
        // path cut from a file key in loaded.
        return switch (path) {
            case "core/entity",
                 "core/block",
                 "core/item",
                 "core/text",
                 "core/text_background",
                 "core/rendertype_text",
                 "core/rendertype_text_intensity",
                 "core/rendertype_text_background",
                 "core/rendertype_entity_decal",
                 "core/rendertype_item_entity_translucent_cull",
                 "core/rendertype_translucent_moving_block" -> true;
            default -> false;
        };
    }

    public static String wrapBlockMaterial(String source, boolean vertex,
            boolean explicitLocations) {
        Matcher main = MAIN.matcher(source);
        if (!main.find()) {
            return source;
        }

        final String guard = "#if defined(ZENTAZA_BLOCK_ENTITY) "
                + "&& !defined(IS_GUI) "
                + "&& !defined(IS_SEE_THROUGH)\n";
        String location = explicitLocations ? "layout(location = 8) " : "";
        StringBuilder header = new StringBuilder(guard);
        if (vertex) {
            // A vertex shader that never mentions UV2 has no light input to test, so it is left as
            // it is.
            if (!source.contains("UV2")) {
                return source;
            }
            // Vertices marked through their light coordinates are clipped; the
            // marker bits are stripped before the original shader reads them.
            header.append("bool qsBlockVertex() { ")
                    .append("return all(equal(UV2 & ivec2(15), ivec2(2, 5))); }\n");
            // qsBlockVertex is declared before this macro, so it still reads the raw attribute.
            // For example, a UV2 of (0x52, 0xF5) has low bits (2, 5), counts as marked and reaches
            // the original code as (0x50, 0xF0).
            header.append("#define UV2 (qsBlockVertex() ? (UV2 & ~ivec2(15)) : UV2)\n");
        }

        header.append("#define main qsOriginalBlockMain\n#endif\n");
        // Unmarked vertices write vec4(0.0), whose w of zero makes qsClearPixel return false, so
        // those fragments are always kept.
        String code = vertex
                ? "#undef UV2\n" + location + "out vec4 qsBlockClip;\n"
                        + "void main() { qsOriginalBlockMain(); "
                        + "qsBlockClip = qsBlockVertex() ? gl_Position : vec4(0.0); }\n"
                : location + "in vec4 qsBlockClip;\n" + fragmentTest()
                        + "void main() { if (qsClipTerrain(qsBlockClip)) discard; "
                        + "qsOriginalBlockMain(); }\n";
        // The leading newline keeps the inserted directives on a line of their own when main does
        // not start a line, since preprocessor directives must begin a line.
        return source.substring(0, main.start()) + "\n" + header
                + source.substring(main.start()) + "\n" + guard + "#undef main\n" + code + "#endif\n";
    }

    /**
     * The per pixel aperture test, shared with the section program so the two can
     * never cut by different rules.
     */
    public static String fragmentTest() {
        return fragmentTest(true);
    }

    public static String fragmentTest(boolean uniformBlock) {
        // The std140 block matches the 96 bytes written by fillUniforms: the matrix at 0, then
        // radius data at 64 and screen, floor and breath at 80.
        String uniforms = uniformBlock
                ? "layout(std140) uniform ZentaZaAperture {\n"
                        + "    mat4 qsFromClip;\n"
                        + "    vec4 qsAperture;\n"
                        + "    vec4 qsWorld;\n"
                        + "};\n"
                : "uniform mat4 qsFromClip;\n"
                        + "uniform vec4 qsAperture;\n"
                        + "uniform vec4 qsWorld;\n";
        // The three Bayer levels form an 8x8 ordered dither: cell (0,0) gets 0.5/64 and the
        // largest threshold is 63.5/64. Fade is zero until radius 0.72, shifted by breath between
        // 0.71 and 0.73, so inner pixels are all cleared and fewer clear toward the edge.
        // qsClipTerrain also requires depth closer than the opening's distance and a point above
        // the floor height.
        return uniforms
                + "float qsBayer2(vec2 cell) {\n"
                + "    vec2 bit = mod(cell, 2.0);\n"
                + "    return 2.0 * mod(bit.x + bit.y, 2.0) + bit.y;\n"
                + "}\n"
                + "bool qsClearPixel(vec4 clip) {\n"
                + "    if (qsAperture.z <= 0.0 || clip.w <= 0.0) return false;\n"
                + "    vec2 pixel = (clip.xy / clip.w * 0.5 + 0.5) * qsWorld.xy;\n"
                + "    float radius = distance(pixel, qsAperture.xy) / qsAperture.z;\n"
                + "    if (radius >= 1.0) return false;\n"
                + "    float fade = smoothstep(0.72 + qsWorld.w * 0.01, 1.0, radius);\n"
                + "    vec2 cell = floor(pixel);\n"
                + "    float threshold = (16.0 * qsBayer2(cell) + 4.0 * qsBayer2(floor(cell / 2.0))\n"
                + "                       + qsBayer2(floor(cell / 4.0)) + 0.5) / 64.0;\n"
                + "    return fade < threshold;\n"
                + "}\n"
                + "bool qsClipTerrain(vec4 clip) {\n"
                + "    if (clip.w >= qsAperture.w || !qsClearPixel(clip)) return false;\n"
                + "    vec4 point = qsFromClip * clip;\n"
                + "    return point.y > (qsWorld.z + 0.001) * point.w;\n"
                + "}\n";
    }

    public static String wrap(String source, boolean vertex, boolean explicitLocations) {
        Matcher main = MAIN.matcher(source);
        if (!main.find()) {
            return source;
        }

        String location = explicitLocations ? "layout(location = 7) " : "";
        // The renaming applies only under ZENTAZA_APERTURE. Without it, the source compiles
        // exactly as given.
        String original = source.substring(0, main.start())
                + "\n#ifdef ZENTAZA_APERTURE\n#define main qsOriginalTerrainMain\n#endif\n"
                + source.substring(main.start());
        // The vertex main keeps the original gl_Position and only copies it out. The fragment main
        // discards before the original code runs.
        String code = vertex
                ? location + "out vec4 qsClip;\n"
                        + "void main() { qsOriginalTerrainMain(); qsClip = gl_Position; }\n"
                : location + "in vec4 qsClip;\n" + fragmentTest()
                        + "void main() { if (qsClipTerrain(qsClip)) discard; qsOriginalTerrainMain(); }\n";
        return original + "\n#ifdef ZENTAZA_APERTURE\n#undef main\n" + code + "#endif\n";
    }

    /**
     * A shader file's source as the shader manager loads it, by the file's location: the aperture
     * section shaders get the fragment test spliced in, and terrain and block-material shaders are
     * wrapped with the aperture code. Other sources pass through unchanged.
     */
    public static String loaded(String key, String source, boolean vertex) {
        if (key.equals("zentaza:shaders/core/aperture_section_gl.fsh")
                || key.equals("zentaza:shaders/core/aperture_section_gpu.fsh")) {
            // The section shaders carry a placeholder define that is replaced by the shared test
            // text.
            return source.replace("#define ZENTAZA_APERTURE_FUNCTIONS", fragmentTest());
        }
        if (key.equals("minecraft:shaders/core/terrain.vsh")
                || key.equals("minecraft:shaders/core/terrain.fsh")
                || key.equals("sodium:shaders/blocks/block_layer_opaque.vsh")
                || key.equals("sodium:shaders/blocks/block_layer_opaque.fsh")) {
            return wrap(source, vertex, true);
        }
        // Other vanilla core shaders are wrapped only when they are block materials.
        if (!key.startsWith("minecraft:shaders/core/") || !(key.endsWith(".vsh") || key.endsWith(".fsh"))) {
            return source;
        }
        // Strips the 18-character "minecraft:shaders/" prefix and the four-character extension, so
        // "minecraft:shaders/core/entity.vsh" becomes "core/entity".
        final String material = key.substring("minecraft:shaders/".length(), key.length() - 4);
        if (isBlockMaterial(material)) {
            return wrapBlockMaterial(source, vertex, true);
        }
        return source;
    }
}
