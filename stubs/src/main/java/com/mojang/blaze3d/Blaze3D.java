// Stand-in for Minecraft's com.mojang.blaze3d.Blaze3D: opening a link in the system browser is
// printed instead.
package com.mojang.blaze3d;

import java.net.URI;

public final class Blaze3D {
    private Blaze3D() {
    }

    public static void openUri(URI uri) {
        System.out.println("[open link] " + uri);
    }
}
