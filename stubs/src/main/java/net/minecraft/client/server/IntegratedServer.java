// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer (older, decompiled names):
// the server inside the client; open to LAN or not.
package net.minecraft.client.server;

public class IntegratedServer {
    private boolean published;

    /** isPublished */
    public boolean m_6992_() {
        return published;
    }
}
