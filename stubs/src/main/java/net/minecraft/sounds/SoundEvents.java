// Stand-in for Minecraft's SoundEvents (not the game's code): the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public final class SoundEvents {
    public static final Holder<SoundEvent> f_12490_ = new Holder<>(new SoundEvent("ui.button.click"));
    public static final SoundEvent f_11796_ = new SoundEvent("f_11796_");
    public static final SoundEvent f_12275_ = new SoundEvent("f_12275_");
    public static final SoundEvent f_12496_ = new SoundEvent("f_12496_");

    private SoundEvents() {}
}
