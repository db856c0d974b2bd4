// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.CompareOp: depth comparisons.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    ALWAYS_PASS, LESS_THAN_OR_EQUAL, EQUAL
}
