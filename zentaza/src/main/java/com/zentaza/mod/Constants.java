package com.zentaza.mod;

import net.minecraft.resources.ResourceLocation;

/**
 * Global constants for the ZentaZa mod.
 */
public final class Constants {
    public static final String MODID = "zentaza";
    public static final String VERSION = "2.4.1";

    /** Enable the local HTTP server */
    public static final boolean ENABLE_WEB_SERVER = false;

    /** Debug: pivot point rendering */
    public static final boolean DEBUG_RENDER_PIVOT = false;

    public static final String SKIN_PREFIX = "local_skin:";
    public static final String CAPE_PREFIX = "local_cape:";

    /**
     * Private constructor; this class holds only constants and is never instantiated.
     */
    private Constants() {}

    /**
     * Special ResourceLocation marker for a hidden cape.
     */
    public static final ResourceLocation HIDE_CAPE_SENTINEL =
            ResourceLocation.fromNamespaceAndPath(MODID, "hide_cape");
}
