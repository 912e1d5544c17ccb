/*
 * Runs a full-screen voxel editor over a single static VoxelVolume: it lays out the top capsules
 * and left tool dock, raycasts the pointer into the volume every frame, draws the viewport and its
 * overlays, and routes mouse, scroll and key input to the tools, the selection, the camera or the
 * UI. initUiComponents fills the rect arrays and button lists, and isPointerOverHud and the render
 * path read them back. An open activeModal takes every input first and is drawn last. Each mouse
 * handler works from currentHit as the latest m_88315_ call computed it, so the raycast runs once
 * per frame. After anything that changes the volume size, initUiComponents has to run again,
 * because labels and limits depend on that size.
 */
package com.example.blockfinder.architect;

import com.example.blockfinder.architect.engine.ArchitectRenderer;
import com.example.blockfinder.architect.engine.PlacementAnimator;
import com.example.blockfinder.architect.engine.RaycastEngine;
import com.example.blockfinder.architect.engine.StudioSoundEngine;
import com.example.blockfinder.architect.engine.VoxelHitResult;
import com.example.blockfinder.architect.history.HistoryManager;
import com.example.blockfinder.architect.model.VoxelVolume;
import com.example.blockfinder.architect.selection.CadSelectionManager;
import com.example.blockfinder.architect.storage.ArchitectProjectManager;
import com.example.blockfinder.architect.tools.BlockOrientationManager;
import com.example.blockfinder.architect.tools.PrimitiveGenerator;
import com.example.blockfinder.architect.tools.ToolManager;
import com.example.blockfinder.architect.tools.VoxelTool;
import com.example.blockfinder.architect.ui.ArchitectModal;
import com.example.blockfinder.architect.ui.CadIconButton;
import com.example.blockfinder.architect.ui.ConfirmationModal;
import com.example.blockfinder.architect.ui.ContextToolBar;
import com.example.blockfinder.architect.ui.CursorHudOverlay;
import com.example.blockfinder.architect.ui.MicroToastOverlay;
import com.example.blockfinder.architect.ui.MultiPaletteDock;
import com.example.blockfinder.architect.ui.PalettePickerModal;
import com.example.blockfinder.architect.ui.ProjectManagerModal;
import com.example.blockfinder.architect.ui.ToolFlyoutMenu;
import com.example.blockfinder.architect.ui.ViewCubeGizmo;
import com.example.blockfinder.architect.ui.WorldExportModal;
import com.example.blockfinder.architect.ui.WorldImportModal;
import com.example.blockfinder.screen.BlockFinderScreen;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/**
 * CAD-grade Architect Studio — left/center/right utility capsules, CAD dock, metadata rail.
 */
public class ArchitectStudioScreen extends Screen {

    /**
     * The top capsule row starts at y 3 and is 18 high. Its buttons sit at y 4 and are 16 high, so
     * they fit inside with a pixel to spare. CONTEXT_BAR_Y (23) is 2 pixels below the row's bottom
     * edge at 21.
     */
    private static final int TOP_CAPSULE_Y = 3;
    private static final int TOP_CAPSULE_H = 18;
    private static final int CONTEXT_BAR_Y = 23;
    /**
     * isPointerOverHud counts the whole bottom strip of this height as HUD, and renderStatusBar
     * draws into the same strip.
     */
    private static final int STATUS_BAR_H = 11;

    /**
     * The field is static, so the volume is shared by every instance of this screen, and a build
     * survives closing and reopening it. The resize, clear, import and project callbacks all
     * change this one object in place.
     */
    private static VoxelVolume volume = new VoxelVolume(16, 16, 16);

    /**
     * These helpers are created once per screen instance and keep their state across
     * initUiComponents rebuilds. Only the buttons are rebuilt.
     */
    private final ToolManager toolManager = new ToolManager();
    private final HistoryManager historyManager = new HistoryManager();
    private final MultiPaletteDock paletteDock = new MultiPaletteDock();
    private final CadSelectionManager selectionManager = new CadSelectionManager();
    private final ToolFlyoutMenu flyoutMenu = new ToolFlyoutMenu();
    private final ContextToolBar contextToolBar = new ContextToolBar();
    private final ViewCubeGizmo viewCubeGizmo = new ViewCubeGizmo();
    private final MicroToastOverlay microToast = new MicroToastOverlay();
    private final CursorHudOverlay cursorHud = new CursorHudOverlay();

    /**
     * A value of -1 means nothing has been placed yet in the current left drag. The pencil drag
     * compares the hit cell against these so it places each cell only once, and the left-button
     * release resets them to -1.
     */
    private int lastPlacedX = -1, lastPlacedY = -1, lastPlacedZ = -1;
    private long lastDragPlaceTime = 0;

    /**
     * These camera fields feed the raycast, the renderer, the view cube and the 2D marquee
     * projection. The drag handlers and the lerp clamp pitch to ±85, and the wheel keeps zoom
     * within 0.35..3.5. The defaults equal the pan and zoom that startCameraLerp restores when
     * resetPanZoom is true.
     */
    private float dioramaYaw = -45.0f;
    private float dioramaPitch = 30.0f;
    private float dioramaZoom = 1.0f;
    private float dioramaPanX = 0.0f;
    private float dioramaPanY = -12.0f;

    // Camera smooth-lerp state machine (180ms ease-out cubic)
    private boolean cameraLerping = false;
    /**
     * These values are captured when a lerp starts. Any manual orbit, pan or zoom sets
     * cameraLerping to false, so user input always overrides an animation in progress.
     */
    private long lerpStartMs = 0;
    private static final long LERP_DURATION_MS = 180;
    private float lerpStartYaw, lerpStartPitch, lerpStartPanX, lerpStartPanY, lerpStartZoom;
    private float lerpTargetYaw, lerpTargetPitch, lerpTargetPanX, lerpTargetPanY, lerpTargetZoom;

    /**
     * Press state for button 0. leftStartX/Y record where the press began. An Alt-orbit press sets
     * isLeftDown but leaves the start position untouched.
     */
    private boolean isLeftDown = false;
    private double leftStartX = 0.0, leftStartY = 0.0;
    private boolean hasLeftDragged = false;

    /**
     * Button 1 orbits the camera. hasRightDragged becomes true after more than 3 px of travel, and
     * while it is true the release does not send a secondary click to the tool.
     */
    private boolean isRightDown = false;
    private double rightStartX = 0.0, rightStartY = 0.0;
    private boolean hasRightDragged = false;

    /**
     * Button 2 pans the camera. hasMiddleDragged becomes true after more than 4 px of travel, and
     * while it is true the release does not sample the block under the cursor into the palette.
     */
    private boolean isMiddleDown = false;
    private double middleStartX = 0.0, middleStartY = 0.0;
    private boolean hasMiddleDragged = false;

    private boolean isOrbiting = false;
    private boolean isPanning = false;
    /**
     * The previous pointer position. Drag deltas are measured from it, and every handled drag step
     * updates it. The press handler sets it too, so the first delta is measured from the press
     * point.
     */
    private double lastMouseX = 0.0, lastMouseY = 0.0;

    private boolean showGrid = true;
    /**
     * The ground plane height used by the raycast. It is kept in 0..sizeY-1 by every path that
     * changes it.
     */
    private int gridElevationY = 0;
    /**
     * -1 means the slicer is off and every layer shows. Any other value limits rendering and
     * raycasting to layers at or below that Y.
     */
    private int activeLayerY = -1;
    private boolean blockWireframe = false;
    private boolean zenMode = false;

    /**
     * Recomputed at the start of each render. It is forced to a miss while the pointer is blocked,
     * so clicks over chrome never reach a voxel.
     */
    private VoxelHitResult currentHit = VoxelHitResult.miss();

    /**
     * Each array holds x, y, width and height, filled by initUiComponents. Until the first layout
     * the width is 0, so insideRect returns false and renderGlassCapsule draws nothing.
     */
    private final int[] rectTopLeft = new int[4];
    private final int[] rectTopScene = new int[4];
    private final int[] rectTopRight = new int[4];
    private final int[] rectLeftDock = new int[4];
    /**
     * Divider positions recorded during layout so that render can draw thin separators without
     * repeating the layout arithmetic.
     */
    private final List<Integer> leftDockDividersY = new ArrayList<>();
    private final List<Integer> topLeftDividersX = new ArrayList<>();
    private int brandLabelX = 0;
    private String brandLabelText = "";
    private String brandVersionText = "";

    /**
     * An EnumMap keyed by tool, so updateToolActiveStates can light exactly the button of the
     * active tool and relabel the primitive button.
     */
    private final Map<VoxelTool, CadIconButton> toolButtonMap = new EnumMap<>(VoxelTool.class);
    /**
     * Every capsule and dock button. toggleZenMode walks this list to hide and show them, and
     * render walks it for deferred tooltips until one draws.
     */
    private final List<CadIconButton> allCadButtons = new ArrayList<>();

    private CadIconButton btnProjects, btnImportWorld, btnExportWorld;
    private CadIconButton btnUndo, btnRedo, btnClear;
    private CadIconButton btnGrid, btnBlockWireframe, btnDim, btnGridY, btnSliceY, btnMute;
    private CadIconButton btnPaletteStudio, btnZen;

    /**
     * Holds the m_46467_ value at the last autosave. m_86600_ compares it against the current
     * value to space out saves.
     */
    private long lastAutoSaveTick = 0;

    /**
     * While this is non-null, the modal receives all clicks, drags, scrolls, keys and typed
     * characters. Each modal's close callback sets this back to null, and that is how the screen
     * resumes normal input.
     */
    private ArchitectModal activeModal = null;

    /**
     * Lets ContextToolBar reach back into this screen for toasts and flyouts. It is passed in on
     * every contextToolBar.render call. Changing the primitive type here refreshes the dock glyph.
     */
    private final ContextToolBar.HostCallbacks contextCallbacks = new ContextToolBar.HostCallbacks() {
        @Override
        public void onShowToast(String message, int accentColor) {
            microToast.show(message, accentColor);
        }

        @Override
        public void onOpenColorModeFlyout(int anchorX, int anchorY) {
            toggleColorModeFlyout(anchorX, anchorY);
        }

        @Override
        public void onOpenSelectModeFlyout(int anchorX, int anchorY) {
            toggleSelectFlyout(anchorX, anchorY);
        }

        @Override
        public void onOpenPrimitiveFlyout(int anchorX, int anchorY) {
            togglePrimitiveFlyout(anchorX, anchorY);
        }

        @Override
        public void onPrimitiveTypeChanged() {
            updateToolActiveStates();
        }
    };

    public ArchitectStudioScreen() {
        super(Component.m_237115_("gui.architect.title"));
    }

    /**
     * Clamps gridElevationY and activeLayerY to the current volume height before any layout. For
     * example, with 16 layers a gridElevationY of 20 becomes 15 and an activeLayerY of 18 becomes
     * 15, while -1 stays off. It then rebuilds all buttons and re-inits an open modal with the
     * current f_96543_, f_96544_ and font.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (volume != null) {
            gridElevationY = Math.max(0, Math.min(volume.getSizeY() - 1, gridElevationY));
            if (activeLayerY >= volume.getSizeY()) {
                activeLayerY = volume.getSizeY() - 1;
            }
        }
        // This is set on every call, before the buttons are rebuilt, so the dock always opens the
        // picker modal that belongs to this screen instance.
        paletteDock.setOnOpenPicker(this::openPalettePickerModal);
        initUiComponents();
        // An open modal is re-inited with the current dimensions, so it lays itself out again
        // instead of keeping stale positions.
        if (activeModal != null) {
            activeModal.init(this.f_96543_, this.f_96544_, this.f_96547_);
        }
    }

    /**
     * The same pattern is used by each open*Modal method. It closes the palette drawer and any
     * flyout so only the modal is live, installs the modal, and inits it immediately so it can
     * render on the next frame. The pick callback writes the chosen name and blocks into the
     * requested slot.
     */
    private void openPalettePickerModal(int slotIndex) {
        paletteDock.setDrawerOpen(false);
        flyoutMenu.close();
        activeModal = new PalettePickerModal(slotIndex,
                (slot, name, blocks) -> paletteDock.setSlotPalette(slot, name, blocks),
                () -> activeModal = null);
        activeModal.init(this.f_96543_, this.f_96544_, this.f_96547_);
    }

    /**
     * The project manager gets the shared volume directly. Its first callback resets everything
     * tied to the old contents, then rebuilds the buttons because btnDim and the Y limits follow
     * the volume size.
     */
    private void openProjectManagerModal() {
        paletteDock.setDrawerOpen(false);
        flyoutMenu.close();
        activeModal = new ProjectManagerModal(volume,
                () -> {
                    // The selection is cleared before the history is cleared, so anything
                    // clearSelection records with historyManager is discarded together with the
                    // rest of the old history.
                    selectionManager.clearSelection(volume, historyManager);
                    historyManager.clear();
                    PlacementAnimator.clear();
                    gridElevationY = 0;
                    activeLayerY = -1;
                    initUiComponents();
                },
                () -> activeModal = null);
        activeModal.init(this.f_96543_, this.f_96544_, this.f_96547_);
    }

    /**
     * Import receives the history manager, and this callback leaves the history alone. It only
     * drops the selection, resets the grid and slicer, and refreshes the mode button labels
     * without a full rebuild.
     */
    private void openWorldImportModal() {
        paletteDock.setDrawerOpen(false);
        flyoutMenu.close();
        activeModal = new WorldImportModal(volume, historyManager,
                () -> activeModal = null,
                () -> {
                    selectionManager.clearSelection(volume, historyManager);
                    gridElevationY = 0;
                    activeLayerY = -1;
                    updateModeButtons();
                });
        activeModal.init(this.f_96543_, this.f_96544_, this.f_96547_);
    }

    /**
     * Export is given only the volume and a close callback, so nothing in the editor state is
     * reset when it finishes.
     */
    private void openWorldExportModal() {
        paletteDock.setDrawerOpen(false);
        flyoutMenu.close();
        activeModal = new WorldExportModal(volume, () -> activeModal = null);
        activeModal.init(this.f_96543_, this.f_96544_, this.f_96547_);
    }

    /**
     * Every capsule and dock button passes through here. It becomes flat, defers its tooltip to
     * the end of render, copies the current zen state into f_93624_, is recorded in allCadButtons
     * and is handed to m_142416_.
     */
    private CadIconButton registerCapsuleButton(CadIconButton btn) {
        btn.setFlatInCapsule(true);
        btn.setDeferTooltip(true);
        // Buttons built while zen mode is on start out with f_93624_ false, which matches what
        // toggleZenMode sets on the existing ones.
        btn.f_93624_ = !zenMode;
        allCadButtons.add(btn);
        this.m_142416_(btn);
        return btn;
    }

    /**
     * Flips zen mode and sets f_93624_ on every registered button to match. Entering zen closes
     * the flyout and drawer, because their controls are hidden in zen mode. The tick is lower on
     * entry (0.90) than on exit (1.30).
     */
    private void toggleZenMode() {
        zenMode = !zenMode;
        if (zenMode) {
            flyoutMenu.close();
            paletteDock.setDrawerOpen(false);
        }
        for (CadIconButton btn : allCadButtons) {
            btn.f_93624_ = !zenMode;
        }
        StudioSoundEngine.playTick(zenMode ? 0.90f : 1.30f, 0.22f);
        microToast.show(I18n.m_118938_(zenMode ? "architect.zen.entered" : "architect.zen.exited"), ArchitectTheme.ACCENT_CYAN);
    }

    /**
     * The compact flag only shortens the "off" label. For example, activeLayerY 5 gives "🔪5" in
     * both widths, while -1 gives "🔪" when compact and "🔪All" otherwise.
     */
    private String getSliceLabel(boolean compact) {
        if (activeLayerY < 0) {
            return compact ? "🔪" : "🔪All";
        }
        return "🔪" + activeLayerY;
    }

    /**
     * Rebuilt on every hover through setDynamicTooltip, so the second line always shows the
     * current limit as "Y <= n" or the "all" text. Each line starts with a § colour code.
     */
    private List<Component> getSliceTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("§6" + I18n.m_118938_("architect.slicer.title")));
        lines.add(Component.m_237113_("§7" + I18n.m_118938_("architect.slicer.active",
                activeLayerY < 0 ? I18n.m_118938_("architect.slicer.all") : "Y <= " + activeLayerY)));
        lines.add(Component.m_237113_("§e" + I18n.m_118938_("architect.slicer.scroll_hint")));
        lines.add(Component.m_237113_("§7" + I18n.m_118938_("architect.slicer.click_hint")));
        return lines;
    }

    /**
     * Syncs the mode button labels and highlights with the current fields, without a full rebuild.
     * The null checks make it safe to call before the first initUiComponents has created the
     * buttons.
     */
    private void updateModeButtons() {
        boolean compact = this.f_96543_ < 600;
        if (btnGridY != null) btnGridY.m_93666_(Component.m_237113_("Y:" + gridElevationY));
        if (btnSliceY != null) {
            btnSliceY.m_93666_(Component.m_237113_(getSliceLabel(compact)));
            btnSliceY.setActiveState(activeLayerY >= 0);
        }
        if (btnBlockWireframe != null) {
            btnBlockWireframe.m_93666_(Component.m_237113_(blockWireframe ? "▦" : "⬜"));
            btnBlockWireframe.setActiveState(blockWireframe);
        }
        // Only the X size is shown. cycleCanvasSize always resizes all three axes to the same
        // value.
        if (btnDim != null) btnDim.m_93666_(Component.m_237113_(volume.getSizeX() + "³"));
        if (btnMute != null) {
            btnMute.m_93666_(Component.m_237113_(StudioSoundEngine.isMuted() ? "🔇" : "🔊"));
            btnMute.setActiveState(!StudioSoundEngine.isMuted());
        }
    }

    /**
     * Exactly one dock button, the active tool's, is highlighted. The PRIMITIVE button is also
     * relabelled with the current primitive icon, so this must run after any primitive type
     * change.
     */
    private void updateToolActiveStates() {
        VoxelTool active = toolManager.getActiveTool();
        for (Map.Entry<VoxelTool, CadIconButton> entry : toolButtonMap.entrySet()) {
            entry.getValue().setActiveState(entry.getKey() == active);
            if (entry.getKey() == VoxelTool.PRIMITIVE) {
                entry.getValue().m_93666_(Component.m_237113_(toolManager.getPrimitiveType().icon));
            }
        }
    }

    /**
     * Works as a toggle. If any flyout is open, even one for another tool, the click only closes
     * it. Otherwise it lists every select mode, marks the current one, and each option's action
     * applies its mode, ticks, toasts and closes the menu.
     */
    private void toggleSelectFlyout(int anchorX, int anchorY) {
        if (flyoutMenu.isOpen()) {
            flyoutMenu.close();
            return;
        }
        List<ToolFlyoutMenu.FlyoutOption> options = new ArrayList<>();
        for (CadSelectionManager.SelectMode mode : CadSelectionManager.SelectMode.values()) {
            options.add(new ToolFlyoutMenu.FlyoutOption(
                    mode.name().toLowerCase(),
                    mode.icon,
                    mode.getLabel(),
                    selectionManager.getSelectMode() == mode,
                    () -> {
                        selectionManager.setSelectMode(mode);
                        StudioSoundEngine.playTick(1.20f, 0.22f);
                        microToast.show(mode.icon + " " + mode.getLabel(), ArchitectTheme.ACCENT_CYAN);
                        flyoutMenu.close();
                    }
            ));
        }
        flyoutMenu.open(anchorX, anchorY, I18n.m_118938_("architect.cad.selection_mode"), options);
    }

    /**
     * Same toggle pattern as the select flyout. SURFACE gets its own icon and all other scopes
     * share the brush icon. Each label joins the scope label and its description.
     */
    private void toggleBrushScopeFlyout(int anchorX, int anchorY) {
        if (flyoutMenu.isOpen()) { flyoutMenu.close(); return; }
        List<ToolFlyoutMenu.FlyoutOption> options = new ArrayList<>();
        for (ToolManager.BrushScope scope : ToolManager.BrushScope.values()) {
            String icon = (scope == ToolManager.BrushScope.SURFACE) ? "▤" : "🖌";
            options.add(new ToolFlyoutMenu.FlyoutOption(
                    scope.name().toLowerCase(), icon,
                    scope.getLabel() + " — " + scope.getDesc(),
                    toolManager.getBrushScope() == scope,
                    () -> { toolManager.setBrushScope(scope); StudioSoundEngine.playTick(1.20f, 0.22f); microToast.show(icon + " " + scope.getLabel(), ArchitectTheme.ACCENT_CYAN); flyoutMenu.close(); }
            ));
        }
        flyoutMenu.open(anchorX, anchorY, I18n.m_118938_("architect.brush.scope.title"), options);
    }

    /**
     * Same toggle pattern, listing every spray mode with its own icon. Its tick pitch is 1.22.
     */
    private void toggleSprayModeFlyout(int anchorX, int anchorY) {
        if (flyoutMenu.isOpen()) { flyoutMenu.close(); return; }
        List<ToolFlyoutMenu.FlyoutOption> options = new ArrayList<>();
        for (ToolManager.SprayMode mode : ToolManager.SprayMode.values()) {
            options.add(new ToolFlyoutMenu.FlyoutOption(
                    mode.name().toLowerCase(), mode.icon, mode.getLabel(),
                    toolManager.getSprayMode() == mode,
                    () -> { toolManager.setSprayMode(mode); StudioSoundEngine.playTick(1.22f, 0.22f); microToast.show(mode.icon + " " + mode.getLabel(), ArchitectTheme.ACCENT_CYAN); flyoutMenu.close(); }
            ));
        }
        flyoutMenu.open(anchorX, anchorY, I18n.m_118938_("architect.spray.mode.title"), options);
    }

    /**
     * Same toggle pattern. Choosing a type also calls updateToolActiveStates so the dock button
     * shows the new primitive icon.
     */
    private void togglePrimitiveFlyout(int anchorX, int anchorY) {
        if (flyoutMenu.isOpen()) { flyoutMenu.close(); return; }
        List<ToolFlyoutMenu.FlyoutOption> options = new ArrayList<>();
        for (PrimitiveGenerator.PrimitiveType type : PrimitiveGenerator.PrimitiveType.values()) {
            options.add(new ToolFlyoutMenu.FlyoutOption(
                    type.name().toLowerCase(), type.icon, type.getLabel(),
                    toolManager.getPrimitiveType() == type,
                    () -> { toolManager.setPrimitiveType(type); updateToolActiveStates(); StudioSoundEngine.playTick(1.25f, 0.22f); microToast.show(type.icon + " " + type.getLabel(), ArchitectTheme.ACCENT_CYAN); flyoutMenu.close(); }
            ));
        }
        flyoutMenu.open(anchorX, anchorY, I18n.m_118938_("architect.primitive.title"), options);
    }

    /**
     * Same toggle pattern. The icon is chosen per mode, with the palette icon for any mode not
     * named in the switch. This menu keys options by name() as is, while the other flyouts
     * lower-case it.
     */
    private void toggleColorModeFlyout(int anchorX, int anchorY) {
        if (flyoutMenu.isOpen()) { flyoutMenu.close(); return; }
        List<ToolFlyoutMenu.FlyoutOption> options = new ArrayList<>();
        for (ToolManager.BrushColorMode mode : ToolManager.BrushColorMode.values()) {
            String icon = switch (mode) { case RANDOM -> "🎲"; case GRADIENT -> "🌈"; case NATURAL -> "🌿"; default -> "🎨"; };
            options.add(new ToolFlyoutMenu.FlyoutOption(
                    mode.name(), icon, mode.getLabel(),
                    toolManager.getBrushColorMode() == mode,
                    () -> { toolManager.setBrushColorMode(mode); StudioSoundEngine.playTick(1.25f, 0.22f); microToast.show(icon + " " + mode.getLabel(), ArchitectTheme.ACCENT_CYAN); flyoutMenu.close(); }
            ));
        }
        flyoutMenu.open(anchorX, anchorY, I18n.m_118938_("architect.brush.colormode.title"), options);
    }

    /**
     * Rebuilds all chrome from scratch. It empties every list and calls m_169413_, then lays each
     * capsule out left to right with a running x, and records each capsule's bounds for hit
     * testing and drawing. Widths below 600 are compact, and 720 or more is wide.
     */
    private void initUiComponents() {
        toolButtonMap.clear();
        allCadButtons.clear();
        leftDockDividersY.clear();
        topLeftDividersX.clear();
        this.m_169413_();

        // For example, a width of 650 is neither compact nor wide. It gets the short "3D" brand
        // with the version, icon-only file buttons, and a 28 px slicer.
        boolean compact = this.f_96543_ < 600;
        boolean wide = this.f_96543_ >= 720;
        int btnH = 16;
        int btnY = TOP_CAPSULE_Y + 1;

        // ── Top-Left Capsule (Brand + File Actions) ──
        int tlX = 4;
        // The brand text is drawn scaled down, so its width is estimated as the font widths times
        // 0.76 and 0.72 plus a few pixels of padding.
        int curX = tlX + 4;
        brandLabelX = curX;
        if (wide) {
            brandLabelText = "3D ARCHITECT";
            brandVersionText = "v2.16.5";
            curX += (int)(f_96547_.m_92895_(brandLabelText) * 0.76f) + (int)(f_96547_.m_92895_(brandVersionText) * 0.72f) + 7;
        } else if (this.f_96543_ >= 500) {
            brandLabelText = "3D";
            brandVersionText = "v2.16.5";
            curX += (int)(f_96547_.m_92895_(brandLabelText) * 0.76f) + (int)(f_96547_.m_92895_(brandVersionText) * 0.72f) + 6;
        } else {
            brandLabelText = "3D";
            brandVersionText = "";
            curX += (int)(f_96547_.m_92895_(brandLabelText) * 0.76f) + 4;
        }
        // A divider goes right after the brand text, with 4 px of space on its far side before the
        // first file button.
        topLeftDividersX.add(curX);
        curX += 4;

        int iconW = 16;
        // Wide layouts get labelled file buttons (44, 40 and 44 px). Other layouts get 16 px
        // icons. Each step advances by the button's own m_5711_() plus 1, so label widths chain
        // correctly.
        btnProjects = registerCapsuleButton(new CadIconButton(curX, btnY, wide ? 44 : iconW, btnH,
                wide ? "📁 " + I18n.m_118938_("architect.gui.projects") : "📁",
                Component.m_237113_(I18n.m_118938_("architect.gui.projects_tooltip")), b -> openProjectManagerModal()));
        curX += btnProjects.m_5711_() + 1;

        btnImportWorld = registerCapsuleButton(new CadIconButton(curX, btnY, wide ? 40 : iconW, btnH,
                wide ? "📥 " + I18n.m_118938_("architect.gui.import_world") : "📥",
                Component.m_237113_(I18n.m_118938_("architect.gui.import_world_tooltip")), b -> openWorldImportModal()));
        curX += btnImportWorld.m_5711_() + 1;

        btnExportWorld = registerCapsuleButton(new CadIconButton(curX, btnY, wide ? 44 : iconW, btnH,
                wide ? "⚡ " + I18n.m_118938_("architect.gui.export_world") : "⚡",
                Component.m_237113_(I18n.m_118938_("architect.gui.export_world_tooltip")), b -> openWorldExportModal()));
        // The 3 px gap, the divider, then 4 px separate the file group from the history group.
        curX += btnExportWorld.m_5711_() + 3;
        topLeftDividersX.add(curX);
        curX += 4;

        btnUndo = registerCapsuleButton(new CadIconButton(curX, btnY, iconW, btnH, "\u2b8c",
                Component.m_237113_(I18n.m_118938_("architect.gui.undo_tooltip")), b -> performUndo()));
        curX += iconW + 1;
        btnRedo = registerCapsuleButton(new CadIconButton(curX, btnY, iconW, btnH, "\u2b8e",
                Component.m_237113_(I18n.m_118938_("architect.gui.redo_tooltip")), b -> performRedo()));
        curX += iconW + 1;
        btnClear = registerCapsuleButton(new CadIconButton(curX, btnY, iconW, btnH, "🗑",
                Component.m_237113_(I18n.m_118938_("architect.gui.clear_tooltip")), b -> requestClearCanvas()));
        btnClear.setCustomTextColor(ArchitectTheme.DANGER);
        curX += iconW + 3;

        // The capsule width runs from its left edge to the running x. That running x already
        // includes the 3 px right padding after the clear button.
        rectTopLeft[0] = tlX;
        rectTopLeft[1] = TOP_CAPSULE_Y;
        rectTopLeft[2] = curX - tlX;
        rectTopLeft[3] = TOP_CAPSULE_H;

        // ── Top-Right Capsule (Palette Studio Button + Zen Mode Toggler) ──
        int palBtnW = wide ? 56 : 18;
        int zenBtnW = 16;
        // Room for both buttons, a 1 px gap and 3 px padding on each side. For example, wide gives
        // 56+16+7 = 79, otherwise 18+16+7 = 41, and the capsule ends 4 px from the right edge.
        int trW = palBtnW + zenBtnW + 7;
        int trX = this.f_96543_ - trW - 4;

        // This button replaces the whole screen with BlockFinderScreen rather than opening a
        // modal.
        btnPaletteStudio = registerCapsuleButton(new CadIconButton(trX + 3, btnY, palBtnW, btnH,
                wide ? "🎨 " + I18n.m_118938_("architect.gui.palette_studio") : "🎨",
                Component.m_237113_(I18n.m_118938_("architect.gui.palette_studio_tooltip")),
                b -> Minecraft.m_91087_().m_91152_(new BlockFinderScreen())));
        btnPaletteStudio.setCustomTextColor(ArchitectTheme.ACCENT_AMBER);

        btnZen = registerCapsuleButton(new CadIconButton(trX + 3 + palBtnW + 1, btnY, zenBtnW, btnH, "👁",
                Component.m_237113_(I18n.m_118938_("architect.zen.tooltip")), b -> toggleZenMode()));

        rectTopRight[0] = trX;
        rectTopRight[1] = TOP_CAPSULE_Y;
        rectTopRight[2] = trW;
        rectTopRight[3] = TOP_CAPSULE_H;

        // ── Center Scene Capsule (Scene view controls) ──
        int dimW = 22;
        int gridYW = 24;
        int sliceW = compact ? 18 : 28;
        // For example, the non-compact width is 3+16+1+16+1+22+1+24+1+28+1+16+3 = 133. With the
        // compact 18 px slicer it is 123.
        int sceneW = 3 + iconW + 1 + iconW + 1 + dimW + 1 + gridYW + 1 + sliceW + 1 + iconW + 3;
        // The scene capsule sits 4 px left of the top-right capsule, but never closer than 4 px to
        // the top-left capsule. On narrow screens it can therefore overlap the right capsule
        // instead.
        int sceneX = Math.max(rectTopLeft[0] + rectTopLeft[2] + 4, trX - sceneW - 4);
        int sx = sceneX + 3;

        // The grid toggle only changes rendering. The raycast still uses gridElevationY whether or
        // not the grid is shown.
        btnGrid = registerCapsuleButton(new CadIconButton(sx, btnY, iconW, btnH, "⊞",
                Component.m_237113_(I18n.m_118938_("architect.gui.grid_tooltip")), b -> {
            showGrid = !showGrid;
            btnGrid.setActiveState(showGrid);
            microToast.show(I18n.m_118938_(showGrid ? "architect.toast.grid_on" : "architect.toast.grid_off"), ArchitectTheme.ACCENT_CYAN);
        }));
        btnGrid.setActiveState(showGrid);
        sx += iconW + 1;

        btnBlockWireframe = registerCapsuleButton(new CadIconButton(sx, btnY, iconW, btnH,
                blockWireframe ? "▦" : "⬜",
                Component.m_237113_(I18n.m_118938_("architect.gui.wireframe_tooltip")), b -> {
            blockWireframe = !blockWireframe;
            updateModeButtons();
            microToast.show(I18n.m_118938_(blockWireframe ? "architect.toast.wire_on" : "architect.toast.wire_off"), ArchitectTheme.ACCENT_CYAN);
        }));
        btnBlockWireframe.setActiveState(blockWireframe);
        sx += iconW + 1;

        // Each click advances the canvas through the size cycle in cycleCanvasSize. The label is
        // the current edge length with a cube sign.
        btnDim = registerCapsuleButton(new CadIconButton(sx, btnY, dimW, btnH,
                volume.getSizeX() + "³", Component.m_237113_(I18n.m_118938_("architect.gui.canvas_size_tooltip")), b -> cycleCanvasSize()));
        sx += dimW + 1;

        // A left click raises the ground plane and a right click lowers it, clamped to 0..sizeY-1.
        // For example, with 16 layers, pressing at 15 leaves it at 15.
        btnGridY = registerCapsuleButton(new CadIconButton(sx, btnY, gridYW, btnH, "Y:" + gridElevationY,
                Component.m_237113_(I18n.m_118938_("architect.gui.grid_y_tooltip")), b -> {
            gridElevationY = Math.min(volume.getSizeY() - 1, gridElevationY + 1);
            updateModeButtons();
            microToast.show("Y:" + gridElevationY, ArchitectTheme.ACCENT_CYAN);
        }));
        btnGridY.setOnRightClick(b -> { gridElevationY = Math.max(0, gridElevationY - 1); updateModeButtons(); microToast.show("Y:" + gridElevationY, ArchitectTheme.ACCENT_CYAN); });
        sx += gridYW + 1;

        // A left click steps the slicer up and a right click steps it down through adjustYSlicer.
        // The tooltip is supplied on every hover so it shows the live limit.
        btnSliceY = registerCapsuleButton(new CadIconButton(sx, btnY, sliceW, btnH, getSliceLabel(compact),
                Component.m_237113_("Y-Slicer"), b -> adjustYSlicer(1)));
        btnSliceY.setOnRightClick(b -> adjustYSlicer(-1));
        btnSliceY.setDynamicTooltip(this::getSliceTooltip);
        btnSliceY.setActiveState(activeLayerY >= 0);
        sx += sliceW + 1;

        // Mute state lives in StudioSoundEngine, not in this screen, so the button reads it back
        // each time it is built or refreshed.
        btnMute = registerCapsuleButton(new CadIconButton(sx, btnY, iconW, btnH,
                StudioSoundEngine.isMuted() ? "🔇" : "🔊",
                Component.m_237113_(I18n.m_118938_("architect.audio.tooltip")), b -> {
            StudioSoundEngine.toggleMuted();
            updateModeButtons();
            microToast.show(I18n.m_118938_(StudioSoundEngine.isMuted() ? "architect.audio.muted" : "architect.audio.enabled"), ArchitectTheme.ACCENT_CYAN);
        }));
        btnMute.setActiveState(!StudioSoundEngine.isMuted());

        rectTopScene[0] = sceneX;
        rectTopScene[1] = TOP_CAPSULE_Y;
        rectTopScene[2] = sceneW;
        rectTopScene[3] = TOP_CAPSULE_H;

        // ── Left Vertical CAD Dock (tool buttons in divided groups) ──
        int toolBtnSize = f_96544_ < 245 ? 14 : 16;
        // Dock buttons are 14 px when f_96544_ is under 245 and 16 px otherwise. They are 2 px
        // apart inside a group, with a 5 px band for each group divider.
        int toolGap = 2;
        int groupDivH = 5;
        int numGroups = 4;
        // 6 px of padding, then every button, a gap for each button beyond the first in its group
        // (9 - 4 = 5 gaps), and a divider band between groups (3). For example, 16 px buttons give
        // 6+144+10+15 = 175, and 14 px buttons give 157.
        int totalDockH = 6 + (DOCK_TOOL_ORDER.length * toolBtnSize) + ((DOCK_TOOL_ORDER.length - numGroups) * toolGap) + ((numGroups - 1) * groupDivH);
        int dockW = toolBtnSize + 6;
        int dockX = 4;
        int minDockY = CONTEXT_BAR_Y + 2;
        int maxDockY = f_96544_ - STATUS_BAR_H - totalDockH - 4;
        // The dock is centred vertically, but held below the context bar and 4 px above the status
        // bar. For example, with f_96544_ 240 the centre gives 41, inside the 25..68 range, so it
        // stays at 41.
        int dockY = Math.max(minDockY, Math.min(maxDockY, (f_96544_ - totalDockH) / 2));

        rectLeftDock[0] = dockX;
        rectLeftDock[1] = dockY;
        rectLeftDock[2] = dockW;
        rectLeftDock[3] = totalDockH;

        int curY = dockY + 3;
        int dockBtnX = dockX + 3;
        for (int i = 0; i < DOCK_TOOL_ORDER.length; i++) {
            VoxelTool tool = DOCK_TOOL_ORDER[i];
            // The primitive button shows the current primitive's icon rather than the tool glyph,
            // matching updateToolActiveStates.
            String glyph = tool == VoxelTool.PRIMITIVE ? toolManager.getPrimitiveType().icon : tool.getGlyph();
            Component tooltip = Component.m_237113_(I18n.m_118938_(tool.getTranslationKey()) + " [" + tool.getDefaultHotkey() + "]");

            // For SELECT, PRIMITIVE, BRUSH and SPRAY, clicking the already active button opens
            // that tool's flyout 4 px right of the button. Otherwise the click switches tools.
            // Leaving SELECT first commits the selection so lifted blocks are written back.
            // Switching to SELECT never commits.
            CadIconButton btn = new CadIconButton(dockBtnX, curY, toolBtnSize, toolBtnSize, glyph, tooltip, b -> {
                if (tool == VoxelTool.SELECT) {
                    if (toolManager.getActiveTool() == VoxelTool.SELECT) {
                        toggleSelectFlyout(b.m_252754_() + b.m_5711_() + 4, b.m_252907_());
                    } else {
                        toolManager.setActiveTool(VoxelTool.SELECT);
                        updateToolActiveStates();
                        flyoutMenu.close();
                    }
                } else if (tool == VoxelTool.PRIMITIVE) {
                    if (toolManager.getActiveTool() == VoxelTool.PRIMITIVE) {
                        togglePrimitiveFlyout(b.m_252754_() + b.m_5711_() + 4, b.m_252907_());
                    } else {
                        // The commit must run while SELECT is still the active tool, so it happens
                        // before setActiveTool.
                        if (toolManager.getActiveTool() == VoxelTool.SELECT) {
                            selectionManager.commit(volume, historyManager);
                        }
                        flyoutMenu.close();
                        toolManager.setActiveTool(VoxelTool.PRIMITIVE);
                        updateToolActiveStates();
                    }
                } else if (tool == VoxelTool.BRUSH) {
                    if (toolManager.getActiveTool() == VoxelTool.BRUSH) {
                        toggleBrushScopeFlyout(b.m_252754_() + b.m_5711_() + 4, b.m_252907_());
                    } else {
                        if (toolManager.getActiveTool() == VoxelTool.SELECT) selectionManager.commit(volume, historyManager);
                        flyoutMenu.close();
                        toolManager.setActiveTool(VoxelTool.BRUSH);
                        updateToolActiveStates();
                    }
                } else if (tool == VoxelTool.SPRAY) {
                    if (toolManager.getActiveTool() == VoxelTool.SPRAY) {
                        toggleSprayModeFlyout(b.m_252754_() + b.m_5711_() + 4, b.m_252907_());
                    } else {
                        if (toolManager.getActiveTool() == VoxelTool.SELECT) selectionManager.commit(volume, historyManager);
                        flyoutMenu.close();
                        toolManager.setActiveTool(VoxelTool.SPRAY);
                        updateToolActiveStates();
                    }
                } else {
                    if (toolManager.getActiveTool() == VoxelTool.SELECT) {
                        selectionManager.commit(volume, historyManager);
                    }
                    flyoutMenu.close();
                    toolManager.setActiveTool(tool);
                    updateToolActiveStates();
                }
            });

            // Right-clicking a tool with options opens its flyout even when that tool is not
            // active. The eraser only gets the danger text colour.
            if (tool == VoxelTool.SELECT) {
                btn.setHasSubMenu(true);
                btn.setOnRightClick(b -> toggleSelectFlyout(b.m_252754_() + b.m_5711_() + 4, b.m_252907_()));
            } else if (tool == VoxelTool.PRIMITIVE) {
                btn.setHasSubMenu(true);
                btn.setOnRightClick(b -> togglePrimitiveFlyout(b.m_252754_() + b.m_5711_() + 4, b.m_252907_()));
            } else if (tool == VoxelTool.BRUSH) {
                btn.setHasSubMenu(true);
                btn.setOnRightClick(b -> toggleBrushScopeFlyout(b.m_252754_() + b.m_5711_() + 4, b.m_252907_()));
            } else if (tool == VoxelTool.SPRAY) {
                btn.setHasSubMenu(true);
                btn.setOnRightClick(b -> toggleSprayModeFlyout(b.m_252754_() + b.m_5711_() + 4, b.m_252907_()));
            } else if (tool == VoxelTool.ERASER) {
                btn.setCustomTextColor(ArchitectTheme.DANGER);
            }

            // The initial highlight comes from the current tool, so a rebuild after a resize or
            // modal keeps the right button lit.
            btn.setActiveState(toolManager.getActiveTool() == tool);
            registerCapsuleButton(btn);
            toolButtonMap.put(tool, btn);

            // Dividers follow indices 0, 5 and 7, giving groups of 1, 5, 2 and 1 buttons. The last
            // button gets no trailing gap. That is exactly the 5 gaps and 3 dividers counted in
            // totalDockH.
            curY += toolBtnSize;
            if (i == 0 || i == 5 || i == 7) {
                leftDockDividersY.add(curY + 2);
                curY += groupDivH;
            } else if (i < DOCK_TOOL_ORDER.length - 1) {
                curY += toolGap;
            }
        }

        // ── ViewCube gizmo (top-right corner) ──
        viewCubeGizmo.setPosition(f_96543_ - ViewCubeGizmo.SIZE - 5, 25);
    }

    /**
     * Sets the dock order top to bottom. The divider indices 0, 5 and 7 and numGroups = 4 in
     * initUiComponents assume this exact order and length of 9.
     */
    private static final VoxelTool[] DOCK_TOOL_ORDER = new VoxelTool[]{
            VoxelTool.SELECT, VoxelTool.PENCIL, VoxelTool.LINE, VoxelTool.BOX_FILL, VoxelTool.PRIMITIVE,
            VoxelTool.EXTRUDE, VoxelTool.BRUSH, VoxelTool.SPRAY, VoxelTool.ERASER
    };

    /**
     * A lifted selection is cancelled first and the method returns, so that undo press leaves
     * history alone. Otherwise the name is read before undo runs, because the undo moves that
     * entry. The toast appears only when undo reports success.
     */
    private void performUndo() {
        if (selectionManager.isLifted()) {
            selectionManager.cancel(volume);
            StudioSoundEngine.playTick(0.85f, 0.25f);
            microToast.show("\u2b8c " + I18n.m_118938_("architect.toast.selection_cancelled"), ArchitectTheme.WARNING);
            return;
        }
        String actionName = historyManager.peekUndoName();
        selectionManager.clearSelection(volume, historyManager);
        if (historyManager.undo(volume)) {
            StudioSoundEngine.playTick(0.88f, 0.28f);
            microToast.show("\u2b8c " + I18n.m_118938_("architect.toast.undone", actionName), ArchitectTheme.ACCENT_CYAN);
        }
    }

    /**
     * Unlike undo, a lifted selection is committed rather than cancelled before the next redo name
     * is read. The selection is then cleared and the redo applied. The toast appears only on
     * success.
     */
    private void performRedo() {
        if (selectionManager.isLifted()) {
            selectionManager.commit(volume, historyManager);
        }
        String actionName = historyManager.peekRedoName();
        selectionManager.clearSelection(volume, historyManager);
        if (historyManager.redo(volume)) {
            StudioSoundEngine.playTick(1.22f, 0.28f);
            microToast.show("\u2b8e " + I18n.m_118938_("architect.toast.redone", actionName), ArchitectTheme.ACCENT_CYAN);
        }
    }

    /**
     * Does nothing on an empty canvas. Otherwise it asks for confirmation, showing the voxel
     * count, before anything changes.
     */
    private void requestClearCanvas() {
        if (volume.getVoxelCount() == 0) return;
        paletteDock.setDrawerOpen(false);
        flyoutMenu.close();
        activeModal = new ConfirmationModal(
                I18n.m_118938_("architect.gui.confirm_clear_title"),
                I18n.m_118938_("architect.gui.confirm_clear_msg", volume.getVoxelCount()),
                I18n.m_118938_("architect.gui.confirm_clear_btn"),
                I18n.m_118938_("architect.gui.cancel_btn"),
                true,
                () -> {
                    // Builds one "Clear All" action from each voxel's current state to the
                    // Blocks.f_50016_ default state, so a single undo restores everything. It is
                    // pushed before volume.clear because the deltas are read from getAllVoxels.
                    HistoryManager.VoxelAction clearAction = new HistoryManager.VoxelAction("Clear All");
                    for (VoxelVolume.VoxelEntry v : volume.getAllVoxels()) {
                        clearAction.addDelta(v.x, v.y, v.z, v.state, Blocks.f_50016_.m_49966_());
                    }
                    historyManager.pushAction(clearAction);
                    volume.clear();
                    PlacementAnimator.clear();
                    selectionManager.clearSelection(volume, historyManager);
                    StudioSoundEngine.playBreak(Blocks.f_50069_.m_49966_(), true);
                    activeModal = null;
                },
                () -> activeModal = null
        );
        activeModal.init(this.f_96543_, this.f_96544_, this.f_96547_);
    }

    /**
     * Any lifted selection is committed first, so floating blocks are inside the volume when the
     * out-of-bounds count is taken.
     */
    private void cycleCanvasSize() {
        if (selectionManager.isLifted()) selectionManager.commit(volume, historyManager);
        int cur = volume.getSizeX();
        // Cycles 16 → 24 → 32 → 16. Any other current size also goes to 16.
        int next = (cur == 16) ? 24 : (cur == 24) ? 32 : 16;

        // Counts the voxels that the new cube would cut off. For example, shrinking 32 to 16 with
        // 5 voxels at x ≥ 16 gives 5, and the confirmation shows that number.
        int outside = volume.countVoxelsOutside(next, next, next);
        if (outside > 0) {
            paletteDock.setDrawerOpen(false);
            flyoutMenu.close();
            activeModal = new ConfirmationModal(
                    I18n.m_118938_("architect.gui.confirm_resize_title"),
                    I18n.m_118938_("architect.gui.confirm_resize_msg", outside),
                    I18n.m_118938_("architect.gui.confirm_resize_btn"),
                    I18n.m_118938_("architect.gui.cancel_btn"),
                    true,
                    () -> {
                        selectionManager.clearSelection(volume, historyManager);
                        // The trimming path clears history and placement animations before resize,
                        // so undo cannot bring the cut voxels back. The path without trimming
                        // keeps history.
                        historyManager.clear();
                        PlacementAnimator.clear();
                        volume.resize(next, next, next);
                        // After the resize, the grid and slicer are clamped to the new height and
                        // the buttons are rebuilt, because btnDim, the Y limits and the layout
                        // depend on the size.
                        gridElevationY = Math.min(gridElevationY, volume.getSizeY() - 1);
                        if (activeLayerY >= volume.getSizeY()) activeLayerY = volume.getSizeY() - 1;
                        initUiComponents();
                        activeModal = null;
                    },
                    () -> activeModal = null
            );
            activeModal.init(this.f_96543_, this.f_96544_, this.f_96547_);
        } else {
            selectionManager.clearSelection(volume, historyManager);
            volume.resize(next, next, next);
            gridElevationY = Math.min(gridElevationY, volume.getSizeY() - 1);
            if (activeLayerY >= volume.getSizeY()) activeLayerY = volume.getSizeY() - 1;
            initUiComponents();
            microToast.show(next + "³", ArchitectTheme.ACCENT_CYAN);
        }
    }

    /**
     * Steps the slicer, with -1 (off) as a wrap point. With 16 layers: up from off starts at
     * gridElevationY, up from 15 turns it off, down from off jumps to 15, and down from 0 becomes
     * -1, so it turns off. A delta of 0 changes nothing but still refreshes, ticks and toasts.
     */
    private void adjustYSlicer(int delta) {
        if (delta > 0) {
            if (activeLayerY < 0) activeLayerY = gridElevationY;
            else {
                if (activeLayerY + 1 >= volume.getSizeY()) activeLayerY = -1;
                else activeLayerY++;
            }
        } else if (delta < 0) {
            if (activeLayerY < 0) activeLayerY = volume.getSizeY() - 1;
            else activeLayerY--;
        }
        updateModeButtons();
        // The tick pitch rises with the layer. For example, layer 8 of 16 gives 1.0 + 0.5 × 0.45 =
        // 1.225, and off gives 0.90. The Math.max keeps the divisor at least 1.
        StudioSoundEngine.playTick(activeLayerY < 0 ? 0.90f : (1.0f + (activeLayerY / (float) Math.max(1, volume.getSizeY())) * 0.45f), 0.20f);
        microToast.show("🔪 " + I18n.m_118938_("architect.slicer.toast",
                activeLayerY < 0 ? I18n.m_118938_("architect.slicer.all") : "Y <= " + activeLayerY), ArchitectTheme.ACCENT_CYAN);
    }

    // ═══════════════ Smooth Camera State Lerp Controller ═══════════════

    private void startCameraLerp(float targetYaw, float targetPitch, boolean resetPanZoom, String viewLabel) {
        // Captures the current camera as the start so the animation begins from wherever the user
        // left it, even in the middle of a previous lerp. The view cube receives this method as
        // its callback.
        lerpStartYaw = dioramaYaw;
        lerpStartPitch = dioramaPitch;
        lerpStartPanX = dioramaPanX;
        lerpStartPanY = dioramaPanY;
        lerpStartZoom = dioramaZoom;
        // Wraps the yaw difference into about -180..180 so the camera turns the short way round.
        // Example: yaw -45 towards target 180 gives (225 + 180) mod 360 - 180 = -135, so the lerp
        // ends at -180 instead of spinning +225. The mod stays positive for any orbited yaw.
        float diff = (((targetYaw - dioramaYaw + 180.0f) % 360.0f + 360.0f) % 360.0f) - 180.0f;
        lerpTargetYaw = dioramaYaw + diff;
        // The target pitch is clamped to the same ±85 range the drag handlers use.
        lerpTargetPitch = Math.max(-85.0f, Math.min(85.0f, targetPitch));
        // With resetPanZoom true, pan and zoom animate back to the field defaults (0, -12, 1.0).
        // Otherwise they stay put and only the angles move.
        lerpTargetPanX = resetPanZoom ? 0.0f : dioramaPanX;
        lerpTargetPanY = resetPanZoom ? -12.0f : dioramaPanY;
        lerpTargetZoom = resetPanZoom ? 1.0f : dioramaZoom;
        // The wall-clock start time. updateCameraLerp derives progress from it, so the animation
        // speed does not depend on frame rate.
        lerpStartMs = System.currentTimeMillis();
        cameraLerping = true;
        StudioSoundEngine.playTick(1.25f, 0.22f);
        microToast.show("🧭 " + viewLabel, ArchitectTheme.ACCENT_CYAN);
    }

    /**
     * Called first in every render, so the raycast and drawing see the animated camera for that
     * frame. It returns at once when no lerp is active.
     */
    private void updateCameraLerp() {
        if (!cameraLerping) return;
        long elapsed = System.currentTimeMillis() - lerpStartMs;
        // Progress is clamped to 1, so a late frame lands exactly on the targets.
        float t = Math.min(1.0f, elapsed / (float) LERP_DURATION_MS);
        // Ease-out cubic. For example, at t = 0.5 eased is 1 - 0.5³ = 0.875, so a yaw lerp from 0
        // to 90 is already at 78.75 halfway through the time.
        float eased = 1.0f - (float) Math.pow(1.0f - t, 3);
        dioramaYaw = lerpStartYaw + (lerpTargetYaw - lerpStartYaw) * eased;
        dioramaPitch = lerpStartPitch + (lerpTargetPitch - lerpStartPitch) * eased;
        dioramaPanX = lerpStartPanX + (lerpTargetPanX - lerpStartPanX) * eased;
        dioramaPanY = lerpStartPanY + (lerpTargetPanY - lerpStartPanY) * eased;
        dioramaZoom = lerpStartZoom + (lerpTargetZoom - lerpStartZoom) * eased;
        // The lerp ends on the first frame at or past 180 ms, after the final values have been
        // written.
        if (t >= 1.0f) cameraLerping = false;
    }

    /**
     * The test is half-open on the right and bottom edges. A zero width, as before the first
     * layout, always reports a miss.
     */
    private static boolean insideRect(double mx, double my, int[] r) {
        return r[2] > 0
                && mx >= r[0] && mx < r[0] + r[2]
                && my >= r[1] && my < r[1] + r[3];
    }

    /** Ghost “exit zen” control — matches render tap zone. */
    private boolean isPointerOverZenExitPill(double mx, double my) {
        // Only zen mode has this pill. Its size and position must match the pill drawn in
        // m_88315_. For example, a width of 427 gives x 366..421 and y 4..17.
        if (!zenMode) return false;
        int pw = 56;
        int ph = 14;
        int px = this.f_96543_ - pw - 5;
        int py = 4;
        return mx >= px && mx < px + pw && my >= py && my < py + ph;
    }

    /**
     * True when pointer is over chrome or overlays — voxel preview / raycast / canvas input
     * must not run.
     */
    private boolean isPointerOverHud(double mx, double my) {
        // In zen mode only the exit pill counts as HUD, so the rest of the screen is canvas.
        if (zenMode) {
            return isPointerOverZenExitPill(mx, my);
        }
        // Below the status bar's top edge everything is HUD, across the full width.
        if (my >= f_96544_ - STATUS_BAR_H) return true;
        if (insideRect(mx, my, rectTopLeft)) return true;
        if (insideRect(mx, my, rectTopScene)) return true;
        if (insideRect(mx, my, rectTopRight)) return true;
        if (insideRect(mx, my, rectLeftDock)) return true;
        if (contextToolBar.isHovered(mx, my)) return true;
        if (viewCubeGizmo.isHovered(mx, my)) return true;
        if (paletteDock.isPointerOver(mx, my)) return true;
        // The flyout is only tested while it is open, so its stale bounds cannot block the canvas
        // after it closes.
        if (flyoutMenu.isOpen() && flyoutMenu.isHovered(mx, my)) return true;
        return false;
    }

    /**
     * Both bodies are empty, so nothing is drawn here. m_88315_ paints the whole area with
     * BG_VIEWPORT itself.
     */
    public void m_280273_(GuiGraphics guiGraphics) {}

    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}

    /**
     * Each frame runs in order: advance the camera lerp, raycast the pointer, update the tool's
     * stage preview, draw the viewport and marquee, then draw the HUD, toast, cursor HUD, flyout,
     * deferred tooltips and finally any modal. Later layers draw over earlier ones.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        updateCameraLerp();

        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, ArchitectTheme.BG_VIEWPORT);

        int viewportCenterX = this.f_96543_ / 2;
        int viewportCenterY = this.f_96544_ / 2;
        // Scale in pixels per voxel, from the largest axis. For example, a 16 cube at zoom 1 gives
        // 6.25, and a 32 cube gives 3.125, so every canvas size fills a similar area.
        int maxDim = Math.max(volume.getSizeX(), Math.max(volume.getSizeY(), volume.getSizeZ()));
        float baseScale = (100.0f / maxDim) * dioramaZoom;

        // The pointer is blocked by a modal, an open flyout, an open drawer or any HUD region.
        // When blocked, the hit is a miss, so hovering chrome shows no voxel preview.
        boolean pointerBlocked = activeModal != null || flyoutMenu.isOpen()
                || paletteDock.isDrawerOpen() || isPointerOverHud(mouseX, mouseY);

        // The slicer limit is set on RaycastEngine before the matrix is built and the raycast
        // runs, and activeLayerY is also passed in explicitly.
        RaycastEngine.setActiveLayerLimitY(activeLayerY);
        Matrix4f invModelView = RaycastEngine.buildInverseModelView(
                viewportCenterX, viewportCenterY, dioramaYaw, dioramaPitch,
                baseScale, dioramaPanX, dioramaPanY, volume);

        if (!pointerBlocked) {
            currentHit = RaycastEngine.raycastWithInverse(mouseX, mouseY, invModelView,
                    gridElevationY, volume, activeLayerY);
        } else {
            currentHit = VoxelHitResult.miss();
        }

        // The stage preview keeps updating while the pointer is over HUD, but it gets a miss
        // instead of the hit. It only stops when a modal, flyout or drawer is open.
        if (activeModal == null && !flyoutMenu.isOpen() && !paletteDock.isDrawerOpen()
                && toolManager.hasActiveStagePreview()) {
            toolManager.updateActiveStage(mouseX, mouseY, invModelView, baseScale,
                    pointerBlocked ? VoxelHitResult.miss() : currentHit,
                    this.m_96638_(), this.m_96639_(), volume);
        }

        BlockState activeBrushState = paletteDock.getActiveBlockState();
        List<BlockState> activePaletteStates = paletteDock.getActiveSlotBlockStates();

        ArchitectRenderer.renderViewport(guiGraphics, volume, toolManager, selectionManager,
                currentHit, viewportCenterX, viewportCenterY, dioramaYaw, dioramaPitch,
                dioramaZoom, dioramaPanX, dioramaPanY, showGrid, gridElevationY,
                activeBrushState, blockWireframe, activeLayerY, activePaletteStates);

        if (selectionManager.isMarquee2DDragging()) {
            double[] rect = selectionManager.getMarquee2DRect();
            if (rect != null) {
                int rx1 = (int) rect[0];
                int ry1 = (int) rect[1];
                int rx2 = (int) rect[2];
                int ry2 = (int) rect[3];
                // VISIBLE_2D gets a cyan marquee and every other mode a yellow one. The fill uses
                // a low alpha so the voxels stay visible beneath it.
                int fillColor = (selectionManager.getSelectMode() == CadSelectionManager.SelectMode.VISIBLE_2D)
                        ? 0x3300E5FF : 0x33FFCC00;
                int borderColor = (selectionManager.getSelectMode() == CadSelectionManager.SelectMode.VISIBLE_2D)
                        ? 0xFF00E5FF : 0xFFFFCC00;
                guiGraphics.m_280509_(rx1, ry1, rx2, ry2, fillColor);
                guiGraphics.m_280637_(rx1, ry1, rx2 - rx1, ry2 - ry1, borderColor);
            }
        }

        // Overlay layers with Z-sorting depth buffer clear
        guiGraphics.m_280262_();
        // Everything after this point is layered over the viewport.
        RenderSystem.clear(256, Minecraft.f_91002_);

        // While a modal, flyout or drawer is open, widgets receive -9999 as the pointer. That puts
        // it off-screen, so nothing under the overlay shows a hover state.
        int mX = (activeModal != null || flyoutMenu.isOpen() || paletteDock.isDrawerOpen()) ? -9999 : mouseX;
        int mY = (activeModal != null || flyoutMenu.isOpen() || paletteDock.isDrawerOpen()) ? -9999 : mouseY;

        // Draw order in normal mode: capsule backgrounds, brand text and dividers, then the
        // registered buttons through super, then the context bar, view cube, status bar and
        // palette dock on top.
        if (!zenMode) {
            // 4-Zone CAD Utility Capsules
            renderGlassCapsule(guiGraphics, rectTopLeft);
            renderGlassCapsule(guiGraphics, rectTopScene);
            renderGlassCapsule(guiGraphics, rectTopRight);
            renderGlassCapsule(guiGraphics, rectLeftDock);

            // Brand label (scaled 0.76x)
            guiGraphics.m_280168_().m_85836_();
            // The brand is drawn in a pushed pose scaled to 0.76. The version is offset by the
            // unscaled label width, so inside the scaled pose it sits directly after the label.
            guiGraphics.m_280168_().m_252880_(brandLabelX, 9f, 0f);
            guiGraphics.m_280168_().m_85841_(0.76f, 0.76f, 1.0f);
            guiGraphics.m_280056_(f_96547_, brandLabelText, 0, 0, ArchitectTheme.TEXT_PRIMARY, false);
            if (!brandVersionText.isEmpty()) {
                int bw = f_96547_.m_92895_(brandLabelText);
                guiGraphics.m_280056_(f_96547_, " " + brandVersionText, bw, 0, ArchitectTheme.ACCENT_CYAN, false);
            }
            guiGraphics.m_280168_().m_85849_();

            // Dividers are 1 px wide with 3 px kept clear at each end of the capsule, both for the
            // vertical ones in the top-left capsule and the horizontal ones in the dock.
            for (int dx : topLeftDividersX) guiGraphics.m_280509_(dx, TOP_CAPSULE_Y + 3, dx + 1, TOP_CAPSULE_Y + TOP_CAPSULE_H - 3, ArchitectTheme.CAPSULE_DIVIDER);
            for (int dy : leftDockDividersY) guiGraphics.m_280509_(rectLeftDock[0] + 3, dy, rectLeftDock[0] + rectLeftDock[2] - 3, dy + 1, ArchitectTheme.CAPSULE_DIVIDER);

            // The buttons draw here with the masked pointer. Their tooltips are deferred and drawn
            // near the end of the frame.
            super.m_88315_(guiGraphics, mX, mY, partialTick);

            contextToolBar.render(guiGraphics, this.f_96543_, CONTEXT_BAR_Y, mX, mY, f_96547_, toolManager, selectionManager, volume, historyManager, activeBrushState, activePaletteStates, contextCallbacks);
            viewCubeGizmo.render(guiGraphics, dioramaYaw, dioramaPitch, mX, mY, f_96547_);
            renderStatusBar(guiGraphics, f_96544_ - STATUS_BAR_H);

            // The dock ignores the drawer in its pointer masking, so the open drawer still gets
            // real hover coordinates while other widgets get -9999.
            int dockMouseX = (activeModal != null || flyoutMenu.isOpen()) ? -9999 : mouseX;
            int dockMouseY = (activeModal != null || flyoutMenu.isOpen()) ? -9999 : mouseY;
            paletteDock.render(guiGraphics, this.f_96543_, this.f_96544_, STATUS_BAR_H, dockMouseX, dockMouseY);
        } else {
            // Zen mode: ghost "Show UI" pill
            int pw = 56;
            int ph = 14;
            int px = this.f_96543_ - pw - 5;
            int py = 4;
            // The pill uses the same geometry as isPointerOverZenExitPill and highlights in cyan
            // while hovered.
            boolean zenHov = isPointerOverZenExitPill(mouseX, mouseY);
            guiGraphics.m_280509_(px, py, px + pw, py + ph, zenHov ? ArchitectTheme.CAPSULE_BG_HOVER : 0xAA161922);
            guiGraphics.m_280637_(px, py, pw, ph, zenHov ? ArchitectTheme.ACCENT_CYAN : ArchitectTheme.PANEL_BORDER);

            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(px + 5, py + 4, 0f);
            guiGraphics.m_280168_().m_85841_(0.72f, 0.72f, 1.0f);
            guiGraphics.m_280056_(f_96547_, "[H] " + I18n.m_118938_("architect.zen.show_ui"), 0, 0,
                    zenHov ? ArchitectTheme.ACCENT_CYAN : ArchitectTheme.TEXT_MUTED, false);
            guiGraphics.m_280168_().m_85849_();
        }

        // The toast sits just under the capsule row in zen mode (22) and below the context bar
        // otherwise (43).
        microToast.render(guiGraphics, this.f_96543_, zenMode ? CONTEXT_BAR_Y - 1 : CONTEXT_BAR_Y + 20, f_96547_);

        // Cursor coordinates HUD (suppressed when any modal, flyout or drawer is active)
        if (activeModal == null && !flyoutMenu.isOpen() && !paletteDock.isDrawerOpen()) {
            cursorHud.render(guiGraphics, mouseX, mouseY, this.f_96543_, this.f_96544_, f_96547_,
                    toolManager, selectionManager, currentHit, volume);
        }

        // The flyout gets the real pointer, since it is the overlay being used. It is not drawn
        // under a modal.
        if (flyoutMenu.isOpen() && activeModal == null) {
            flyoutMenu.render(guiGraphics, mouseX, mouseY, f_96547_);
        }

        // Deferred tooltips, only while no modal or flyout is open; first one shown wins
        if (activeModal == null && !flyoutMenu.isOpen() && !zenMode) {
            // With the drawer open only the dock's tooltip is considered. Otherwise sources are
            // tried in order and the first that draws stops the rest, so two tooltips never
            // overlap.
            if (paletteDock.isDrawerOpen()) {
                paletteDock.renderDeferredTooltip(guiGraphics, mouseX, mouseY, f_96547_);
            } else {
                boolean shown = paletteDock.renderDeferredTooltip(guiGraphics, mouseX, mouseY, f_96547_);
                if (!shown) shown = contextToolBar.renderDeferredTooltip(guiGraphics, mouseX, mouseY, f_96547_);
                if (!shown) shown = viewCubeGizmo.renderDeferredTooltip(guiGraphics, mouseX, mouseY, f_96547_);
                if (!shown) { for (CadIconButton btn : allCadButtons) if (btn.renderDeferredTooltip(guiGraphics, mouseX, mouseY)) break; }
            }
        }

        // The modal is drawn last, over every other layer including tooltips.
        if (activeModal != null) {
            activeModal.render(guiGraphics, mouseX, mouseY, this.f_96543_, this.f_96544_, f_96547_);
        }
    }

    /**
     * Draws a 1 px shadow offset down and right, then the fill, then the border. A zero-sized rect
     * is skipped, as before the first layout.
     */
    private void renderGlassCapsule(GuiGraphics g, int[] r) {
        if (r[2] <= 0 || r[3] <= 0) return;
        g.m_280509_(r[0] + 1, r[1] + 1, r[0] + r[2] + 1, r[1] + r[3] + 1, ArchitectTheme.CAPSULE_SHADOW);
        g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3], ArchitectTheme.CAPSULE_BG);
        g.m_280637_(r[0], r[1], r[2], r[3], ArchitectTheme.PANEL_BORDER);
    }

    /**
     * The right-hand telemetry is measured first, at 0.72 scale, so the left-hand hint can be
     * trimmed to the space that is left.
     */
    private void renderStatusBar(GuiGraphics guiGraphics, int statusY) {
        guiGraphics.m_280509_(0, statusY, this.f_96543_, this.f_96544_, 0xE6101217);
        guiGraphics.m_280509_(0, statusY, this.f_96543_, statusY + 1, ArchitectTheme.PANEL_BORDER);

        float textScale = 0.72f;
        String coordText;
        // A voxel hit reports the hit cell and the upper-cased face. A ground hit reports only the
        // placement x and z. A miss shows the idle text.
        if (currentHit.isHit()) {
            if (currentHit.type == VoxelHitResult.HitType.VOXEL) {
                coordText = I18n.m_118938_("architect.status.voxel_hit",
                        currentHit.hitX, currentHit.hitY, currentHit.hitZ, currentHit.hitFace.m_122433_().toUpperCase());
            } else {
                coordText = I18n.m_118938_("architect.status.ground",
                        currentHit.placeX, currentHit.placeZ);
            }
        } else {
            coordText = I18n.m_118938_("architect.status.canvas_idle");
        }

        String sliceBadge = activeLayerY >= 0 ? " | Y<=" + activeLayerY : "";
        String maskBadge = toolManager.isMaskExistingOnly() ? " | MASK" : "";

        String rightTelemetry = I18n.m_118938_("architect.status.telemetry", coordText, volume.getVoxelCount(), volume.getSizeX())
                        + sliceBadge + maskBadge;
        // The text width is scaled and rounded up. For example, 400 font units × 0.72 = 288 px, so
        // with a width of 427 the telemetry starts at x 134.
        int rightW = (int) Math.ceil(f_96547_.m_92895_(rightTelemetry) * textScale);
        int rightX = this.f_96543_ - rightW - 5;

        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(rightX, statusY + 2.5f, 0f);
        guiGraphics.m_280168_().m_85841_(textScale, textScale, 1.0f);
        guiGraphics.m_280056_(f_96547_, rightTelemetry, 0, 0, ArchitectTheme.ACCENT_CYAN, false);
        guiGraphics.m_280168_().m_85849_();

        // Left hint, truncated with an ellipsis to fit beside the telemetry
        String leftHint;
        // The first matching case wins. Primitive stages come before box stages, then push-pull,
        // then per-tool hints, and a first point only matters once no tool-specific case matched.
        if (toolManager.isBoxStageIsPrimitive() && toolManager.getBoxStage() == ToolManager.BoxStage.BASE_FOOTPRINT) {
            leftHint = I18n.m_118938_("architect.status.primitive_stage_base");
        } else if (toolManager.isBoxStageIsPrimitive() && toolManager.getBoxStage() == ToolManager.BoxStage.EXTRUDE_HEIGHT) {
            leftHint = I18n.m_118938_("architect.status.primitive_stage_extrude");
        } else if (toolManager.getBoxStage() == ToolManager.BoxStage.BASE_FOOTPRINT) {
            leftHint = I18n.m_118938_("architect.status.box_stage_base");
        } else if (toolManager.getBoxStage() == ToolManager.BoxStage.EXTRUDE_HEIGHT) {
            leftHint = I18n.m_118938_("architect.status.box_stage_extrude");
        } else if (toolManager.isPushPullActive()) {
            leftHint = I18n.m_118938_("architect.status.pushpull_active");
        } else if (toolManager.getActiveTool() == VoxelTool.PRIMITIVE) {
            leftHint = I18n.m_118938_("architect.status.primitive_idle");
        } else if (toolManager.getActiveTool() == VoxelTool.SELECT) {
            if (selectionManager.hasSelection()) {
                leftHint = I18n.m_118938_("architect.status.select_active", selectionManager.getSelectionTelemetry());
            } else {
                leftHint = I18n.m_118938_("architect.status.select_idle", selectionManager.getSelectMode().getLabel());
            }
        } else if (toolManager.getActiveTool() == VoxelTool.PENCIL) {
            leftHint = I18n.m_118938_("architect.status.pencil");
        } else if (toolManager.getActiveTool() == VoxelTool.BRUSH) {
            leftHint = I18n.m_118938_("architect.status.brush");
        } else if (toolManager.hasFirstPoint()) {
            leftHint = I18n.m_118938_("architect.status.box_drawing", toolManager.getBoxHeightOffset());
        } else {
            leftHint = I18n.m_118938_("architect.status.default");
        }

        // The hint keeps a 14 px gap before the telemetry, with a minimum of 20 px. For example,
        // rightX 300 allows 286 px, which is 397 units at 0.72 scale. A longer hint is cut to 389
        // units and an ellipsis is added.
        int maxLeftScreenW = Math.max(20, rightX - 14);
        int maxLeftUnscaled = (int)(maxLeftScreenW / textScale);
        if (f_96547_.m_92895_(leftHint) > maxLeftUnscaled) {
            leftHint = f_96547_.m_92834_(leftHint, Math.max(8, maxLeftUnscaled - 8)) + "…";
        }

        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(5f, statusY + 2.5f, 0f);
        guiGraphics.m_280168_().m_85841_(textScale, textScale, 1.0f);
        guiGraphics.m_280056_(f_96547_, leftHint, 0, 0, ArchitectTheme.TEXT_MUTED, false);
        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * Clicks are offered in priority order: modal, zen exit pill, open flyout, palette drawer or
     * dock, context bar, view cube, buttons, other HUD areas, and only then the canvas. Any
     * consumer returns true and stops the chain.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (activeModal != null) {
            return activeModal.mouseClicked(mouseX, mouseY, button);
        }

        // In zen mode the exit pill is the only HUD hit zone
        if (zenMode && isPointerOverZenExitPill(mouseX, mouseY)) {
            // In zen mode nothing else in the chrome is clickable, so a click anywhere but the
            // pill goes straight to the canvas handling below.
            toggleZenMode();
            return true;
        }

        // A click the flyout does not consume continues down the chain. The flyout is not closed
        // here.
        if (flyoutMenu.isOpen() && flyoutMenu.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        if (!zenMode) {
            // An open drawer takes every click, including those outside it, so the canvas cannot
            // be edited while it is showing.
            if (paletteDock.isDrawerOpen()) {
                return paletteDock.mouseClicked(mouseX, mouseY, button, this.f_96543_, this.f_96544_, STATUS_BAR_H);
            }
            if (paletteDock.isPointerOverDock(mouseX, mouseY)) {
                return paletteDock.mouseClicked(mouseX, mouseY, button, this.f_96543_, this.f_96544_, STATUS_BAR_H);
            }

            if (contextToolBar.mouseClicked(mouseX, mouseY, button)) return true;
            // The view cube receives the current angles and startCameraLerp, so a face click
            // animates the camera rather than snapping it.
            if (viewCubeGizmo.mouseClicked(mouseX, mouseY, button, dioramaYaw, dioramaPitch, this::startCameraLerp)) return true;

            if (super.m_6375_(mouseX, mouseY, button)) return true;
            // Clicks on chrome that no widget took are swallowed, so they never reach a tool
            // behind the HUD.
            if (isPointerOverHud(mouseX, mouseY)) return true;
        }

        // Stored before any branch, so the first drag delta of any button is measured from the
        // press point.
        this.lastMouseX = mouseX;
        this.lastMouseY = mouseY;

        // Button 2 starts a pan and button 1 starts an orbit. Both stop any running lerp so manual
        // control takes over immediately.
        if (button == 2) {
            cameraLerping = false;
            isMiddleDown = true;
            middleStartX = mouseX;
            middleStartY = mouseY;
            hasMiddleDragged = false;
            isPanning = true;
            return true;
        }

        if (button == 1) {
            cameraLerping = false;
            isRightDown = true;
            rightStartX = mouseX;
            rightStartY = mouseY;
            hasRightDragged = false;
            isOrbiting = true;
            return true;
        }

        if (button == 0) {
            // Alt+drag orbits the camera only
            if (this.m_96639_() && !toolManager.hasActiveStagePreview()) {
                // With Alt held and no stage preview, button 0 only orbits, and the tools are
                // never called. When a stage preview is active, Alt clicks go to the tool instead.
                cameraLerping = false;
                isOrbiting = true;
                isLeftDown = true;
                return true;
            }

            isLeftDown = true;
            leftStartX = mouseX;
            leftStartY = mouseY;
            hasLeftDragged = false;

            // In SELECT, button 0 always starts a marquee and never reaches the tool's primary
            // click.
            if (toolManager.getActiveTool() == VoxelTool.SELECT) {
                if (selectionManager.getSelectMode() == CadSelectionManager.SelectMode.BOX_3D) {
                    // BOX_3D anchors on the hit voxel, falls back to the ground placement cell,
                    // and uses the origin (0, 0, 0) on a miss.
                    int tx = currentHit.isHit() && currentHit.type == VoxelHitResult.HitType.VOXEL ? currentHit.hitX : (currentHit.isHit() ? currentHit.placeX : 0);
                    int ty = currentHit.isHit() && currentHit.type == VoxelHitResult.HitType.VOXEL ? currentHit.hitY : (currentHit.isHit() ? currentHit.placeY : 0);
                    int tz = currentHit.isHit() && currentHit.type == VoxelHitResult.HitType.VOXEL ? currentHit.hitZ : (currentHit.isHit() ? currentHit.placeZ : 0);
                    selectionManager.start3DMarquee(tx, ty, tz, this.m_96638_(), volume, historyManager);
                    return true;
                } else {
                    selectionManager.start2DMarquee(mouseX, mouseY, this.m_96638_(), volume, historyManager);
                    return true;
                }
            }

            // A tool click happens on a hit, or on a miss while a stage preview is active, which
            // lets a multi-stage tool finish its step. Only real hits update the last placed cell
            // used to skip repeats in pencil drags.
            if (toolManager.hasActiveStagePreview() || currentHit.isHit()) {
                // Pass cursor coordinates and the active palette along with the hit
                BlockState activeState = paletteDock.getActiveBlockState();
                List<BlockState> activePalette = paletteDock.getActiveSlotBlockStates();
                toolManager.handlePrimaryClick(currentHit, mouseX, mouseY, this.m_96638_(), activeState, activePalette, volume, historyManager);
                if (currentHit.isHit()) {
                    lastPlacedX = currentHit.placeX;
                    lastPlacedY = currentHit.placeY;
                    lastPlacedZ = currentHit.placeZ;
                    lastDragPlaceTime = System.currentTimeMillis();
                }
            }
            return true;
        }

        return false;
    }

    /**
     * A marquee shorter than 3 px corner to corner counts as a click. It selects the voxel under
     * the cursor, or clears the selection unless m_96638_ is held. Otherwise the screen-space
     * rectangle is resolved through a model-view matrix built from the same camera fields the
     * render uses.
     */
    private void finishScreenMarquee() {
        if (!selectionManager.isMarquee2DDragging()) return;

        double[] rect = selectionManager.getMarquee2DRect();
        if (rect != null && Math.hypot(rect[2] - rect[0], rect[3] - rect[1]) < 3.0) {
            if (currentHit.isHit() && currentHit.type == VoxelHitResult.HitType.VOXEL) {
                BlockState hitState = volume.getBlock(currentHit.hitX, currentHit.hitY, currentHit.hitZ);
                selectionManager.selectSingle(currentHit.hitX, currentHit.hitY, currentHit.hitZ, hitState, this.m_96638_(), this.m_96638_(), volume, historyManager);
            } else if (!this.m_96638_()) {
                selectionManager.clearSelection(volume, historyManager);
            }
            selectionManager.cancelMarquee();
            return;
        }

        int viewportCenterX = this.f_96543_ / 2;
        int viewportCenterY = this.f_96544_ / 2;
        int maxDim = Math.max(volume.getSizeX(), Math.max(volume.getSizeY(), volume.getSizeZ()));
        float baseScale = (100.0f / maxDim) * dioramaZoom;

        // The pivot is the middle of the volume's footprint at floor level. For a 16 cube that is
        // (8, 0, 8).
        float cx = volume.getSizeX() / 2.0f;
        float cy = 0.0f;
        float cz = volume.getSizeZ() / 2.0f;

        Matrix4f modelView = new Matrix4f();
        modelView.translate(viewportCenterX + dioramaPanX, viewportCenterY + dioramaPanY, 300.0f);
        // Y is scaled by a negative factor so world Y points up on screen. Pitch is applied before
        // yaw, then the pivot translation, so rotations happen about the footprint centre.
        modelView.scale(baseScale, -baseScale, baseScale);
        modelView.rotate(Axis.f_252529_.m_252977_(dioramaPitch));
        modelView.rotate(Axis.f_252436_.m_252977_(dioramaYaw));
        modelView.translate(-cx, -cy, -cz);

        selectionManager.finish2DMarquee(modelView, viewportCenterX, viewportCenterY, dioramaYaw, dioramaPitch, baseScale, dioramaPanX, dioramaPanY, gridElevationY, volume);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Release handling runs before the super call, and all button states are cleared even when
        // the pointer ends over the HUD.
        if (activeModal != null) return activeModal.mouseReleased(mouseX, mouseY, button);

        boolean overHud = isPointerOverHud(mouseX, mouseY);

        if (button == 0) {
            if (isLeftDown) {
                // Releasing in SELECT finishes whichever marquee is dragging, either the 3D box or
                // the screen rectangle.
                if (toolManager.getActiveTool() == VoxelTool.SELECT) {
                    if (selectionManager.isMarquee3DDragging()) {
                        selectionManager.finish3DMarquee(volume);
                    } else if (selectionManager.isMarquee2DDragging()) {
                        finishScreenMarquee();
                    }
                }
                isLeftDown = false;
                hasLeftDragged = false;
                // Reset to the -1 sentinel so the next drag may place on the same cell again.
                lastPlacedX = -1;
                lastPlacedY = -1;
                lastPlacedZ = -1;
            }
            // An Alt orbit ends only if m_96639_ is still held at release.
            if (this.m_96639_()) isOrbiting = false;
        }

        if (button == 1 && isRightDown) {
            // A right click without a drag sends a secondary click to every tool except SELECT,
            // but not over the HUD. A right drag only orbits.
            if (toolManager.getActiveTool() != VoxelTool.SELECT && !hasRightDragged && !overHud) {
                toolManager.handleSecondaryClick(currentHit, volume, historyManager);
            }
            isRightDown = false;
            hasRightDragged = false;
            isOrbiting = false;
        }

        if (button == 2 && isMiddleDown) {
            // A middle click without a drag on a voxel samples its block into the active palette
            // slot and toasts the block's name. A middle drag only pans.
            if (!hasMiddleDragged && !overHud && currentHit.isHit() && currentHit.type == VoxelHitResult.HitType.VOXEL) {
                Block sampled = volume.getBlock(currentHit.hitX, currentHit.hitY, currentHit.hitZ).m_60734_();
                paletteDock.setActiveSlotBlock(sampled);
                StudioSoundEngine.playTick(1.4f, 0.24f);
                microToast.show("💧 " + sampled.m_49954_().getString(), ArchitectTheme.ACCENT_CYAN);
            }
            isMiddleDown = false;
            hasMiddleDragged = false;
            isPanning = false;
        }

        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag handling is checked in order: Alt-orbit, SELECT marquees, pencil painting, right
        // orbit and middle pan. Orbit and pan are incremental from lastMouseX and lastMouseY.
        if (activeModal != null) return activeModal.mouseDragged(mouseX, mouseY, button, dragX, dragY);

        if (isLeftDown) {
            if (this.m_96639_() && !toolManager.hasActiveStagePreview()) {
                cameraLerping = false;
                // 0.75 degrees per pixel. For example, a 20 px sideways move turns the yaw by 15
                // degrees, and pitch stays within ±85.
                dioramaYaw += (float)(mouseX - lastMouseX) * 0.75f;
                dioramaPitch += (float)(mouseY - lastMouseY) * 0.75f;
                dioramaPitch = Math.max(-85.0f, Math.min(85.0f, dioramaPitch));
                lastMouseX = mouseX; lastMouseY = mouseY;
                return true;
            }

            if (toolManager.getActiveTool() == VoxelTool.SELECT) {
                if (selectionManager.isMarquee3DDragging()) {
                    // The 3D marquee corner follows the latest render's hit, using voxel
                    // coordinates or the ground cell, and holds its place on a miss.
                    if (currentHit.isHit()) {
                        int tx = currentHit.type == VoxelHitResult.HitType.VOXEL ? currentHit.hitX : currentHit.placeX;
                        int ty = currentHit.type == VoxelHitResult.HitType.VOXEL ? currentHit.hitY : currentHit.placeY;
                        int tz = currentHit.type == VoxelHitResult.HitType.VOXEL ? currentHit.hitZ : currentHit.placeZ;
                        selectionManager.update3DMarquee(tx, ty, tz);
                    }
                    lastMouseX = mouseX; lastMouseY = mouseY;
                    return true;
                } else if (selectionManager.isMarquee2DDragging()) {
                    selectionManager.update2DMarquee(mouseX, mouseY);
                    lastMouseX = mouseX; lastMouseY = mouseY;
                    return true;
                }
            }

            // Pencil painting is the only tool that paints while dragging. It uses the
            // handlePrimaryClick overload without cursor coordinates.
            if (toolManager.getActiveTool() == VoxelTool.PENCIL && currentHit.isHit()) {
                if (!isPointerOverHud(mouseX, mouseY)) {
                    // A placement needs both a new cell and at least 75 ms since the last one, so
                    // slow drags still place each cell once and fast drags are rate-limited.
                    if (currentHit.placeX != lastPlacedX || currentHit.placeY != lastPlacedY || currentHit.placeZ != lastPlacedZ) {
                        long now = System.currentTimeMillis();
                        // Throttle drag painting to one placement per 75 ms
                        if (now - lastDragPlaceTime >= 75) {
                            BlockState activeState = paletteDock.getActiveBlockState();
                            List<BlockState> activePalette = paletteDock.getActiveSlotBlockStates();
                            toolManager.handlePrimaryClick(currentHit, activeState, activePalette, volume, historyManager);
                            lastPlacedX = currentHit.placeX;
                            lastPlacedY = currentHit.placeY;
                            lastPlacedZ = currentHit.placeZ;
                            lastDragPlaceTime = now;
                        }
                    }
                }
            }
        }

        if (isRightDown) {
            // The drag flag becomes true beyond 3 px, but orbiting starts on the first pixel. The
            // flag only decides whether the release counts as a click.
            if (Math.hypot(mouseX - rightStartX, mouseY - rightStartY) > 3.0) hasRightDragged = true;
            cameraLerping = false;
            dioramaYaw += (float)(mouseX - lastMouseX) * 0.75f;
            dioramaPitch += (float)(mouseY - lastMouseY) * 0.75f;
            dioramaPitch = Math.max(-85.0f, Math.min(85.0f, dioramaPitch));
            lastMouseX = mouseX; lastMouseY = mouseY;
            return true;
        }

        if (isMiddleDown) {
            // Panning moves the view one pixel per pointer pixel. The 4 px threshold only decides
            // whether the release samples a block.
            if (Math.hypot(mouseX - middleStartX, mouseY - middleStartY) > 4.0) hasMiddleDragged = true;
            cameraLerping = false;
            dioramaPanX += (float)(mouseX - lastMouseX);
            dioramaPanY += (float)(mouseY - lastMouseY);
            lastMouseX = mouseX; lastMouseY = mouseY;
            return true;
        }

        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** Keep PC wheel path; trackpads often report horizontal delta on scrollX. */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Vertical scroll is used when present, otherwise horizontal, and the result is forwarded
        // to m_6050_.
        double effectiveDelta = (scrollY != 0.0) ? scrollY : scrollX;
        return this.m_6050_(mouseX, mouseY, effectiveDelta);
    }

    /**
     * Only the sign of delta is used for steps. The modal comes first, then the dock (outside zen
     * mode), then Ctrl, Alt and Shift actions in that priority, and plain scrolling zooms.
     */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (activeModal != null) return activeModal.mouseScrolled(mouseX, mouseY, delta);

        if (!zenMode) {
            if (paletteDock.mouseScrolled(mouseX, mouseY, delta, this.f_96543_, this.f_96544_, STATUS_BAR_H))
                return true;
        }

        int dir = delta > 0.0 ? 1 : (delta < 0.0 ? -1 : 0);
        // A zero delta is consumed without any effect.
        if (dir == 0) return true;

        // CTRL + scroll: active tool radius/size modifier
        if (this.m_96637_()) {
            // The radius toast and tick appear only when adjustActiveRadius reports a change. The
            // pitch rises 0.10 per radius step from 0.95.
            if (toolManager.adjustActiveRadius(dir)) {
                int d = toolManager.getActiveRadiusDiameter();
                StudioSoundEngine.playTick(0.95f + toolManager.getActiveRadius() * 0.10f, 0.22f);
                microToast.show("● " + I18n.m_118938_("architect.context.radius_toast", d + "×" + d), ArchitectTheme.ACCENT_CYAN);
            }
            return true;
        }

        // ALT + scroll: Y-slicer depth
        if (this.m_96639_()) {
            adjustYSlicer(dir);
            return true;
        }

        // SHIFT + scroll: primitive ridge axis, box height or block orientation
        if (this.m_96638_()) {
            // For a primitive before its extrude stage, both scroll directions toggle the ridge
            // axis between X and Z.
            if (toolManager.getActiveTool() == VoxelTool.PRIMITIVE && toolManager.getBoxStage() != ToolManager.BoxStage.EXTRUDE_HEIGHT) {
                toolManager.togglePrimitiveRidgeAxis();
                String axisStr = toolManager.isPrimitiveRidgeAlongX() ? "X" : "Z";
                StudioSoundEngine.playTick(1.28f, 0.22f);
                microToast.show("↻ " + I18n.m_118938_("architect.primitive.ridge_toast", axisStr), ArchitectTheme.ACCENT_CYAN);
            } else if (toolManager.hasFirstPoint()) {
                // With a first point, Shift scroll moves the box height one step per notch. The
                // tick pitch climbs 0.02 per step of offset, up to 0.4 extra. For example, an
                // offset of 10 gives 1.30.
                toolManager.adjustHeight(dir);
                StudioSoundEngine.playTick(1.10f + Math.min(0.4f, Math.abs(toolManager.getBoxHeightOffset()) * 0.02f), 0.20f);
                microToast.show("↕ Y: " + (toolManager.getBoxHeightOffset() >= 0 ? "+" : "") + toolManager.getBoxHeightOffset(), ArchitectTheme.ACCENT_CYAN);
            } else {
                BlockState sample = paletteDock.getActiveBlockState();
                BlockOrientationManager orient = BlockOrientationManager.getInstance();
                // Otherwise Shift scroll rotates the orientation used for the active block state,
                // passing true, whereas the rotate key passes false.
                orient.rotateStep(dir, sample, true);
                StudioSoundEngine.playTick(dir > 0 ? 1.38f : 1.18f, 0.22f);
                microToast.show("↻ " + orient.getOrientationDisplay(paletteDock.getActiveBlockState()), ArchitectTheme.ACCENT_CYAN);
            }
            return true;
        }

        // default: camera zoom
        cameraLerping = false;
        // Each notch multiplies or divides zoom by 1.12, within 0.35..3.5. For example, 1.0 goes
        // to 1.12 and then 1.2544 after two notches.
        if (delta > 0.0) dioramaZoom = Math.min(3.5f, dioramaZoom * 1.12f);
        else dioramaZoom = Math.max(0.35f, dioramaZoom / 1.12f);
        return true;
    }

    /**
     * Keys pass through handlers in a fixed order: modal, drawer, global toggles, undo and redo,
     * SELECT editing, palette slots, box height, slicer, mask, grid height, rotate, half, colour
     * mode, then tool hotkeys. Earlier handlers take keys that later ones also use, such as 82,
     * 266 and 267 in SELECT.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (activeModal != null) return activeModal.keyPressed(keyCode, scanCode, modifiers);

        if (paletteDock.isDrawerOpen()) {
            if (paletteDock.keyPressed(keyCode)) return true;
            // While the drawer is open, codes 65..90 are swallowed even if the dock ignores them.
            // That range covers every letter hotkey in the switch below.
            if (keyCode >= 65 && keyCode <= 90) return true;
        }

        if (keyCode == 258 && !zenMode) { paletteDock.toggleDrawer(); return true; }
        // Key 72 toggles zen mode unless m_96637_ is held, and it works with the drawer open.
        if (keyCode == 72 && !this.m_96637_()) { toggleZenMode(); return true; }

        // With m_96637_ held, 90 undoes, 90 with m_96638_ redoes, and 89 redoes.
        if (this.m_96637_()) {
            if (keyCode == 90) {
                if (this.m_96638_()) performRedo();
                else performUndo();
                return true;
            }
            if (keyCode == 89) { performRedo(); return true; }
        }

        // SELECT-only keys run first. Arrow-style codes move the selection one cell along X or Z,
        // 266 and 267 move it in Y instead of changing the grid, and 82 rotates the selection
        // instead of the block orientation.
        if (toolManager.getActiveTool() == VoxelTool.SELECT) {
            if (this.m_96637_()) {
                if (keyCode == 68) { selectionManager.duplicate(volume, historyManager); StudioSoundEngine.playTick(1.30f, 0.25f); return true; }
                if (keyCode == 65) { selectionManager.selectAll(volume, historyManager); StudioSoundEngine.playTick(1.25f, 0.22f); return true; }
            }
            if (keyCode == 257) { selectionManager.commit(volume, historyManager); return true; }
            if (keyCode == 263) { selectionManager.translate(-1, 0, 0, volume); return true; }
            if (keyCode == 262) { selectionManager.translate(1, 0, 0, volume); return true; }
            if (keyCode == 265) { selectionManager.translate(0, 0, -1, volume); return true; }
            if (keyCode == 264) { selectionManager.translate(0, 0, 1, volume); return true; }
            if (keyCode == 266) { selectionManager.translate(0, 1, 0, volume); return true; }
            if (keyCode == 267) { selectionManager.translate(0, -1, 0, volume); return true; }
            if (keyCode == 82) { selectionManager.rotateY(true, volume); StudioSoundEngine.playTick(1.25f, 0.22f); return true; }
            if (keyCode == 261 || keyCode == 259) { selectionManager.deleteSelected(volume, historyManager); return true; }
            // 256 cancels only when there is a selection. Without one, it continues to the ESC
            // handling in the switch.
            if (keyCode == 256) {
                if (selectionManager.hasSelection()) {
                    selectionManager.cancel(volume);
                    StudioSoundEngine.playTick(0.85f, 0.22f);
                    return true;
                }
            }
        }

        // Codes 49..53 pick palette slots 0..4. For example, 51 selects slot 2.
        if (keyCode >= 49 && keyCode <= 53) {
            paletteDock.selectSlot(keyCode - 49);
            StudioSoundEngine.playTick(1.20f, 0.20f);
            return true;
        }

        // While a first point exists, 69 and 81 nudge the box height. Because this runs before the
        // switch, 69 does not switch to EXTRUDE during a box.
        if (toolManager.hasFirstPoint()) {
            if (keyCode == 69) { toolManager.adjustHeight(1); return true; }
            if (keyCode == 81) { toolManager.adjustHeight(-1); return true; }
        }

        // [ and ] step the Y-slicer, \ toggles it.
        if (keyCode == 91) {
            adjustYSlicer(-1);
            return true;
        }
        if (keyCode == 93) {
            adjustYSlicer(1);
            return true;
        }
        if (keyCode == 92) {
            // Toggles between off and a limit at the current grid elevation. Unlike adjustYSlicer,
            // it plays no tick.
            activeLayerY = (activeLayerY < 0) ? gridElevationY : -1;
            updateModeButtons();
            microToast.show("🔪 " + I18n.m_118938_("architect.slicer.toast",
                    activeLayerY < 0 ? I18n.m_118938_("architect.slicer.all") : "Y <= " + activeLayerY), ArchitectTheme.ACCENT_CYAN);
            return true;
        }

        // Toggles the mask on existing blocks. The toast uses the success colour when on and the
        // muted colour when off.
        if (keyCode == 77) {
            toolManager.toggleMaskExistingOnly();
            StudioSoundEngine.playTick(toolManager.isMaskExistingOnly() ? 1.35f : 0.95f, 0.22f);
            microToast.show(toolManager.isMaskExistingOnly()
                    ? "🎭 " + I18n.m_118938_("architect.context.mask_on")
                    : "🎭 " + I18n.m_118938_("architect.context.mask_off"),
                    toolManager.isMaskExistingOnly() ? ArchitectTheme.SUCCESS : ArchitectTheme.TEXT_MUTED);
            return true;
        }

        // Outside SELECT, 266 and 267 raise and lower the ground plane within 0..sizeY-1, like the
        // Y button.
        if (keyCode == 266) { gridElevationY = Math.min(volume.getSizeY() - 1, gridElevationY + 1); updateModeButtons(); microToast.show("Y:" + gridElevationY, ArchitectTheme.ACCENT_CYAN); return true; }
        if (keyCode == 267) { gridElevationY = Math.max(0, gridElevationY - 1); updateModeButtons(); microToast.show("Y:" + gridElevationY, ArchitectTheme.ACCENT_CYAN); return true; }

        // With PRIMITIVE active, 82 toggles the ridge axis. Otherwise it rotates the active
        // block's orientation by one step.
        if (keyCode == 82) {
            if (toolManager.getActiveTool() == VoxelTool.PRIMITIVE) {
                toolManager.togglePrimitiveRidgeAxis();
                String axisStr = toolManager.isPrimitiveRidgeAlongX() ? "X" : "Z";
                StudioSoundEngine.playTick(1.28f, 0.22f);
                microToast.show("↻ " + I18n.m_118938_("architect.primitive.ridge_toast", axisStr), ArchitectTheme.ACCENT_CYAN);
                return true;
            }
            BlockOrientationManager orient = BlockOrientationManager.getInstance();
            orient.rotateStep(1, paletteDock.getActiveBlockState(), false);
            StudioSoundEngine.playTick(1.35f, 0.22f);
            microToast.show("↻ " + orient.getOrientationDisplay(paletteDock.getActiveBlockState()), ArchitectTheme.ACCENT_CYAN);
            return true;
        }

        // With PRIMITIVE active, 84 toggles the primitive's stair style. Otherwise it toggles the
        // half for the active block.
        if (keyCode == 84) {
            if (toolManager.getActiveTool() == VoxelTool.PRIMITIVE) {
                toolManager.togglePrimitiveSmoothStairs();
                boolean smooth = toolManager.isPrimitiveSmoothStairs();
                StudioSoundEngine.playTick(smooth ? 1.32f : 1.05f, 0.22f);
                microToast.show(smooth
                        ? "📐 " + I18n.m_118938_("architect.primitive.mode.smooth")
                        : "🧱 " + I18n.m_118938_("architect.primitive.mode.pure"),
                        ArchitectTheme.ACCENT_CYAN);
                return true;
            }
            BlockOrientationManager orient = BlockOrientationManager.getInstance();
            orient.toggleHalf(paletteDock.getActiveBlockState());
            StudioSoundEngine.playTick(1.15f, 0.22f);
            microToast.show("↕ " + orient.getOrientationDisplay(paletteDock.getActiveBlockState()), ArchitectTheme.ACCENT_CYAN);
            return true;
        }

        // 67 cycles the brush colour mode from any tool and toasts the new mode's label.
        if (keyCode == 67) { toolManager.cycleBrushColorMode(); StudioSoundEngine.playTick(1.25f, 0.22f); microToast.show(toolManager.getBrushColorMode().getLabel(), ArchitectTheme.ACCENT_CYAN); return true; }

        // HOTKEY TOOL COMMITTING: Sync lifted buffer before switching tools to preserve modified geometry
        if (toolManager.getActiveTool() == VoxelTool.SELECT && (keyCode == 80 || keyCode == 66 || keyCode == 70 || keyCode == 71 || keyCode == 76 || keyCode == 69 || keyCode == 83 || keyCode == 88)) {
            selectionManager.commit(volume, historyManager);
            flyoutMenu.close();
        }

        // Hotkeys for B, G and S cycle their tool's option when that tool is already active, and
        // select the tool otherwise. The others always select their tool or toggle the wireframe.
        switch (keyCode) {
            case 80: // P
                toolManager.setActiveTool(VoxelTool.PENCIL); updateToolActiveStates(); return true;
            case 66: // B
                if (toolManager.getActiveTool() == VoxelTool.BRUSH) { toolManager.cycleBrushScope(); microToast.show(toolManager.getBrushScope().getLabel(), ArchitectTheme.ACCENT_CYAN); }
                else { toolManager.setActiveTool(VoxelTool.BRUSH); updateToolActiveStates(); }
                return true;
            case 71: // G
                if (toolManager.getActiveTool() == VoxelTool.PRIMITIVE) {
                    toolManager.cyclePrimitiveType(); updateToolActiveStates();
                    PrimitiveGenerator.PrimitiveType next = toolManager.getPrimitiveType();
                    StudioSoundEngine.playTick(1.25f, 0.22f); microToast.show(next.icon + " " + next.getLabel(), ArchitectTheme.ACCENT_CYAN);
                } else { toolManager.setActiveTool(VoxelTool.PRIMITIVE); updateToolActiveStates(); PrimitiveGenerator.PrimitiveType cur = toolManager.getPrimitiveType(); microToast.show(cur.icon + " " + cur.getLabel(), ArchitectTheme.ACCENT_CYAN); }
                return true;
            case 70: // F
                toolManager.setActiveTool(VoxelTool.BOX_FILL); updateToolActiveStates(); return true;
            case 83: // S
                if (toolManager.getActiveTool() == VoxelTool.SPRAY) {
                    toolManager.cycleSprayMode(); microToast.show(toolManager.getSprayMode().icon + " " + toolManager.getSprayMode().getLabel(), ArchitectTheme.ACCENT_CYAN);
                } else { toolManager.setActiveTool(VoxelTool.SPRAY); updateToolActiveStates(); }
                return true;
            case 86: // V
                toolManager.setActiveTool(VoxelTool.SELECT); updateToolActiveStates(); return true;
            case 76: // L
                toolManager.setActiveTool(VoxelTool.LINE); updateToolActiveStates(); return true;
            case 69: // E
                toolManager.setActiveTool(VoxelTool.EXTRUDE); updateToolActiveStates(); return true;
            case 88: // X
                toolManager.setActiveTool(VoxelTool.ERASER); updateToolActiveStates(); return true;
            case 79: // O
                blockWireframe = !blockWireframe; updateModeButtons();
                microToast.show(I18n.m_118938_(blockWireframe ? "architect.toast.wire_on" : "architect.toast.wire_off"), ArchitectTheme.ACCENT_CYAN); return true;
            case 256: // ESC
                // ESC closes the flyout first, then cancels a pending multi-point tool, then
                // leaves zen mode. If none applies it falls through to super.
                if (flyoutMenu.isOpen()) { flyoutMenu.close(); return true; }
                if (toolManager.hasFirstPoint()) {
                    toolManager.cancelMultiPoint();
                    StudioSoundEngine.playTick(0.85f, 0.22f);
                    return true;
                }
                if (zenMode) { toggleZenMode(); return true; }
                break;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Autosaves whenever the value from m_46467_ has moved more than 1200 past the last save. It
     * is skipped when f_96541_ or its f_91073_ is null, and an empty volume is never saved, though
     * the timer still resets.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            long time = this.f_96541_.f_91073_.m_46467_();
            if (time - lastAutoSaveTick > 1200L) {
                lastAutoSaveTick = time;
                if (volume != null && volume.getVoxelCount() > 0) ArchitectProjectManager.autoSave(volume);
            }
        }
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Also autosaves a non-empty volume when m_7861_ runs, regardless of the timer.
        if (volume != null && volume.getVoxelCount() > 0) ArchitectProjectManager.autoSave(volume);
    }

    /**
     * Typed characters go to the modal first, then to the open drawer, and only then to super.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (activeModal != null) return activeModal.charTyped(codePoint, modifiers);
        if (paletteDock.isDrawerOpen() && paletteDock.charTyped(codePoint)) return true;
        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * Always returns false.
     */
    public boolean m_7043_() { return false; }
}
