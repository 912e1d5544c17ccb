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

    public static boolean m_36045_(int slot) { return slot >= 0 && slot < 9; }

    /** The first slot holding the stack's item, or -1. */
    public int m_36030_(ItemStack stack) {
        for (int i = 0; i < f_35974_.size(); i++) {
            ItemStack s = f_35974_.get(i);
            if (!s.m_41619_() && s.m_41720_() == stack.m_41720_()) return i;
        }
        return -1;
    }

    /** A creative pick: selects a hotbar slot holding the item, else puts the stack in the selected slot. */
    public void m_36012_(ItemStack stack) {
        int slot = m_36030_(stack);
        if (m_36045_(slot)) f_35977_ = slot;
        else f_35974_.set(f_35977_, stack);
    }
}
