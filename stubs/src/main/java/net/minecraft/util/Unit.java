// Stand-in for Minecraft's net.minecraft.util.Unit: the one value of a type that carries none.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
