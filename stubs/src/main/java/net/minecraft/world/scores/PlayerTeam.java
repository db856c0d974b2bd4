// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam: teams carry no prefix, suffix or
// colour here, so a name is formatted as it is.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam extends Team {
    public static MutableComponent formatNameForTeam(Team team, Component name) {
        return name.copy();
    }
}
