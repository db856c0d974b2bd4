/*
 * Patches terrain fragment shaders so they can discard fragments inside an opening, and feeds
 * those shaders their uniforms. wrap renames each uncommented void main() to qsOriginalTerrainMain
 * and appends a new main that rebuilds the fragment's clip-space position, discards it when
 * qsClipTerrain returns true, then runs the renamed body. bound must be called with the wrapped
 * program current. It looks up the qs uniforms once, then uploads the opening from current(),
 * which prefers ModernAperture over the static legacy opening set by useLegacyOpening.
 */
package com.zentaza.mod.client.immersive.compat;

import com.zentaza.mod.client.immersive.ImmersiveMode;
import com.zentaza.mod.client.immersive.ImmersiveOpening;
import com.zentaza.mod.client.immersive.ImmersiveShaderPacks;
import com.zentaza.mod.client.immersive.ModernAperture;
import com.zentaza.mod.client.immersive.ModernApertureShader;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.opengl.ARBClipControl;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

public final class ChunkApertureGl {
    /**
     * Comments are alternatives tried at each position, so a main inside a comment is consumed as
     * comment text with group 1 unset. Only a real declaration, such as void main(void) {,
     * captures main in group 1.
     */
    private static final Pattern MAIN = Pattern.compile("(?s)/\\*.*?\\*/|//[^\\n]*|\\bvoid\\s+(main)\\s*\\(\\s*(?:void\\s*)?\\)\\s*\\{");

    public static boolean wrapsSodium(String name) {
        return sodiumTerrain(name);
    }

    public static boolean sodiumTerrain(String name) {
        return name.equals("sodium:blocks/block_layer_opaque.fsh")
            || name.equals("iris:sodium-shader-terrain")
            || name.equals("iris:sodium-shader-terrain_cutout")
            || name.equals("iris:sodium-shader-translucent");
    }

    public static boolean legacyPackTerrain(String name) {
        // Needs both the iris:sodium- prefix and gbuffer somewhere in the name, and rejects any
        // name that contains shadow.
        return name.startsWith("iris:sodium-") && name.contains("gbuffer") && !name.contains("shadow");
    }

    public static boolean irisOccluder(String name) {
        return switch (name) {
            case "terrain_solid", "terrain_cutout", "terrain_translucent",
                 "sodium_terrain_solid", "sodium_terrain_cutout", "sodium_terrain_translucent",
                 "block_entity", "block_entity_bright", "block_entity_diffuse", "be_translucent",
                 "text_be", "text_intensity_be" -> true;
            default -> false;
        };
    }

    private int aperture;
    private int fromClip;
    private int world;
    private int viewport;
    private int clipControl;
    private boolean inspected;
    private ImmersiveOpening uploaded;

    private static ImmersiveOpening legacyOpening;
    private static float legacyWidth;
    private static float legacyHeight;
    private static float legacyBreath;

    public static void useLegacyOpening(ImmersiveOpening opening, int width, int height) {
        legacyOpening = opening;
        legacyWidth = width;
        legacyHeight = height;
        // Phase of a six-second sine wave: nanoTime is reduced modulo 6e9 ns before being scaled
        // to radians, so 1.5e9 ns into a cycle gives π/2 and a value of 1.
        legacyBreath = (float) Math.sin(System.nanoTime() % 6_000_000_000L * (Math.PI * 2 / 6_000_000_000.0));
    }

    public static boolean hasLegacyOpening() {
        return currentLegacy() != null;
    }

    private static ImmersiveOpening currentLegacy() {
        return ImmersiveMode.posesPlayer() && ImmersiveShaderPacks.active() ? legacyOpening : null;
    }

    private static ImmersiveOpening current() {
        var modern = ModernAperture.opening();
        return modern != null ? modern : currentLegacy();
    }

    public static String wrap(String source) {
        if (source == null) return null;
        Matcher match = MAIN.matcher(source);
        StringBuilder result = new StringBuilder(source.length() + 1900);
        int last = 0;
        while (match.find()) {
            // Comment matches have start(1) of -1 and are skipped without copying; their text is
            // appended later along with the next segment.
            if (match.start(1) < 0) continue;
            result.append(source, last, match.start(1)).append("qsOriginalTerrainMain");
            last = match.end(1);
        }
        // The name always follows void, so any rename leaves last above 0; a source with no real
        // main comes back unchanged.
        if (last == 0) return source;
        // The new main maps gl_FragCoord to NDC through the viewport, so the viewport centre gives
        // xy (0, 0). It flips y for an upper-left origin and maps window depth to z in -1..1 or
        // 0..1. Dividing by gl_FragCoord.w, which is 1/w, yields clip coordinates. When
        // qsAperture.w is 0, the test is skipped.
        return result.append(source, last, source.length())
            .append('\n').append(ModernApertureShader.fragmentTest(false))
            .append("""
                uniform vec4 qsViewport;
                uniform vec2 qsClipControl;
                void main() {
                    if (qsAperture.w > 0.0) {
                        vec2 xy = (gl_FragCoord.xy - qsViewport.xy) / qsViewport.zw * 2.0 - 1.0;
                        xy.y *= qsClipControl.x;
                        float depth = (gl_FragCoord.z - gl_DepthRange.near) / gl_DepthRange.diff;
                        float z = mix(depth * 2.0 - 1.0, depth, qsClipControl.y);
                        if (qsClipTerrain(vec4(xy, z, 1.0) / gl_FragCoord.w)) discard;
                    }
                    qsOriginalTerrainMain();
                }
                """).toString();
    }

    public void bound() {
        if (!inspected) {
            int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
            // Returns without setting inspected, so the lookup is retried on the next call.
            if (program == 0) return;
            aperture = GL20C.glGetUniformLocation(program, "qsAperture");
            if (aperture >= 0) {
                fromClip = GL20C.glGetUniformLocation(program, "qsFromClip");
                world = GL20C.glGetUniformLocation(program, "qsWorld");
                viewport = GL20C.glGetUniformLocation(program, "qsViewport");
                clipControl = GL20C.glGetUniformLocation(program, "qsClipControl");
            }
            inspected = true;
        }
        if (aperture < 0) return;
        ImmersiveOpening opening = current();
        if (opening != null && ImmersiveShaderPacks.shadows()) opening = null;
        // Identity check: the uniforms, viewport and clip control are refreshed only when the
        // opening reference changes, including to or from null.
        if (opening == uploaded) return;
        uploaded = opening;
        if (opening == null) {
            GL20C.glUniform4f(aperture, 0, 0, 0, 0);
            return;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // A 4x4 float matrix fills bytes 0..63, the aperture floats fill 64..79 and the world
            // floats fill 80..95.
            ByteBuffer data = stack.malloc(96);
            if (opening != legacyOpening) ModernAperture.fillUniforms(data);
            else fillLegacy(data, opening);
            GL20C.glUniformMatrix4fv(fromClip, false, data.asFloatBuffer().limit(16));
            GL20C.glUniform4f(aperture, data.getFloat(64), data.getFloat(68), data.getFloat(72), data.getFloat(76));
            GL20C.glUniform4f(world, data.getFloat(80), data.getFloat(84), data.getFloat(88), data.getFloat(92));
            IntBuffer box = stack.mallocInt(4);
            GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, box);
            GL20C.glUniform4f(viewport, box.get(0), box.get(1), box.get(2), box.get(3));
            var caps = GL.getCapabilities();
            // Clip state can only be queried with OpenGL 4.5 or ARB_clip_control; without either,
            // a lower-left origin and -1..1 depth are assumed.
            boolean controlled = caps.OpenGL45 || caps.GL_ARB_clip_control;
            boolean topLeft = controlled && GL11C.glGetInteger(ARBClipControl.GL_CLIP_ORIGIN) == GL20C.GL_UPPER_LEFT;
            boolean zeroToOne = controlled && GL11C.glGetInteger(ARBClipControl.GL_CLIP_DEPTH_MODE) == ARBClipControl.GL_ZERO_TO_ONE;
            GL20C.glUniform2f(clipControl, topLeft ? -1 : 1, zeroToOne ? 1 : 0);
        }
    }

    /** Same 96-byte layout as ModernAperture.fillUniforms: clip matrix, aperture, then world values. */
    private static void fillLegacy(ByteBuffer data, ImmersiveOpening opening) {
        opening.fromClip().get(0, data);
        data.putFloat(64, opening.x()).putFloat(68, opening.y())
            .putFloat(72, opening.radius()).putFloat(76, opening.distance());
        data.putFloat(80, legacyWidth).putFloat(84, legacyHeight)
            .putFloat(88, opening.floor()).putFloat(92, legacyBreath);
    }
}
