// Stand-in for Minecraft's NonNullList (not the game's code).
package net.minecraft.core;

import java.util.ArrayList;

public class NonNullList<E> extends ArrayList<E> {
    /**
     * Takes null and resizing, unlike the game's fixed-size, null-rejecting list.
     */
    public static <E> NonNullList<E> m_122780_(int size, E fill) {
        NonNullList<E> list = new NonNullList<>();
        for (int i = 0; i < size; i++) list.add(fill);
        return list;
    }
}
