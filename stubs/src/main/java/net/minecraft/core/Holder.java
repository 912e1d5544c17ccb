// Stand-in for Minecraft's Holder (not the game's code): a reference to a registered value.
package net.minecraft.core;

public class Holder<T> {
    private final T value;

    public Holder(T value) { this.value = value; }

    public T m_203334_() { return value; }
}
