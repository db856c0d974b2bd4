// Stand-in for Minecraft's net.minecraft.Util (older, decompiled names): the nil UUID and the
// operating system's "open this link" call (the stand-in opens nothing).
package net.minecraft;

import java.util.UUID;

public class Util {
    /** NIL_UUID */
    public static final UUID f_137441_ = new UUID(0L, 0L);
    private static final OS PLATFORM = new OS();

    /** getPlatform */
    public static OS m_137581_() {
        return PLATFORM;
    }

    public static class OS {
        /** openUri(String) */
        public void m_137646_(String uri) {
        }
    }
}
