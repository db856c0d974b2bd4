package com.zentaza.mod.platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's logger. The mod id, version and id prefixes are in {@code com.zentaza.mod.Constants}.
 */
public final class ZentaZaInfo {
    /** Named after the mod id, {@code Constants.MODID}. */
    public static final Logger LOGGER = LoggerFactory.getLogger("zentaza");

    private ZentaZaInfo() {}
}
