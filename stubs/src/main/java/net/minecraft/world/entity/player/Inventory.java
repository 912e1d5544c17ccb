// Stand-in for Minecraft's player Inventory (not the game's code): 36 slots, the first nine the
// hotbar, and the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public int f_35977_;

    /** The stack in the selected hotbar slot. */
    public ItemStack m_36056_() { return f_35974_.get(f_35977_); }
}
