// Stand-in for Minecraft's net.minecraft.world.scores.Team: a scoreboard team.
package net.minecraft.world.scores;

public abstract class Team {
}
