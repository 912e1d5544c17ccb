/*
 * Plays non-positional UI sounds for block edits and interface ticks, behind a shared mute flag.
 * The three block methods share one timestamp, so a non-bulk call within 35 ms of any block sound
 * is dropped. Each takes its event from the block state's SoundType, randomizes pitch within a
 * band and hands it to playUiSound. Ticks use their own 25 ms gate, and any Throwable during
 * lookup or playback is swallowed.
 */
package com.example.blockfinder.architect.engine;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

public final class StudioSoundEngine {
    private StudioSoundEngine() {}

    private static final Random RNG = new Random();
    private static final long MIN_INTERVAL_MS = 35L;
    /**
     * Starts at 0, so the first block sound always passes the gate.
     */
    private static long lastBlockSoundMs = 0L;
    private static long lastUiTickMs = 0L;
    private static boolean muted = false;

    public static boolean isMuted() { return muted; }

    public static void setMuted(boolean isMuted) {
        muted = isMuted;
    }

    public static void toggleMuted() {
        muted = !muted;
    }

    public static void playPlace(BlockState state, boolean isBulk) {
        if (muted || state == null || state.m_60795_()) return;
        long now = System.currentTimeMillis();
        // Bulk calls skip the gate but still update the timestamp. Example: a bulk sound at 1000
        // ms drops a single one at 1020 ms, but one at 1040 ms plays.
        if (!isBulk && now - lastBlockSoundMs < MIN_INTERVAL_MS) return;
        lastBlockSoundMs = now;

        // A Throwable from the lookups or playback only results in silence.
        try {
            SoundType soundType = state.m_60827_();
            if (soundType == null) return;
            SoundEvent event = soundType.m_56777_();
            if (event == null) return;
            float volume = isBulk ? 0.85f : 0.72f;
            // Bulk pitch runs from 0.80 up to 0.88, single-edit pitch from 0.94 up to 1.06, since
            // nextFloat is below 1.
            float pitch = isBulk ? 0.80f + RNG.nextFloat() * 0.08f : 0.94f + RNG.nextFloat() * 0.12f;
            playUiSound(event, pitch, volume);
        } catch (Throwable ignored) {}
    }

    public static void playBreak(BlockState state, boolean isBulk) {
        if (muted || state == null || state.m_60795_()) return;
        long now = System.currentTimeMillis();
        if (!isBulk && now - lastBlockSoundMs < MIN_INTERVAL_MS) return;
        lastBlockSoundMs = now;

        try {
            SoundType soundType = state.m_60827_();
            if (soundType == null) return;
            SoundEvent event = soundType.m_56775_();
            if (event == null) return;
            float volume = isBulk ? 0.78f : 0.65f;
            float pitch = isBulk ? 0.82f + RNG.nextFloat() * 0.08f : 0.92f + RNG.nextFloat() * 0.14f;
            playUiSound(event, pitch, volume);
        } catch (Throwable ignored) {}
    }

    public static void playPaint(BlockState state, boolean isBulk) {
        if (muted || state == null || state.m_60795_()) return;
        long now = System.currentTimeMillis();
        if (!isBulk && now - lastBlockSoundMs < MIN_INTERVAL_MS) return;
        lastBlockSoundMs = now;

        try {
            SoundType soundType = state.m_60827_();
            if (soundType == null) return;
            SoundEvent event = soundType.m_56777_();
            if (event == null) return;
            float volume = isBulk ? 0.75f : 0.52f;
            float pitch = isBulk ? 0.95f + RNG.nextFloat() * 0.08f : 1.05f + RNG.nextFloat() * 0.12f;
            playUiSound(event, pitch, volume);
        } catch (Throwable ignored) {}
    }

    public static void playTick(float pitch, float volume) {
        if (muted) return;
        long now = System.currentTimeMillis();
        // This gate is independent of block sounds, so ticks and block sounds never suppress each
        // other.
        if (now - lastUiTickMs < 25L) return;
        lastUiTickMs = now;

        try {
            playUiSound(SoundEvents.f_12490_.m_203334_(), pitch, volume);
        } catch (Throwable ignored) {}
    }

    private static void playUiSound(SoundEvent event, float pitch, float volume) {
        Minecraft mc = Minecraft.m_91087_();
        // Does nothing if the client instance, the object its m_91106_ returns, or the event is
        // null.
        if (mc == null || mc.m_91106_() == null || event == null) return;
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(event, pitch, volume));
    }
}
