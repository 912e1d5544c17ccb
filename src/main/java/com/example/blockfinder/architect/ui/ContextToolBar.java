/*
 * Builds and draws a context toolbar along the top of the screen. Its buttons depend on the active
 * tool and, for selection, on whether a selection exists. Each render call first rebuilds the item
 * list from the managers' current state, then measures labels with the font, centers the bar clear
 * of the side margins, and paints it. Tooltip and click hit-testing read the positions stored by
 * the most recent render, so the host must render before routing mouse events here. Button actions
 * are closures that change tool, selection or orientation state directly and report back through
 * HostCallbacks for toasts and flyout menus.
 */
package com.example.blockfinder.architect.ui;

import com.example.blockfinder.architect.ArchitectTheme;
import com.example.blockfinder.architect.engine.StudioSoundEngine;
import com.example.blockfinder.architect.history.HistoryManager;
import com.example.blockfinder.architect.model.VoxelVolume;
import com.example.blockfinder.architect.selection.CadSelectionManager;
import com.example.blockfinder.architect.tools.BlockOrientationManager;
import com.example.blockfinder.architect.tools.PrimitiveGenerator;
import com.example.blockfinder.architect.tools.ToolManager;
import com.example.blockfinder.architect.tools.VoxelTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 上下文工具栏（中央顶栏）
 * 根据当前工具显示/隐藏功能
 */
public class ContextToolBar {

    // ===== 常量 =====
    public static final int BAR_HEIGHT        = 16;   // 工具栏自身高度（压缩）
    /**
     * Items are placed at barY + 1, so a 14-pixel item inside the 16-pixel bar leaves one pixel
     * above and below.
     */
    private static final int ITEM_HEIGHT      = 14;
    /**
     * Spacing added between neighbouring items in both measurement and layout; the width total
     * adds no gap after the last item.
     */
    private static final int ITEM_GAP         = 2;
    /**
     * When the bar does not fit centered, its right edge is kept at or left of screenWidth -
     * SIDE_MARGIN.
     */
    private static final int SIDE_MARGIN      = 46;   // 与 NAV/TOOL 挂件间距
    /**
     * Applied both when measuring label widths in rebuild and when drawing labels in render, so
     * the measured box and the drawn text match in size.
     */
    private static final float TEXT_SCALE     = 0.76F;

    // ===== 宿主回调接口 =====
    public interface HostCallbacks {
        /**
         * Button actions call these after changing state. Flyout anchors are screen coordinates
         * just below the bar (barY + BAR_HEIGHT + 2), with x derived from the bar's current
         * position.
         */
        void onShowToast(String message, int color);
        void onOpenColorModeFlyout(int anchorX, int anchorY);
        void onOpenSelectModeFlyout(int anchorX, int anchorY);
        void onOpenPrimitiveFlyout(int anchorX, int anchorY);
        /**
         * The primitive button calls this after cyclePrimitiveType and before it reads the new
         * type back for the toast.
         */
        void onPrimitiveTypeChanged(); // 图元类型变化后通知宿主
    }

    // ===== 工具栏条目模型 =====
    private static class PillItem {
        final String label;
        final List<Component> tooltip;
        final boolean active;
        final int customColor; // 0 = 默认
        /**
         * Dividers are also built as label-only, but render and hit-testing check isDivider first:
         * they draw as a thin vertical line and never show a label.
         */
        final boolean isDivider;
        /**
         * Label-only items (titles) get no hover or active highlight, and mouseClicked skips them.
         * Their tooltip list is empty, so they show no tooltip either.
         */
        final boolean isLabelOnly;
        /**
         * Either handler may be null; mouseClicked then ignores that mouse button for the item.
         */
        final Runnable onLeftClick;
        final Runnable onRightClick;
        /**
         * Screen position and size. The layout pass in rebuild writes them; render,
         * renderDeferredTooltip and mouseClicked read them.
         */
        int x, y, w, h;

        PillItem(String label, List<Component> tooltip, boolean active, int customColor,
                 boolean isDivider, boolean isLabelOnly, Runnable onLeft, Runnable onRight) {
            this.label = label;
            this.tooltip = tooltip;
            this.active = active;
            this.customColor = customColor;
            this.isDivider = isDivider;
            this.isLabelOnly = isLabelOnly;
            this.onLeftClick = onLeft;
            this.onRightClick = onRight;
        }

        static PillItem divider() {
            return new PillItem("", Collections.emptyList(), false, 0, true, true, null, null);
        }

        static PillItem title(String label) {
            // Titles use TEXT_ACTIVE as their custom color, and render uses it for their text
            // instead of the muted default.
            return new PillItem(label, Collections.emptyList(), false, ArchitectTheme.TEXT_ACTIVE, false, true, null, null);
        }

        static PillItem button(String label, List<Component> tooltip, boolean active, int customColor,
                               Runnable onLeft, Runnable onRight) {
            return new PillItem(label, tooltip, active, customColor, false, false, onLeft, onRight);
        }
    }

    /**
     * Rebuilt from scratch on each render; the event methods work on whatever the last render left
     * here.
     */
    private final List<PillItem> items = new ArrayList<>();
    private int barX = 0;
    /**
     * These defaults apply until the first render, and the zero barW keeps isHovered false before
     * then.
     */
    private int barY = 23;
    private int barW = 0;
    private int barH = BAR_HEIGHT;

    // ===== 布局查询（供宿主命中/抑制点击）=====
    public int getBarX() { return barX; }
    public int getBarY() { return barY; }
    public int getBarW() { return barW; }
    public int getBarH() { return barH; }

    /**
     * Bar-level hit test with inclusive left and top edges and exclusive right and bottom edges.
     * The barW > 0 guard keeps it false until a layout has run.
     */
    public boolean isHovered(double mouseX, double mouseY) {
        return barW > 0
                && mouseX >= barX && mouseX < barX + barW
                && mouseY >= barY && mouseY < barY + barH;
    }

    // ===== 根据当前工具重新构建条目 =====
    private void rebuild(int screenWidth, int topY, Font font,
                         ToolManager toolManager,
                         CadSelectionManager selectionManager,
                         VoxelVolume volume,
                         HistoryManager historyManager,
                         BlockState activeBlockState,
                         List<BlockState> activePaletteStates,
                         HostCallbacks callbacks) {
        // Clearing first means the list only holds items for the current state. barY is updated
        // before the switch because several buttons compute their flyout anchor from it while
        // being built.
        items.clear();
        barY = topY;

        // Below 580 pixels most labels shrink to their icon. Each ternary reads as compact ? icon
        // : (icon + text), because concatenation binds tighter than the conditional.
        boolean compact = screenWidth < 580;
        VoxelTool tool = toolManager.getActiveTool();

        // A tool matching none of these cases leaves the list empty. Render then returns before
        // drawing, but barW still becomes 8 from the two paddings, so isHovered and mouseClicked
        // react to that small strip.
        switch (tool) {
            case SELECT -> {
                // Without a selection, only the title and one button per select mode appear; the
                // else branch shows the editing commands instead.
                if (!selectionManager.hasSelection()) {
                    items.add(PillItem.title(compact ? "↖" : "↖ " + I18n.m_118938_("architect.tool.select")));
                    items.add(PillItem.divider());

                    // 仅显示选择模式快速切换
                    for (CadSelectionManager.SelectMode mode : CadSelectionManager.SelectMode.values()) {
                        // Evaluated at build time. Because the list is rebuilt every frame, the
                        // highlight follows a newly chosen mode on the next render.
                        boolean isAct = selectionManager.getSelectMode() == mode;
                        String lbl = compact ? mode.icon : mode.icon + " " + mode.getLabel();
                        items.add(PillItem.button(lbl,
                                List.of(Component.m_237113_("§b" + mode.getLabel())),
                                isAct, 0, () -> {
                                    selectionManager.setSelectMode(mode);
                                    StudioSoundEngine.playTick(1.20F, 0.22F);
                                    callbacks.onShowToast(mode.icon + " " + mode.getLabel(), ArchitectTheme.ACCENT_CYAN);
                                }, null));
                    }
                } else {
                    // Both mouse buttons open the select-mode flyout. The barX inside the lambda
                    // is the field read at click time, so it matches the latest layout rather than
                    // the value during this build.
                    items.add(PillItem.button(selectionManager.getSelectMode().icon,
                            List.of(
                                    Component.m_237113_("§6" + I18n.m_118938_("architect.cad.selection_mode")),
                                    Component.m_237113_("§b" + selectionManager.getSelectMode().getLabel())),
                            true, 0, () -> callbacks.onOpenSelectModeFlyout(barX, barY + BAR_HEIGHT + 2),
                            () -> callbacks.onOpenSelectModeFlyout(barX, barY + BAR_HEIGHT + 2)));
                    items.add(PillItem.divider());

                    // X/Y/Z 前后平移
                    addMoveBtn("X-", -1, 0, 0, selectionManager, volume);
                    addMoveBtn("X+", 1, 0, 0, selectionManager, volume);
                    addMoveBtn("Y+", 0, 1, 0, selectionManager, volume);
                    addMoveBtn("Y-", 0, -1, 0, selectionManager, volume);
                    addMoveBtn("Z-", 0, 0, -1, selectionManager, volume);
                    addMoveBtn("Z+", 0, 0, 1, selectionManager, volume);
                    items.add(PillItem.divider());

                    items.add(PillItem.button("↻90", List.of(Component.m_237113_(I18n.m_118938_("architect.context.rotate_sel"))), false, 0, () -> {
                        selectionManager.rotateY(true, volume);
                        StudioSoundEngine.playTick(1.25F, 0.25F);
                    }, null));

                    items.add(PillItem.button("⇄X", List.of(Component.m_237113_(I18n.m_118938_("architect.context.flip_x"))), false, 0, () -> {
                        selectionManager.flip(Direction.Axis.X, volume);
                        StudioSoundEngine.playTick(1.15F, 0.25F);
                    }, null));

                    items.add(PillItem.button("⇅Z", List.of(Component.m_237113_(I18n.m_118938_("architect.context.flip_z"))), false, 0, () -> {
                        selectionManager.flip(Direction.Axis.Z, volume);
                        StudioSoundEngine.playTick(1.15F, 0.25F);
                    }, null));
                    items.add(PillItem.divider());

                    // Captured as a local at build time, unlike barX and barW in the right-click
                    // lambda below, which are read when clicked.
                    int flyoutY = barY + BAR_HEIGHT + 2;
                    items.add(PillItem.button(compact ? "🎨" : "🎨 " + I18n.m_118938_("architect.context.paint_sel"),
                            List.of(
                                    Component.m_237113_("§6" + I18n.m_118938_("architect.context.paint_sel_title")),
                                    Component.m_237113_("§b" + I18n.m_118938_("architect.color.mode.active",
                                            toolManager.getBrushColorMode().getLabel())),
                                    Component.m_237113_("§e" + I18n.m_118938_("architect.context.paint_sel_hint"))
                            ),
                            false, ArchitectTheme.WARNING, () -> {
                        // paintSelectedSurface returns how many blocks it painted; a result of 0
                        // or less shows no toast.
                        int count = selectionManager.paintSelectedSurface(toolManager, activeBlockState,
                                activePaletteStates, volume, historyManager);
                        if (count > 0) {
                            callbacks.onShowToast("🎨 " + I18n.m_118938_("architect.context.paint_sel_toast", count), ArchitectTheme.WARNING);
                        }
                    }, () -> {
                        // The flyout is anchored 40 pixels left of the bar's center, but never
                        // left of x = 30. Example: barX 250 and barW 300 give 250 + 150 - 40 =
                        // 360, while barX 28 with barW 60 gives 28, so 30 is used.
                        callbacks.onOpenColorModeFlyout(Math.max(30, barX + barW / 2 - 40), flyoutY);
                    }));

                    items.add(PillItem.button(compact ? "⧉" : I18n.m_118938_("architect.cad.duplicate"),
                            List.of(Component.m_237113_(I18n.m_118938_("architect.cad.duplicate") + " [Ctrl+D]")),
                            false, 0, () -> {
                                selectionManager.duplicate(volume, historyManager);
                                StudioSoundEngine.playTick(1.30F, 0.28F);
                            }, null));

                    items.add(PillItem.button(compact ? "✓" : I18n.m_118938_("architect.cad.commit"),
                            List.of(Component.m_237113_(I18n.m_118938_("architect.cad.commit") + " [Enter]")),
                            true, ArchitectTheme.SUCCESS, () -> selectionManager.commit(volume, historyManager), null));

                    items.add(PillItem.button("🗑",
                            List.of(Component.m_237113_(I18n.m_118938_("architect.cad.delete") + " [Del]")),
                            false, ArchitectTheme.DANGER, () -> selectionManager.deleteSelected(volume, historyManager), null));

                    items.add(PillItem.button("✕",
                            List.of(Component.m_237113_(I18n.m_118938_("architect.gui.cancel_btn") + " [Esc]")),
                            false, ArchitectTheme.TEXT_MUTED, () -> {
                                selectionManager.clearSelection(volume, historyManager);
                                StudioSoundEngine.playTick(0.90F, 0.22F);
                            }, null));
                }
            }

            // Pencil is the only tool here with the orientation control, placed before the color
            // mode and mask controls.
            case PENCIL -> {
                items.add(PillItem.title(compact ? "✏" : "✏ " + I18n.m_118938_("architect.tool.pencil")));
                items.add(PillItem.divider());
                addOrientationControl(compact, activeBlockState, callbacks);
                items.add(PillItem.divider());
                addColorModeControl(compact, toolManager, callbacks);
                addMaskControl(compact, toolManager, callbacks);
            }

            case LINE -> {
                items.add(PillItem.title(compact ? "╱" : "╱ " + I18n.m_118938_("architect.tool.line")));
                items.add(PillItem.divider());
                addColorModeControl(compact, toolManager, callbacks);
                addMaskControl(compact, toolManager, callbacks);
            }

            case BOX_FILL -> {
                items.add(PillItem.title(compact ? "■" : "■ " + I18n.m_118938_("architect.tool.box")));
                items.add(PillItem.divider());
                // 实心/空心开关
                boolean hollow = toolManager.isEffectiveHollow();
                items.add(PillItem.button(hollow
                                ? (compact ? "🔲" : "🔲 " + I18n.m_118938_("architect.context.hollow"))
                                : (compact ? "🧱" : "🧱 " + I18n.m_118938_("architect.context.solid")),
                        List.of(
                                Component.m_237113_("§6" + I18n.m_118938_("architect.context.box_mode_title")),
                                Component.m_237113_("§7" + I18n.m_118938_("architect.context.box_mode_hint")),
                                Component.m_237113_("§e" + I18n.m_118938_("architect.context.box_shift_hint"))
                        ),
                        hollow, 0, () -> {
                    toolManager.setBoxHollow(!toolManager.isBoxHollow());
                    StudioSoundEngine.playTick(1.20F, 0.22F);
                    callbacks.onShowToast(toolManager.isBoxHollow()
                            ? "🔲 " + I18n.m_118938_("architect.context.hollow")
                            : "🧱 " + I18n.m_118938_("architect.context.solid"), ArchitectTheme.ACCENT_CYAN);
                }, null));
                items.add(PillItem.divider());
                addColorModeControl(compact, toolManager, callbacks);
                addMaskControl(compact, toolManager, callbacks);
            }

            case PRIMITIVE -> {
                // Read once at build time for the label, the tooltip and the gable-roof check
                // below.
                PrimitiveGenerator.PrimitiveType pType = toolManager.getPrimitiveType();
                int primFlyoutY = barY + BAR_HEIGHT + 2;

                // 图元类型 —— 左键循环，右键弹出飞出菜单
                items.add(PillItem.button(pType.icon + (compact ? "" : " " + pType.getLabel()),
                        List.of(
                                Component.m_237113_("§6" + I18n.m_118938_("architect.primitive.title")),
                                Component.m_237113_("§b" + pType.getLabel()),
                                Component.m_237113_("§e" + I18n.m_118938_("architect.primitive.type_hint"))
                        ),
                        true, 0, () -> {
                    toolManager.cyclePrimitiveType();
                    callbacks.onPrimitiveTypeChanged();
                    PrimitiveGenerator.PrimitiveType next = toolManager.getPrimitiveType();
                    StudioSoundEngine.playTick(1.25F, 0.22F);
                    callbacks.onShowToast(next.icon + " " + next.getLabel(), ArchitectTheme.ACCENT_CYAN);
                }, () -> callbacks.onOpenPrimitiveFlyout(Math.max(30, barX), primFlyoutY)));
                items.add(PillItem.divider());

                // 纯阶梯 / 平滑阶梯开关
                boolean smooth = toolManager.isPrimitiveSmoothStairs();
                items.add(PillItem.button(smooth
                                ? (compact ? "📐" : "📐 " + I18n.m_118938_("architect.primitive.mode.smooth"))
                                : (compact ? "🧱" : "🧱 " + I18n.m_118938_("architect.primitive.mode.pure")),
                        List.of(
                                Component.m_237113_("§6" + I18n.m_118938_("architect.primitive.mode.title")),
                                Component.m_237113_("§7" + I18n.m_118938_(smooth
                                        ? "architect.primitive.mode.smooth_desc"
                                        : "architect.primitive.mode.pure_desc")),
                                Component.m_237113_("§e" + I18n.m_118938_("architect.primitive.mode.hint"))
                        ),
                        smooth, 0, () -> {
                    toolManager.togglePrimitiveSmoothStairs();
                    boolean s = toolManager.isPrimitiveSmoothStairs();
                    StudioSoundEngine.playTick(s ? 1.32F : 1.05F, 0.22F);
                    callbacks.onShowToast(s
                            ? "📐 " + I18n.m_118938_("architect.primitive.mode.smooth")
                            : "🧱 " + I18n.m_118938_("architect.primitive.mode.pure"), ArchitectTheme.ACCENT_CYAN);
                }, null));

                // 屋脊轴向开关（仅屋顶激活时显示）
                if (pType == PrimitiveGenerator.PrimitiveType.GABLE_ROOF) {
                    // The ridge button is only added while GABLE_ROOF is the active type. Its
                    // label shows X when the ridge runs along X, otherwise Z.
                    String axisStr = toolManager.isPrimitiveRidgeAlongX() ? "X" : "Z";
                    items.add(PillItem.button(compact
                                    ? "↻" + axisStr
                                    : "↻ " + I18n.m_118938_("architect.primitive.ridge_btn", axisStr),
                            List.of(
                                    Component.m_237113_("§6" + I18n.m_118938_("architect.primitive.ridge_title")),
                                    Component.m_237113_("§e" + I18n.m_118938_("architect.primitive.ridge_hint"))
                            ),
                            false, 0, () -> {
                        toolManager.togglePrimitiveRidgeAxis();
                        String nextAxis = toolManager.isPrimitiveRidgeAlongX() ? "X" : "Z";
                        StudioSoundEngine.playTick(1.28F, 0.22F);
                        callbacks.onShowToast("↻ " + I18n.m_118938_("architect.primitive.ridge_toast", nextAxis), ArchitectTheme.ACCENT_CYAN);
                    }, null));
                }

                // 实心/空心
                boolean pHollow = toolManager.isEffectivePrimitiveHollow();
                items.add(PillItem.button(pHollow
                                ? (compact ? "🔲" : "🔲 " + I18n.m_118938_("architect.context.hollow"))
                                : (compact ? "🧱" : "🧱 " + I18n.m_118938_("architect.context.solid")),
                        List.of(
                                Component.m_237113_("§6" + I18n.m_118938_("architect.primitive.shell_title")),
                                Component.m_237113_("§e" + I18n.m_118938_("architect.context.box_shift_hint"))
                        ),
                        pHollow, 0, () -> {
                    toolManager.togglePrimitiveHollow();
                    StudioSoundEngine.playTick(1.20F, 0.22F);
                    callbacks.onShowToast(toolManager.isPrimitiveHollow()
                            ? "🔲 " + I18n.m_118938_("architect.context.hollow")
                            : "🧱 " + I18n.m_118938_("architect.context.solid"), ArchitectTheme.ACCENT_CYAN);
                }, null));
                items.add(PillItem.divider());
                // Primitives end with the color mode control only; no mask control is added for
                // this tool.
                addColorModeControl(compact, toolManager, callbacks);
            }

            case EXTRUDE -> {
                items.add(PillItem.title(compact ? "⇪" : "⇪ " + I18n.m_118938_("architect.context.pushpull_title")));
                items.add(PillItem.divider());
                // 材质来源切换：调色板 / 表面
                boolean usePal = toolManager.isPushPullUsePalette();
                items.add(PillItem.button(usePal
                                ? (compact ? "🎨" : "🎨 " + I18n.m_118938_("architect.context.pushpull_palette"))
                                : (compact ? "🧱" : "🧱 " + I18n.m_118938_("architect.context.pushpull_surface")),
                        List.of(
                                Component.m_237113_("§6" + I18n.m_118938_("architect.context.pushpull_mat_title")),
                                Component.m_237113_("§7" + I18n.m_118938_("architect.context.pushpull_mat_hint"))
                        ),
                        usePal, 0, () -> {
                    toolManager.togglePushPullUsePalette();
                    StudioSoundEngine.playTick(1.20F, 0.22F);
                    callbacks.onShowToast(toolManager.isPushPullUsePalette()
                            ? "🎨 " + I18n.m_118938_("architect.context.pushpull_palette")
                            : "🧱 " + I18n.m_118938_("architect.context.pushpull_surface"), ArchitectTheme.ACCENT_CYAN);
                }, null));
                if (usePal) {
                    items.add(PillItem.divider());
                    addColorModeControl(compact, toolManager, callbacks);
                }
            }

            case BRUSH -> {
                items.add(PillItem.title(compact ? "🖌" : "🖌 " + I18n.m_118938_("architect.tool.brush")));
                items.add(PillItem.divider());
                // 笔刷范围：单体 ↔ 表面涂刷 开关
                boolean isSurface = toolManager.getBrushScope() == ToolManager.BrushScope.SURFACE;
                items.add(PillItem.button((isSurface ? "▤ " : "🖌 ") + toolManager.getBrushScope().getLabel(),
                        List.of(
                                Component.m_237113_("§6" + I18n.m_118938_("architect.brush.scope.title")),
                                Component.m_237113_("§7" + toolManager.getBrushScope().getDesc()),
                                Component.m_237113_(I18n.m_118938_("architect.brush.scope.hotkey"))
                        ),
                        isSurface, 0, () -> {
                    toolManager.cycleBrushScope();
                    StudioSoundEngine.playTick(1.20F, 0.22F);
                    callbacks.onShowToast(toolManager.getBrushScope().getLabel(), ArchitectTheme.ACCENT_CYAN);
                }, null));

                if (!isSurface) addRadiusControl(compact, toolManager, callbacks); // 画笔大小仅单体生效
                items.add(PillItem.divider());
                addColorModeControl(compact, toolManager, callbacks);
                addMaskControl(compact, toolManager, callbacks);
            }

            case SPRAY -> {
                items.add(PillItem.title(compact ? "⁖" : "⁖ " + I18n.m_118938_("architect.tool.spray")));
                items.add(PillItem.divider());

                // 发射模式：散射 ↔ 方框填充 开关
                boolean isBox = toolManager.getSprayMode() == ToolManager.SprayMode.BOX;
                items.add(PillItem.button(toolManager.getSprayMode().icon + (compact ? "" : " " + toolManager.getSprayMode().getLabel()),
                        List.of(
                                Component.m_237113_("§6" + I18n.m_118938_("architect.spray.mode.title")),
                                Component.m_237113_("§e" + I18n.m_118938_("architect.spray.mode.hint"))
                        ),
                        isBox, 0, () -> {
                    toolManager.cycleSprayMode();
                    StudioSoundEngine.playTick(1.22F, 0.22F);
                    callbacks.onShowToast(toolManager.getSprayMode().icon + " " + toolManager.getSprayMode().getLabel(), ArchitectTheme.ACCENT_CYAN);
                }, null));

                if (!isBox) addRadiusControl(compact, toolManager, callbacks); // 画笔范围仅散射生效
                items.add(PillItem.divider());
                addColorModeControl(compact, toolManager, callbacks);
            }

            case ERASER -> {
                items.add(PillItem.title(compact ? "✕" : "✕ " + I18n.m_118938_("architect.tool.eraser")));
                items.add(PillItem.divider());
                // The eraser shows only the size control, with no color mode or mask options.
                addRadiusControl(compact, toolManager, callbacks);
            }
        }

        // ===== 测量元素 + 居中布局（与 NAV/TOOL 挂件同级避让）=====
        int padX = 4;
        // Measure pass: totalW starts with both 4-pixel paddings and adds each width plus a gap
        // between neighbours. Example: a 20-pixel label scales to ceil(15.2) = 16; as a button
        // that gives 16 + 8 = 24, as a title 16 + 4 = 20, and no item is narrower than 14.
        int gap = ITEM_GAP;
        int totalW = padX * 2;
        for (int i = 0; i < items.size(); i++) {
            PillItem it = items.get(i);
            if (it.isDivider) {
                // Dividers take one pixel of width, plus the normal gaps on either side.
                it.w = 1;
            } else {
                int tw = (int) Math.ceil(font.m_92895_(it.label) * TEXT_SCALE);
                it.w = Math.max(14, tw + (it.isLabelOnly ? 4 : 8));
            }
            it.h = ITEM_HEIGHT;
            totalW += it.w + (i < items.size() - 1 ? gap : 0);
        }
        barW = totalW;

        // The bar is centered if it ends left of maxRight; otherwise it is shifted so its right
        // edge sits at maxRight, but never left of x = 28. Example: screen 800 with bar 300 gives
        // idealX 250 and right edge 550 ≤ 754, so it stays centered.
        int maxRight = screenWidth - SIDE_MARGIN;
        int idealX = (screenWidth - barW) / 2;
        if (idealX + barW > maxRight) {
            idealX = Math.max(28, maxRight - barW);
        }
        // A bar too wide for that shift stays at x = 28 and runs past maxRight. Example: screen
        // 400 with bar 360 gives idealX 20 and right edge 380 > 354, so max(28, -6) = 28 and the
        // bar ends at 388.
        barX = Math.max(28, idealX);

        // Items start after the left padding and are placed left to right in list order, each at
        // barY + 1, so they never overlap.
        int curX = barX + padX;
        for (PillItem it : items) {
            it.x = curX;
            it.y = barY + 1;
            curX += it.w + gap;
        }
    }

    /**
     * Adds a button that moves the selection by (dx, dy, dz). The label doubles as the argument to
     * the tooltip translation, and each button captures its own delta in its lambda.
     */
    private void addMoveBtn(String label, int dx, int dy, int dz,
                            CadSelectionManager sel, VoxelVolume vol) {
        items.add(PillItem.button(label,
                List.of(Component.m_237113_(I18n.m_118938_("architect.context.move_sel", label))),
                false, 0, () -> {
            sel.translate(dx, dy, dz, vol);
            StudioSoundEngine.playTick(1.10F, 0.20F);
        }, null));
    }

    /**
     * The label shows the orientation display for the active block state. Left click rotates by
     * one step and right click toggles the half; each reads the display again afterwards so the
     * toast shows the new value.
     */
    private void addOrientationControl(boolean compact, BlockState activeBlockState, HostCallbacks callbacks) {
        BlockOrientationManager orient = BlockOrientationManager.getInstance();
        String disp = orient.getOrientationDisplay(activeBlockState);
        String lbl = compact ? "↻ " + disp : "📐 " + disp;
        List<Component> tip = List.of(
                Component.m_237113_("§6" + I18n.m_118938_("architect.gui.orientation_title")),
                Component.m_237113_(I18n.m_118938_("architect.color.mode.active", disp)),
                Component.m_237113_("§e" + I18n.m_118938_("architect.context.orient_scroll_hint")),
                Component.m_237113_(I18n.m_118938_("architect.orientation.tooltip_rotate")),
                Component.m_237113_(I18n.m_118938_("architect.orientation.tooltip_flip"))
        );
        items.add(PillItem.button(lbl, tip, false, 0, () -> {
            orient.rotateStep(1, activeBlockState, false);
            StudioSoundEngine.playTick(1.35F, 0.22F);
            callbacks.onShowToast("↻ " + orient.getOrientationDisplay(activeBlockState), ArchitectTheme.ACCENT_CYAN);
        }, () -> {
            orient.toggleHalf(activeBlockState);
            StudioSoundEngine.playTick(1.15F, 0.22F);
            callbacks.onShowToast("↕ " + orient.getOrientationDisplay(activeBlockState), ArchitectTheme.ACCENT_CYAN);
        }));
    }

    private void addColorModeControl(boolean compact, ToolManager toolManager, HostCallbacks callbacks) {
        ToolManager.BrushColorMode mode = toolManager.getBrushColorMode();
        // RANDOM, GRADIENT and NATURAL get their own icons; SINGLE and any other mode fall back to
        // the palette icon.
        String icon = switch (mode) {
            case RANDOM -> "🎲";
            case GRADIENT -> "🌈";
            case NATURAL -> "🌿";
            default -> "🎨";
        };
        String lbl = compact ? icon : icon + " " + mode.getLabel();
        List<Component> tip = List.of(
                Component.m_237113_("§6" + I18n.m_118938_("architect.brush.colormode.title")),
                Component.m_237113_(I18n.m_118938_("architect.color.mode.active", mode.getLabel())),
                Component.m_237113_("§7" + mode.getDesc()),
                Component.m_237113_(I18n.m_118938_("architect.color.mode.tooltip_cycle")),
                Component.m_237113_(I18n.m_118938_("architect.color.mode.tooltip_menu"))
        );
        // Uses barY as already set by rebuild for the current frame, while the x anchor in the
        // right-click lambda is read at click time.
        int anchorY = barY + BAR_HEIGHT + 2;
        // Highlighted whenever the mode is not SINGLE. Left click cycles modes, and right click
        // opens the same flyout as the selection paint button.
        items.add(PillItem.button(lbl, tip, mode != ToolManager.BrushColorMode.SINGLE, 0, () -> {
            toolManager.cycleBrushColorMode();
            StudioSoundEngine.playTick(1.25F, 0.22F);
            callbacks.onShowToast(toolManager.getBrushColorMode().getLabel(), ArchitectTheme.ACCENT_CYAN);
        }, () -> {
            callbacks.onOpenColorModeFlyout(Math.max(30, barX + barW / 2 - 40), anchorY);
        }));
    }

    private void addMaskControl(boolean compact, ToolManager toolManager, HostCallbacks callbacks) {
        boolean masked = toolManager.isMaskExistingOnly();
        // In compact mode both states share the bare icon, so the on state shows only through the
        // highlight and the SUCCESS border and text color.
        String lbl = compact
                ? "🎭"
                : (masked ? "🎭 " + I18n.m_118938_("architect.context.mask_on")
                : "🎭 " + I18n.m_118938_("architect.context.mask_off"));
        List<Component> tip = List.of(
                Component.m_237113_("§6" + I18n.m_118938_("architect.context.mask_title")),
                Component.m_237113_("§7" + I18n.m_118938_(masked
                        ? "architect.context.mask_desc_on"
                        : "architect.context.mask_desc_off"))
        );
        // When masked, the SUCCESS custom color tints both the active border and the text. The
        // sound pitch and toast color are chosen from the state after the toggle.
        items.add(PillItem.button(lbl, tip, masked, masked ? ArchitectTheme.SUCCESS : 0, () -> {
            toolManager.toggleMaskExistingOnly();
            StudioSoundEngine.playTick(toolManager.isMaskExistingOnly() ? 1.35F : 0.95F, 0.22F);
            callbacks.onShowToast("🎭 " + I18n.m_118938_(toolManager.isMaskExistingOnly()
                            ? "architect.context.mask_on"
                            : "architect.context.mask_off"),
                    toolManager.isMaskExistingOnly() ? ArchitectTheme.SUCCESS : ArchitectTheme.TEXT_MUTED);
        }, null));
    }

    /** 统一的尺寸控制：显示当前尺寸为 NxN，左键 +1，右键 -1。
     用于当前工具半径的微调。 */
    private void addRadiusControl(boolean compact, ToolManager toolManager, HostCallbacks callbacks) {
        // Shown as diameter × diameter. For example, a diameter of 3 reads "● 3×3", or "●3" in
        // compact mode, and the button counts as active only when the diameter is above 1.
        int d = toolManager.getActiveRadiusDiameter();
        String sizeStr = d + "×" + d;
        String lbl = compact ? "●" + d : "● " + sizeStr;
        List<Component> tip = List.of(
                Component.m_237113_("§6" + I18n.m_118938_("architect.context.radius_title", sizeStr)),
                Component.m_237113_("§e" + I18n.m_118938_("architect.context.radius_hint"))
        );
        items.add(PillItem.button(lbl, tip, d > 1, 0, () -> {
            // adjustActiveRadius reports whether the change took effect; when it returns false, no
            // sound or toast plays. Pitch rises with the new radius: radius 2 gives 0.95 + 0.2 =
            // 1.15.
            if (toolManager.adjustActiveRadius(1)) {
                int nd = toolManager.getActiveRadiusDiameter();
                StudioSoundEngine.playTick(0.95F + toolManager.getActiveRadius() * 0.1F, 0.22F);
                callbacks.onShowToast("● " + I18n.m_118938_("architect.context.radius_toast", nd + "×" + nd), ArchitectTheme.ACCENT_CYAN);
            }
        }, () -> {
            if (toolManager.adjustActiveRadius(-1)) {
                int nd = toolManager.getActiveRadiusDiameter();
                StudioSoundEngine.playTick(0.95F + toolManager.getActiveRadius() * 0.1F, 0.22F);
                callbacks.onShowToast("● " + I18n.m_118938_("architect.context.radius_toast", nd + "×" + nd), ArchitectTheme.ACCENT_CYAN);
            }
        }));
    }

    // ===== 渲染/交互（由宿主驱动）=====
    public void render(GuiGraphics guiGraphics, int screenWidth, int topY,
                       int mouseX, int mouseY, Font font,
                       ToolManager toolManager,
                       CadSelectionManager selectionManager,
                       VoxelVolume volume,
                       HistoryManager historyManager,
                       BlockState activeBlockState,
                       List<BlockState> activePaletteStates,
                       HostCallbacks callbacks) {
        // Rebuilding every frame keeps labels, highlights and captured actions in step with
        // current state. An empty list skips all drawing, though the bar geometry has still been
        // updated.
        rebuild(screenWidth, topY, font, toolManager, selectionManager, volume,
                historyManager, activeBlockState, activePaletteStates, callbacks);
        if (items.isEmpty()) return;

        // 阴影
        guiGraphics.m_280509_(barX + 1, barY + 1, barX + barW + 1, barY + barH + 1, ArchitectTheme.CAPSULE_SHADOW);
        // 背景
        guiGraphics.m_280509_(barX, barY, barX + barW, barY + barH, 0xDC162122);
        guiGraphics.m_280637_(barX, barY, barW, barH, ArchitectTheme.PANEL_BORDER);

        // Items are drawn in list order; dividers become a one-pixel line inset three pixels from
        // the bar's top and bottom.
        for (PillItem it : items) {
            if (it.isDivider) {
                guiGraphics.m_280509_(it.x, barY + 3, it.x + 1, barY + barH - 3, ArchitectTheme.CAPSULE_DIVIDER);
                continue;
            }
            // Hover is only computed for clickable items, using the same edge rules as isHovered.
            boolean hov = !it.isLabelOnly
                    && mouseX >= it.x && mouseX < it.x + it.w
                    && mouseY >= it.y && mouseY < it.y + it.h;
            if (!it.isLabelOnly) {
                // Active items get the dim accent fill whether hovered or not; hover styling
                // applies only to inactive buttons.
                if (it.active) {
                    guiGraphics.m_280509_(it.x, it.y, it.x + it.w, it.y + it.h, ArchitectTheme.ACCENT_BLUE_DIM);
                    guiGraphics.m_280637_(it.x, it.y, it.w, it.h,
                            it.customColor != 0 ? it.customColor : ArchitectTheme.ACCENT_BLUE);
                } else if (hov) {
                    guiGraphics.m_280509_(it.x, it.y, it.x + it.w, it.y + it.h, ArchitectTheme.CAPSULE_BG_HOVER);
                    guiGraphics.m_280637_(it.x, it.y, it.w, it.h, ArchitectTheme.PANEL_BORDER_FOCUSED);
                }
            }
            // Text color priority: a custom color wins, then active, then hovered, then muted.
            int color = it.customColor != 0 ? it.customColor
                    : (it.active ? ArchitectTheme.TEXT_ACTIVE
                    : (hov ? ArchitectTheme.TEXT_PRIMARY : ArchitectTheme.TEXT_MUTED));
            float tw = font.m_92895_(it.label) * TEXT_SCALE;
            // Centered on the unrounded scaled width, so a 24-wide item with a 15.2-wide label
            // gets tx = x + 4.4. Vertically it centers a block 6.08 tall, which is 8 × TEXT_SCALE,
            // within the 14-pixel item.
            float tx = it.x + (it.w - tw) / 2.0F;
            float ty = it.y + (it.h - 6.08F) / 2.0F;
            // The label is drawn at the origin inside a pushed pose moved to (tx, ty) and scaled
            // by TEXT_SCALE. The matching pop stops that transform from carrying over to the next
            // item or later drawing.
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(tx, ty, 0.0F);
            guiGraphics.m_280168_().m_85841_(TEXT_SCALE, TEXT_SCALE, 1.0F);
            guiGraphics.m_280056_(font, it.label, 0, 0, color, false);
            guiGraphics.m_280168_().m_85849_();
        }
    }

    /** 悬停条目的专属 Minecraft 风格提示框，由宿主在控件层之后调用 */
    public boolean renderDeferredTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, Font font) {
        // Uses the layout from the last render and returns true only when a tooltip was drawn.
        if (!isHovered(mouseX, mouseY)) return false;
        for (PillItem it : items) {
            // Dividers and titles are skipped, the former by their flag and the latter by their
            // empty tooltip list. The first item under the cursor is the only candidate, since
            // layout places items side by side without overlap.
            if (!it.isDivider && !it.tooltip.isEmpty()
                    && mouseX >= it.x && mouseX < it.x + it.w
                    && mouseY >= it.y && mouseY < it.y + it.h) {
                guiGraphics.m_280666_(font, it.tooltip, mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Outside the bar nothing is consumed, and returning false lets the click pass on.
        if (!isHovered(mouseX, mouseY)) return false;
        for (PillItem it : items) {
            // Titles and dividers have no actions and are never matched.
            if (it.isDivider || it.isLabelOnly) continue;
            if (mouseX >= it.x && mouseX < it.x + it.w && mouseY >= it.y && mouseY < it.y + it.h) {
                // Button 0 runs the left handler and button 1 the right. Other buttons, or a null
                // handler, fall through to the final return.
                if (button == 0 && it.onLeftClick != null) {
                    it.onLeftClick.run();
                    return true;
                }
                if (button == 1 && it.onRightClick != null) {
                    it.onRightClick.run();
                    return true;
                }
            }
        }
        // A click anywhere inside the bar still counts as handled even if no action ran, for
        // example on a divider, the padding, or a button without a right-click handler.
        return true; // 抑制悬浮条上的视口穿透点击
    }
}
