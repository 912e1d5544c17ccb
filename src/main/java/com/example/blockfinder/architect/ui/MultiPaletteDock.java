/*
 * Keeps five block palettes, one of them active, and draws them as a bottom dock with slot
 * buttons, a horizontally scrolling chip strip for the active slot, and an optional drawer that
 * shows the same slot as a searchable grid. render, mouseClicked and mouseScrolled each run
 * computeLayout first, which rewrites the shared geometry fields from the screen size and the
 * active slot's contents; the hit tests then read those same fields, so clicks line up with what
 * was last drawn. During render each hovered element stores its lines in pendingTooltip, and
 * renderDeferredTooltip draws them afterwards. Empty slots and the drawer's swap button pass the
 * slot index to the picker callback instead of acting here, block weights are read and changed
 * through WorldEditExporter, and the active state is passed through BlockOrientationManager.
 */
package com.example.blockfinder.architect.ui;

import com.example.blockfinder.WorldEditExporter;
import com.example.blockfinder.architect.ArchitectTheme;
import com.example.blockfinder.architect.engine.StudioSoundEngine;
import com.example.blockfinder.architect.tools.BlockOrientationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class MultiPaletteDock {

    /**
     * One palette: an optional label, an ordered block list that callers may edit directly, and
     * the index of the chosen block in that list.
     */
    public static class PaletteSlot {
        public String label;
        public final List<Block> blocks = new ArrayList<>();
        /**
         * Not kept in range when blocks changes; getSelectedBlock resets it to 0 when it points
         * outside the list.
         */
        public int selectedBlockIndex = 0;

        /**
         * A null or empty initial list leaves the slot empty; otherwise the blocks are added to
         * this slot's own list.
         */
        public PaletteSlot(String label, List<Block> initialBlocks) {
            this.label = label;
            if (initialBlocks != null && !initialBlocks.isEmpty()) {
                this.blocks.addAll(initialBlocks);
            }
        }

        public boolean isEmpty() {
            return blocks.isEmpty();
        }

        /**
         * An empty slot yields Blocks.f_50069_ rather than null, so callers always get a block; an
         * out-of-range index is written back as 0 before the lookup, e.g. index 7 with three
         * blocks returns the first block.
         */
        public Block getSelectedBlock() {
            if (blocks.isEmpty()) return Blocks.f_50069_;
            if (selectedBlockIndex < 0 || selectedBlockIndex >= blocks.size()) {
                selectedBlockIndex = 0;
            }
            return blocks.get(selectedBlockIndex);
        }
    }

    /**
     * The constructor fills every one of the five entries, so no code here checks for null slots.
     */
    private final PaletteSlot[] slots = new PaletteSlot[5];
    /**
     * Each block keeps one ItemStack for drawing, created on first use and reused on every later
     * frame.
     */
    private final Map<Block, ItemStack> stackCache = new HashMap<>();
    /**
     * Always a valid index into slots, because every setter checks the range or takes it from the
     * slots loop.
     */
    private int activeSlotIndex = 0;
    /**
     * Pixel offset of the chip strip; computeLayout clamps it to 0..stripMaxScroll each time it
     * runs.
     */
    private int blockScrollOffset = 0;
    /**
     * Receives a slot index whenever the dock wants a palette chosen for that slot; every call
     * site checks it for null first.
     */
    private Consumer<Integer> onOpenPickerCallback;

    /**
     * Drawer search text and first visible grid row; both are reset to empty and zero whenever the
     * slot, the palette or the drawer's state changes.
     */
    private boolean drawerOpen = false;
    private String drawerSearch = "";
    private int drawerScrollRow = 0;

    public static final int CAPSULE_HEIGHT = 26;
    public static final int SLOT_SIZE = 18;
    public static final int SLOT_GAP = 2;
    public static final int CHIP_SIZE = 20;
    public static final int CHIP_GAP = 2;

    /**
     * Geometry fields below are written only by computeLayout and read by render and the hit
     * tests; dockW stays 0 until the first layout, which keeps isPointerOverDock false before
     * that.
     */
    private int dockX, dockY, dockW, dockH;
    /**
     * Horizontal bounds of the visible chip area, inset by a nav button and a 2 px gap on each
     * side when the strip scrolls.
     */
    private int stripClipLeft, stripClipRight;
    private int stripChipY;
    private boolean stripNeedsScroll = false;
    private int stripMaxScroll = 0;
    /**
     * Set by setActiveSlotBlock so the next computeLayout scrolls the new selection into view
     * after it has measured the strip.
     */
    private boolean revealSelectedOnLayout = false;

    private static final int NAV_BTN_W = 11;
    private int drawerBtnX, drawerBtnY;
    private static final int DRAWER_BTN_W = 28;

    /**
     * Drawer rectangle and grid metrics; they are only recalculated while the drawer is open, so
     * they may hold stale values while it is closed.
     */
    private int drX, drY, drW, drH;
    private int drCols = 8;
    private int drVisibleRows = 4;
    private int drGridStartX, drGridStartY;
    /**
     * Header controls of the drawer, laid out right to left from the close button: close, then
     * swap 16 px further left, then the search box.
     */
    private int drSearchX, drSearchY, drSearchW, drSearchH;
    private int drSwapX, drSwapY, drCloseX, drCloseY;

    private static final int DRAWER_CELL = 22;
    private static final int DRAWER_CELL_GAP = 2;

    /**
     * Replaced by each render call; when several elements are hovered, the last one drawn sets it.
     */
    private List<Component> pendingTooltip = null;

    /**
     * Starts all five slots empty and unlabeled.
     */
    public MultiPaletteDock() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new PaletteSlot(null, null);
        }
    }

    private ItemStack getStack(Block block) {
        return stackCache.computeIfAbsent(block, ItemStack::new);
    }

    /**
     * The callback is stored as given; passing null turns off every picker request.
     */
    public void setOnOpenPicker(Consumer<Integer> callback) {
        this.onOpenPickerCallback = callback;
    }

    /**
     * Replaces a slot's label and blocks, makes that slot active, and resets the selection, strip
     * scroll, drawer row and search; an index outside 0..4 is ignored.
     */
    public void setSlotPalette(int index, String name, List<Block> newBlocks) {
        if (index < 0 || index >= slots.length) return;
        PaletteSlot slot = slots[index];
        slot.label = name;
        slot.blocks.clear();
        if (newBlocks != null) {
            slot.blocks.addAll(newBlocks);
        }
        slot.selectedBlockIndex = 0;
        activeSlotIndex = index;
        blockScrollOffset = 0;
        drawerScrollRow = 0;
        drawerSearch = "";
    }

    /**
     * Returns the live slot object, so changes to it show on the next frame; returns null for an
     * index outside 0..4.
     */
    public PaletteSlot getSlot(int index) {
        if (index < 0 || index >= slots.length) return null;
        return slots[index];
    }

    public int getActiveSlotIndex() {
        return activeSlotIndex;
    }

    /**
     * Activates a slot and resets scroll and search; if the slot has no blocks and a picker is
     * set, the drawer is closed and the picker is asked for that slot.
     */
    public void selectSlot(int index) {
        if (index < 0 || index >= slots.length) return;
        activeSlotIndex = index;
        blockScrollOffset = 0;
        drawerScrollRow = 0;
        drawerSearch = "";
        PaletteSlot slot = slots[index];
        if (slot.isEmpty() && onOpenPickerCallback != null) {
            drawerOpen = false;
            onOpenPickerCallback.accept(index);
        }
    }

    public boolean isDrawerOpen() {
        return drawerOpen;
    }

    /**
     * Does nothing when the state is unchanged, so a repeated call keeps the current scroll row;
     * closing also clears the search.
     */
    public void setDrawerOpen(boolean open) {
        if (drawerOpen == open) return;
        drawerOpen = open;
        drawerScrollRow = 0;
        if (!open) drawerSearch = "";
    }

    /**
     * Opening the drawer on an empty active slot is replaced by a picker request, with no sound
     * and no state change; closing still works on an empty slot.
     */
    public void toggleDrawer() {
        PaletteSlot active = slots[activeSlotIndex];
        if (active.isEmpty() && !drawerOpen) {
            if (onOpenPickerCallback != null) onOpenPickerCallback.accept(activeSlotIndex);
            return;
        }
        setDrawerOpen(!drawerOpen);
        // Runs after setDrawerOpen, so drawerOpen already holds the new state: 1.3f after opening
        // and 0.95f after closing.
        StudioSoundEngine.playTick(drawerOpen ? 1.3f : 0.95f, 0.22f);
    }

    /**
     * Takes the active slot's selected block, or the fallback block when the slot is empty, and
     * passes its m_49966_ state through the shared orientation manager.
     */
    public BlockState getActiveBlockState() {
        BlockState base = slots[activeSlotIndex].getSelectedBlock().m_49966_();
        return BlockOrientationManager.getInstance().applyOrientation(base);
    }

    /**
     * Returns one oriented state per block of the active slot, duplicates included; only when that
     * slot is empty does it look at the other slots.
     */
    public List<BlockState> getActiveSlotBlockStates() {
        PaletteSlot active = slots[activeSlotIndex];
        BlockOrientationManager orient = BlockOrientationManager.getInstance();
        if (!active.blocks.isEmpty()) {
            List<BlockState> list = new ArrayList<>();
            for (Block b : active.blocks) {
                list.add(orient.applyOrientation(b.m_49966_()));
            }
            return list;
        }
        // Active slot is empty: fall back to the union of all slots, then to a default set
        List<BlockState> combined = new ArrayList<>();
        for (PaletteSlot s : slots) {
            for (Block b : s.blocks) {
                BlockState bs = orient.applyOrientation(b.m_49966_());
                // List.contains compares by equals, so a block that appears in several slots
                // contributes one state to the union.
                if (!combined.contains(bs)) combined.add(bs);
            }
        }
        if (!combined.isEmpty()) return combined;
        // Reached only when all five slots are empty; the returned list cannot be modified.
        return List.of(
            Blocks.f_50069_.m_49966_(), Blocks.f_50652_.m_49966_(), Blocks.f_50222_.m_49966_(),
            Blocks.f_50224_.m_49966_(), Blocks.f_50223_.m_49966_(), Blocks.f_50387_.m_49966_()
        );
    }

    /**
     * Returns the slot's own list, not a copy, so additions here change the dock and the drawer.
     */
    public List<Block> getActiveSlotBlocks() {
        return slots[activeSlotIndex].blocks;
    }

    /**
     * A block already in the slot is selected at its existing index, so no duplicate is added;
     * otherwise it is appended and selected, e.g. three blocks plus a new one selects index 3.
     */
    public void setActiveSlotBlock(Block block) {
        PaletteSlot slot = slots[activeSlotIndex];
        int existing = slot.blocks.indexOf(block);
        if (existing >= 0) {
            slot.selectedBlockIndex = existing;
        } else {
            slot.blocks.add(block);
            slot.selectedBlockIndex = slot.blocks.size() - 1;
        }
        // The strip is scrolled at the next layout, which measures the slot with its new block.
        revealSelectedOnLayout = true;
    }

    // Scrolls the block strip so that the selected chip lies inside the visible area
    private void ensureSelectedVisible() {
        PaletteSlot active = slots[activeSlotIndex];
        if (active.isEmpty() || !stripNeedsScroll) return;
        int visibleW = Math.max(20, stripClipRight - stripClipLeft);
        int chipStep = CHIP_SIZE + CHIP_GAP;
        // Chip positions are measured from the strip's left edge: with a 159 px view and offset 0,
        // index 9 spans 198..218, so the offset becomes 218 - 159 = 59, capped at stripMaxScroll.
        int chipLeft = active.selectedBlockIndex * chipStep;
        int chipRight = chipLeft + CHIP_SIZE;
        // A chip to the left of the view is aligned to the left edge, and one to the right is
        // aligned to the right edge; a chip already visible leaves the offset unchanged.
        if (chipLeft < blockScrollOffset) {
            blockScrollOffset = Math.max(0, chipLeft);
        } else if (chipRight > blockScrollOffset + visibleW) {
            blockScrollOffset = Math.min(stripMaxScroll, chipRight - visibleW);
        }
    }

    /**
     * Uses half-open bounds, so the pixel at dockX + dockW counts as outside.
     */
    public boolean isPointerOverDock(double mouseX, double mouseY) {
        return dockW > 0 && mouseX >= dockX && mouseX < dockX + dockW
                && mouseY >= dockY && mouseY < dockY + dockH;
    }

    /**
     * Always false while the drawer is closed, even though its last rectangle is still stored.
     */
    public boolean isPointerOverDrawer(double mouseX, double mouseY) {
        return drawerOpen && drW > 0
                && mouseX >= drX && mouseX < drX + drW
                && mouseY >= drY && mouseY < drY + drH;
    }

    public boolean isPointerOver(double mouseX, double mouseY) {
        return isPointerOverDock(mouseX, mouseY) || isPointerOverDrawer(mouseX, mouseY);
    }

    /**
     * Lays out, from left to right, 5 px padding, the slot buttons, a 7 px separator, the strip, a
     * 4 px gap and the drawer button, with 5 px padding on the right, then stacks the drawer above
     * the dock when it is open.
     */
    private void computeLayout(int screenWidth, int screenHeight, int statusBarHeight) {
        PaletteSlot active = slots[activeSlotIndex];

        // Five 18 px slots with four 2 px gaps give 98 px.
        int slotsZoneW = slots.length * SLOT_SIZE + (slots.length - 1) * SLOT_GAP;
        int padX = 5;
        int sepSpace = 7;
        int maxDockW = Math.max(180, screenWidth - 68);
        // The strip gets whatever remains of the maximum dock width after the fixed parts: on a
        // 400 px screen maxDockW is 332 and the strip may take 332 - 147 = 185 px.
        int maxStripAreaW = Math.max(48, maxDockW - (padX * 2 + slotsZoneW + sepSpace + DRAWER_BTN_W + 4));
        int numBlocks = active.blocks.size();
        int desiredStripW;
        // An empty slot still reserves up to 110 px so the prompt text has room.
        if (numBlocks == 0) {
            desiredStripW = Math.min(maxStripAreaW, 110);
        } else {
            int rawChipsW = numBlocks * CHIP_SIZE + Math.max(0, numBlocks - 1) * CHIP_GAP;
            desiredStripW = Math.min(maxStripAreaW, rawChipsW);
        }
        int totalW = padX * 2 + slotsZoneW + sepSpace + desiredStripW + 4 + DRAWER_BTN_W;
        // When maxDockW is under 195 the 48 px minimum strip no longer fits, so the dock is capped
        // at maxDockW and the strip is set to 48 px.
        if (totalW > maxDockW) {
            totalW = maxDockW;
            desiredStripW = maxStripAreaW;
        }
        dockW = totalW;
        dockH = CAPSULE_HEIGHT;
        int centeredX = (screenWidth - dockW) / 2;
        // Centres the dock but keeps it at least 30 px from the left edge and 4 px from the right;
        // a 332 px dock on a 400 px screen sits at x 34.
        dockX = Math.max(30, Math.min(screenWidth - dockW - 4, centeredX));
        dockY = screenHeight - statusBarHeight - dockH - 3;

        int stripStartX = dockX + padX + slotsZoneW + sepSpace;
        int stripEndX = stripStartX + desiredStripW;
        stripChipY = dockY + 2;
        int rawChipsW = numBlocks * CHIP_SIZE + Math.max(0, numBlocks - 1) * CHIP_GAP;
        // With ten blocks the chips need 10 * 20 + 9 * 2 = 218 px, which exceeds 185, so the strip
        // scrolls.
        stripNeedsScroll = (numBlocks > 0) && (rawChipsW > desiredStripW);
        if (stripNeedsScroll) {
            // Leave room for the scroll arrows on both sides of the strip
            stripClipLeft = stripStartX + NAV_BTN_W + 2;
            stripClipRight = stripEndX - NAV_BTN_W - 2;
            int visibleW = Math.max(CHIP_SIZE, stripClipRight - stripClipLeft);
            // With those numbers the visible width is 185 - 26 = 159 and the strip can scroll up
            // to 218 - 159 = 59 px.
            stripMaxScroll = Math.max(0, rawChipsW - visibleW);
            blockScrollOffset = Math.max(0, Math.min(stripMaxScroll, blockScrollOffset));
        } else {
            stripClipLeft = stripStartX;
            stripClipRight = stripEndX;
            stripMaxScroll = 0;
            blockScrollOffset = 0;
        }
        // The flag is cleared before the scroll so the reveal happens only once, at the first
        // layout after the selection changed.
        if (revealSelectedOnLayout) {
            revealSelectedOnLayout = false;
            ensureSelectedVisible();
        }
        drawerBtnX = stripEndX + 4;
        drawerBtnY = dockY + (dockH - 20) / 2;
        // Drawer geometry depends on the filtered block count, so typing into the search can
        // change its height on the next frame.
        if (drawerOpen) {
            int maxDrawerW = Math.max(176, Math.min(340, screenWidth - 68));
            int cellStep = DRAWER_CELL + DRAWER_CELL_GAP;
            // Fits 24 px cells into the available width, kept between 6 and 12 columns: a 332 px
            // limit gives (332 - 18) / 24 = 13, which is capped to 12, so drW = 12 * 24 - 2 + 18 =
            // 304.
            drCols = Math.max(6, Math.min(12, (maxDrawerW - 18) / cellStep));
            drW = drCols * cellStep - DRAWER_CELL_GAP + 18;

            List<Integer> filtered = getFilteredIndices(active);
            // At least one row even with no matches, so the drawer keeps room for its no-match
            // message.
            int totalRows = Math.max(1, (int) Math.ceil((double) filtered.size() / drCols));
            int headerH = 20;
            int maxDrawerH = Math.max(headerH + 22 + 10, screenHeight - statusBarHeight - dockH - 54);
            // The visible rows are capped at five and by the height above the dock: on a 240 px
            // screen with a 14 px bar, (146 - 28) / 24 = 4 rows fit, and 30 blocks in 12 columns
            // need only 3.
            int maxRows = Math.max(1, Math.min(5, (maxDrawerH - headerH - 8) / cellStep));
            drVisibleRows = Math.max(1, Math.min(maxRows, totalRows));
            drH = headerH + drVisibleRows * cellStep - DRAWER_CELL_GAP + 8;

            int idealDrX = (screenWidth - drW) / 2;
            drX = Math.max(30, Math.min(screenWidth - drW - 4, idealDrX));
            // Placed 4 px above the dock but never higher than y 42; with dockY 197 and drH 98
            // this gives 95.
            drY = Math.max(42, dockY - drH - 4);
            drGridStartX = drX + 6;
            drGridStartY = drY + headerH + 2;

            drCloseX = drX + drW - 16;
            drCloseY = drY + 3;
            drSwapX = drCloseX - 16;
            drSwapY = drY + 3;
            // The search box is a third of the drawer width, kept within 54..92 px; 304 / 3 = 101
            // is capped to 92.
            drSearchW = Math.min(92, Math.max(54, drW / 3));
            drSearchH = 13;
            drSearchX = drSwapX - drSearchW - 4;
            drSearchY = drY + 3;

            int maxRowScroll = Math.max(0, totalRows - drVisibleRows);
            // The scroll row is reclamped after every layout, so a shorter filtered list cannot
            // leave the grid scrolled past its last row.
            drawerScrollRow = Math.max(0, Math.min(maxRowScroll, drawerScrollRow));
        }
    }

    // Indices of blocks in the slot whose display name or registry path matches the drawer search
    private List<Integer> getFilteredIndices(PaletteSlot slot) {
        // Returns positions in slot.blocks rather than blocks, so callers can compare them with
        // selectedBlockIndex and read the block from the full list.
        List<Integer> out = new ArrayList<>();
        // The query is trimmed and lowercased with the root locale, so "  Oak " matches the same
        // names as "oak"; a blank query keeps every index.
        String q = drawerSearch.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < slot.blocks.size(); i++) {
            Block b = slot.blocks.get(i);
            if (q.isEmpty()) {
                out.add(i);
            } else {
                String disp = b.m_49954_().getString().toLowerCase(Locale.ROOT);
                ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(b);
                // A block with no registry key matches only through its display name, because an
                // empty string cannot contain a non-empty query.
                String idStr = (id != null) ? id.m_135815_().toLowerCase(Locale.ROOT) : "";
                if (disp.contains(q) || idStr.contains(q)) {
                    out.add(i);
                }
            }
        }
        return out;
    }

    /**
     * Draws the dock first and the drawer last, and uses the screen size to recompute the layout
     * before reading any geometry.
     */
    public void render(GuiGraphics guiGraphics, int screenWidth, int screenHeight, int statusBarHeight, int mouseX, int mouseY) {
        computeLayout(screenWidth, screenHeight, statusBarHeight);
        // Cleared before any hover checks, so a tooltip from an earlier frame never survives when
        // nothing is hovered.
        pendingTooltip = null;

        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        PaletteSlot activeSlot = slots[activeSlotIndex];

        // The copy offset by one pixel is drawn first, so the background drawn next covers all of
        // it except the lower-right edge.
        guiGraphics.m_280509_(dockX + 1, dockY + 1, dockX + dockW + 1, dockY + dockH + 1, ArchitectTheme.CAPSULE_SHADOW);
        guiGraphics.m_280509_(dockX, dockY, dockX + dockW, dockY + dockH, ArchitectTheme.CAPSULE_BG);
        guiGraphics.m_280637_(dockX, dockY, dockW, dockH, ArchitectTheme.PANEL_BORDER);

        int slotStartX = dockX + 5;
        int slotY = dockY + 4;
        for (int i = 0; i < slots.length; i++) {
            PaletteSlot slot = slots[i];
            int sx = slotStartX + i * (SLOT_SIZE + SLOT_GAP);
            boolean isActive = (i == activeSlotIndex);
            // Dock elements ignore hover while the drawer is open, so they show no highlight or
            // tooltip under it.
            boolean hovered = !drawerOpen && mouseX >= sx && mouseX < sx + SLOT_SIZE && mouseY >= slotY && mouseY < slotY + SLOT_SIZE;

            int bg = isActive ? ArchitectTheme.ACCENT_BLUE_DIM : (hovered ? ArchitectTheme.CAPSULE_BG_HOVER : 0xCC12151C);
            int border = isActive ? ArchitectTheme.ACCENT_BLUE : (hovered ? ArchitectTheme.PANEL_BORDER_FOCUSED : ArchitectTheme.PANEL_BORDER);
            guiGraphics.m_280509_(sx, slotY, sx + SLOT_SIZE, slotY + SLOT_SIZE, bg);
            guiGraphics.m_280637_(sx, slotY, SLOT_SIZE, SLOT_SIZE, border);

            if (slot.isEmpty()) {
                // An empty slot shows its 1-based number, or "+" while hovered.
                String lbl = hovered ? "+" : String.valueOf(i + 1);
                int c = hovered ? ArchitectTheme.ACCENT_CYAN : ArchitectTheme.TEXT_DIM;
                int tw = font.m_92895_(lbl);
                guiGraphics.m_280056_(font, lbl, sx + (SLOT_SIZE - tw) / 2, slotY + 5, c, false);
            } else {
                guiGraphics.m_280168_().m_85836_();
                guiGraphics.m_280168_().m_252880_(sx + 2, slotY + 2, 0f);
                guiGraphics.m_280168_().m_85841_(0.875f, 0.875f, 1.0f);
                guiGraphics.m_280203_(getStack(slot.getSelectedBlock()), 0, 0);
                guiGraphics.m_280168_().m_85849_();

                guiGraphics.m_280168_().m_85836_();
                guiGraphics.m_280168_().m_252880_(sx + 1.5f, slotY + 1.0f, 200.0f);
                guiGraphics.m_280168_().m_85841_(0.58f, 0.58f, 1.0f);
                guiGraphics.m_280056_(font, String.valueOf(i + 1), 0, 0,
                        isActive ? ArchitectTheme.TEXT_ACTIVE : ArchitectTheme.TEXT_PRIMARY, true);
                guiGraphics.m_280168_().m_85849_();
            }

            // The slot tooltip states the slot number, and for a filled slot also its title and
            // block count; a missing or empty label uses the translated default title.
            if (hovered) {
                List<Component> tip = new ArrayList<>();
                if (slot.isEmpty()) {
                    tip.add(Component.m_237113_("§7[" + (i + 1) + "] " + I18n.m_118938_("architect.palette.dock_empty_slot")));
                    tip.add(Component.m_237113_("§e" + I18n.m_118938_("architect.palette.slot_pick_hint")));
                } else {
                    String title = slot.label != null && !slot.label.isEmpty() ? slot.label
                            : I18n.m_118938_("architect.palette.dock_default_title");
                    tip.add(Component.m_237113_("§b[" + (i + 1) + "] " + title + " §7(" + slot.blocks.size() + ")"));
                    tip.add(Component.m_237113_("§e" + I18n.m_118938_("architect.palette.slot_swap_hint")));
                }
                pendingTooltip = tip;
            }
        }

        // Placed 3 px right of the last slot, which falls in the middle of the 7 px separator
        // space that computeLayout reserves.
        int sepX = slotStartX + SLOT_SIZE * slots.length + SLOT_GAP * (slots.length - 1) + 3;
        guiGraphics.m_280509_(sepX, dockY + 4, sepX + 1, dockY + dockH - 4, ArchitectTheme.CAPSULE_DIVIDER);

        // An empty active slot shows a prompt in the strip area instead of chips.
        if (activeSlot.isEmpty()) {
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(stripClipLeft + 4, dockY + (dockH / 2) - 4, 0f);
            guiGraphics.m_280168_().m_85841_(0.72f, 0.72f, 1.0f);
            guiGraphics.m_280056_(font, I18n.m_118938_("architect.palette.dock_select_prompt"), 0, 0, ArchitectTheme.TEXT_MUTED, false);
            guiGraphics.m_280168_().m_85849_();
        } else {
            // The arrow buttons lie in the 13 px margins that computeLayout left outside the clip
            // area; each one is dimmed once the offset reaches its end of the range.
            if (stripNeedsScroll) {
                int btnLeftX = stripClipLeft - NAV_BTN_W - 2;
                int btnRightX = stripClipRight + 2;
                boolean canL = blockScrollOffset > 0;
                boolean hovL = !drawerOpen && mouseX >= btnLeftX && mouseX < btnLeftX + NAV_BTN_W && mouseY >= stripChipY && mouseY < stripChipY + CHIP_SIZE;
                guiGraphics.m_280509_(btnLeftX, stripChipY, btnLeftX + NAV_BTN_W, stripChipY + CHIP_SIZE, canL ? (hovL ? ArchitectTheme.CAPSULE_BG_HOVER : 0xCC1B202C) : 0xAA10131A);
                guiGraphics.m_280637_(btnLeftX, stripChipY, NAV_BTN_W, CHIP_SIZE, canL ? (hovL ? ArchitectTheme.ACCENT_CYAN : ArchitectTheme.PANEL_BORDER) : 0xFF1D212A);
                guiGraphics.m_280168_().m_85836_();
                guiGraphics.m_280168_().m_252880_(btnLeftX + 2.5f, stripChipY + 6.5f, 0f);
                guiGraphics.m_280168_().m_85841_(0.72f, 0.72f, 1.0f);
                guiGraphics.m_280056_(font, "◀", 0, 0, canL ? (hovL ? 0xFFFFFFFF : 0xFF94A3B8) : 0xFF3E4552, false);
                guiGraphics.m_280168_().m_85849_();

                boolean canR = blockScrollOffset < stripMaxScroll;
                boolean hovR = !drawerOpen && mouseX >= btnRightX && mouseX < btnRightX + NAV_BTN_W && mouseY >= stripChipY && mouseY < stripChipY + CHIP_SIZE;
                guiGraphics.m_280509_(btnRightX, stripChipY, btnRightX + NAV_BTN_W, stripChipY + CHIP_SIZE, canR ? (hovR ? ArchitectTheme.CAPSULE_BG_HOVER : 0xCC1B202C) : 0xAA10131A);
                guiGraphics.m_280637_(btnRightX, stripChipY, NAV_BTN_W, CHIP_SIZE, canR ? (hovR ? ArchitectTheme.ACCENT_CYAN : ArchitectTheme.PANEL_BORDER) : 0xFF1D212A);
                guiGraphics.m_280168_().m_85836_();
                guiGraphics.m_280168_().m_252880_(btnRightX + 2.5f, stripChipY + 6.5f, 0f);
                guiGraphics.m_280168_().m_85841_(0.72f, 0.72f, 1.0f);
                guiGraphics.m_280056_(font, "▶", 0, 0, canR ? (hovR ? 0xFFFFFFFF : 0xFF94A3B8) : 0xFF3E4552, false);
                guiGraphics.m_280168_().m_85849_();
            }

            // Chip b starts at clipLeft + b * 22 - offset, so scrolling moves every chip together.
            int contentStartX = stripClipLeft - blockScrollOffset;
            // Drawing is clipped to the strip for the chip loop, then released, so chips cut off
            // at the edges never draw over the arrows.
            guiGraphics.m_280588_(stripClipLeft, dockY + 1, stripClipRight, dockY + dockH - 1);
            for (int b = 0; b < activeSlot.blocks.size(); b++) {
                Block blk = activeSlot.blocks.get(b);
                int bx = contentStartX + b * (CHIP_SIZE + CHIP_GAP);
                // Chips wholly outside the visible range are skipped; one that is cut off at an
                // edge is still drawn, clipped.
                if (bx + CHIP_SIZE < stripClipLeft || bx > stripClipRight) continue;
                boolean isSelected = (b == activeSlot.selectedBlockIndex);
                // The hover area is the chip cut to the clip bounds, so the hidden part of an edge
                // chip does not react.
                boolean hovered = !drawerOpen && mouseX >= Math.max(bx, stripClipLeft) && mouseX < Math.min(bx + CHIP_SIZE, stripClipRight) && mouseY >= stripChipY && mouseY < stripChipY + CHIP_SIZE;
                renderBlockChip(guiGraphics, font, blk, bx, stripChipY, CHIP_SIZE, isSelected, hovered);
                if (hovered) pendingTooltip = buildBlockTooltip(blk);
            }
            guiGraphics.m_280618_();

            // The track spans the visible width; the thumb width is that width's share of the
            // content, but at least 14 px.
            if (stripNeedsScroll && stripMaxScroll > 0) {
                int trackW = Math.max(10, stripClipRight - stripClipLeft);
                int trackY = dockY + dockH - 3;
                guiGraphics.m_280509_(stripClipLeft, trackY, stripClipRight, trackY + 2, 0xFF1D222E);
                int totalW = activeSlot.blocks.size() * (CHIP_SIZE + CHIP_GAP);
                // Example: a 159 px track and ten blocks measured at 10 * 22 = 220 px give 159 *
                // 159 / 220, about 114 px.
                int thumbW = Math.max(14, (int) (trackW * ((float) trackW / Math.max(trackW, totalW))));
                // The thumb moves linearly from the left end at offset 0 to the right end at
                // stripMaxScroll; stripMaxScroll is above 0 here, so the division is defined.
                int thumbX = stripClipLeft + (int) ((float) blockScrollOffset / stripMaxScroll * (trackW - thumbW));
                guiGraphics.m_280509_(thumbX, trackY, thumbX + thumbW, trackY + 2, ArchitectTheme.ACCENT_CYAN);
            }
        }

        // The drawer button is 20 px tall and centred in the 26 px dock.
        boolean drBtnHov = !drawerOpen && mouseX >= drawerBtnX && mouseX < drawerBtnX + DRAWER_BTN_W && mouseY >= drawerBtnY && mouseY < drawerBtnY + 20;
        int drBtnBg = drawerOpen ? ArchitectTheme.ACCENT_BLUE_DIM : (drBtnHov ? ArchitectTheme.CAPSULE_BG_HOVER : 0xCC1B202C);
        int drBtnBorder = drawerOpen ? ArchitectTheme.ACCENT_CYAN : (drBtnHov ? ArchitectTheme.PANEL_BORDER_FOCUSED : ArchitectTheme.PANEL_BORDER);
        guiGraphics.m_280509_(drawerBtnX, drawerBtnY, drawerBtnX + DRAWER_BTN_W, drawerBtnY + 20, drBtnBg);
        guiGraphics.m_280637_(drawerBtnX, drawerBtnY, DRAWER_BTN_W, 20, drBtnBorder);

        // The label is an arrow, followed by the block count when the slot has blocks, e.g. "▲
        // 12".
        String drLabel = (drawerOpen ? "▼" : "▲") + (activeSlot.isEmpty() ? "" : " " + activeSlot.blocks.size());
        float drScale = 0.72f;
        float drTw = font.m_92895_(drLabel) * drScale;
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(drawerBtnX + (DRAWER_BTN_W - drTw) / 2.0f, drawerBtnY + 7.0f, 0f);
        guiGraphics.m_280168_().m_85841_(drScale, drScale, 1.0f);
        guiGraphics.m_280056_(font, drLabel, 0, 0,
                drawerOpen ? ArchitectTheme.ACCENT_CYAN : (drBtnHov ? ArchitectTheme.TEXT_PRIMARY : ArchitectTheme.TEXT_MUTED), false);
        guiGraphics.m_280168_().m_85849_();

        if (drBtnHov) {
            pendingTooltip = List.of(
                    Component.m_237113_("§b" + I18n.m_118938_("architect.palette.drawer_title")),
                    Component.m_237113_("§7" + I18n.m_118938_("architect.palette.drawer_hint"))
            );
        }

        // Drawn after the dock so the drawer covers it, and after the dock tooltips so a hovered
        // drawer element replaces them.
        if (drawerOpen) renderDrawer(guiGraphics, font, activeSlot, mouseX, mouseY);
    }

    /**
     * Draws the drawer's frame, its header with title, search box, swap and close buttons, then
     * the filtered grid and a scrollbar when rows overflow; all positions come from computeLayout.
     */
    private void renderDrawer(GuiGraphics guiGraphics, Font font, PaletteSlot activeSlot, int mouseX, int mouseY) {
        guiGraphics.m_280509_(drX + 2, drY + 2, drX + drW + 2, drY + drH + 2, 0x77000000);
        guiGraphics.m_280509_(drX, drY, drX + drW, drY + drH, ArchitectTheme.DRAWER_BG);
        guiGraphics.m_280637_(drX, drY, drW, drH, ArchitectTheme.ACCENT_CYAN);

        String palName = activeSlot.label != null && !activeSlot.label.isEmpty()
                ? activeSlot.label : I18n.m_118938_("architect.palette.dock_default_title");
        // The title may use the space between the left padding and the search box, at least 24 px.
        int maxTitleW = Math.max(24, drSearchX - (drX + 6) - 4);
        String headerText = palName + " (" + activeSlot.blocks.size() + ")";
        // The title is measured at its 0.74 scale; if too wide it is cut to the unscaled width
        // that fits, less 6 px, and an ellipsis is added, e.g. 100 px of room trims to 129
        // unscaled px.
        if ((int) (font.m_92895_(headerText) * 0.74f) > maxTitleW) {
            headerText = font.m_92834_(headerText, (int) (maxTitleW / 0.74f) - 6) + "…";
        }
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(drX + 6, drY + 6, 0f);
        guiGraphics.m_280168_().m_85841_(0.74f, 0.74f, 1.0f);
        guiGraphics.m_280056_(font, headerText, 0, 0, ArchitectTheme.ACCENT_CYAN, false);
        guiGraphics.m_280168_().m_85849_();

        guiGraphics.m_280509_(drSearchX, drSearchY, drSearchX + drSearchW, drSearchY + drSearchH, 0xFF0E1117);
        guiGraphics.m_280637_(drSearchX, drSearchY, drSearchW, drSearchH, drawerSearch.isEmpty() ? ArchitectTheme.PANEL_BORDER : ArchitectTheme.ACCENT_CYAN);
        // An empty search shows the translated placeholder; typed text is shown with a trailing
        // underscore.
        String searchDisp = drawerSearch.isEmpty() ? I18n.m_118938_("architect.palette.drawer_search") : (drawerSearch + "_");
        int searchColor = drawerSearch.isEmpty() ? ArchitectTheme.TEXT_DIM : ArchitectTheme.TEXT_PRIMARY;
        guiGraphics.m_280588_(drSearchX + 2, drSearchY, drSearchX + drSearchW - 2, drSearchY + drSearchH);
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(drSearchX + 3, drSearchY + 3.5f, 0f);
        guiGraphics.m_280168_().m_85841_(0.7f, 0.7f, 1.0f);
        guiGraphics.m_280056_(font, searchDisp, 0, 0, searchColor, false);
        guiGraphics.m_280168_().m_85849_();
        guiGraphics.m_280618_();

        // No drawerOpen check is needed because this method only runs while the drawer is open.
        boolean swapHov = mouseX >= drSwapX && mouseX < drSwapX + 14 && mouseY >= drSwapY && mouseY < drSwapY + 13;
        guiGraphics.m_280509_(drSwapX, drSwapY, drSwapX + 14, drSwapY + 13, swapHov ? ArchitectTheme.CAPSULE_BG_HOVER : 0xFF1D222E);
        guiGraphics.m_280637_(drSwapX, drSwapY, 14, 13, swapHov ? ArchitectTheme.ACCENT_CYAN : ArchitectTheme.PANEL_BORDER);
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(drSwapX + 4, drSwapY + 3.5f, 0f);
        guiGraphics.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
        guiGraphics.m_280056_(font, "↻", 0, 0, swapHov ? 0xFFFFFFFF : ArchitectTheme.TEXT_MUTED, false);
        guiGraphics.m_280168_().m_85849_();
        if (swapHov) pendingTooltip = List.of(Component.m_237113_("§e" + I18n.m_118938_("architect.palette.drawer_swap")));

        boolean closeHov = mouseX >= drCloseX && mouseX < drCloseX + 13 && mouseY >= drCloseY && mouseY < drCloseY + 13;
        guiGraphics.m_280509_(drCloseX, drCloseY, drCloseX + 13, drCloseY + 13, closeHov ? ArchitectTheme.DANGER_DIM : 0xFF1D222E);
        guiGraphics.m_280637_(drCloseX, drCloseY, 13, 13, closeHov ? ArchitectTheme.DANGER : ArchitectTheme.PANEL_BORDER);
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(drCloseX + 3.8f, drCloseY + 3.5f, 0f);
        guiGraphics.m_280168_().m_85841_(0.72f, 0.72f, 1.0f);
        guiGraphics.m_280056_(font, "✕", 0, 0, closeHov ? 0xFFFFFFFF : ArchitectTheme.TEXT_MUTED, false);
        guiGraphics.m_280168_().m_85849_();

        // The 1 px divider at y + 18 lies between the 20 px header and the grid, which starts at y
        // + 22.
        guiGraphics.m_280509_(drX + 4, drY + 18, drX + drW - 4, drY + 19, ArchitectTheme.CAPSULE_DIVIDER);

        // The filter runs again here with the same query as in computeLayout, so the grid and the
        // row count agree.
        List<Integer> filtered = getFilteredIndices(activeSlot);
        if (filtered.isEmpty()) {
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(drX + 10, drGridStartY + 8, 0f);
            guiGraphics.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
            guiGraphics.m_280056_(font, I18n.m_118938_("architect.palette.drawer_no_match"), 0, 0, ArchitectTheme.TEXT_MUTED, false);
            guiGraphics.m_280168_().m_85849_();
            return;
        }

        int cellStep = DRAWER_CELL + DRAWER_CELL_GAP;
        // Grid position i counts from the first visible row, and startIdx turns it into a position
        // in the filtered list; mouseClicked and mouseScrolled use the same mapping, so all three
        // must change together.
        int startIdx = drawerScrollRow * drCols;
        int maxVisibleItems = drVisibleRows * drCols;
        for (int i = 0; i < maxVisibleItems && (startIdx + i) < filtered.size(); i++) {
            int origIdx = filtered.get(startIdx + i);
            Block blk = activeSlot.blocks.get(origIdx);
            int col = i % drCols;
            int row = i / drCols;
            int cx = drGridStartX + col * cellStep;
            int cy = drGridStartY + row * cellStep;
            boolean isSelected = (origIdx == activeSlot.selectedBlockIndex);
            boolean hovered = mouseX >= cx && mouseX < cx + DRAWER_CELL && mouseY >= cy && mouseY < cy + DRAWER_CELL;
            renderBlockChip(guiGraphics, font, blk, cx, cy, DRAWER_CELL, isSelected, hovered);
            if (hovered) pendingTooltip = buildBlockTooltip(blk);
        }

        // The scrollbar shows only when rows overflow; its thumb height is the visible share of
        // the rows, but at least 12 px.
        int totalRows = (int) Math.ceil((double) filtered.size() / drCols);
        if (totalRows > drVisibleRows) {
            int sbX = drX + drW - 6;
            int sbY = drGridStartY;
            int sbH = drVisibleRows * cellStep - DRAWER_CELL_GAP;
            guiGraphics.m_280509_(sbX, sbY, sbX + 3, sbY + sbH, 0xFF1D222E);
            int thumbH = Math.max(12, (int) (sbH * ((float) drVisibleRows / totalRows)));
            // The floor of 1 keeps the division defined, even though this branch runs only when
            // totalRows exceeds the visible rows.
            int maxRowScroll = Math.max(1, totalRows - drVisibleRows);
            int thumbY = sbY + (int) ((float) drawerScrollRow / maxRowScroll * (sbH - thumbH));
            guiGraphics.m_280509_(sbX, thumbY, sbX + 3, thumbY + thumbH, ArchitectTheme.ACCENT_CYAN);
        }
    }

    /**
     * Draws one square cell with the block's item icon centred and its weight badge in the
     * lower-right corner; the strip uses a 20 px size and the drawer 22 px.
     */
    private void renderBlockChip(GuiGraphics guiGraphics, Font font, Block blk, int x, int y, int size, boolean isSelected, boolean hovered) {
        int bg = isSelected ? 0xFF1C2D44 : (hovered ? 0xFF2A3140 : 0xCC12151C);
        int border = isSelected ? ArchitectTheme.ACCENT_CYAN : (hovered ? ArchitectTheme.PANEL_BORDER_FOCUSED : ArchitectTheme.PANEL_BORDER);
        guiGraphics.m_280509_(x, y, x + size, y + size, bg);
        guiGraphics.m_280637_(x, y, size, size, border);
        // The icon is offset by half the spare space: 2 px in a 20 px chip and 3 px in a 22 px
        // cell.
        int iconOffset = (size - 16) / 2;
        guiGraphics.m_280203_(getStack(blk), x + iconOffset, y + iconOffset);

        // The badge reads the weight from WorldEditExporter each frame, so a changed weight shows
        // on the next render; weights above 1 get their own colour unless the chip is selected.
        int weight = WorldEditExporter.getWeight(blk);
        String weightBadge = weight + "x";
        int badgeColor = isSelected ? 0xFF00FFFF : (weight > 1 ? 0xFFFFAA00 : 0xFF8C95A5);

        guiGraphics.m_280168_().m_85836_();
        int textW = (int) (font.m_92895_(weightBadge) * 0.6f);
        guiGraphics.m_280168_().m_252880_(x + size - textW - 1.5f, y + size - 5.5f, 200.0f);
        guiGraphics.m_280168_().m_85841_(0.6f, 0.6f, 1.0f);
        guiGraphics.m_280056_(font, weightBadge, 0, 0, badgeColor, true);
        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * Three lines: the block's name, its weight passed into the translated label, and a translated
     * hint.
     */
    private List<Component> buildBlockTooltip(Block blk) {
        int w = WorldEditExporter.getWeight(blk);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("§f" + blk.m_49954_().getString()));
        lines.add(Component.m_237113_("§b" + I18n.m_118938_("architect.palette.weight_label", w)));
        lines.add(Component.m_237113_("§7" + I18n.m_118938_("architect.palette.weight_hint")));
        return lines;
    }

    /**
     * Draws whatever the last render stored and returns whether anything was drawn.
     */
    public boolean renderDeferredTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, Font font) {
        if (pendingTooltip == null || pendingTooltip.isEmpty()) return false;
        guiGraphics.m_280666_(font, pendingTooltip, mouseX, mouseY);
        return true;
    }

    /**
     * Returns true when the click was used by the dock or drawer; while the drawer is open every
     * click is consumed.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button, int screenWidth, int screenHeight, int statusBarHeight) {
        // The layout is rebuilt first so the hit areas match the sizes for this frame, including a
        // drawer opened since the last render.
        computeLayout(screenWidth, screenHeight, statusBarHeight);
        PaletteSlot activeSlot = slots[activeSlotIndex];

        if (drawerOpen) {
            // Clicking outside the open drawer closes it and consumes the click
            if (!isPointerOverDrawer(mouseX, mouseY)) {
                drawerOpen = false;
                drawerSearch = "";
                StudioSoundEngine.playTick(0.9f, 0.20f);
                return true;
            }
            // Header controls are tested before the grid; a left click on the search box matches
            // none of them and is simply consumed.
            if (mouseX >= drCloseX && mouseX < drCloseX + 13 && mouseY >= drCloseY && mouseY < drCloseY + 13) {
                setDrawerOpen(false);
                StudioSoundEngine.playTick(0.9f, 0.20f);
                return true;
            }
            if (mouseX >= drSwapX && mouseX < drSwapX + 14 && mouseY >= drSwapY && mouseY < drSwapY + 13) {
                setDrawerOpen(false);
                if (onOpenPickerCallback != null) onOpenPickerCallback.accept(activeSlotIndex);
                return true;
            }
            // Only a right click on the search box clears it and returns to the first row.
            if (button == 1 && mouseX >= drSearchX && mouseX < drSearchX + drSearchW && mouseY >= drSearchY && mouseY < drSearchY + drSearchH) {
                drawerSearch = ""; drawerScrollRow = 0; return true;
            }

            List<Integer> filtered = getFilteredIndices(activeSlot);
            int cellStep = DRAWER_CELL + DRAWER_CELL_GAP;
            int startIdx = drawerScrollRow * drCols;
            int maxVisible = drVisibleRows * drCols;
            // The grid hit test mirrors renderDrawer's loop, so origIdx points into the full block
            // list.
            for (int i = 0; i < maxVisible && (startIdx + i) < filtered.size(); i++) {
                int origIdx = filtered.get(startIdx + i);
                int col = i % drCols;
                int row = i / drCols;
                int cx = drGridStartX + col * cellStep;
                int cy = drGridStartY + row * cellStep;
                if (mouseX >= cx && mouseX < cx + DRAWER_CELL && mouseY >= cy && mouseY < cy + DRAWER_CELL) {
                    Block blk = activeSlot.blocks.get(origIdx);
                    if (button == 0) {
                        // ensureSelectedVisible uses the strip values from this method's layout,
                        // so the chosen block is scrolled into view in the dock.
                        activeSlot.selectedBlockIndex = origIdx;
                        ensureSelectedVisible();
                        StudioSoundEngine.playTick(1.3f, 0.24f);
                        // Holding shift keeps the drawer open for further picks
                        if (!Screen.m_96638_()) {
                            setDrawerOpen(false);
                        }
                    } else if (button == 1) {
                        // A right click raises the block's weight by one and keeps the drawer
                        // open; other buttons on a cell are consumed with no effect.
                        WorldEditExporter.incrementWeight(blk);
                        StudioSoundEngine.playTick(1.15f, 0.22f);
                    }
                    return true;
                }
            }
            return true;
        }

        // Clicks outside the dock are left to the caller.
        if (!isPointerOverDock(mouseX, mouseY)) return false;

        if (mouseX >= drawerBtnX && mouseX < drawerBtnX + DRAWER_BTN_W && mouseY >= drawerBtnY && mouseY < drawerBtnY + 20) {
            toggleDrawer();
            return true;
        }

        int slotStartX = dockX + 5;
        int slotY = dockY + 4;
        // Slot clicks do not clear the drawer search or row, unlike selectSlot.
        for (int i = 0; i < slots.length; i++) {
            int sx = slotStartX + i * (SLOT_SIZE + SLOT_GAP);
            if (mouseX >= sx && mouseX < sx + SLOT_SIZE && mouseY >= slotY && mouseY < slotY + SLOT_SIZE) {
                PaletteSlot slot = slots[i];
                // A right click on any slot, filled or not, makes it active and asks the picker
                // for it.
                if (button == 1) {
                    activeSlotIndex = i; blockScrollOffset = 0;
                    if (onOpenPickerCallback != null) onOpenPickerCallback.accept(i);
                    return true;
                }
                // A left click on a filled slot that is not active only switches to it.
                if (!slot.isEmpty() && i != activeSlotIndex) {
                    activeSlotIndex = i; blockScrollOffset = 0;
                    StudioSoundEngine.playTick(1.2f, 0.22f);
                    return true;
                }
                // A left click on the already active slot, or on an empty slot, makes it active
                // and asks the picker for it.
                activeSlotIndex = i; blockScrollOffset = 0;
                if (onOpenPickerCallback != null) onOpenPickerCallback.accept(i);
                return true;
            }
        }

        if (!activeSlot.isEmpty()) {
            if (stripNeedsScroll) {
                int btnLeftX = stripClipLeft - NAV_BTN_W - 2;
                int btnRightX = stripClipRight + 2;
                if (mouseX >= btnLeftX && mouseX < btnLeftX + NAV_BTN_W && mouseY >= stripChipY && mouseY < stripChipY + CHIP_SIZE) {
                    // Each arrow click moves three chips, 66 px, and stays within
                    // 0..stripMaxScroll.
                    blockScrollOffset = Math.max(0, blockScrollOffset - (CHIP_SIZE + CHIP_GAP) * 3);
                    StudioSoundEngine.playTick(1.1f, 0.18f); return true;
                }
                if (mouseX >= btnRightX && mouseX < btnRightX + NAV_BTN_W && mouseY >= stripChipY && mouseY < stripChipY + CHIP_SIZE) {
                    blockScrollOffset = Math.min(stripMaxScroll, blockScrollOffset + (CHIP_SIZE + CHIP_GAP) * 3);
                    StudioSoundEngine.playTick(1.1f, 0.18f); return true;
                }
            }
            // Uses the same chip positions and clipped hit areas as render.
            int contentStartX = stripClipLeft - blockScrollOffset;
            for (int b = 0; b < activeSlot.blocks.size(); b++) {
                int bx = contentStartX + b * (CHIP_SIZE + CHIP_GAP);
                if (bx + CHIP_SIZE < stripClipLeft || bx > stripClipRight) continue;
                if (mouseX >= Math.max(bx, stripClipLeft) && mouseX < Math.min(bx + CHIP_SIZE, stripClipRight) && mouseY >= stripChipY && mouseY < stripChipY + CHIP_SIZE) {
                    Block blk = activeSlot.blocks.get(b);
                    if (button == 0) {
                        activeSlot.selectedBlockIndex = b;
                        StudioSoundEngine.playTick(1.3f, 0.22f);
                    } else if (button == 1) {
                        WorldEditExporter.incrementWeight(blk);
                        StudioSoundEngine.playTick(1.15f, 0.22f);
                    }
                    return true;
                }
            }
        } else {
            // With an empty active slot, a click anywhere in the strip's horizontal span, both
            // edges included, opens the picker.
            if (mouseX >= stripClipLeft && mouseX <= stripClipRight) {
                if (onOpenPickerCallback != null) onOpenPickerCallback.accept(activeSlotIndex);
                return true;
            }
        }
        // Any other click inside the dock is consumed, so it does not pass through to what lies
        // behind.
        return true;
    }

    /**
     * The wheel scrolls the drawer by rows, scrolls or cycles the strip, and with shift held
     * changes the weight of the hovered block; scrolling outside both areas returns false.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta, int screenWidth, int screenHeight, int statusBarHeight) {
        computeLayout(screenWidth, screenHeight, statusBarHeight);
        PaletteSlot activeSlot = slots[activeSlotIndex];

        // The drawer is tested first because it is drawn over the dock.
        if (isPointerOverDrawer(mouseX, mouseY)) {
            if (activeSlot.isEmpty()) return true;
            List<Integer> filtered = getFilteredIndices(activeSlot);
            // Shift + scroll over a cell adjusts that block's weight instead of scrolling
            if (Screen.m_96638_()) {
                int cellStep = DRAWER_CELL + DRAWER_CELL_GAP;
                int startIdx = drawerScrollRow * drCols;
                int maxVisible = drVisibleRows * drCols;
                for (int i = 0; i < maxVisible && (startIdx + i) < filtered.size(); i++) {
                    int origIdx = filtered.get(startIdx + i);
                    int cx = drGridStartX + (i % drCols) * cellStep;
                    int cy = drGridStartY + (i / drCols) * cellStep;
                    if (mouseX >= cx && mouseX < cx + DRAWER_CELL && mouseY >= cy && mouseY < cy + DRAWER_CELL) {
                        Block blk = activeSlot.blocks.get(origIdx);
                        if (delta > 0) WorldEditExporter.incrementWeight(blk);
                        else if (delta < 0) WorldEditExporter.decrementWeight(blk);
                        StudioSoundEngine.playTick(1.15f, 0.20f); return true;
                    }
                }
                return true;
            }
            // Scrolling up, with a positive delta, moves one row back and scrolling down one row
            // forward, within 0..totalRows - visibleRows; e.g. 3 rows with 3 visible never scroll.
            int totalRows = (int) Math.ceil((double) filtered.size() / drCols);
            int maxRowScroll = Math.max(0, totalRows - drVisibleRows);
            drawerScrollRow = Math.max(0, Math.min(maxRowScroll, drawerScrollRow + (delta > 0 ? -1 : 1)));
            return true;
        }

        // A scroll over the dock is consumed even when the active slot is empty.
        if (!isPointerOverDock(mouseX, mouseY)) return false;
        if (activeSlot.isEmpty()) return true;

        if (Screen.m_96638_()) {
            int contentStartX = stripClipLeft - blockScrollOffset;
            for (int b = 0; b < activeSlot.blocks.size(); b++) {
                int bx = contentStartX + b * (CHIP_SIZE + CHIP_GAP);
                if (bx + CHIP_SIZE < stripClipLeft || bx > stripClipRight) continue;
                if (mouseX >= Math.max(bx, stripClipLeft) && mouseX < Math.min(bx + CHIP_SIZE, stripClipRight) && mouseY >= stripChipY && mouseY < stripChipY + CHIP_SIZE) {
                    Block blk = activeSlot.blocks.get(b);
                    if (delta > 0) WorldEditExporter.incrementWeight(blk);
                    else if (delta < 0) WorldEditExporter.decrementWeight(blk);
                    StudioSoundEngine.playTick(1.15f, 0.20f); return true;
                }
            }
            return true;
        }

        // Scroll the strip when it overflows, otherwise cycle the selected block
        if (stripNeedsScroll) {
            // The offset moves by 44 px per unit of delta and the direction is reversed, so
            // scrolling up moves the strip towards its start.
            blockScrollOffset = Math.max(0, Math.min(stripMaxScroll, blockScrollOffset + (int) ((-delta) * (CHIP_SIZE + CHIP_GAP) * 2)));
        } else {
            int cur = activeSlot.selectedBlockIndex;
            // Selection wraps in both directions: with four blocks, scrolling up from index 0
            // gives (0 - 1 + 4) % 4 = 3, and scrolling down from 3 gives 0.
            activeSlot.selectedBlockIndex = delta > 0 ? (cur - 1 + activeSlot.blocks.size()) % activeSlot.blocks.size() : (cur + 1) % activeSlot.blocks.size();
            StudioSoundEngine.playTick(1.25f, 0.18f);
        }
        return true;
    }

    /**
     * Keys are handled only while the drawer is open; the three listed keys are consumed and any
     * other returns false so the caller can handle it.
     */
    public boolean keyPressed(int keyCode) {
        if (!drawerOpen) return false;
        // 256 = Escape: clear the search first, then close
        if (keyCode == 256) { if (!drawerSearch.isEmpty()) { drawerSearch = ""; drawerScrollRow = 0; } else setDrawerOpen(false); return true; }
        // 259 = Backspace
        if (keyCode == 259) { if (!drawerSearch.isEmpty()) { drawerSearch = drawerSearch.substring(0, drawerSearch.length() - 1); drawerScrollRow = 0; } return true; }
        // 258 = Tab
        if (keyCode == 258) { setDrawerOpen(false); return true; }
        return false;
    }

    /**
     * Each accepted character is added to the search and returns the grid to its first row; other
     * characters, or any beyond 24, return false.
     */
    public boolean charTyped(char codePoint) {
        if (!drawerOpen) return false;
        // Printable characters only, search limited to 24 characters
        if (codePoint >= 32 && codePoint != 127 && drawerSearch.length() < 24) { drawerSearch += codePoint; drawerScrollRow = 0; return true; }
        return false;
    }
}
