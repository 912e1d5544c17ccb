// Stand-in for Minecraft's Player (not the game's code): position, facing, game mode, inventory,
// and the chat and action-bar messages it receives (kept for the launcher to print).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

public abstract class Player {
    public double x, y, z;
    public Direction facing = Direction.NORTH;
    public boolean creative = true;
    public final List<String> chat = new ArrayList<>();
    public final List<String> actionBar = new ArrayList<>();
    private final Inventory inventory = new Inventory();

    public BlockPos m_20183_() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    /** Horizontal facing. */
    public Direction m_6350_() { return facing; }

    public boolean m_7500_() { return creative; }

    public Inventory m_150109_() { return inventory; }

    /** Plays a sound at the player; the stand-in plays nothing. */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {}

    public void m_213846_(Component message) { chat.add(message.getString()); }

    /** A chat message, or an action-bar message when {@code actionBar} is true. */
    public void m_5661_(Component message, boolean actionBar) {
        (actionBar ? this.actionBar : chat).add(message.getString());
    }
}
