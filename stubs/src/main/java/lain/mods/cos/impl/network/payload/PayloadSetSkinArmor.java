// Stand-in for the Cosmetic Armor Reworked mod's request to the server to hide or show one
// cosmetic piece (lain.mods.cos.impl.network.payload.PayloadSetSkinArmor).
package lain.mods.cos.impl.network.payload;

public record PayloadSetSkinArmor(int slot, boolean isSkinArmor) {
}
