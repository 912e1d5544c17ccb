// Stand-in for Minecraft's ItemStack (not the game's code): an item and a count.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    private final Item item;
    private final int count;

    public ItemStack(ItemLike item) { this(item.m_5456_(), 1); }

    public ItemStack(ItemLike item, int count) { this(item.m_5456_(), count); }

    private ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /**
     * Empty stacks give their stored item or null; Minecraft gives air.
     */
    public Item m_41720_() { return item; }
    public int m_41613_() { return count; }
    public boolean m_41619_() { return item == null || count <= 0; }

    @Override
    public String toString() { return m_41619_() ? "empty" : count + " " + item; }
}
