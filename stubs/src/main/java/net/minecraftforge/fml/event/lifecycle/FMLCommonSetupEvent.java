// Stand-in for Forge's FMLCommonSetupEvent (not Forge's code).
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    /** Runs the work on the main thread; in the stand-in, at once. */
    public void enqueueWork(Runnable work) { work.run(); }
}
