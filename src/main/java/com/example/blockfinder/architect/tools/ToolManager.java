/*
 * Turns Architect-mode clicks and cursor motion into edits of a VoxelVolume, each recorded as one
 * HistoryManager.VoxelAction and followed by PlacementAnimator and StudioSoundEngine feedback.
 * Clicks arrive through handlePrimaryClick and handleSecondaryClick. While a box, primitive or
 * push/pull gesture is staged, the caller feeds updateActiveStage the mouse ray each frame, and
 * getPreviewVoxels or getPreviewPlacements supply the ghost blocks. Box-like tools run a
 * three-click state machine (anchor, footprint, height plus commit), while push/pull commits on
 * the click after it starts. All block choice goes through pickColor or pickColorDeterministic,
 * and both preview caches rebuild only after invalidatePreviewCache or a change in the inputs they
 * compare.
 */
package com.example.blockfinder.architect.tools;

import com.example.blockfinder.ColorAnalyzer;
import com.example.blockfinder.WorldEditExporter;
import com.example.blockfinder.architect.engine.PlacementAnimator;
import com.example.blockfinder.architect.engine.RaycastEngine;
import com.example.blockfinder.architect.engine.StudioSoundEngine;
import com.example.blockfinder.architect.engine.VoxelHitResult;
import com.example.blockfinder.architect.engine.VoxelHitResult.HitType;
import com.example.blockfinder.architect.history.HistoryManager;
import com.example.blockfinder.architect.model.VoxelPos;
import com.example.blockfinder.architect.model.VoxelVolume;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/**
 * Tool resolver and builder engine for Architect mode.
 * Coordinates tool states, brush radius filters, box fill multi-clicks, and flood-fill extrudes.
 */
public class ToolManager {

    /**
     * Reach of the BRUSH tool: SINGLE paints the hit voxel or a radius cube, while SURFACE
     * recolours the whole connected face patch returned by findSurfaceVoxels. Each constant keeps
     * an English label and description that serve as fallbacks when no translation key is
     * accepted.
     */
    public enum BrushScope {
        SINGLE("Single", "Places or paints a single block"),
        SURFACE("Surface", "Paints all blocks at the same surface level");
        
        public final String label;
        public final String desc;
        
        BrushScope(String label, String desc) {
            this.label = label; this.desc = desc;
        }
        
        /**
         * The key is built from the lower-cased constant name, so SURFACE gives
         * "architect.brush.scope.surface". When I18n.m_118936_ accepts that key, the
         * I18n.m_118938_ text is returned; otherwise the built-in label is used.
         */
        public String getLabel() {
            String key = "architect.brush.scope." + name().toLowerCase();
            return I18n.m_118936_(key) ? I18n.m_118938_(key) : label;
        }
        
        /**
         * Same lookup with "_desc" appended, for example "architect.brush.scope.single_desc",
         * falling back to the built-in description.
         */
        public String getDesc() {
            String key = "architect.brush.scope." + name().toLowerCase() + "_desc";
            return I18n.m_118936_(key) ? I18n.m_118938_(key) : desc;
        }
    }

    /**
     * Selects how pickColor and pickColorDeterministic choose among palette entries. SINGLE keeps
     * the active block, RANDOM draws by weight, GRADIENT maps a position along the box's dominant
     * axis onto a brightness-sorted palette, and NATURAL assigns blocks by nearest 3D cell point,
     * so that neighbouring voxels share a block in clumps.
     */
    public enum BrushColorMode {
        SINGLE("Single Color", "Uses the single selected block"),
        RANDOM("Random", "Uses weighted random blocks from palette"),
        GRADIENT("Gradient", "Creates color transition based on height"),
        NATURAL("Natural Texture", "Applies cellular noise texture");

        public final String label;
        public final String desc;

        BrushColorMode(String label, String desc) {
            this.label = label; this.desc = desc;
        }
        
        /**
         * Key example: GRADIENT becomes "architect.brush.colormode.gradient". Falls back to the
         * English label when I18n.m_118936_ rejects the key.
         */
        public String getLabel() {
            String key = "architect.brush.colormode." + name().toLowerCase();
            return I18n.m_118936_(key) ? I18n.m_118938_(key) : label;
        }
        
        /**
         * Description key gets a "_desc" suffix, for example
         * "architect.brush.colormode.natural_desc".
         */
        public String getDesc() {
            String key = "architect.brush.colormode." + name().toLowerCase() + "_desc";
            return I18n.m_118936_(key) ? I18n.m_118938_(key) : desc;
        }
    }

    // ─── Primitive Builder Stages ───────────────────────────────────────
    public enum BoxStage {
        /**
         * No gesture is staged: getActiveBoxBounds returns null, and the next click of Box Fill,
         * Spray-box or Primitive anchors a first corner.
         */
        IDLE,
        /**
         * The first corner is fixed. updateActiveStage moves the opposite X/Z corner across the
         * horizontal plane at firstPointY until the next click freezes it.
         */
        BASE_FOOTPRINT,
        /**
         * The footprint is fixed. Cursor projection, face snapping or arrow keys set
         * extrudeTargetY, and the next primary click commits the box and returns to IDLE.
         */
        EXTRUDE_HEIGHT
    }
    
    /**
     * SPHERE recolours exposed voxels at once, in a cube of side 2*sprayRadius+1 around the hit
     * voxel. BOX makes the Spray tool run the staged three-click box gesture that finishes in
     * executeBoxSpray. The icon field is not read by this class.
     */
    public enum SprayMode {
        SPHERE("●", "Sphere"),
        BOX("📦", "Box Spray");
        
        public final String icon;
        public final String label;
        
        SprayMode(String icon, String label) {
            this.icon = icon; this.label = label;
        }
        
        /**
         * Key example: BOX becomes "architect.spray.mode.box"; the plain label is returned when
         * the key is not accepted.
         */
        public String getLabel() {
            String key = "architect.spray.mode." + name().toLowerCase();
            return I18n.m_118936_(key) ? I18n.m_118938_(key) : label;
        }
    }

    /**
     * Initial tool. Changing it through setActiveTool drops any staged gesture that belonged to
     * the previous tool.
     */
    private VoxelTool activeTool = VoxelTool.PENCIL;
    private BrushScope brushScope = BrushScope.SINGLE;
    private BrushColorMode brushColorMode = BrushColorMode.SINGLE;
    private SprayMode sprayMode = SprayMode.SPHERE;
    private boolean boxHollow = false;          // Whether Box Fill drops volumetric center voxels
    /**
     * When on, Pencil, the Box Fill anchor and Line target the hit voxel itself instead of the
     * empty cell in front of it, and fills skip empty cells, so these tools recolour existing
     * blocks rather than add new ones.
     */
    private boolean maskExistingOnly = false;   // Whether Box Fill/pencil click faces only existing voxels
    
    /**
     * setBrushRadius and adjustActiveRadius keep this in 0..4, so a radius stroke spans at most 9
     * voxels per axis.
     */
    private int brushRadius = 0;     // 0 = single placement
    /**
     * The spray cube side is 2r+1, so it ranges from 3 to 11 voxels.
     */
    private int sprayRadius = 2;     // Default spray radius (1 to 5)
    
    // Primitive / Box Fill Multi-Step Builder State
    private BoxStage boxStage = BoxStage.IDLE;
    /**
     * True when the staged box came from the Spray tool, so that the third click runs
     * executeBoxSpray. When both stage flags are false, the commit is a Box Fill.
     */
    private boolean boxStageIsSpray = false;
    /**
     * True when the PRIMITIVE tool staged the box. It is checked before the spray flag at commit,
     * and it enables automatic ridge-axis selection while the footprint changes.
     */
    private boolean boxStageIsPrimitive = false;
    /**
     * X of the footprint corner opposite the anchor. Together with secondPointZ it starts equal to
     * the anchor, giving a 1×1 footprint.
     */
    private int secondPointX = 0;
    private int secondPointZ = 0;
    /**
     * Y of the layer opposite the anchor during EXTRUDE_HEIGHT. It may lie below firstPointY,
     * because getActiveBoxBounds orders the two ends itself.
     */
    private int extrudeTargetY = 0;
    /**
     * Screen Y recorded on the click that began EXTRUDE_HEIGHT. The fallback height mapping in
     * updateActiveStage measures vertical cursor travel from this value.
     */
    private double extrudeAnchorMouseY = 0;

    // Mouse movement magnitude tracking — avoids re-snapping the preview when
    // the cursor hasn't moved meaningfully between frames.
    private double lastExtrudeMouseX = 0;
    /**
     * With lastExtrudeMouseX, this is the cursor position of the last frame during extrusion.
     * After a keyboard height change, the cursor must move 5 pixels from here before it drives the
     * height again.
     */
    private double lastExtrudeMouseY = 0;
    /**
     * Set by adjustHeight during EXTRUDE_HEIGHT, so that the next frame's cursor projection does
     * not overwrite a height chosen with keys.
     */
    private boolean extrudeManualHeightOverride = false;
    /**
     * Follows the Shift key during extrusion. isEffectiveHollow and isEffectivePrimitiveHollow use
     * it to show the inverted hollow setting before the commit click.
     */
    private boolean shiftHollowPreview = false;
    
    // ─── Geometric Primitive Options ──────────────────────────────────
    // Slope labels are derived from the primitive type + the box footprint +
    // the ridge-axis toggle, so they always agree with what the generator
    // actually sculpts. Changing any of those invalidates the primitive preview.
    private PrimitiveGenerator.PrimitiveType primitiveType =
            PrimitiveGenerator.PrimitiveType.GABLE_ROOF;
    /**
     * Passed straight to PrimitiveGenerator.generate as its stair-smoothing flag, and part of the
     * primitive preview cache key.
     */
    private boolean primitiveSmoothStairs = true;
    /**
     * Base hollow setting for primitives. Shift held on the commit click inverts it for that build
     * only.
     */
    private boolean primitiveHollow = true;
    /**
     * Ridge direction handed to the generator and to computeSlopeRegime. It follows the longer
     * footprint side automatically while primitiveRidgeManuallySet is false.
     */
    private boolean primitiveRidgeAlongX = true;
    /**
     * Set by togglePrimitiveRidgeAxis. Cleared by cancelMultiPoint, by a commit and by a new
     * PRIMITIVE anchor, so automatic ridge selection resumes for the next gesture.
     */
    private boolean primitiveRidgeManuallySet = false;

    /** Per-gesture seed for deterministic color picking. Rolled once when the
     *  first corner of a primitive is placed; keeps random/gradient/natural
     *  palette modes consistent between the cached preview and the committed build. */
    private long primitiveGestureSeed = 1L;

    // ─── Primitive Preview Cache ──────────────────────────────────────
    // Avoids regenerating the placement records every frame while the cursor
    // sits still. Invalidates on any parameter change or volume-edit via modCount.
    private VoxelVolume cachedPrimVolume             = null;
    /**
     * -1 forces the next getPreviewPlacements call to regenerate, unless the volume's mod count is
     * itself -1.
     */
    private int         cachedPrimModCount           = -1;
    private BoxStage    cachedPrimStage              = null;
    private PrimitiveGenerator.PrimitiveType cachedPrimType = null;
    private boolean cachedPrimSmooth = true;
    private boolean cachedPrimHollow = true;
    private boolean cachedPrimRidgeX = true;
    private BrushColorMode cachedPrimColorMode = null;
    private long    cachedPrimSeed               = 0;
    /**
     * Bounds used for the cached generation. A difference in any of the six values makes
     * getPreviewPlacements regenerate.
     */
    private int     cachedPrimMinX, cachedPrimMinY, cachedPrimMinZ, cachedPrimMaxX, cachedPrimMaxY, cachedPrimMaxZ;
    private BlockState cachedPrimActiveState     = null;
    /**
     * Copy of the palette at generation time. It is compared with equals, so edits made in place
     * to the caller's list are still detected.
     */
    private List<BlockState> cachedPrimPaletteSnapshot = null;
    /**
     * Returned unchanged on a cache hit, so callers receive the same list instance across frames.
     */
    private List<PrimitiveGenerator.VoxelPlacement> cachedPrimPlacements = Collections.emptyList();

    // ─── Vertical Snap State ───────────────────────────────────────────
    // When the cursor targets an existing voxel face during EXTRUDE_HEIGHT,
    // the extrude plane snaps to that face so precise elevation is possible.
    private boolean snapActive   = false;
    /**
     * Voxel the extrude plane last snapped to. It is compared each frame so that moving onto a
     * different voxel at the same height still refreshes the preview.
     */
    private int     snapSourceX  = 0;
    private int     snapSourceY  = 0;
    private int     snapSourceZ  = 0;
    
    // Push / Pull Extrusion State
    private boolean pushPullActive = false;
    /**
     * When false, extension layers copy pushPullOriginState exactly. When true, each new voxel
     * goes through pickColor with the active block, palette and extension bounds.
     */
    private boolean pushPullUsePalette = false;
    /**
     * Face picked when the drag started. Its normal is the drag axis, along which layers are added
     * (positive depth) or removed (negative depth).
     */
    private Direction pushPullFace = Direction.UP;
    /**
     * Voxel that was clicked. The face centre derived from it anchors the cursor projection in
     * updateActiveStage.
     */
    private int pushPullOriginX = 0;
    private int pushPullOriginY = 0;
    private int pushPullOriginZ = 0;
    /**
     * Block of the clicked voxel. The face patch holds only voxels whose state is this same
     * instance, and unpalettised extensions copy it.
     */
    private BlockState pushPullOriginState = null;
    /**
     * Face patch returned by findSurfaceVoxels at drag start and fixed for the whole drag. Both
     * commit and preview offset these positions along the face normal.
     */
    private final List<int[]> pushPullBaseVoxels = new ArrayList<>();
    /**
     * Signed layer count: positive extends outward, negative carves inward, and zero commits
     * nothing. It starts at 1, so a click straight after starting extends by one layer.
     */
    private int pushPullDepth = 1;
    /**
     * Screen position at drag start. The 4-pixel dead zone in updateActiveStage is measured from
     * it.
     */
    private double pushPullClickMouseX = 0;
    private double pushPullClickMouseY = 0;
    private boolean pushPullMouseMoved = false;     // Dead-zone gate before first axis-project update
    
    // Line tool anchor state
    private boolean hasFirstPoint = false;
    /**
     * Anchor corner shared by Line and by every box stage. For boxes, its Y is the footprint
     * layer.
     */
    private int firstPointX, firstPointY, firstPointZ;
    
    /**
     * Vertical offset added to the Line tool's far end. adjustHeight changes it only when neither
     * extrusion nor push/pull is active, and clamps it to -16..32.
     */
    private int boxHeightOffset = 0;
    /**
     * One shared generator for per-action seeds, RANDOM picks, GRADIENT jitter in pickColor and
     * primitive gesture seeds, so repeated pickColor calls can return different blocks.
     */
    private final Random random = new Random();
    
    // ─── Preview Caching ─────────────────────────────────────────────────
    private List<BlockState> cachedGradientInput = null;
    private List<BlockState> cachedGradientSorted = null;

    /**
     * Start of the getPreviewVoxels cache key: the volume, its mod count and every tool setting,
     * stage value and hit field that the preview computation reads.
     */
    private VoxelVolume cachedPreviewVolume = null;
    private int cachedPreviewModCount = -1;
    private VoxelTool cachedPreviewTool = null;
    private BrushScope cachedPreviewScope = null;
    private SprayMode cachedPreviewSprayMode = null;
    private BoxStage cachedPreviewBoxStage = null;
    private boolean cachedPreviewBoxIsSpray = false;
    private int cachedPreviewSecondX, cachedPreviewSecondZ, cachedPreviewExtrudeY;
    private boolean cachedPreviewShiftHollow = false;
    private boolean cachedPreviewPushPullActive = false;
    private int cachedPreviewPushPullDepth = 0;
    private boolean cachedPreviewHollow = false;
    private boolean cachedPreviewMask = false;
    private int cachedPreviewRadius = -1;
    private boolean cachedPreviewHasFirst = false;
    private int cachedPreviewFirstX, cachedPreviewFirstY, cachedPreviewFirstZ;
    private int cachedPreviewHeightOffset = 0;

    /**
     * Hit fields of the cached preview. They hold -1 and null for the no-hit case, so that the
     * absence of a hit is also cached.
     */
    private HitType cachedHitType = null;
    private int cachedHitX, cachedHitY, cachedHitZ;
    private int cachedPlaceX, cachedPlaceY, cachedPlaceZ;
    private Direction cachedHitFace = null;

    /**
     * Returned as-is on a cache hit; the same list object is handed out until something in the key
     * changes.
     */
    private List<int[]> cachedPreviewList = Collections.emptyList();

    // ─── Getters & Setters ───────────────────────────────────────────────

    public VoxelTool getActiveTool() { return activeTool; }
    /**
     * A real tool change cancels any staged line, box or push/pull, then invalidates the previews.
     * Re-selecting the current tool keeps the gesture.
     */
    public void setActiveTool(VoxelTool tool) { 
        if (this.activeTool != tool) {
            this.activeTool = tool; 
            cancelMultiPoint(); // Cancel any pending first points when switching tools
            invalidatePreviewCache();
        }
    }

    public BrushScope getBrushScope() { return brushScope; }
    /**
     * Invalidates even when the same scope is set again.
     */
    public void setBrushScope(BrushScope scope) {
        this.brushScope = scope;
        invalidatePreviewCache();
    }
    /**
     * Steps by ordinal and wraps around, so SURFACE goes back to SINGLE.
     */
    public void cycleBrushScope() {
        BrushScope[] values = BrushScope.values();
        this.brushScope = values[(brushScope.ordinal() + 1) % values.length];
        invalidatePreviewCache();
    }

    public BrushColorMode getBrushColorMode() { return brushColorMode; }
    public void setBrushColorMode(BrushColorMode mode) {
        this.brushColorMode = mode;
        invalidatePreviewCache();
    }
    /**
     * Wraps by ordinal: NATURAL (ordinal 3) becomes (3+1)%4 = 0, which is SINGLE.
     */
    public void cycleBrushColorMode() {
        BrushColorMode[] values = BrushColorMode.values();
        this.brushColorMode = values[(brushColorMode.ordinal() + 1) % values.length];
        invalidatePreviewCache();
    }

    public int getBoxHeightOffset() { 
        // During extrusion this reports the height relative to the anchor layer; for example,
        // first Y 4 and target Y 9 give 5. Otherwise it returns the Line offset.
        return boxStage == BoxStage.EXTRUDE_HEIGHT ? (extrudeTargetY - firstPointY) : boxHeightOffset; 
    }

    /**
     * Sends a keyboard height step to the first active gesture in this order: extrusion, then
     * push/pull depth, then the Line offset.
     */
    public void adjustHeight(int delta) {
        if (boxStage == BoxStage.EXTRUDE_HEIGHT) {
            // Clamped to 0..63 regardless of the volume height. getActiveBoxBounds clips the value
            // to the volume later.
            this.extrudeTargetY = Math.max(0, Math.min(63, this.extrudeTargetY + delta));
            this.extrudeManualHeightOverride = true; // Keys disable cursor-follow
            // A key press overrides any snap, so isSnapActive stops reporting a face the height no
            // longer follows.
            this.snapActive = false;
            invalidatePreviewCache();
        } else if (pushPullActive) {
            // Depth is kept within -16..32 here, while cursor-driven depth is clamped to the
            // largest volume dimension instead.
            this.pushPullDepth = Math.max(-16, Math.min(32, this.pushPullDepth + delta));
            this.pushPullMouseMoved = false; // Keys disable mouse-follow
            invalidatePreviewCache();
        } else {
            this.boxHeightOffset = Math.max(-16, Math.min(32, this.boxHeightOffset + delta));
            invalidatePreviewCache();
        }
    }

    /**
     * Returns the Line offset to zero and puts an extrusion back on its anchor layer, which gives
     * a one-layer box. Push/pull depth is left unchanged.
     */
    public void resetHeight() {
        this.boxHeightOffset = 0;
        if (boxStage == BoxStage.EXTRUDE_HEIGHT) {
            this.extrudeTargetY = firstPointY;
        }
        invalidatePreviewCache();
    }

    public SprayMode getSprayMode() { return sprayMode; }
    /**
     * Acts only on a real change. With the Spray tool active, a staged box spray is cancelled when
     * the mode changes.
     */
    public void setSprayMode(SprayMode mode) {
        if (sprayMode != mode) {
            sprayMode = mode;
            if (activeTool == VoxelTool.SPRAY) {
                cancelMultiPoint();
            }
            invalidatePreviewCache();
        }
    }
    public void cycleSprayMode() {
        // Two modes only, so cycling is a toggle.
        setSprayMode(sprayMode == SprayMode.SPHERE ? SprayMode.BOX : SprayMode.SPHERE);
    }

    public boolean isPushPullUsePalette() { return pushPullUsePalette; }
    /**
     * No preview invalidation: getPreviewVoxels never reads this flag, because the previewed
     * positions do not depend on it.
     */
    public void setPushPullUsePalette(boolean usePalette) {
        this.pushPullUsePalette = usePalette;
    }
    public void togglePushPullUsePalette() {
        this.pushPullUsePalette = !this.pushPullUsePalette;
    }

    public BoxStage getBoxStage() { return boxStage; }
    public boolean isBoxStageIsSpray() { return boxStageIsSpray; }
    public boolean isBoxStageIsPrimitive() { return boxStageIsPrimitive; }

    public PrimitiveGenerator.PrimitiveType getPrimitiveType() { return primitiveType; }
    /**
     * Null and unchanged values are ignored, so the cache survives repeated identical calls.
     */
    public void setPrimitiveType(PrimitiveGenerator.PrimitiveType type) {
        if (type != null && this.primitiveType != type) {
            this.primitiveType = type;
            invalidatePreviewCache();
        }
    }
    /**
     * Steps by ordinal with wrap-around over every PrimitiveType constant.
     */
    public void cyclePrimitiveType() {
        PrimitiveGenerator.PrimitiveType[] values = PrimitiveGenerator.PrimitiveType.values();
        this.primitiveType = values[(primitiveType.ordinal() + 1) % values.length];
        invalidatePreviewCache();
    }

    public boolean isPrimitiveSmoothStairs() { return primitiveSmoothStairs; }
    public void setPrimitiveSmoothStairs(boolean smooth) {
        if (this.primitiveSmoothStairs != smooth) {
            this.primitiveSmoothStairs = smooth;
            invalidatePreviewCache();
        }
    }
    /**
     * Toggles always invalidate, unlike the setter, which acts only on a change.
     */
    public void togglePrimitiveSmoothStairs() {
        this.primitiveSmoothStairs = !this.primitiveSmoothStairs;
        invalidatePreviewCache();
    }

    public boolean isPrimitiveHollow() { return primitiveHollow; }
    public void setPrimitiveHollow(boolean hollow) {
        if (this.primitiveHollow != hollow) {
            this.primitiveHollow = hollow;
            invalidatePreviewCache();
        }
    }
    public void togglePrimitiveHollow() {
        this.primitiveHollow = !this.primitiveHollow;
        invalidatePreviewCache();
    }
    /** Hollow state effective during the primitive EXTRUDE_HEIGHT stage, accounting
     *  for Shift inversion. Counterpart to the boxHollow-based {@link #isEffectiveHollow()}
     *  used by Box Fill. */
    public boolean isEffectivePrimitiveHollow() {
        // Shift inverts the primitive hollow flag only while a primitive is being extruded. Box
        // Fill extrusion uses isEffectiveHollow instead.
        if (boxStage == BoxStage.EXTRUDE_HEIGHT && boxStageIsPrimitive && shiftHollowPreview) {
            return !primitiveHollow;
        }
        return primitiveHollow;
    }

    public boolean isPrimitiveRidgeAlongX() { return primitiveRidgeAlongX; }
    /**
     * Marks the axis as user-chosen, so later footprint changes in this gesture stop overriding
     * it.
     */
    public void togglePrimitiveRidgeAxis() {
        this.primitiveRidgeAlongX = !this.primitiveRidgeAlongX;
        this.primitiveRidgeManuallySet = true;
        invalidatePreviewCache();
    }

    /** Slope regime computed from primitive type + active footprint + ridge
     *  preference; FLAT when no box is staged. */
    public PrimitiveGenerator.SlopeRegime getActivePrimitiveSlope(VoxelVolume volume) {
        // Spans are inclusive. Bounds (2,0,2)-(6,3,4) give sizes 5, 4 and 3, which go to
        // computeSlopeRegime with the primitive type and the ridge axis.
        int[] b = getActiveBoxBounds(volume);
        if (b == null) return PrimitiveGenerator.SlopeRegime.FLAT;
        return PrimitiveGenerator.computeSlopeRegime(
                primitiveType,
                b[3] - b[0] + 1,
                b[4] - b[1] + 1,
                b[5] - b[2] + 1,
                primitiveRidgeAlongX);
    }
    
    public int getSecondPointX() { return secondPointX; }
    public int getSecondPointZ() { return secondPointZ; }
    public int getExtrudeTargetY() { return extrudeTargetY; }

    // Snap state accessors
    public boolean isSnapActive()  { return snapActive && boxStage == BoxStage.EXTRUDE_HEIGHT; }
    public int getSnapSourceX()    { return snapSourceX;  }
    public int getSnapSourceY()    { return snapSourceY;  }
    public int getSnapSourceZ()    { return snapSourceZ;  }

    /** Returns whether the active extrude should render hollow (accounts for shift inversion). */
    public boolean isEffectiveHollow() {
        // Shift inverts only a non-primitive extrusion. For example, boxHollow false with Shift
        // held previews a hollow shell.
        if (boxStage == BoxStage.EXTRUDE_HEIGHT && !boxStageIsPrimitive && shiftHollowPreview) {
            return !boxHollow;
        }
        return boxHollow;
    }

    public boolean isPushPullActive() { return pushPullActive; }
    public Direction getPushPullFace() { return pushPullFace; }
    public int getPushPullOriginX() { return pushPullOriginX; }
    public int getPushPullOriginY() { return pushPullOriginY; }
    public int getPushPullOriginZ() { return pushPullOriginZ; }
    public int getPushPullDepth() { return pushPullDepth; }
    /**
     * A negative depth means the preview shows voxels about to be removed.
     */
    public boolean isPreviewCarving() { return pushPullActive && pushPullDepth < 0; }

    public boolean isPreviewBoxSpray() { return boxStage != BoxStage.IDLE && boxStageIsSpray; }
    public boolean isPreviewPrimitive() { return boxStage != BoxStage.IDLE && boxStageIsPrimitive; }
    /**
     * True while something is staged, even with no hit. getPreviewVoxels uses it to keep drawing
     * the staged ghost when the cursor leaves the model.
     */
    public boolean hasActiveStagePreview() { return boxStage != BoxStage.IDLE || pushPullActive || hasFirstPoint; }

    /**
     * Returns {minX,minY,minZ,maxX,maxY,maxZ} inclusive, sorted per axis and clipped to the
     * volume, or null when idle. Example: first point (5,3,2), second X/Z (1,8), extrude Y 10 and
     * size 16 give {1,3,2,5,10,8}. In BASE_FOOTPRINT both Y ends are firstPointY, so the box is
     * one layer tall.
     */
    public int[] getActiveBoxBounds(VoxelVolume volume) {
        if (boxStage == BoxStage.IDLE || volume == null) return null;
        int minX = Math.max(0, Math.min(firstPointX, secondPointX));
        int maxX = Math.min(volume.getSizeX() - 1, Math.max(firstPointX, secondPointX));
        
        int targetY = (boxStage == BoxStage.EXTRUDE_HEIGHT) ? extrudeTargetY : firstPointY;
        int minY = Math.max(0, Math.min(firstPointY, targetY));
        int maxY = Math.min(volume.getSizeY() - 1, Math.max(firstPointY, targetY));
        
        int minZ = Math.max(0, Math.min(firstPointZ, secondPointZ));
        int maxZ = Math.min(volume.getSizeZ() - 1, Math.max(firstPointZ, secondPointZ));
        return new int[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    /**
     * Updates the active primitive building stage based on the current mouse projection.
     * After a keyboard height change, cursor updates resume only once the mouse has moved 5 pixels.
     */
    public void updateActiveStage(double mouseX, double mouseY, Matrix4f invModelView, float baseScale,
                                 VoxelHitResult currentHit, boolean shiftDown, boolean altDown, VoxelVolume volume) {
        // Rays need the inverse model-view matrix; without it, nothing in the staged gesture moves
        // this frame.
        if (volume == null || invModelView == null) return;

        if (boxStage == BoxStage.BASE_FOOTPRINT) {
            // Raycast cursor horizontal plane at firstPointY
            int[] planePos = RaycastEngine.raycastHorizontalPlane(mouseX, mouseY, invModelView, firstPointY, volume);
            // Only a changed corner triggers work. When raycastHorizontalPlane returns null, the
            // previous corner stays.
            if (planePos != null && (planePos[0] != secondPointX || planePos[1] != secondPointZ)) {
                secondPointX = planePos[0];
                secondPointZ = planePos[1];
                // Make ridge axis follow the footprint's long side automatically,
                // unless the user has explicitly toggled it.
                if (boxStageIsPrimitive && !primitiveRidgeManuallySet) {
                    // Inclusive spans: anchor X 2 and corner X 7 give 6. A square footprint keeps
                    // whatever axis was chosen last.
                    int spanX = Math.abs(secondPointX - firstPointX) + 1;
                    int spanZ = Math.abs(secondPointZ - firstPointZ) + 1;
                    if (spanX != spanZ) primitiveRidgeAlongX = spanX > spanZ;
                }
                invalidatePreviewCache();
            }
        } else if (boxStage == BoxStage.EXTRUDE_HEIGHT) {
            // Shift is polled every frame. Flipping it invalidates the cache so the ghost switches
            // between solid and hollow at once.
            if (shiftHollowPreview != shiftDown) {
                shiftHollowPreview = shiftDown;
                invalidatePreviewCache();
            }

            // After a keyboard resize the cursor has not moved, so skip mouse updates
            if (extrudeManualHeightOverride) {
                // Distance in screen units since the last cursor-driven frame. Below 5, the
                // keyboard height stays in force.
                double mouseAbsMoved = Math.hypot(mouseX - lastExtrudeMouseX, mouseY - lastExtrudeMouseY);
                if (mouseAbsMoved < 5.0) return;
                extrudeManualHeightOverride = false;
            }

            // Recorded every frame that the cursor is in control, so the 5-unit check after a key
            // press measures from where the cursor was when the key was pressed.
            lastExtrudeMouseX = mouseX;
            lastExtrudeMouseY = mouseY;

            // 0. Vertical snap — when not Alt-held, check if cursor is on an existing voxel face
            if (!altDown && currentHit != null && currentHit.isHit()
                    && currentHit.type == VoxelHitResult.HitType.VOXEL) {
                // Clamp to volume bounds so out-of-range faces don't push the
                // extrude target outside the build area.
                int snappedY = Math.max(0, Math.min(volume.getSizeY() - 1, currentHit.hitY));
                // The preview is refreshed when the height, the snap state or the source voxel
                // changes. The tick sound plays only when the height changes or snapping begins,
                // so sliding across one layer stays silent.
                boolean snapChanged = !snapActive
                    || snappedY != extrudeTargetY
                    || snapSourceX != currentHit.hitX
                    || snapSourceY != currentHit.hitY
                    || snapSourceZ != currentHit.hitZ;
                if (snappedY != extrudeTargetY || !snapActive) {
                    StudioSoundEngine.playTick(1.58f, 0.14f);
                }
                // Snapping takes precedence over cursor projection for this frame, and the return
                // skips the projection below.
                snapActive   = true;
                snapSourceX  = currentHit.hitX;
                snapSourceY  = currentHit.hitY;
                snapSourceZ  = currentHit.hitZ;
                extrudeTargetY = snappedY;
                if (snapChanged) invalidatePreviewCache();
                return;
            }

            // 1. Cursor-following math (dynamically scale sensitivity with view distance)
            if (snapActive) {
                // Leaving a voxel face, or holding Alt, drops the snap; the projection below then
                // decides the height.
                snapActive = false;
                invalidatePreviewCache();
            }

            // Casts against the vertical line through the centre of the second corner's column,
            // limited to 0..sizeY-1. A result of Integer.MIN_VALUE switches to the fallback below.
            int projectedY = RaycastEngine.raycastVerticalAxisY(mouseX, mouseY, invModelView,
                                                                secondPointX + 0.5f, secondPointZ + 0.5f,
                                                                0, volume.getSizeY() - 1);
            if (projectedY == Integer.MIN_VALUE) {
                // Fallback: screen travel since extrusion began, divided by the pixels per block
                // (baseScale, at least 4). Example: anchor 300, cursor 240 and baseScale 12 give
                // 60/12 = 5, so the target is firstPointY+5, clamped. Moving the cursor up raises
                // the box.
                double mouseDiff = extrudeAnchorMouseY - mouseY;
                int deltaBlocks = Math.round((float)(mouseDiff / Math.max(4.0f, baseScale)));
                projectedY = Math.max(0, Math.min(volume.getSizeY() - 1, firstPointY + deltaBlocks));
            }
            if (projectedY != extrudeTargetY) {
                extrudeTargetY = projectedY;
                invalidatePreviewCache();
            }
        } else if (pushPullActive) {
            // Dead-zone gate: avoid depth jumps for the first few pixels of cursor travel
            if (!pushPullMouseMoved) {
                // The 4-unit dead zone keeps small hand jitter right after the click from changing
                // the starting depth of 1.
                double dx = mouseX - pushPullClickMouseX;
                double dy = mouseY - pushPullClickMouseY;
                if (Math.hypot(dx, dy) < 4.0) return;
                pushPullMouseMoved = true;
            }

            // Project outward from the face centre along the face normal axis
            float originX = pushPullOriginX + 0.5f + pushPullFace.m_122429_() * 0.5f;
            float originY = pushPullOriginY + 0.5f + pushPullFace.m_122430_() * 0.5f;
            float originZ = pushPullOriginZ + 0.5f + pushPullFace.m_122431_() * 0.5f;
            float s = RaycastEngine.projectRayOntoAxis(mouseX, mouseY, invModelView,
                    originX, originY, originZ,
                    pushPullFace.m_122429_(), pushPullFace.m_122430_(), pushPullFace.m_122431_());
            // A NaN projection keeps the previous depth.
            if (!Float.isNaN(s)) {
                int maxExtent = Math.max(volume.getSizeX(), Math.max(volume.getSizeY(), volume.getSizeZ()));
                // s is rounded and clamped to the largest volume dimension; for example, s = 2.6
                // gives depth 3.
                int newDepth = Math.max(-maxExtent, Math.min(maxExtent, Math.round(s)));
                if (newDepth != pushPullDepth) {
                    pushPullDepth = newDepth;
                    invalidatePreviewCache();
                    // Pitch is 0.85 for carving and 1.1 + 0.03 per layer (capped at +0.4) for
                    // extending; depth 5 gives 1.25.
                    StudioSoundEngine.playTick(newDepth < 0 ? 0.85f : 1.1f + Math.min(0.4f, Math.abs(newDepth) * 0.03f), 0.14f);
                }
            }
        }
    }

    public boolean isBoxHollow() { return boxHollow; }
    public void setBoxHollow(boolean boxHollow) { 
        this.boxHollow = boxHollow; 
        invalidatePreviewCache();
    }

    public boolean isMaskExistingOnly() { return maskExistingOnly; }
    public void setMaskExistingOnly(boolean maskExistingOnly) {
        this.maskExistingOnly = maskExistingOnly;
        invalidatePreviewCache();
    }
    public void toggleMaskExistingOnly() {
        this.maskExistingOnly = !this.maskExistingOnly;
        invalidatePreviewCache();
    }

    public int getBrushRadius() { return brushRadius; }
    public void setBrushRadius(int radius) { 
        // Clamped to 0..4: a request of 7 stores 4, and -2 stores 0.
        this.brushRadius = Math.max(0, Math.min(4, radius)); 
        invalidatePreviewCache();
    }

    public int getSprayRadius() { return sprayRadius; }
    public void setSprayRadius(int radius) { 
        // Clamped to 1..5, so spray always covers at least a 3-voxel cube.
        this.sprayRadius = Math.max(1, Math.min(5, radius)); 
        invalidatePreviewCache();
    }

    /** Returns the radius used by the currently active radius-aware brush. */
    public int getActiveRadius() {
        // Spray has its own radius; Pencil, Eraser and Brush share brushRadius.
        return activeTool == VoxelTool.SPRAY ? sprayRadius : brushRadius;
    }

    /** Returns the affected voxel diameter for a centered radius stroke. */
    public int getActiveRadiusDiameter() {
        int r = getActiveRadius();
        // Example: radius 2 gives a diameter of 5.
        return r * 2 + 1;
    }

    /**
     * Steps the active tool's radius by one in the direction of {@code delta}.
     * Pencil/Eraser/Brush use 0..4; Spray uses 1..5.
     */
    public boolean adjustActiveRadius(int delta) {
        // Only the sign of delta matters, so +3 still steps by one. The result reports whether the
        // value actually changed, and it is false at a limit, such as spray already at 5 with a
        // positive delta.
        if (delta == 0) return false;

        if (activeTool == VoxelTool.SPRAY) {
            int step = delta > 0 ? 1 : -1;
            int next = Math.max(1, Math.min(5, sprayRadius + step));
            if (next != sprayRadius) {
                sprayRadius = next;
                invalidatePreviewCache();
                return true;
            }
            return false;
        }

        int step = delta > 0 ? 1 : -1;
        int next = Math.max(0, Math.min(4, brushRadius + step));
        if (next != brushRadius) {
            brushRadius = next;
            invalidatePreviewCache();
            return true;
        }
        return false;
    }

    /**
     * Wider than the field: any staged gesture counts. handleSecondaryClick relies on this to
     * choose between cancelling and erasing.
     */
    public boolean hasFirstPoint() { return hasFirstPoint || boxStage != BoxStage.IDLE || pushPullActive; }
    public int getFirstPointX() { return firstPointX; }
    public int getFirstPointY() { return firstPointY; }
    public int getFirstPointZ() { return firstPointZ; }

    /** Cancels active line anchor, box builder, or push/pull drag state. */
    public void cancelMultiPoint() {
        // Clears line, box, primitive and push/pull state together, whichever is active.
        // pushPullDepth returns to 1, the starting depth. Anchor coordinates and the primitive
        // seed are left as they are, since only the flags make them meaningful.
        hasFirstPoint = false;
        boxHeightOffset = 0;
        boxStage = BoxStage.IDLE;
        boxStageIsSpray = false;
        boxStageIsPrimitive = false;
        primitiveRidgeManuallySet = false;
        snapActive = false;
        extrudeManualHeightOverride = false;
        shiftHollowPreview = false;
        pushPullActive = false;
        pushPullBaseVoxels.clear();
        pushPullDepth = 1;
        pushPullMouseMoved = false;
        invalidatePreviewCache();
    }

    /** Invalidates cached preview lists so they are rebuilt on the next request. */
    public void invalidatePreviewCache() {
        // Writes -1 into both stored mod counts, so each preview getter rebuilds on its next call
        // unless volume.getModCount() itself returns -1. The other stored keys are left untouched.
        cachedPreviewModCount = -1;
        cachedPrimModCount = -1;
    }

    // ─── Primary Click Controller ──────────────────────────
    
    /**
     * Applies the currently active build tool to the workspace voxels.
     * 
     * @param hit         Raycasted scene intersection.
     * @param activeState Selected palette blockstate.
     * @param activePalette Full color palette (used for filling surfaces).
     * @param volume      Workspace structure model buffer.
     * @param history     Undo/Redo history buffer.
     * @return True if the click was consumed by the active tool.
     */
    public boolean handlePrimaryClick(VoxelHitResult hit, BlockState activeState, List<BlockState> activePalette,
                                      VoxelVolume volume, HistoryManager history) {
        // This overload passes mouse (0,0) and no Shift. The extrusion fallback and the push/pull
        // dead zone then measure from the screen origin, and Shift inversion never applies at
        // commit.
        return handlePrimaryClick(hit, 0, 0, false, activeState, activePalette, volume, history);
    }

    public boolean handlePrimaryClick(VoxelHitResult hit, double mouseX, double mouseY, boolean shiftDown, BlockState activeState, List<BlockState> activePalette,
                                      VoxelVolume volume, HistoryManager history) {
        // Both commit paths and every tool action read or write the volume, so nothing can happen
        // without one.
        if (volume == null) return false;

        // Finalize active Push/Pull drag
        if (pushPullActive && activeTool == VoxelTool.EXTRUDE) {
            executePushPullCommit(activeState, activePalette, volume, history);
            pushPullActive = false;
            pushPullBaseVoxels.clear();
            pushPullDepth = 1;
            pushPullMouseMoved = false;
            invalidatePreviewCache();
            return true;
        }

        // Handle Active Builder Stage advances
        if (boxStage != BoxStage.IDLE && (activeTool == VoxelTool.BOX_FILL || activeTool == VoxelTool.SPRAY || activeTool == VoxelTool.PRIMITIVE)) {
            // Second click: freezes the footprint, re-evaluates the ridge axis from the final
            // corner and starts extrusion on the anchor layer. It also records the mouse for the
            // fallback and the 5-unit gate, and takes the current Shift state as the first hollow
            // preview.
            if (boxStage == BoxStage.BASE_FOOTPRINT) {
                if (boxStageIsPrimitive && !primitiveRidgeManuallySet) {
                    int spanX = Math.abs(secondPointX - firstPointX) + 1;
                    int spanZ = Math.abs(secondPointZ - firstPointZ) + 1;
                    if (spanX != spanZ) primitiveRidgeAlongX = spanX > spanZ;
                }
                boxStage = BoxStage.EXTRUDE_HEIGHT;
                extrudeTargetY = firstPointY;
                extrudeAnchorMouseY = mouseY;
                lastExtrudeMouseX = mouseX;
                lastExtrudeMouseY = mouseY;
                extrudeManualHeightOverride = false;
                shiftHollowPreview = shiftDown;
                snapActive = false;
                invalidatePreviewCache();
                StudioSoundEngine.playTick(1.38f, 0.26f);
                return true;
            } else if (boxStage == BoxStage.EXTRUDE_HEIGHT) {
                // Third click: Shift at click time picks the hollow variant, using the same
                // inversion as the preview. The primitive path is checked before the spray path.
                // Afterwards every stage flag resets, but the anchor coordinates stay.
                if (boxStageIsPrimitive) {
                    boolean effectiveHollow = shiftDown ? !primitiveHollow : primitiveHollow;
                    executePrimitive(firstPointX, firstPointY, firstPointZ, secondPointX, extrudeTargetY, secondPointZ, effectiveHollow, activeState, activePalette, volume, history);
                } else if (boxStageIsSpray) {
                    executeBoxSpray(firstPointX, firstPointY, firstPointZ, secondPointX, extrudeTargetY, secondPointZ, activePalette, volume, history);
                } else {
                    boolean effectiveHollow = shiftDown ? !boxHollow : boxHollow;
                    executeBoxFill(firstPointX, firstPointY, firstPointZ, secondPointX, extrudeTargetY, secondPointZ, effectiveHollow, activeState, activePalette, volume, history);
                }
                boxStage = BoxStage.IDLE;
                boxStageIsSpray = false;
                boxStageIsPrimitive = false;
                primitiveRidgeManuallySet = false;
                snapActive = false;
                extrudeManualHeightOverride = false;
                shiftHollowPreview = false;
                invalidatePreviewCache();
                return true;
            }
        }

        // Everything below either starts a gesture or edits directly, and needs a real hit.
        if (hit == null || !hit.isHit()) return false;

        switch (activeTool) {
            case PENCIL -> {
                // With the mask on and a voxel hit, the target is that voxel itself; otherwise it
                // is the empty cell in front of the hit face.
                int px = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitX : hit.placeX;
                int py = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitY : hit.placeY;
                int pz = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitZ : hit.placeZ;
                if (volume.isInside(px, py, pz)) {
                    // The old block is read before writing so that history can restore it. With
                    // the mask on, an empty target (m_60795_ true) is refused.
                    BlockState oldState = volume.getBlock(px, py, pz);
                    
                    // If mask existing is on and we are pencil-targeting a placement space, prevent placing blocks in thin air
                    if (maskExistingOnly && oldState.m_60795_()) return false;
                    
                    HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("Pencil Place");
                    BlockState placeState;
                    // SINGLE mode, or no palette, uses the active block, then the first palette
                    // entry, then the default state of Blocks.f_50069_. Other modes go through the
                    // height-only pickColor overload.
                    if (brushColorMode == BrushColorMode.SINGLE || activePalette == null || activePalette.isEmpty()) {
                        placeState = (activeState != null) ? activeState : 
                                     ((activePalette != null && !activePalette.isEmpty()) ? activePalette.get(0) : Blocks.f_50069_.m_49966_());
                    } else {
                        placeState = pickColor(activeState, activePalette, px, py, pz, volume.getSizeY());
                    }
                    volume.setBlock(px, py, pz, placeState);
                    action.addDelta(px, py, pz, oldState, placeState);
                    history.pushAction(action);
                    // Animation and sound happen only when the action recorded a delta.
                    if (!action.isEmpty()) {
                        PlacementAnimator.recordPlacement(px, py, pz);
                        StudioSoundEngine.playPlace(placeState, false);
                    }
                    return true;
                }
            }
            case BRUSH -> {
                // SURFACE scope needs a voxel hit. For other hits the single and radius branches
                // below also require a voxel, so the click returns false.
                if (brushScope == BrushScope.SURFACE && hit.type == HitType.VOXEL) {
                    executeSurfaceBrush(hit.hitX, hit.hitY, hit.hitZ, hit.hitFace, activeState, activePalette, volume, history);
                    return true;
                }
                if (hit.type == HitType.VOXEL) {
                    // Radius 0 recolours just the hit voxel, with no exposure check; a larger
                    // radius paints only the exposed voxels of the cube.
                    if (brushRadius <= 0) {
                        // Simple paint on hit target
                        HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("Brush Paint");
                        BlockState oldState = volume.getBlock(hit.hitX, hit.hitY, hit.hitZ);
                        BlockState newState = pickColor(activeState, activePalette, hit.hitX, hit.hitY, hit.hitZ, volume.getSizeY());
                        volume.setBlock(hit.hitX, hit.hitY, hit.hitZ, newState);
                        action.addDelta(hit.hitX, hit.hitY, hit.hitZ, oldState, newState);
                        history.pushAction(action);
                        if (!action.isEmpty()) {
                            PlacementAnimator.recordPlacement(hit.hitX, hit.hitY, hit.hitZ);
                            StudioSoundEngine.playPaint(newState, false);
                        }
                        return true;
                    } else {
                        // Cubic radius paint
                        executeRadiusBrush(hit.hitX, hit.hitY, hit.hitZ, brushRadius, activeState, activePalette, volume, history);
                        return true;
                    }
                }
            }
            case ERASER -> {
                // The eraser needs a voxel hit. Radius 0 writes the default state of
                // Blocks.f_50016_ into that one cell, and a larger radius clears the whole cube.
                if (hit.type == HitType.VOXEL) {
                    if (brushRadius <= 0) {
                        // Erase single voxel
                        HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("Erase Block");
                        BlockState oldState = volume.getBlock(hit.hitX, hit.hitY, hit.hitZ);
                        volume.setBlock(hit.hitX, hit.hitY, hit.hitZ, Blocks.f_50016_.m_49966_());
                        action.addDelta(hit.hitX, hit.hitY, hit.hitZ, oldState, Blocks.f_50016_.m_49966_());
                        history.pushAction(action);
                        if (!action.isEmpty()) {
                            StudioSoundEngine.playBreak(oldState, false);
                        }
                        return true;
                    } else {
                        // Erase cubic radius
                        executeRadiusErase(hit.hitX, hit.hitY, hit.hitZ, brushRadius, volume, history);
                        return true;
                    }
                }
            }
            case BOX_FILL -> {
                // Anchor first rectangle point on base OR spatial plane
                int baseX = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitX : hit.placeX;
                int baseY = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitY : hit.placeY;
                int baseZ = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitZ : hit.placeZ;
                // The anchor must lie inside the volume. Both corners start at the anchor, so the
                // footprint is 1×1 until updateActiveStage moves it.
                if (!volume.isInside(baseX, baseY, baseZ)) return false;

                firstPointX = baseX;
                firstPointY = baseY;
                firstPointZ = baseZ;
                secondPointX = baseX;
                secondPointZ = baseZ;
                extrudeTargetY = baseY;
                // Entering BASE_FOOTPRINT with both stage flags false means the eventual commit is
                // executeBoxFill.
                boxStage = BoxStage.BASE_FOOTPRINT;
                boxStageIsSpray = false;
                boxStageIsPrimitive = false;
                snapActive = false;
                extrudeManualHeightOverride = false;
                invalidatePreviewCache();
                StudioSoundEngine.playTick(1.22f, 0.25f);
                return true;
            }
            case PRIMITIVE -> {
                // First stage: anchor the primitive's starting footprint corner and
                // open the same two-stage plane+elevation editor Box Fill uses, but
                // driving a structured geometric primitive instead of a solid box.
                int baseX = hit.placeX;
                // Primitives ignore the mask and always anchor on the cell in front of the hit
                // face.
                int baseY = hit.placeY;
                int baseZ = hit.placeZ;
                if (!volume.isInside(baseX, baseY, baseZ)) return false;

                firstPointX = baseX;
                firstPointY = baseY;
                firstPointZ = baseZ;
                secondPointX = baseX;
                secondPointZ = baseZ;
                extrudeTargetY = baseY;
                boxStage = BoxStage.BASE_FOOTPRINT;
                boxStageIsSpray = false;
                boxStageIsPrimitive = true;
                // A new anchor clears any manual ridge choice, so automatic axis selection applies
                // to this gesture.
                primitiveRidgeManuallySet = false;
                // Roll a fresh seed for this gesture so the preview and the commit
                // share one deterministic palette assignment.
                primitiveGestureSeed = random.nextLong();
                snapActive = false;
                extrudeManualHeightOverride = false;
                shiftHollowPreview = false;
                invalidatePreviewCache();
                StudioSoundEngine.playTick(1.24f, 0.26f);
                return true;
            }
            case LINE -> {
                // Same targeting rule as Pencil: with the mask on and a voxel hit, the hit voxel
                // itself; otherwise the placement cell.
                int baseX = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitX : hit.placeX;
                int baseY = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitY : hit.placeY;
                int baseZ = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitZ : hit.placeZ;

                int targetX = baseX;
                // The offset is added only to the far end; the anchor below stores the unshifted
                // Y.
                int targetY = baseY + boxHeightOffset;
                int targetZ = baseZ;

                // The first click only records the anchor and zeroes the offset, so keys pressed
                // afterwards adjust the second endpoint.
                if (!hasFirstPoint) {
                    firstPointX = baseX;
                    firstPointY = baseY;
                    firstPointZ = baseZ;
                    hasFirstPoint = true;
                    boxHeightOffset = 0;
                    invalidatePreviewCache();
                    StudioSoundEngine.playTick(1.25f, 0.28f);
                    return true;
                }

                // The second click draws from the anchor to the offset target, then clears the
                // anchor for a new line.
                executeLine(firstPointX, firstPointY, firstPointZ, targetX, targetY, targetZ, activeState, activePalette, volume, history);
                hasFirstPoint = false;
                boxHeightOffset = 0;
                invalidatePreviewCache();
                return true;
            }
            case EXTRUDE -> {
                if (hit.type == HitType.VOXEL) {
                    // Push/pull starts only from a voxel face, and startPushPull returns false
                    // when the clicked block has m_60795_ true.
                    return startPushPull(hit.hitX, hit.hitY, hit.hitZ, hit.hitFace, mouseX, mouseY, volume);
                }
            }
            case SPRAY -> {
                // Box spray starts when the mode is BOX or Shift is held in SPHERE mode. A voxel
                // hit anchors on that voxel itself; any other hit anchors on the placement cell.
                if (sprayMode == SprayMode.BOX || shiftDown) {
                    int baseX = (hit.type == HitType.VOXEL) ? hit.hitX : hit.placeX;
                    int baseY = (hit.type == HitType.VOXEL) ? hit.hitY : hit.placeY;
                    int baseZ = (hit.type == HitType.VOXEL) ? hit.hitZ : hit.placeZ;
                    if (!volume.isInside(baseX, baseY, baseZ)) return false;

                    firstPointX = baseX;
                    firstPointY = baseY;
                    firstPointZ = baseZ;
                    secondPointX = baseX;
                    secondPointZ = baseZ;
                    extrudeTargetY = baseY;
                    boxStage = BoxStage.BASE_FOOTPRINT;
                    boxStageIsSpray = true;
                    boxStageIsPrimitive = false;
                    snapActive = false;
                    extrudeManualHeightOverride = false;
                    invalidatePreviewCache();
                    StudioSoundEngine.playTick(1.22f, 0.25f);
                    return true;
                } else if (hit.type == HitType.VOXEL) {
                    executeSpray(hit.hitX, hit.hitY, hit.hitZ, sprayRadius, activePalette, volume, history);
                    return true;
                }
            }
        }

        // Reached when the active tool did not consume the click, for example Brush or Eraser on a
        // non-voxel hit.
        return false;
    }

    /**
     * Handles the secondary click.
     * If a rectangle anchor exists, escape/cancel it. Otherwise, eraser-delete function.
     */
    public boolean handleSecondaryClick(VoxelHitResult hit, VoxelVolume volume, HistoryManager history) {
        // Escape active multi-step tool
        if (hasFirstPoint()) {
            // With anything staged, a right click only cancels it; it never erases in the same
            // click.
            cancelMultiPoint();
            StudioSoundEngine.playTick(0.85f, 0.25f);
            return true;
        }

        // Quick single block erase (useful when using Pencil or Brush to discard block)
        if (hit != null && hit.isHit() && hit.type == HitType.VOXEL && volume != null) {
            // With nothing staged, a right click on a voxel removes that single block, whatever
            // tool is active, as one history action.
            HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("Quick Erase");
            BlockState oldState = volume.getBlock(hit.hitX, hit.hitY, hit.hitZ);
            volume.setBlock(hit.hitX, hit.hitY, hit.hitZ, Blocks.f_50016_.m_49966_());
            action.addDelta(hit.hitX, hit.hitY, hit.hitZ, oldState, Blocks.f_50016_.m_49966_());
            history.pushAction(action);
            if (!action.isEmpty()) {
                StudioSoundEngine.playBreak(oldState, false);
            }
            return true;
        }
        return false;
    }

    // ─── Push/Pull Extrusion ──────────────────────────────────────────────────

    /** Computes the full connected face cluster and activates the drag state. */
    private boolean startPushPull(int startX, int startY, int startZ, Direction face,
                                  double mouseX, double mouseY, VoxelVolume volume) {
        // Blocks with m_60795_ true cannot start a drag; findSurfaceVoxels would return nothing
        // for them anyway.
        BlockState originState = volume.getBlock(startX, startY, startZ);
        if (originState.m_60795_()) return false;
        List<int[]> faceVoxels = findSurfaceVoxels(startX, startY, startZ, face, volume);
        // The patch always holds at least the start voxel when it is inside, so an empty result
        // means the start was outside the volume.
        if (faceVoxels.isEmpty()) return false;

        pushPullBaseVoxels.clear();
        pushPullBaseVoxels.addAll(faceVoxels);
        pushPullFace          = face;
        pushPullOriginX       = startX;
        pushPullOriginY       = startY;
        pushPullOriginZ       = startZ;
        pushPullOriginState   = originState;
        // Depth starts at 1, so the preview shows one layer at once. The click position is kept
        // for the dead zone.
        pushPullDepth         = 1;
        pushPullClickMouseX   = mouseX;
        pushPullClickMouseY   = mouseY;
        pushPullMouseMoved    = false;
        pushPullActive        = true;

        invalidatePreviewCache();
        StudioSoundEngine.playTick(1.28f, 0.25f);
        return true;
    }

    /** Commits the current push/pull extension (positive depth) or face carving (negative depth). */
    private void executePushPullCommit(BlockState activeState, List<BlockState> activePalette,
                                       VoxelVolume volume, HistoryManager history) {
        // Nothing is committed with no drag, an empty patch or depth 0.
        if (!pushPullActive || pushPullBaseVoxels.isEmpty() || pushPullDepth == 0) return;
        int dx = pushPullFace.m_122429_();
        int dy = pushPullFace.m_122430_();
        int dz = pushPullFace.m_122431_();

        if (pushPullDepth > 0) {
            // Extension: copy face voxels outward by pushPullDepth steps
            int bMinX = Integer.MAX_VALUE, bMaxX = Integer.MIN_VALUE;
            int bMinY = Integer.MAX_VALUE, bMaxY = Integer.MIN_VALUE;
            int bMinZ = Integer.MAX_VALUE, bMaxZ = Integer.MIN_VALUE;

            List<int[]> targetCoords = new ArrayList<>(pushPullBaseVoxels.size() * pushPullDepth);
            // Layer-major order: all of layer 1, then all of layer 2, and so on. Occupied cells in
            // the path are overwritten.
            for (int d = 1; d <= pushPullDepth; d++) {
                for (int[] base : pushPullBaseVoxels) {
                    int tx = base[0] + dx * d;
                    int ty = base[1] + dy * d;
                    int tz = base[2] + dz * d;
                    if (volume.isInside(tx, ty, tz)) {
                        targetCoords.add(new int[]{tx, ty, tz});
                        if (tx < bMinX) bMinX = tx; if (tx > bMaxX) bMaxX = tx;
                        if (ty < bMinY) bMinY = ty; if (ty > bMaxY) bMaxY = ty;
                        if (tz < bMinZ) bMinZ = tz; if (tz > bMaxZ) bMaxZ = tz;
                    }
                }
            }

            HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("Push/Pull Extend");
            // One seed per commit, so NATURAL cells stay consistent across the whole extension.
            long seed = random.nextLong();
            BlockState lastPlaced = pushPullOriginState;
            for (int[] pos : targetCoords) {
                BlockState old = volume.getBlock(pos[0], pos[1], pos[2]);
                // Without the palette flag, every layer repeats the clicked block exactly.
                BlockState fill = pushPullUsePalette ? pickColor(activeState, activePalette, pos[0], pos[1], pos[2], bMinX, bMinY, bMinZ, bMaxX, bMaxY, bMaxZ, seed) : pushPullOriginState;
                volume.setBlock(pos[0], pos[1], pos[2], fill);
                action.addDelta(pos[0], pos[1], pos[2], old, fill);
                lastPlaced = fill;
            }
            if (!action.isEmpty()) {
                history.pushAction(action);
                PlacementAnimator.recordBatch(targetCoords);
                StudioSoundEngine.playPlace(lastPlaced, true);
            }
        } else {
            // Carving: remove voxels inward from the face by -pushPullDepth steps (face carving)
            int carveLayers = -pushPullDepth;
            HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("Push/Pull Carve");
            BlockState firstRemoved = null;
            for (int d = 0; d < carveLayers; d++) {
                for (int[] base : pushPullBaseVoxels) {
                    int tx = base[0] - dx * d;
                    int ty = base[1] - dy * d;
                    int tz = base[2] - dz * d;
                    if (volume.isInside(tx, ty, tz)) {
                        BlockState old = volume.getBlock(tx, ty, tz);
                        if (!old.m_60795_()) {
                            volume.setBlock(tx, ty, tz, Blocks.f_50016_.m_49966_());
                            action.addDelta(tx, ty, tz, old, Blocks.f_50016_.m_49966_());
                            if (firstRemoved == null) firstRemoved = old;
                        }
                    }
                }
            }
            if (!action.isEmpty()) {
                history.pushAction(action);
                // firstRemoved is non-null whenever the action holds a delta, because it is set
                // with the first removal.
                StudioSoundEngine.playBreak(firstRemoved, true);
            }
        }
    }

    // ─── Box Volume Spray (Scattered Surface Variance) ────────────────────────
    
    public void executeBoxSpray(int x1, int y1, int z1, int x2, int y2, int z2, List<BlockState> palette, VoxelVolume volume, HistoryManager history) {
        // Spray needs a palette; without one the call does nothing.
        if (palette == null || palette.isEmpty() || volume == null) return;
        // Corners may come in any order; each axis is sorted and clipped to the volume.
        int minX = Math.max(0, Math.min(x1, x2));
        int maxX = Math.min(volume.getSizeX() - 1, Math.max(x1, x2));
        int minY = Math.max(0, Math.min(y1, y2));
        int maxY = Math.min(volume.getSizeY() - 1, Math.max(y1, y2));
        int minZ = Math.max(0, Math.min(z1, z2));
        int maxZ = Math.min(volume.getSizeZ() - 1, Math.max(z1, z2));
        
        HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("Box Surface Spray");
        // One seed per spray, so NATURAL cells agree across the box.
        long seed = random.nextLong();
        List<int[]> painted = new ArrayList<>();
        BlockState lastState = null;
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    BlockState current = volume.getBlock(x, y, z);
                    // Only filled voxels with at least one open side are touched; buried voxels
                    // keep their blocks. The voxel's own block is passed as activeState.
                    if (!current.m_60795_() && isExposed(volume, x, y, z)) {
                        BlockState newState = pickColor(current, palette, x, y, z, minX, minY, minZ, maxX, maxY, maxZ, seed);
                        volume.setBlock(x, y, z, newState);
                        action.addDelta(x, y, z, current, newState);
                        painted.add(new int[]{x, y, z});
                        lastState = newState;
                    }
                }
            }
        }
        if (!action.isEmpty()) {
            history.pushAction(action);
            PlacementAnimator.recordBatch(painted);
            StudioSoundEngine.playPaint(lastState, true);
        }
    }

    /**
     * A voxel counts as exposed when any of its six neighbours is outside the volume or has
     * m_60795_ true. Every voxel on the volume's outer boundary is therefore exposed; for example,
     * any voxel at x = 0.
     */
    public static boolean isExposed(VoxelVolume volume, int x, int y, int z) {
        return !volume.isInside(x+1, y, z) || volume.getBlock(x+1, y, z).m_60795_()
            || !volume.isInside(x-1, y, z) || volume.getBlock(x-1, y, z).m_60795_()
            || !volume.isInside(x, y+1, z) || volume.getBlock(x, y+1, z).m_60795_()
            || !volume.isInside(x, y-1, z) || volume.getBlock(x, y-1, z).m_60795_()
            || !volume.isInside(x, y, z+1) || volume.getBlock(x, y, z+1).m_60795_()
            || !volume.isInside(x, y, z-1) || volume.getBlock(x, y, z-1).m_60795_();
    }

    // ─── Helpers ─────────────────────────────────────────────────────────

    public void executeRadiusBrush(int cx, int cy, int cz, int radius, BlockState activeState, List<BlockState> palette, VoxelVolume volume, HistoryManager history) {
        // Cubic brush: bounds are clipped to the volume, and one seed serves the stroke. Example:
        // radius 1 at (0,0,0) gives bounds 0..1 on each axis, at most 8 cells.
        HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("Brush Paint");
        int minX = Math.max(0, cx - radius);
        int maxX = Math.min(volume.getSizeX() - 1, cx + radius);
        int minY = Math.max(0, cy - radius);
        int maxY = Math.min(volume.getSizeY() - 1, cy + radius);
        int minZ = Math.max(0, cz - radius);
        int maxZ = Math.min(volume.getSizeZ() - 1, cz + radius);
        long seed = random.nextLong();
        
        List<int[]> modified = new ArrayList<>();
        BlockState lastState = null;
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    if (volume.isInside(x, y, z)) {
                        BlockState current = volume.getBlock(x, y, z);
                        // Only filled, exposed voxels are recoloured, so the inside of a solid
                        // shape keeps its blocks.
                        if (!current.m_60795_() && isExposed(volume, x, y, z)) {
                            BlockState newState = pickColor(activeState, palette, x, y, z, minX, minY, minZ, maxX, maxY, maxZ, seed);
                            volume.setBlock(x, y, z, newState);
                            action.addDelta(x, y, z, current, newState);
                            modified.add(new int[]{x, y, z});
                            lastState = newState;
                        }
                    }
                }
            }
        }
        if (!action.isEmpty()) {
            history.pushAction(action);
            PlacementAnimator.recordBatch(modified);
            // The batch flag is passed only when more than one voxel changed.
            StudioSoundEngine.playPaint(lastState, modified.size() > 1);
        }
    }

    /**
     * Cubic erase: unlike the brush, it clears every filled voxel in the cube, including buried
     * ones.
     */
    public void executeRadiusErase(int cx, int cy, int cz, int radius, VoxelVolume volume, HistoryManager history) {
        HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("Erase Area");
        int minX = Math.max(0, cx - radius);
        int maxX = Math.min(volume.getSizeX() - 1, cx + radius);
        int minY = Math.max(0, cy - radius);
        int maxY = Math.min(volume.getSizeY() - 1, cy + radius);
        int minZ = Math.max(0, cz - radius);
        int maxZ = Math.min(volume.getSizeZ() - 1, cz + radius);

        BlockState firstOld = null;
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    if (volume.isInside(x, y, z)) {
                        BlockState old = volume.getBlock(x, y, z);
                        if (!old.m_60795_()) {
                            volume.setBlock(x, y, z, Blocks.f_50016_.m_49966_());
                            action.addDelta(x, y, z, old, Blocks.f_50016_.m_49966_());
                            if (firstOld == null) {
                                firstOld = old;
                            }
                        }
                    }
                }
            }
        }
        if (!action.isEmpty()) {
            history.pushAction(action);
            StudioSoundEngine.playBreak(firstOld, action.deltas.size() > 1);
        }
    }

    /**
     * Corners may be given in any order. They are sorted per axis and clipped to the volume, so a
     * partly outside box fills only its inside part.
     */
    public void executeBoxFill(int x1, int y1, int z1, int x2, int y2, int z2, boolean hollow, BlockState state, List<BlockState> palette, VoxelVolume volume, HistoryManager history) {
        int minX = Math.max(0, Math.min(x1, x2));
        int maxX = Math.min(volume.getSizeX() - 1, Math.max(x1, x2));
        int minY = Math.max(0, Math.min(y1, y2));
        int maxY = Math.min(volume.getSizeY() - 1, Math.max(y1, y2));
        int minZ = Math.max(0, Math.min(z1, z2));
        int maxZ = Math.min(volume.getSizeZ() - 1, Math.max(z1, z2));

        HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("Box Fill");
        long seed = random.nextLong();
        List<int[]> placedCoords = new ArrayList<>();
        BlockState lastState = null;
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    // Check if hollow and if we are inside the volumetric core
                    boolean isEdge = x == minX || x == maxX ||
                                     y == minY || y == maxY ||
                                     z == minZ || z == maxZ;
                    // Hollow keeps only cells on one of the six outer faces. A 3×3×3 box keeps 26
                    // cells, and a box one cell thick on some axis keeps every cell.
                    if (hollow && !isEdge) {
                        continue;
                    }

                    BlockState old = volume.getBlock(x, y, z);
                    // With the mask on, empty cells are skipped, so Box Fill only recolours
                    // existing blocks.
                    if (maskExistingOnly && old.m_60795_()) continue;
                    
                    // Each cell is coloured against the whole box's bounds and one shared seed, so
                    // gradients and cells span the box.
                    BlockState fillState = pickColor(state, palette, x, y, z, minX, minY, minZ, maxX, maxY, maxZ, seed);
                    volume.setBlock(x, y, z, fillState);
                    action.addDelta(x, y, z, old, fillState);
                    placedCoords.add(new int[]{x, y, z});
                    lastState = fillState;
                }
            }
        }
        if (!action.isEmpty()) {
            history.pushAction(action);
            PlacementAnimator.recordBatch(placedCoords);
            StudioSoundEngine.playPlace(lastState, action.deltas.size() > 1);
        }
    }

    /**
     * Draws a 3D Bresenham line. The gradient bounds come from the endpoints, not from the volume;
     * cells outside are dropped in applyLineVoxel.
     */
    public void executeLine(int x1, int y1, int z1, int x2, int y2, int z2, BlockState state, List<BlockState> palette, VoxelVolume volume, HistoryManager history) {
        HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("Line Draw");
        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
        int minY = Math.min(y1, y2), maxY = Math.max(y1, y2);
        int minZ = Math.min(z1, z2), maxZ = Math.max(z1, z2);
        long seed = random.nextLong();

        // Per-axis distances and step signs; with equal coordinates the sign is -1, but that axis
        // never moves since its error term stays negative.
        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1), dz = Math.abs(z2 - z1);
        int xs = x2 > x1 ? 1 : -1;
        int ys = y2 > y1 ? 1 : -1;
        int zs = z2 > z1 ? 1 : -1;

        int curX = x1, curY = y1, curZ = z1;

        // The axis with the largest distance drives the loop, and ties favour X, then Y. Trace
        // (0,0,0)→(4,2,0): p1 starts at 0 and the cells are (0,0,0), (1,1,0), (2,1,0), (3,2,0),
        // then the endpoint (4,2,0).
        if (dx >= dy && dx >= dz) {
            int p1 = 2 * dy - dx;
            int p2 = 2 * dz - dx;
            // The loop stops one step short of the endpoint, which is applied after the loop.
            while (curX != x2) {
                applyLineVoxel(curX, curY, curZ, state, palette, volume, action, minX, minY, minZ, maxX, maxY, maxZ, seed);
                curX += xs;
                if (p1 >= 0) { curY += ys; p1 -= 2 * dx; }
                if (p2 >= 0) { curZ += zs; p2 -= 2 * dx; }
                p1 += 2 * dy;
                p2 += 2 * dz;
            }
        } else if (dy >= dx && dy >= dz) {
            int p1 = 2 * dx - dy;
            int p2 = 2 * dz - dy;
            while (curY != y2) {
                applyLineVoxel(curX, curY, curZ, state, palette, volume, action, minX, minY, minZ, maxX, maxY, maxZ, seed);
                curY += ys;
                if (p1 >= 0) { curX += xs; p1 -= 2 * dy; }
                if (p2 >= 0) { curZ += zs; p2 -= 2 * dy; }
                p1 += 2 * dx;
                p2 += 2 * dz;
            }
        } else {
            int p1 = 2 * dy - dz;
            int p2 = 2 * dx - dz;
            while (curZ != z2) {
                applyLineVoxel(curX, curY, curZ, state, palette, volume, action, minX, minY, minZ, maxX, maxY, maxZ, seed);
                curZ += zs;
                if (p1 >= 0) { curY += ys; p1 -= 2 * dz; }
                if (p2 >= 0) { curX += xs; p2 -= 2 * dz; }
                p1 += 2 * dy;
                p2 += 2 * dx;
            }
        }
        // Ensures the endpoint is always drawn; when both ends are the same cell, this is the only
        // voxel written.
        applyLineVoxel(x2, y2, z2, state, palette, volume, action, minX, minY, minZ, maxX, maxY, maxZ, seed);
        if (!action.isEmpty()) {
            history.pushAction(action);
            // Coordinates are rebuilt from the recorded deltas, so cells skipped by the mask or
            // the volume bounds are not animated.
            List<int[]> coords = new ArrayList<>(action.deltas.size());
            for (HistoryManager.VoxelDelta d : action.deltas) coords.add(new int[]{d.x, d.y, d.z});
            PlacementAnimator.recordBatch(coords);
            // The sound uses the first delta's block, which is non-empty here because the action
            // is not empty.
            StudioSoundEngine.playPlace(action.deltas.get(0).newState, action.deltas.size() > 1);
        }
    }

    /**
     * Skips cells outside the volume and, with the mask on, empty cells; otherwise records old and
     * new blocks in the shared action.
     */
    private void applyLineVoxel(int x, int y, int z, BlockState state, List<BlockState> palette, VoxelVolume volume, HistoryManager.VoxelAction action, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, long seed) {
        if (!volume.isInside(x, y, z)) return;
        BlockState old = volume.getBlock(x, y, z);
        if (maskExistingOnly && old.m_60795_()) return;
        BlockState fillState = pickColor(state, palette, x, y, z, minX, minY, minZ, maxX, maxY, maxZ, seed);
        volume.setBlock(x, y, z, fillState);
        action.addDelta(x, y, z, old, fillState);
    }

    /**
     * Recolours every voxel of the patch found by findSurfaceVoxels in one action. The patch's own
     * bounds drive gradients, so a gradient spans exactly the painted face.
     */
    public void executeSurfaceBrush(int startX, int startY, int startZ, Direction face, BlockState activeState, List<BlockState> activePalette, VoxelVolume volume, HistoryManager history) {
        List<int[]> surfaceVoxels = findSurfaceVoxels(startX, startY, startZ, face, volume);
        if (surfaceVoxels.isEmpty()) return;

        // Compute bounds for gradients
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (int[] pos : surfaceVoxels) {
            minX = Math.min(minX, pos[0]); maxX = Math.max(maxX, pos[0]);
            minY = Math.min(minY, pos[1]); maxY = Math.max(maxY, pos[1]);
            minZ = Math.min(minZ, pos[2]); maxZ = Math.max(maxZ, pos[2]);
        }
        // One seed per stroke keeps NATURAL cells consistent over the patch.
        long seed = random.nextLong();

        HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("Surface Paint");
        BlockState lastBlock = null;
        for (int[] pos : surfaceVoxels) {
            int vx = pos[0], vy = pos[1], vz = pos[2];
            BlockState old = volume.getBlock(vx, vy, vz);
            BlockState newBlock = pickColor(activeState, activePalette, vx, vy, vz, minX, minY, minZ, maxX, maxY, maxZ, seed);
            volume.setBlock(vx, vy, vz, newBlock);
            action.addDelta(vx, vy, vz, old, newBlock);
            lastBlock = newBlock;
        }

        if (!action.isEmpty()) {
            history.pushAction(action);
            PlacementAnimator.recordBatch(surfaceVoxels);
            StudioSoundEngine.playPaint(lastBlock, true);
        }
    }

    /**
     * Breadth-first search from the start voxel over the four neighbours lying in the plane of the
     * face. A neighbour joins if its state is the same instance as the start's and the cell one
     * step along the face normal is outside or has m_60795_ true. The start voxel is included
     * without that check. Returns an empty list when the start is outside or has m_60795_ true.
     */
    public List<int[]> findSurfaceVoxels(int startX, int startY, int startZ, Direction face, VoxelVolume volume) {
        List<int[]> result = new ArrayList<>();
        if (volume == null || !volume.isInside(startX, startY, startZ)) return result;
        BlockState originState = volume.getBlock(startX, startY, startZ);
        if (originState.m_60795_()) return result;
        
        int dx = face.m_122429_();
        int dy = face.m_122430_();
        int dz = face.m_122431_();
        
        Set<Long> visited = new HashSet<>();
        Queue<int[]> queue = new ArrayDeque<>();
        queue.add(new int[]{startX, startY, startZ});
        visited.add(pack(startX, startY, startZ));
        result.add(new int[]{startX, startY, startZ});
        
        int[][] dirs;
        // In-plane steps: UP/DOWN spread over X and Z, NORTH/SOUTH over X and Y, and the remaining
        // faces over Y and Z.
        if (face == Direction.UP || face == Direction.DOWN) {
            dirs = new int[][]{{-1, 0, 0}, {1, 0, 0}, {0, 0, -1}, {0, 0, 1}};
        } else if (face == Direction.NORTH || face == Direction.SOUTH) {
            dirs = new int[][]{{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}};
        } else {
            dirs = new int[][]{{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};
        }

        while (!queue.isEmpty()) {
            int[] cur = queue.poll();
            for (int[] d : dirs) {
                int nx = cur[0] + d[0];
                int ny = cur[1] + d[1];
                int nz = cur[2] + d[2];
                long key = pack(nx, ny, nz);
                if (!visited.contains(key) && volume.isInside(nx, ny, nz)) {
                    // Reference equality on states, so a differently oriented variant of the same
                    // block stops the spread.
                    if (volume.getBlock(nx, ny, nz) == originState) {
                        int ox = nx + dx;
                        int oy = ny + dy;
                        int oz = nz + dz;
                        // Valid if outside volume or outer block is AIR
                        boolean exposed = !volume.isInside(ox, oy, oz) || volume.getBlock(ox, oy, oz).m_60795_();
                        if (exposed) {
                            // Only accepted cells are marked visited; a covered cell may be tested
                            // again from another neighbour, but it is rejected each time.
                            visited.add(key);
                            queue.add(new int[]{nx, ny, nz});
                            result.add(new int[]{nx, ny, nz});
                        }
                    }
                }
            }
        }
        return result;
    }

    public BlockState pickColor(BlockState activeState, List<BlockState> palette, int x, int y, int z, int maxY) {
        // Height-only overload: bounds (0,0,0)-(0,max(1,maxY-1),0) and seed 0. A gradient
        // therefore follows absolute height; with sizeY 64, y = 0 gives progress 1 and y = 63
        // gives 0. NATURAL always uses the same cell layout.
        return pickColor(activeState, palette, x, y, z, 0, 0, 0, 0, Math.max(1, maxY - 1), 0, 0L);
    }

    /**
     * Shared colour resolver for direct edits. Without a palette it returns the active block, or
     * the default state of Blocks.f_50069_.
     */
    public BlockState pickColor(BlockState activeState, List<BlockState> palette, int x, int y, int z, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, long seed) {
        if (palette == null || palette.isEmpty()) {
            return activeState != null ? activeState : Blocks.f_50069_.m_49966_();
        }
        // A one-entry palette or SINGLE mode returns the active block, falling back to the first
        // palette entry.
        if (palette.size() == 1 || brushColorMode == BrushColorMode.SINGLE) {
            return activeState != null ? activeState : palette.get(0);
        }
        switch (brushColorMode) {
            case RANDOM:
                // RANDOM ignores position, bounds and seed, and draws from the shared Random on
                // every call.
                return getRandomWeightedBlock(palette);
            case GRADIENT: {
                List<BlockState> sorted = getSortedGradientPalette(palette);
                int spanX = Math.max(0, maxX - minX);
                int spanY = Math.max(0, maxY - minY);
                int spanZ = Math.max(0, maxZ - minZ);
                float progress;
                // Y drives when it has extent and is not smaller than both other spans. Otherwise
                // X drives when it is at least Z, then Z, and finally 0.5 for a single cell.
                // Example: spans X 10, Y 4, Z 2 use Y; y-minY = 1 gives progress 1 - 1/4 = 0.75. X
                // and Z progress runs 0→1 from the minimum.
                if (spanY > 0 && (spanY >= spanX || spanY >= spanZ)) {
                    progress = 1.0f - (float)(y - minY) / spanY;
                } else if (spanX >= spanZ && spanX > 0) {
                    progress = (float)(x - minX) / spanX;
                } else if (spanZ > 0) {
                    progress = (float)(z - minZ) / spanZ;
                } else {
                    progress = 0.5f;
                }
                // Jitter of ±0.06 from the shared Random blurs band edges, so the same cell can
                // get a different block on another call. val is capped at 0.999.
                float jitter = (random.nextFloat() - 0.5f) * 0.12f;
                float val = Math.max(0, Math.min(0.999f, progress + jitter));
                // The palette is sorted by ascending brightness, so the bottom layer (progress
                // near 1) draws from the bright end and the top layer from the dark end.
                return getWeightedGradientBlock(sorted, val);
            }
            case NATURAL:
                // NATURAL depends only on position and seed, not on the bounds.
                return get3DWorleyBlock(palette, x, y, z, seed);
            default:
                return activeState;
        }
    }

    /**
     * Cumulative-weight lookup. With weights 1 and 3 (total 4), the thresholds are 0.25 and 1.0,
     * so val 0.2 picks the first entry and 0.5 the second.
     */
    private BlockState getWeightedGradientBlock(List<BlockState> sorted, float val) {
        if (sorted.isEmpty()) return Blocks.f_50069_.m_49966_();
        if (sorted.size() == 1) return sorted.get(0);
        
        int totalWeight = 0;
        for (BlockState bs : sorted) {
            totalWeight += WorldEditExporter.getWeight(bs.m_60734_());
        }
        // When the weights sum to zero or less, the palette size becomes the divisor, so fractions
        // stay finite.
        if (totalWeight <= 0) totalWeight = sorted.size();
        
        float running = 0;
        for (int i = 0; i < sorted.size(); i++) {
            float fraction = (float) WorldEditExporter.getWeight(sorted.get(i).m_60734_()) / totalWeight;
            running += fraction;
            // The last entry catches any val left above the running total by rounding.
            if (val <= running || i == sorted.size() - 1) {
                return sorted.get(i);
            }
        }
        return sorted.get(sorted.size() - 1);
    }

    /**
     * Cellular (Worley-style) noise: the block comes from the nearest random feature point among
     * the 27 cells around the voxel's cell, so each voxel nearest the same point gets the same
     * block.
     */
    private BlockState get3DWorleyBlock(List<BlockState> palette, int x, int y, int z, long seed) {
        if (palette == null || palette.isEmpty()) return Blocks.f_50069_.m_49966_();
        if (palette.size() == 1) return palette.get(0);
        
        float CELL_SIZE = 2.5f;
        // Floor keeps cell indices correct below zero. Example: x = 6 gives 6/2.5 = 2.4, which is
        // cell 2.
        int cx = (int) Math.floor(x / CELL_SIZE);
        int cy = (int) Math.floor(y / CELL_SIZE);
        int cz = (int) Math.floor(z / CELL_SIZE);
        
        float minDistSq = Float.MAX_VALUE;
        BlockState closestBlock = palette.get(0);
        
        for (int di = -1; di <= 1; di++) {
            for (int dj = -1; dj <= 1; dj++) {
                for (int dk = -1; dk <= 1; dk++) {
                    int ni = cx + di;
                    int nj = cy + dj;
                    int nk = cz + dk;
                    long h = hashCell(ni, nj, nk, seed);
                    
                    // Three 16-bit fields of the cell hash give the fractional position of the
                    // cell's feature point, which is then scaled by CELL_SIZE into voxel units.
                    float fx = ni + ((h & 0xFFFF) / 65535.0f);
                    float fy = nj + (((h >> 16) & 0xFFFF) / 65535.0f);
                    float fz = nk + (((h >> 32) & 0xFFFF) / 65535.0f);
                    
                    // Measured from the voxel centre, so x = 6 is tested at 6.5.
                    float dx = (x + 0.5f) - (fx * CELL_SIZE);
                    float dy = (y + 0.5f) - (fy * CELL_SIZE);
                    float dz = (z + 0.5f) - (fz * CELL_SIZE);
                    float distSq = dx * dx + dy * dy + dz * dz;
                    
                    // The nearest point's top 16 bits (signed shift, then abs), taken mod 10000,
                    // give a ratio in [0,1). This weighted-palette ratio belongs to the cell, so
                    // all voxels sharing that nearest point match.
                    if (distSq < minDistSq) {
                        minDistSq = distSq;
                        int r = (int) (Math.abs(h >> 48) % 10000);
                        float ratio = r / 10000.0f;
                        closestBlock = pickWeightedPaletteBlock(palette, ratio);
                    }
                }
            }
        }
        return closestBlock;
    }
    
    private static long hashCell(int x, int y, int z, long seed) {
        // Because + binds tighter than ^, this computes (seed + x*73856093) ^ (y*19349663) ^
        // (z*83492791). Three xor-shift-multiply rounds then spread the bits so adjacent cells get
        // unrelated values, and equal inputs always give the same hash.
        long h = seed + (x * 73856093L) ^ (y * 19349663L) ^ (z * 83492791L);
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return h;
    }
    
    /**
     * Weighted choice driven by ratio. With weights 2 and 1 (total 3), ratio 0.5 gives target 1.5
     * and picks the first entry (1.5-2 ≤ 0), while ratio 0.9 gives 2.7 and picks the second. Ratio
     * 0 always picks the first entry.
     */
    private BlockState pickWeightedPaletteBlock(List<BlockState> palette, float ratio) {
        int totalWeight = 0;
        for (BlockState bs : palette) {
            totalWeight += WorldEditExporter.getWeight(bs.m_60734_());
        }
        if (totalWeight <= 0) totalWeight = palette.size();
        
        float target = ratio * totalWeight;
        for (BlockState bs : palette) {
            target -= WorldEditExporter.getWeight(bs.m_60734_());
            if (target <= 0) return bs;
        }
        return palette.get(0);
    }
    
    private List<BlockState> getSortedGradientPalette(List<BlockState> palette) {
        // Reuses the last sort when the new palette equals the stored copy, which avoids
        // re-sorting on each voxel of a fill.
        if (cachedGradientInput != null && cachedGradientSorted != null && cachedGradientInput.equals(palette)) {
            return cachedGradientSorted;
        }
        List<BlockState> sorted = new ArrayList<>(palette);
        // Ascending HSB brightness from ColorAnalyzer.BLOCK_COLOR_CACHE. Blocks without a cached
        // colour compare equal, and List.sort is stable, so their relative order is kept.
        sorted.sort((s1, s2) -> {
            Color c1 = ColorAnalyzer.BLOCK_COLOR_CACHE.get(s1.m_60734_());
            Color c2 = ColorAnalyzer.BLOCK_COLOR_CACHE.get(s2.m_60734_());
            if (c1 == null || c2 == null) return 0;
            float[] hsb1 = Color.RGBtoHSB(c1.getRed(), c1.getGreen(), c1.getBlue(), null);
            float[] hsb2 = Color.RGBtoHSB(c2.getRed(), c2.getGreen(), c2.getBlue(), null);
            return Float.compare(hsb1[2], hsb2[2]);
        });
        cachedGradientInput = new ArrayList<>(palette);
        cachedGradientSorted = sorted;
        return sorted;
    }

    /**
     * Grows a same-state patch from the start voxel, moving in every direction except face and
     * face.m_122424_, with no exposure test. It then places one layer one step along the face,
     * using the given state or, when that is null, the clicked block.
     */
    public void executeExtrude(int startX, int startY, int startZ, Direction face, BlockState state, VoxelVolume volume, HistoryManager history) {
        BlockState originState = volume.getBlock(startX, startY, startZ);
        if (originState.m_60795_()) return;

        Set<Long> planeVoxels = new HashSet<>();
        Queue<int[]> queue = new ArrayDeque<>();
        queue.add(new int[]{startX, startY, startZ});
        planeVoxels.add(pack(startX, startY, startZ));

        int dx = face.m_122429_();
        int dy = face.m_122430_();
        int dz = face.m_122431_();

        while (!queue.isEmpty()) {
            int[] p = queue.poll();
            int x = p[0], y = p[1], z = p[2];
            for (Direction d : Direction.values()) {
                if (d == face || d == face.m_122424_()) continue;
                int nx = x + d.m_122429_();
                int ny = y + d.m_122430_();
                int nz = z + d.m_122431_();
                if (volume.isInside(nx, ny, nz) && volume.getBlock(nx, ny, nz) == originState) {
                    long packed = pack(nx, ny, nz);
                    // HashSet.add returns false for positions already collected, which stops the
                    // search from revisiting them.
                    if (planeVoxels.add(packed)) {
                        queue.add(new int[]{nx, ny, nz});
                    }
                }
            }
        }

        HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("Extrude Face");
        List<int[]> extruded = new ArrayList<>();
        // Without an explicit state, the extrusion copies the clicked block.
        BlockState placeState = state != null ? state : originState;
        // Iteration follows HashSet order, which is unspecified, but each target cell is written
        // once.
        for (long p : planeVoxels) {
            int[] pos = unpack(p);
            int targetX = pos[0] + dx;
            int targetY = pos[1] + dy;
            int targetZ = pos[2] + dz;
            if (volume.isInside(targetX, targetY, targetZ)) {
                BlockState old = volume.getBlock(targetX, targetY, targetZ);
                volume.setBlock(targetX, targetY, targetZ, placeState);
                action.addDelta(targetX, targetY, targetZ, old, placeState);
                extruded.add(new int[]{targetX, targetY, targetZ});
            }
        }
        if (!action.isEmpty()) {
            history.pushAction(action);
            PlacementAnimator.recordBatch(extruded);
            StudioSoundEngine.playPlace(placeState, true);
        }
    }

    /**
     * Spray: the cube of side 2r+1 around the hit is clipped to the volume, and only filled,
     * exposed voxels are recoloured. Each voxel's own block is passed as the active state.
     */
    public void executeSpray(int cx, int cy, int cz, int radius, List<BlockState> palette, VoxelVolume volume, HistoryManager history) {
        if (palette == null || palette.isEmpty()) return;
        HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("Palette Spray");
        int minX = Math.max(0, cx - radius);
        int maxX = Math.min(volume.getSizeX() - 1, cx + radius);
        int minY = Math.max(0, cy - radius);
        int maxY = Math.min(volume.getSizeY() - 1, cy + radius);
        int minZ = Math.max(0, cz - radius);
        int maxZ = Math.min(volume.getSizeZ() - 1, cz + radius);
        long seed = random.nextLong();

        List<int[]> sprayed = new ArrayList<>();
        BlockState lastState = null;
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    if (volume.isInside(x, y, z)) {
                        BlockState current = volume.getBlock(x, y, z);
                        if (!current.m_60795_() && isExposed(volume, x, y, z)) {
                            BlockState newState = pickColor(current, palette, x, y, z, minX, minY, minZ, maxX, maxY, maxZ, seed);
                            volume.setBlock(x, y, z, newState);
                            action.addDelta(x, y, z, current, newState);
                            sprayed.add(new int[]{x, y, z});
                            lastState = newState;
                        }
                    }
                }
            }
        }
        if (!action.isEmpty()) {
            history.pushAction(action);
            PlacementAnimator.recordBatch(sprayed);
            StudioSoundEngine.playPaint(lastState, true);
        }
    }

    /**
     * Weighted draw from the shared Random, with no positional consistency.
     */
    public BlockState getRandomWeightedBlock(List<BlockState> palette) {
        if (palette == null || palette.isEmpty()) return Blocks.f_50069_.m_49966_();
        if (palette.size() == 1) return palette.get(0);
        
        int totalWeight = 0;
        for (BlockState bs : palette) {
            totalWeight += WorldEditExporter.getWeight(bs.m_60734_());
        }
        if (totalWeight <= 0) totalWeight = palette.size();
        
        // nextInt gives 0..total-1. With weights 2 and 1, r values 0 and 1 pick the first entry
        // and r = 2 picks the second (2-2 = 0 is not below zero, then 0-1 < 0).
        int r = random.nextInt(totalWeight);
        for (BlockState bs : palette) {
            r -= WorldEditExporter.getWeight(bs.m_60734_());
            if (r < 0) return bs;
        }
        return palette.get(0);
    }

    /**
     * Computes the voxel positions to ghost for the current tool, following the same targeting and
     * filters as the click paths without touching the volume. The result is cached until any
     * compared input changes.
     */
    public List<int[]> getPreviewVoxels(VoxelHitResult hit, VoxelVolume volume) {
        if (volume == null) return Collections.emptyList();
        boolean hasHit = hit != null && hit.isHit();
        // With no hit and nothing staged, there is nothing to show.
        if (!hasHit && !hasActiveStagePreview()) return Collections.emptyList();

        // Placeholders of -1 and null stand in for a missing hit, so that the no-hit case also
        // goes into the cache key.
        HitType hType = hasHit ? hit.type : null;
        int hx = hasHit ? hit.hitX : -1;
        int hy = hasHit ? hit.hitY : -1;
        int hz = hasHit ? hit.hitZ : -1;
        int pxHit = hasHit ? hit.placeX : -1;
        int pyHit = hasHit ? hit.placeY : -1;
        int pzHit = hasHit ? hit.placeZ : -1;
        Direction hFace = hasHit ? hit.hitFace : null;

        // Every field read below is part of this key. brushColorMode is absent because only
        // positions are previewed.
        if (cachedPreviewVolume == volume &&
            cachedPreviewModCount == volume.getModCount() &&
            cachedPreviewTool == activeTool &&
            cachedPreviewScope == brushScope &&
            cachedPreviewSprayMode == sprayMode &&
            cachedPreviewBoxStage == boxStage &&
            cachedPreviewBoxIsSpray == boxStageIsSpray &&
            cachedPreviewSecondX == secondPointX &&
            cachedPreviewSecondZ == secondPointZ &&
            cachedPreviewExtrudeY == extrudeTargetY &&
            cachedPreviewShiftHollow == shiftHollowPreview &&
            cachedPreviewPushPullActive == pushPullActive &&
            cachedPreviewPushPullDepth == pushPullDepth &&
            cachedPreviewHollow == boxHollow &&
            cachedPreviewMask == maskExistingOnly &&
            cachedPreviewRadius == getActiveRadius() &&
            cachedPreviewHasFirst == hasFirstPoint &&
            cachedPreviewFirstX == firstPointX &&
            cachedPreviewFirstY == firstPointY &&
            cachedPreviewFirstZ == firstPointZ &&
            cachedPreviewHeightOffset == boxHeightOffset &&
            cachedHitType == hType &&
            cachedHitX == hx &&
            cachedHitY == hy &&
            cachedHitZ == hz &&
            cachedPlaceX == pxHit &&
            cachedPlaceY == pyHit &&
            cachedPlaceZ == pzHit &&
            Objects.equals(cachedHitFace, hFace)) {
            return cachedPreviewList;
        }
        
        List<int[]> list = new ArrayList<>();

        switch (activeTool) {
            case PENCIL -> {
                if (hasHit) {
                    // Same targeting and mask rule as the Pencil click, so the ghost matches where
                    // the block would go.
                    int px = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitX : hit.placeX;
                    int py = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitY : hit.placeY;
                    int pz = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitZ : hit.placeZ;
                    if (volume.isInside(px, py, pz)) {
                        if (!maskExistingOnly || !volume.getBlock(px, py, pz).m_60795_()) {
                            list.add(new int[]{px, py, pz});
                        }
                    }
                }
            }
            case BRUSH -> {
                if (hasHit && hit.type == HitType.VOXEL) {
                    if (brushScope == BrushScope.SURFACE) {
                        list.addAll(findSurfaceVoxels(hit.hitX, hit.hitY, hit.hitZ, hit.hitFace, volume));
                    } else if (brushRadius <= 0) {
                        list.add(new int[]{hit.hitX, hit.hitY, hit.hitZ});
                    } else {
                        // The loops are not clipped; isInside filters them. Only filled, exposed
                        // voxels are shown, matching executeRadiusBrush.
                        for (int y = hit.hitY - brushRadius; y <= hit.hitY + brushRadius; y++) {
                            for (int z = hit.hitZ - brushRadius; z <= hit.hitZ + brushRadius; z++) {
                                for (int x = hit.hitX - brushRadius; x <= hit.hitX + brushRadius; x++) {
                                    if (volume.isInside(x, y, z) && !volume.getBlock(x, y, z).m_60795_() && isExposed(volume, x, y, z)) {
                                        list.add(new int[]{x, y, z});
                                    }
                                }
                            }
                        }
                    }
                }
            }
            case ERASER -> {
                if (hasHit && hit.type == HitType.VOXEL) {
                    if (brushRadius <= 0) {
                        list.add(new int[]{hit.hitX, hit.hitY, hit.hitZ});
                    } else {
                        // Every filled voxel in the cube is shown, buried ones included, matching
                        // executeRadiusErase.
                        for (int y = hit.hitY - brushRadius; y <= hit.hitY + brushRadius; y++) {
                            for (int z = hit.hitZ - brushRadius; z <= hit.hitZ + brushRadius; z++) {
                                for (int x = hit.hitX - brushRadius; x <= hit.hitX + brushRadius; x++) {
                                    if (volume.isInside(x, y, z) && !volume.getBlock(x, y, z).m_60795_()) {
                                        list.add(new int[]{x, y, z});
                                    }
                                }
                            }
                        }
                    }
                }
            }
            case BOX_FILL -> {
                // Before anchoring, only the would-be anchor cell is shown.
                if (boxStage == BoxStage.IDLE) {
                    if (hasHit) {
                        int bx = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitX : hit.placeX;
                        int by = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitY : hit.placeY;
                        int bz = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitZ : hit.placeZ;
                        if (volume.isInside(bx, by, bz)) {
                            if (!maskExistingOnly || !volume.getBlock(bx, by, bz).m_60795_()) {
                                list.add(new int[]{bx, by, bz});
                            }
                        }
                    }
                } else {
                    int[] b = getActiveBoxBounds(volume);
                    if (b != null) {
                        // The staged box uses the live Shift inversion and the mask, the same
                        // rules executeBoxFill applies on commit.
                        boolean hollow = isEffectiveHollow();
                        for (int y = b[1]; y <= b[4]; y++) {
                            for (int z = b[2]; z <= b[5]; z++) {
                                for (int x = b[0]; x <= b[3]; x++) {
                                    boolean isEdge = x == b[0] || x == b[3] || y == b[1] || y == b[4] || z == b[2] || z == b[5];
                                    if (hollow && !isEdge) continue;
                                    if (!maskExistingOnly || !volume.getBlock(x, y, z).m_60795_()) {
                                        list.add(new int[]{x, y, z});
                                    }
                                }
                            }
                        }
                    }
                }
            }
            case LINE -> {
                if (hasHit) {
                    // Same base targeting as the Line click.
                    int baseX = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitX : hit.placeX;
                    int baseY = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitY : hit.placeY;
                    int baseZ = (maskExistingOnly && hit.type == HitType.VOXEL) ? hit.hitZ : hit.placeZ;

                    int targetX = baseX;
                    int targetY = baseY + boxHeightOffset;
                    int targetZ = baseZ;

                    // Before the first point, the hover cell is shown with the height offset
                    // applied.
                    if (!hasFirstPoint) {
                        if (volume.isInside(targetX, targetY, targetZ)) {
                            if (!maskExistingOnly || !volume.getBlock(targetX, targetY, targetZ).m_60795_()) {
                                list.add(new int[]{targetX, targetY, targetZ});
                            }
                        }
                    } else {
                        int x1 = firstPointX, y1 = firstPointY, z1 = firstPointZ;
                        int x2 = targetX, y2 = targetY, z2 = targetZ;

                        // Repeats executeLine's stepping exactly, so the ghost line and the drawn
                        // line match cell for cell.
                        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1), dz = Math.abs(z2 - z1);
                        int xs = x2 > x1 ? 1 : -1;
                        int ys = y2 > y1 ? 1 : -1;
                        int zs = z2 > z1 ? 1 : -1;

                        int curX = x1, curY = y1, curZ = z1;
                        if (dx >= dy && dx >= dz) {
                            int p1 = 2 * dy - dx;
                            int p2 = 2 * dz - dx;
                            while (curX != x2) {
                                if (volume.isInside(curX, curY, curZ)) {
                                    if (!maskExistingOnly || !volume.getBlock(curX, curY, curZ).m_60795_()) {
                                        list.add(new int[]{curX, curY, curZ});
                                    }
                                }
                                curX += xs;
                                if (p1 >= 0) { curY += ys; p1 -= 2 * dx; }
                                if (p2 >= 0) { curZ += zs; p2 -= 2 * dx; }
                                p1 += 2 * dy;
                                p2 += 2 * dz;
                            }
                        } else if (dy >= dx && dy >= dz) {
                            int p1 = 2 * dx - dy;
                            int p2 = 2 * dz - dy;
                            while (curY != y2) {
                                if (volume.isInside(curX, curY, curZ)) {
                                    if (!maskExistingOnly || !volume.getBlock(curX, curY, curZ).m_60795_()) {
                                        list.add(new int[]{curX, curY, curZ});
                                    }
                                }
                                curY += ys;
                                if (p1 >= 0) { curX += xs; p1 -= 2 * dy; }
                                if (p2 >= 0) { curZ += zs; p2 -= 2 * dy; }
                                p1 += 2 * dx;
                                p2 += 2 * dz;
                            }
                        } else {
                            int p1 = 2 * dy - dz;
                            int p2 = 2 * dx - dz;
                            while (curZ != z2) {
                                if (volume.isInside(curX, curY, curZ)) {
                                    if (!maskExistingOnly || !volume.getBlock(curX, curY, curZ).m_60795_()) {
                                        list.add(new int[]{curX, curY, curZ});
                                    }
                                }
                                curZ += zs;
                                if (p1 >= 0) { curY += ys; p1 -= 2 * dz; }
                                if (p2 >= 0) { curX += xs; p2 -= 2 * dz; }
                                p1 += 2 * dy;
                                p2 += 2 * dx;
                            }
                        }
                        // The endpoint is added after the loop, as in executeLine.
                        if (volume.isInside(x2, y2, z2)) {
                            if (!maskExistingOnly || !volume.getBlock(x2, y2, z2).m_60795_()) {
                                list.add(new int[]{x2, y2, z2});
                            }
                        }
                    }
                }
            }
            case EXTRUDE -> {
                // During a drag this mirrors executePushPullCommit. Extension shows every
                // in-volume target, including occupied cells, and carving shows only cells with
                // m_60795_ false.
                if (pushPullActive && !pushPullBaseVoxels.isEmpty()) {
                    int dx = pushPullFace.m_122429_();
                    int dy = pushPullFace.m_122430_();
                    int dz = pushPullFace.m_122431_();
                    if (pushPullDepth > 0) {
                        for (int d = 1; d <= pushPullDepth; d++) {
                            for (int[] base : pushPullBaseVoxels) {
                                int tx = base[0] + dx * d;
                                int ty = base[1] + dy * d;
                                int tz = base[2] + dz * d;
                                if (volume.isInside(tx, ty, tz)) {
                                    list.add(new int[]{tx, ty, tz});
                                }
                            }
                        }
                    } else if (pushPullDepth < 0) {
                        int carve = -pushPullDepth;
                        for (int d = 0; d < carve; d++) {
                            for (int[] base : pushPullBaseVoxels) {
                                int tx = base[0] - dx * d;
                                int ty = base[1] - dy * d;
                                int tz = base[2] - dz * d;
                                if (volume.isInside(tx, ty, tz) && !volume.getBlock(tx, ty, tz).m_60795_()) {
                                    list.add(new int[]{tx, ty, tz});
                                }
                            }
                        }
                    }
                } else if (hasHit && hit.type == HitType.VOXEL) {
                    List<int[]> surface = findSurfaceVoxels(hit.hitX, hit.hitY, hit.hitZ, hit.hitFace, volume);
                    int dx = hit.hitFace.m_122429_();
                    int dy = hit.hitFace.m_122430_();
                    int dz = hit.hitFace.m_122431_();
                    for (int[] pos : surface) {
                        int tx = pos[0] + dx;
                        int ty = pos[1] + dy;
                        int tz = pos[2] + dz;
                        if (volume.isInside(tx, ty, tz)) {
                            list.add(new int[]{tx, ty, tz});
                        }
                    }
                }
            }
            case SPRAY -> {
                // A staged box spray shows exposed filled voxels inside the current bounds, which
                // is exactly what executeBoxSpray recolours.
                if (boxStage != BoxStage.IDLE && boxStageIsSpray) {
                    int[] b = getActiveBoxBounds(volume);
                    if (b != null) {
                        for (int y = b[1]; y <= b[4]; y++) {
                            for (int z = b[2]; z <= b[5]; z++) {
                                for (int x = b[0]; x <= b[3]; x++) {
                                    if (!volume.getBlock(x, y, z).m_60795_() && isExposed(volume, x, y, z)) {
                                        list.add(new int[]{x, y, z});
                                    }
                                }
                            }
                        }
                    }
                } else if (sprayMode == SprayMode.BOX) {
                    if (hasHit) {
                        int bx = (hit.type == HitType.VOXEL) ? hit.hitX : hit.placeX;
                        int by = (hit.type == HitType.VOXEL) ? hit.hitY : hit.placeY;
                        int bz = (hit.type == HitType.VOXEL) ? hit.hitZ : hit.placeZ;
                        if (volume.isInside(bx, by, bz)) {
                            list.add(new int[]{bx, by, bz});
                        }
                    }
                } else {
                    // Sphere mode shows the exposed filled voxels of the spray cube around the hit
                    // voxel.
                    if (hasHit && hit.type == HitType.VOXEL) {
                        int radius = sprayRadius;
                        for (int y = hit.hitY - radius; y <= hit.hitY + radius; y++) {
                            for (int z = hit.hitZ - radius; z <= hit.hitZ + radius; z++) {
                                for (int x = hit.hitX - radius; x <= hit.hitX + radius; x++) {
                                    if (volume.isInside(x, y, z) && !volume.getBlock(x, y, z).m_60795_() && isExposed(volume, x, y, z)) {
                                        list.add(new int[]{x, y, z});
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The whole key is stored together with the list, so the next identical call returns this
        // list.
        cachedPreviewVolume = volume;
        cachedPreviewModCount = volume.getModCount();
        cachedPreviewTool = activeTool;
        cachedPreviewScope = brushScope;
        cachedPreviewSprayMode = sprayMode;
        cachedPreviewBoxStage = boxStage;
        cachedPreviewBoxIsSpray = boxStageIsSpray;
        cachedPreviewSecondX = secondPointX;
        cachedPreviewSecondZ = secondPointZ;
        cachedPreviewExtrudeY = extrudeTargetY;
        cachedPreviewShiftHollow = shiftHollowPreview;
        cachedPreviewPushPullActive = pushPullActive;
        cachedPreviewPushPullDepth = pushPullDepth;
        cachedPreviewHollow = boxHollow;
        cachedPreviewMask = maskExistingOnly;
        cachedPreviewRadius = getActiveRadius();
        cachedPreviewHasFirst = hasFirstPoint;
        cachedPreviewFirstX = firstPointX;
        cachedPreviewFirstY = firstPointY;
        cachedPreviewFirstZ = firstPointZ;
        cachedPreviewHeightOffset = boxHeightOffset;
        
        cachedHitType = hType;
        cachedHitX = hx;
        cachedHitY = hy;
        cachedHitZ = hz;
        cachedPlaceX = pxHit;
        cachedPlaceY = pyHit;
        cachedPlaceZ = pzHit;
        cachedHitFace = hFace;
        cachedPreviewList = list;

        return list;
    }

    private static long pack(int x, int y, int z) {
        // Positions become single long keys through VoxelPos, for use in the hash sets.
        return VoxelPos.pack(x, y, z);
    }

    private static int[] unpack(long packed) {
        return VoxelPos.unpack(packed);
    }

    /**
     * Returns the primitive placements for the renderer's ghost layer: a single
     * base block under the cursor while idle, otherwise the generated primitive
     * for the staged bounds, cached until the volume or any parameter changes.
     */
    public List<PrimitiveGenerator.VoxelPlacement> getPreviewPlacements(VoxelHitResult hit,
                                                                        BlockState activeState,
                                                                        List<BlockState> activePalette,
                                                                        VoxelVolume volume) {
        // Only the PRIMITIVE tool has structured previews; every other tool uses getPreviewVoxels.
        if (volume == null || activeTool != VoxelTool.PRIMITIVE) {
            return Collections.emptyList();
        }

        // Idle stage — show a single ghosted base block under the cursor so the
        // user sees where the gesture will anchor.
        if (boxStage == BoxStage.IDLE) {
            // While idle, a single ghost block sits at the placement cell, using the active block
            // or the default state of Blocks.f_50069_.
            if (hit == null || !hit.isHit()) return Collections.emptyList();
            int px = hit.placeX, py = hit.placeY, pz = hit.placeZ;
            if (!volume.isInside(px, py, pz)) return Collections.emptyList();
            BlockState base = (activeState != null) ? activeState : Blocks.f_50069_.m_49966_();
            return Collections.singletonList(
                    new PrimitiveGenerator.VoxelPlacement(px, py, pz, base));
        }

        int[] b = getActiveBoxBounds(volume);
        if (b == null) return Collections.emptyList();

        // Shift-aware hollow state, so the ghost follows the key before the commit click.
        boolean effHollow = isEffectivePrimitiveHollow();

        // Cache check — skip regeneration while nothing relevant has changed.
        if (cachedPrimVolume == volume
                && cachedPrimModCount  == volume.getModCount()
                && cachedPrimStage     == boxStage
                && cachedPrimType      == primitiveType
                && cachedPrimSmooth    == primitiveSmoothStairs
                && cachedPrimHollow    == effHollow
                && cachedPrimRidgeX    == primitiveRidgeAlongX
                && cachedPrimColorMode == brushColorMode
                && cachedPrimSeed      == primitiveGestureSeed
                && cachedPrimMinX == b[0] && cachedPrimMinY == b[1] && cachedPrimMinZ == b[2]
                && cachedPrimMaxX == b[3] && cachedPrimMaxY == b[4] && cachedPrimMaxZ == b[5]
                && Objects.equals(cachedPrimActiveState, activeState)
                && Objects.equals(cachedPrimPaletteSnapshot, activePalette)) {
            return cachedPrimPlacements;
        }

        // Recompute, freeze palette-based picks to this snapshot's deterministic color assignments.
        long seed = primitiveGestureSeed;
        final int minX = b[0], minY = b[1], minZ = b[2];
        final int maxX = b[3], maxY = b[4], maxZ = b[5];
        PrimitiveGenerator.BlockPicker picker = (vx, vy, vz) ->
                pickColorDeterministic(activeState, activePalette,
                        vx, vy, vz, minX, minY, minZ, maxX, maxY, maxZ, seed);

        List<PrimitiveGenerator.VoxelPlacement> placements = PrimitiveGenerator.generate(
                primitiveType,
                b[0], b[1], b[2], b[3], b[4], b[5],
                primitiveRidgeAlongX, primitiveSmoothStairs, effHollow,
                picker, volume);

        cachedPrimVolume        = volume;
        cachedPrimModCount      = volume.getModCount();
        cachedPrimStage         = boxStage;
        cachedPrimType          = primitiveType;
        cachedPrimSmooth        = primitiveSmoothStairs;
        cachedPrimHollow        = effHollow;
        cachedPrimRidgeX        = primitiveRidgeAlongX;
        cachedPrimColorMode     = brushColorMode;
        cachedPrimSeed          = primitiveGestureSeed;
        cachedPrimMinX = b[0];  cachedPrimMinY = b[1];  cachedPrimMinZ = b[2];
        cachedPrimMaxX = b[3];  cachedPrimMaxY = b[4];  cachedPrimMaxZ = b[5];
        cachedPrimActiveState   = activeState;
        // A copy is stored, so later changes to the caller's list do not make a stale cache look
        // current.
        cachedPrimPaletteSnapshot = activePalette != null ? new ArrayList<>(activePalette) : null;
        cachedPrimPlacements    = placements;

        return placements;
    }

    /**
     * Deterministic color resolver used by the primitive generator.
     * Mirrors {@link #pickColor(BlockState, List, int, int, int, int, int, int, int, int, int, long)}
     * but takes a fixed {@code seed} so preview and commit produce identical
     * block assignments.
     */
    private BlockState pickColorDeterministic(BlockState activeState, List<BlockState> palette,
                                              int x, int y, int z,
                                              int minX, int minY, int minZ,
                                              int maxX, int maxY, int maxZ,
                                              long seed) {
        // Follows pickColor's branches, but every random draw is replaced by hashCell of the
        // position and seed. Equal inputs therefore always pick the same block, which keeps
        // preview and commit identical.
        if (palette == null || palette.isEmpty()) {
            return activeState != null ? activeState : Blocks.f_50069_.m_49966_();
        }
        if (palette.size() == 1 || brushColorMode == BrushColorMode.SINGLE) {
            return activeState != null ? activeState : palette.get(0);
        }
        switch (brushColorMode) {
            case RANDOM -> {
                // RANDOM takes bits 16-31 of the cell hash as a ratio in [0,1) for the weighted
                // palette pick.
                long h = hashCell(x, y, z, seed);
                float ratio = ((h >>> 16) & 0xFFFFL) / 65536.0f;
                return pickWeightedPaletteBlock(palette, ratio);
            }
            case GRADIENT -> {
                List<BlockState> sorted = getSortedGradientPalette(palette);
                int spanX = Math.max(0, maxX - minX);
                int spanY = Math.max(0, maxY - minY);
                int spanZ = Math.max(0, maxZ - minZ);
                float progress;
                // Y drives whenever it has any extent, unlike pickColor, which also compares it
                // with the X and Z spans.
                if (spanY > 0) {
                    progress = 1.0f - (float)(y - minY) / spanY;
                } else if (spanX >= spanZ && spanX > 0) {
                    progress = (float)(x - minX) / spanX;
                } else if (spanZ > 0) {
                    progress = (float)(z - minZ) / spanZ;
                } else {
                    progress = 0.5f;
                }
                long h = hashCell(x, y, z, seed);
                // Jitter comes from bits 8-23 of the hash, again within ±0.06, so it is fixed per
                // cell and seed.
                float jitter = (((h >>> 8) & 0xFFFFL) / 65535.0f - 0.5f) * 0.12f;
                float val = Math.max(0, Math.min(0.999f, progress + jitter));
                return getWeightedGradientBlock(sorted, val);
            }
            case NATURAL -> {
                return get3DWorleyBlock(palette, x, y, z, seed);
            }
            default -> {
                // Falls back to the active block, or the first palette entry when that is null.
                return activeState != null ? activeState : palette.get(0);
            }
        }
    }

    /**
     * Commits the current primitive placements to the volume as a single history
     * action, then queues the placements for the materialization animation and
     * emits a voxel-aware place sound.
     */
    public void executePrimitive(int x1, int y1, int z1, int x2, int y2, int z2,
                                 boolean hollow, BlockState activeState, List<BlockState> activePalette,
                                 VoxelVolume volume, HistoryManager history) {
        // Clips the bounds with the same formula as getActiveBoxBounds, so the generator receives
        // the box the preview showed. The hollow flag comes from the caller, which applies Shift
        // at click time.
        if (volume == null) return;
        int minX = Math.max(0, Math.min(x1, x2));
        int maxX = Math.min(volume.getSizeX() - 1, Math.max(x1, x2));
        int minY = Math.max(0, Math.min(y1, y2));
        int maxY = Math.min(volume.getSizeY() - 1, Math.max(y1, y2));
        int minZ = Math.max(0, Math.min(z1, z2));
        int maxZ = Math.min(volume.getSizeZ() - 1, Math.max(z1, z2));

        // Reuses the seed rolled at the first corner so the colours match the preview.
        long seed = primitiveGestureSeed;
        PrimitiveGenerator.BlockPicker picker = (vx, vy, vz) ->
                pickColorDeterministic(activeState, activePalette,
                        vx, vy, vz, minX, minY, minZ, maxX, maxY, maxZ, seed);

        List<PrimitiveGenerator.VoxelPlacement> placements = PrimitiveGenerator.generate(
                primitiveType,
                minX, minY, minZ, maxX, maxY, maxZ,
                primitiveRidgeAlongX, primitiveSmoothStairs, hollow,
                picker, volume);
        // An empty generation records no history action.
        if (placements.isEmpty()) return;

        // The history label names the primitive type through its getLabel.
        HistoryManager.VoxelAction action = new HistoryManager.VoxelAction(
                "Primitive: " + primitiveType.getLabel());
        List<int[]> coords = new ArrayList<>(placements.size());
        BlockState lastPlaced = null;
        for (PrimitiveGenerator.VoxelPlacement vp : placements) {
            // Placements outside the volume are skipped rather than written.
            if (!volume.isInside(vp.x, vp.y, vp.z)) continue;
            BlockState old = volume.getBlock(vp.x, vp.y, vp.z);
            volume.setBlock(vp.x, vp.y, vp.z, vp.state);
            action.addDelta(vp.x, vp.y, vp.z, old, vp.state);
            coords.add(new int[]{vp.x, vp.y, vp.z});
            lastPlaced = vp.state;
        }
        if (!action.isEmpty()) {
            history.pushAction(action);
            PlacementAnimator.recordBatch(coords);
            // Sound takes the last placed block, and the batch flag is passed when more than one
            // voxel was placed.
            StudioSoundEngine.playPlace(lastPlaced, coords.size() > 1);
        }
    }
}
