// Stand-in for Forge's RegisterGuiOverlaysEvent (not Forge's code).
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    public final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();

    /**
     * A repeated id replaces the overlay; Forge rejects duplicates.
     */
    public void registerAboveAll(String id, IGuiOverlay overlay) { overlays.put(id, overlay); }
}
