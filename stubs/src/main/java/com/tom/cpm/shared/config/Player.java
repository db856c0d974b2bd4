// Stand-in for the Customizable Player Models (CPM) mod's com.tom.cpm.shared.config.Player: one
// player as CPM knows it, with the model it shows (null for none).
package com.tom.cpm.shared.config;

import com.tom.cpm.shared.definition.ModelDefinition;

public final class Player {
    private final ModelDefinition definition;

    public Player(ModelDefinition definition) {
        this.definition = definition;
    }

    public ModelDefinition getModelDefinition() {
        return definition;
    }
}
