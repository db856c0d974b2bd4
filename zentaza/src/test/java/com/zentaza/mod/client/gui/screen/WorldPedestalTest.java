/*
 * Checks that WorldPedestal lays two armour pieces on either side of the player's feet at one
 * ground height. It also checks that WorldArmor draws none of them when drawing under a different
 * number than the one they were shown under. The test puts a local player on the shared Minecraft
 * instance and feeds the pedestal one update. It then takes the drops from laid and hands them to
 * WorldArmor.show. A dynamic proxy records every item the collector is asked to submit.
 */
package com.zentaza.mod.client.gui.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.client.rendering.WorldArmor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class WorldPedestalTest {

    @Test
    void armourIsLaidEitherSideOfTheFeetOnTheGroundAndAnotherOpeningsDropsAreNotDrawn() {
        LocalPlayer player = new LocalPlayer(new ClientLevel(), new GameProfile(UUID.randomUUID(), "Steve"));
        // Set on the shared game instance, so the render state below can take its id from this
        // player.
        Minecraft.getInstance().player = player;
        WorldPedestal pedestal = new WorldPedestal();
        // A helmet and boots on a bar of four slots, 16 pixels a block, the camera at yaw 0.
        pedestal.update(new int[] {8, 1}, 4, 32F, 16F, 96F, 16F, 0F, 1000L);
        // Piece 8 maps to a helmet and every other piece to boots; the other two lambdas answer
        // false and an empty stack for every piece.
        List<WorldArmor.Drop> laid = pedestal.laid(0,
                piece -> new ItemStack(piece == 8 ? "minecraft:iron_helmet" : "minecraft:iron_boots", 1),
                piece -> false, piece -> ItemStack.EMPTY, 1.2F, 0.5F, true, 1000L);
        // One drop for each of the two pieces in the update array {8, 1}.
        assertEquals(2, laid.size());
        // Either side of the feet, standing on the ground.
        assertTrue(laid.get(0).x() * laid.get(1).x() < 0);
        assertEquals(0.45F, laid.get(0).y(), 1e-4F);

        WorldArmor.show(7, laid);
        AvatarRenderState who = new AvatarRenderState();
        who.id = player.getId();
        List<Object> drawn = new ArrayList<>();
        // Every call on the proxy returns null; only submitItem calls add their first argument, so
        // drawn collects exactly what was submitted.
        SubmitNodeCollector collector = (SubmitNodeCollector) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SubmitNodeCollector.class}, (proxy, method, args) -> {
                    if (method.getName().equals("submitItem")) drawn.add(args[0]);
                    return null;
                });
        WorldArmor.beginDraw(true, who, new PoseStack(), new CameraRenderState());
        // The drops were shown under 7 and are drawn under 8, so submitItem should never be
        // reached.
        WorldArmor.drawDrops(8, who, new PoseStack(), collector, 0xF000F0);
        assertTrue(drawn.isEmpty(), "another session's drops are not drawn");
    }
}
