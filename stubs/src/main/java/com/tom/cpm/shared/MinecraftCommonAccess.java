// Stand-in for the Customizable Player Models (CPM) mod's com.tom.cpm.shared.MinecraftCommonAccess,
// which the mod reaches by reflection: CPM's running instance and its API, whose client half loads
// and draws models. CPM can't be had here.
package com.tom.cpm.shared;

import com.tom.cpm.api.IClientAPI;

public final class MinecraftCommonAccess {
    private static final MinecraftCommonAccess INSTANCE = new MinecraftCommonAccess();
    private final Api api = new Api();

    public static MinecraftCommonAccess get() {
        return INSTANCE;
    }

    public Api getApi() {
        return api;
    }

    public static final class Api {
        private final IClientAPI client = new IClientAPI();

        public IClientAPI clientApi() {
            return client;
        }
    }
}
