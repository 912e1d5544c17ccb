// Stand-in for Minecraft's MultiPlayerGameMode (not the game's code): the client's inventory
// requests to the server, carried out at once on the stand-in's players and printed.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class MultiPlayerGameMode {
    private final Minecraft mc;

    public MultiPlayerGameMode(Minecraft mc) { this.mc = mc; }

    /** Creative: the server sets the player's inventory-menu slot (36 to 44 is the hotbar). */
    public void m_105241_(ItemStack stack, int slot) {
        // Both requests here are packets in the game, applied later by the server; this stub
        // applies them at once.
        mc.serverPlayer.m_150109_().f_35974_.set(slot >= 36 ? slot - 36 : slot, stack);
        System.out.println("server: creative slot " + slot + " set to " + stack);
    }

    /** Survival: the server swaps an inventory slot with the selected hotbar slot, which stays selected. */
    public void m_105206_(int slot) {
        Inventory inv = mc.f_91074_.m_150109_();
        ItemStack held = inv.m_36056_();
        inv.f_35974_.set(inv.f_35977_, inv.f_35974_.get(slot));
        inv.f_35974_.set(slot, held);
        System.out.println("server: picked slot " + slot + " into hotbar slot " + inv.f_35977_);
    }
}
