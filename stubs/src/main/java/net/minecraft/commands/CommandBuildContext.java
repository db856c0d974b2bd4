// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext: the registries handed to command
// registration; the code only passes it on, so it carries nothing.
package net.minecraft.commands;

public class CommandBuildContext {
}
