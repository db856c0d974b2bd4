package com.zentaza.mod.client.services;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class PlayerAppearanceServiceTest {
    @Test
    void anAssignedSkinIsShownOverTheOwnLookUntilLifted() {
        PlayerAppearanceService looks = PlayerAppearanceService.getInstance();
        UUID player = UUID.randomUUID();
        looks.applyLookFromNetwork(player, "own", "known:none", "classic");
        looks.applyAssignedSkin(player, "given", "slim");

        assertEquals("given", looks.getAppearance(player).getSkinId());
        assertEquals("slim", looks.getAppearance(player).getModel());
        assertEquals("own", looks.ownAppearance(player).getSkinId());
        assertEquals("known:none", looks.getAppearance(player).getCapeId());

        looks.applyAssignedSkin(player, "", "");
        assertEquals("own", looks.getAppearance(player).getSkinId());
        assertEquals("classic", looks.getAppearance(player).getModel());
        assertTrue(looks.hasOwnActiveSkin(player));
    }
}
