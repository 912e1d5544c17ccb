/*
 * Builds and drives one modal dialog with four pages for the current VoxelVolume canvas: hologram
 * projections, building in the world, writing structure files, and a material list. render draws
 * the page picked by currentTab. mouseClicked, mouseScrolled, keyPressed and charTyped send input
 * to that same page. Each click handler recomputes the same pixel offsets that its render method
 * uses, so a button's drawn box and its clickable box only match while both copies are changed
 * together. The anchor position, rotation, display mode and status line are plain fields shared by
 * all pages. init must run before the first render, because it places the dialog and creates both
 * text boxes.
 */
package com.example.blockfinder.architect.ui;

import com.example.blockfinder.architect.ArchitectTheme;
import com.example.blockfinder.architect.hologram.HologramHudConfig;
import com.example.blockfinder.architect.hologram.HologramManager;
import com.example.blockfinder.architect.model.VoxelVolume;
import com.example.blockfinder.architect.storage.ArchitectProjectManager;
import com.example.blockfinder.architect.storage.SchematicIO;
import com.example.blockfinder.network.BuildPlacementPacket;
import com.example.blockfinder.network.ModNetwork;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Architect 工作区 - [📤 导出 & 生成] 统一多功能对话框
 * <p>
 * 包含以下多种浏览标签 (Tabs):
 * 1. 3D 幽灵投影预览 (支持显示模式、旋转角、边界框设置)
 * 2. 现场预览搭建 / 一键直接搭建 (调用 Server-Side BuildPlacementPacket)
 * 3. .nbt / .schem 结构导出到本地磁盘
 * 4. 物品材料清单计算 (BOM Calculator)
 */
public class WorldExportModal implements ArchitectModal {

    /**
     * Top-level pages of the dialog. The declaration order sets their left-to-right order in the
     * tab strip, and values().length sets the tab width used by both renderTabs and mouseClicked,
     * so adding a constant narrows every tab.
     */
    public enum Tab {
        HOLOGRAM("\uD83D\uDC7B Ghost Projection"),
        DIRECT_BUILD("\u26A1 Direct Build"),
        NBT_EXPORT("\uD83D\uDCE6 Structure NBT"),
        MATERIALS("\uD83D\uDCCB Bill of Materials");

        public final String title;
        Tab(String title) { this.title = title; }

        public String getTitle() {
            // The key is built from the constant's lowercased name; for example, NBT_EXPORT gives
            // architect.export.tab_nbt_export. The I18n check on that key chooses between the
            // translated text and the built-in title with its leading emoji.
            String key = "architect.export.tab_" + name().toLowerCase();
            return I18n.m_118936_(key) ? I18n.m_118938_(key) : title;
        }
    }

    /**
     * The two views inside the hologram page. The choice is held in hologramSubTab and is reset by
     * init.
     */
    public enum HologramSubTab {
        ACTIVE_LIST("\uD83D\uDCCB Active Projections"),
        NEW("\u2795 New Projection");

        public final String title;
        HologramSubTab(String title) { this.title = title; }

        public String getTitle() {
            // The same key scheme as Tab.getTitle, with a subtab_ prefix; for example, ACTIVE_LIST
            // gives architect.export.subtab_active_list.
            String key = "architect.export.subtab_" + name().toLowerCase();
            return I18n.m_118936_(key) ? I18n.m_118938_(key) : title;
        }
    }

    private Tab currentTab = Tab.HOLOGRAM;
    /**
     * init overwrites this value according to whether HologramManager lists any projects, so this
     * initial value only matters before init runs.
     */
    private HologramSubTab hologramSubTab = HologramSubTab.NEW;

    // Modal Dimensions
    private int dialogWidth = 360;
    /**
     * init resets these sizes. Every layout and hit-test offset in the class is measured from
     * dialogX and dialogY, so these four fields are the one origin shared by all drawing and click
     * code.
     */
    private int dialogHeight = 258;
    private int dialogX = 0;
    private int dialogY = 0;

    /**
     * The canvas being exported. It is read for its voxel count, its bill of materials, file
     * export, hologram creation and the build packet.
     */
    private final VoxelVolume volume;
    /**
     * Dismisses the dialog. It runs for the close glyph, Escape, a click outside the panel, and
     * after launching a projection, starting a live preview or sending a build.
     */
    private final Runnable onClose;

    // 通用数据参数
    private BlockPos targetAnchor = BlockPos.f_121853_;
    /**
     * Holds 0, 90, 180 or 270. Only the projection form's rotation button changes it, yet the same
     * value also drives the live preview and the direct-build rotation.
     */
    private int hologramRotation = 0;
    private HologramManager.DisplayMode displayMode = HologramManager.DisplayMode.TRANSLUCENT;
    private boolean showBoundingBox = true;

    /**
     * Null until init. init recreates it on every call and carries its previous text across.
     */
    private EditBox projNameBox;
    // 结构NBT导出文件名输入框
    private EditBox nbtNameBox;
    /**
     * Pixel distance the active-projects list is scrolled. It moves in 34-pixel rows and is
     * bounded by mouseScrolled and by the delete and clear handlers.
     */
    private int activeProjectsScrollOffset = 0;

    // 物料表 (Bill of Materials)
    private List<ArchitectProjectManager.MaterialEntry> materialsList = new ArrayList<>();
    /**
     * Pixel distance the material list is scrolled, in 18-pixel rows.
     */
    private int materialScrollOffset = 0;

    // 状态消息
    private String statusMessage = "";
    /**
     * ARGB colour for statusMessage. Each handler sets it together with the message.
     */
    private int statusColor = 0xFFFFFFFF;

    /**
     * The owner supplies the canvas and a close callback. The anchor is captured once here from
     * the crosshair or the player; after that only the two anchor buttons change it.
     */
    public WorldExportModal(VoxelVolume volume, Runnable onClose) {
        this.volume = volume;
        this.onClose = onClose;

        // 默认初始锚点在准星所指方块上方或玩家脚下
        Minecraft mc = Minecraft.m_91087_();
        // With no player present, the anchor keeps its BlockPos.f_121853_ default.
        if (mc.f_91074_ != null) {
            if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
                // A block hit takes the hit block's position passed through m_7494_. Any other hit
                // type, including no hit, falls back to the player's position.
                this.targetAnchor = ((BlockHitResult) mc.f_91077_).m_82425_().m_7494_();
            } else {
                this.targetAnchor = mc.f_91074_.m_20183_();
            }
        }

        // The bill of materials is computed once, when the dialog opens. Nothing in this class
        // recomputes it, so the materials page reflects the canvas as it was at that moment.
        recalculateMaterials();
    }

    private void recalculateMaterials() {
        // Replaces the list as a whole; materialScrollOffset is left as it is.
        materialsList = ArchitectProjectManager.calculateBillOfMaterials(volume);
    }

    @Override
    public void init(int screenWidth, int screenHeight, Font font) {
        // init runs again on resize or reopen and re-centres the dialog. For example, an 854×480
        // screen gives dialogX = (854-360)/2 = 247 and dialogY = (480-258)/2 = 111.
        this.dialogWidth = 360;
        this.dialogHeight = 258;
        this.dialogX = (screenWidth - dialogWidth) / 2;
        this.dialogY = (screenHeight - dialogHeight) / 2;

        // 根据是否有活动投影，默认切换子标签页
        if (!HologramManager.getActiveProjects().isEmpty()) {
            this.hologramSubTab = HologramSubTab.ACTIVE_LIST;
        } else {
            this.hologramSubTab = HologramSubTab.NEW;
        }

        // 初始化项目命名输入框
        String defaultProjName = I18n.m_118938_("architect.export.proj_default_name", HologramManager.getActiveProjects().size() + 1);
        // Because both boxes are rebuilt at new coordinates on every init, the text of the old box
        // is read first so a resize does not discard what the user typed.
        String prevProj = projNameBox != null ? projNameBox.m_94155_() : defaultProjName;
        // The box sits at dialogY+86, the same row where renderNewProjectionForm draws its label
        // (startY = dialogY+86). The label occupies x 14..80, and the box starts at 80.
        projNameBox = new EditBox(font, dialogX + 80, dialogY + 86, 170, 16, Component.m_237115_("architect.export.proj_name_label"));
        projNameBox.m_94199_(24);
        projNameBox.m_94144_(prevProj);

        // 结构NBT文件名输入框
        String prevNbt = nbtNameBox != null ? nbtNameBox.m_94155_() : "architect_build";
        // Positioned at dialogY+92, just below the filename label that renderNbtExportTab draws at
        // startY+30 = dialogY+78.
        nbtNameBox = new EditBox(font, dialogX + 16, dialogY + 92, 210, 16, Component.m_237115_("architect.export.nbt_filename_label"));
        nbtNameBox.m_94199_(32);
        nbtNameBox.m_94144_(prevNbt);
        nbtNameBox.m_93692_(true); // 默认聚焦
    }

    /**
     * Draw order matters, because later layers cover earlier ones: backdrop, panel, header bar,
     * close glyph, tab strip, the current page, and finally the status line.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, int screenWidth, int screenHeight, Font font) {
        // 全屏背景遮罩
        guiGraphics.m_280509_(0, 0, screenWidth, screenHeight, 0xD0000000);

        // 绘制对话框主体背景
        guiGraphics.m_280509_(dialogX, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, ArchitectTheme.PANEL_BG);
        guiGraphics.m_280637_(dialogX, dialogY, dialogWidth, dialogHeight, ArchitectTheme.ACCENT_CYAN);

        // 绘制标题栏 (高度 22)
        guiGraphics.m_280509_(dialogX, dialogY, dialogX + dialogWidth, dialogY + 22, ArchitectTheme.PANEL_HEADER_BG);
        guiGraphics.m_280509_(dialogX, dialogY + 22, dialogX + dialogWidth, dialogY + 23, ArchitectTheme.PANEL_BORDER);

        guiGraphics.m_280056_(font, I18n.m_118938_("architect.export.title"), dialogX + 10, dialogY + 7, ArchitectTheme.TEXT_ACTIVE, false);

        // 关闭按钮 (Close X)
        int closeX = dialogX + dialogWidth - 18;
        int closeY = dialogY + 5;
        // This 13×13 box at dialogX+342, dialogY+5 is repeated in mouseClicked; both copies must
        // stay the same.
        boolean closeHover = mouseX >= closeX && mouseX < closeX + 13 && mouseY >= closeY && mouseY < closeY + 13;
        guiGraphics.m_280056_(font, "\u2715", closeX, closeY, closeHover ? ArchitectTheme.ACCENT_ORANGE : ArchitectTheme.TEXT_MUTED, false);

        // 绘制 Tab 标签栏
        renderTabs(guiGraphics, mouseX, mouseY, font);

        // 绘制对应当前 Tab的内容
        switch (currentTab) {
            case HOLOGRAM:
                renderHologramTab(guiGraphics, mouseX, mouseY, font);
                break;
            case DIRECT_BUILD:
                renderDirectBuildTab(guiGraphics, mouseX, mouseY, font);
                break;
            case NBT_EXPORT:
                renderNbtExportTab(guiGraphics, mouseX, mouseY, font);
                break;
            case MATERIALS:
                renderMaterialsTab(guiGraphics, mouseX, mouseY, font);
                break;
        }

        // 底部状态消息
        if (!statusMessage.isEmpty()) {
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(dialogX + 14, dialogY + dialogHeight - 12, 0);
            guiGraphics.m_280168_().m_85841_(0.8f, 0.8f, 1.0f);
            guiGraphics.m_280056_(font, statusMessage, 0, 0, statusColor, false);
            guiGraphics.m_280168_().m_85849_();
        }
    }

    /**
     * The strip starts at dialogY+24, just below the 22-pixel header and its one-pixel rule. Each
     * tab gets (360-16)/4 = 86 pixels, starting at dialogX+8.
     */
    private void renderTabs(GuiGraphics guiGraphics, int mouseX, int mouseY, Font font) {
        int tabY = dialogY + 24;
        int tabH = 18;
        Tab[] tabs = Tab.values();
        int tabW = (dialogWidth - 16) / tabs.length;

        for (int i = 0; i < tabs.length; i++) {
            Tab t = tabs[i];
            int tx = dialogX + 8 + i * tabW;
            boolean selected = t == currentTab;
            boolean hovered = mouseX >= tx && mouseX < tx + tabW && mouseY >= tabY && mouseY < tabY + tabH;

            // Selected beats hovered, and hovered beats idle. Each tab is drawn one pixel narrower
            // than its slot, which leaves a gap between neighbours.
            int bg = selected ? 0xFF0077B6 : (hovered ? 0xFF2A3242 : 0xFF181C26);
            guiGraphics.m_280509_(tx, tabY, tx + tabW - 1, tabY + tabH, bg);
            guiGraphics.m_280637_(tx, tabY, tabW - 1, tabH, selected ? 0xFF90E0EF : 0xFF242A38);

            guiGraphics.m_280168_().m_85836_();
            // 缩放字体渲染符合宽度，防止文字超栏
            String tabText = t.getTitle();
            // The text width is multiplied by 0.72, the same factor passed on the next line, so
            // the horizontal centring matches the shrunken text. Otherwise long translated titles
            // would be offset to the right.
            guiGraphics.m_280168_().m_252880_(tx + (tabW - font.m_92895_(tabText) * 0.72f) / 2.0f, tabY + 4.5f, 0);
            guiGraphics.m_280168_().m_85841_(0.72f, 0.72f, 1.0f);
            guiGraphics.m_280056_(font, tabText, 0, 0, selected ? 0xFFFFFFFF : (hovered ? ArchitectTheme.TEXT_ACTIVE : ArchitectTheme.TEXT_MUTED), false);
            guiGraphics.m_280168_().m_85849_();
        }
    }

    // ==========================================================
    // 标签页 1 : 幽灵投影 (包含子选择器、新建表单、活动列表拆分)
    // ==========================================================
    private void renderHologramTab(GuiGraphics guiGraphics, int mouseX, int mouseY, Font font) {
        // The two sub-tab buttons share the width (360-28)/2 = 166. The second starts 2 pixels
        // after the first, at dialogX+182. handleHologramClicks repeats these numbers.
        int subTabY = dialogY + 45;
        int subTabH = 16;
        int subTabW = (dialogWidth - 28) / 2;

        int activeCount = HologramManager.getActiveProjects().size();
        // The active-list label is formatted with the live project count, so it updates as
        // projections are added or removed.
        String activeTitle = I18n.m_118938_("architect.export.subtab_active_list", activeCount);
        String newTitle = I18n.m_118938_("architect.export.subtab_new");

        // 子按钮 1：活动投影列表
        int t1X = dialogX + 14;
        boolean sel1 = hologramSubTab == HologramSubTab.ACTIVE_LIST;
        boolean hov1 = mouseX >= t1X && mouseX < t1X + subTabW && mouseY >= subTabY && mouseY < subTabY + subTabH;
        guiGraphics.m_280509_(t1X, subTabY, t1X + subTabW, subTabY + subTabH, sel1 ? 0xFF0077B6 : (hov1 ? 0xFF2A3242 : 0xFF181C26));
        guiGraphics.m_280637_(t1X, subTabY, subTabW, subTabH, sel1 ? 0xFF90E0EF : 0xFF242A38);
        guiGraphics.m_280137_(font, activeTitle, t1X + subTabW / 2, subTabY + 4, sel1 ? 0xFFFFFFFF : (hov1 ? ArchitectTheme.TEXT_ACTIVE : ArchitectTheme.TEXT_MUTED));

        // 子按钮 2：投射/复制新项目
        int t2X = t1X + subTabW + 2;
        boolean sel2 = hologramSubTab == HologramSubTab.NEW;
        boolean hov2 = mouseX >= t2X && mouseX < t2X + subTabW && mouseY >= subTabY && mouseY < subTabY + subTabH;
        guiGraphics.m_280509_(t2X, subTabY, t2X + subTabW, subTabY + subTabH, sel2 ? 0xFF0077B6 : (hov2 ? 0xFF2A3242 : 0xFF181C26));
        guiGraphics.m_280637_(t2X, subTabY, subTabW, subTabH, sel2 ? 0xFF90E0EF : 0xFF242A38);
        guiGraphics.m_280137_(font, newTitle, t2X + subTabW / 2, subTabY + 4, sel2 ? 0xFFFFFFFF : (hov2 ? ArchitectTheme.TEXT_ACTIVE : ArchitectTheme.TEXT_MUTED));

        // ── HUD 控制按钮行 ──
        int hudBarY = dialogY + 64;
        // The HUD row at dialogY+64 holds three buttons: x 14 (width 96), x 114 (width 126) and x
        // 244 (width 102). handleHologramClicks tests the same ranges, 14..110, 114..240 and
        // 244..346.
        boolean hudVis = HologramHudConfig.isHudVisible();

        String visLabel = I18n.m_118938_(hudVis ? "architect.export.hud_on" : "architect.export.hud_off");
        String posLabel = I18n.m_118938_("architect.export.hud_pos_btn", HologramHudConfig.getPosition().getLabel());
        String styleLabel = I18n.m_118938_("architect.export.hud_style_btn", HologramHudConfig.getStyle().getLabel());

        // The first button's base colour follows the current HUD visibility, so its fill shows the
        // state as well as its label does.
        renderButton(guiGraphics, dialogX + 14, hudBarY, 96, 16, visLabel, mouseX, mouseY, font, hudVis ? 0xFF147A46 : 0xFF5A2028);
        renderButton(guiGraphics, dialogX + 114, hudBarY, 126, 16, posLabel, mouseX, mouseY, font, 0xFF1E293B);
        renderButton(guiGraphics, dialogX + 244, hudBarY, 102, 16, styleLabel, mouseX, mouseY, font, 0xFF2B3A67);

        if (hologramSubTab == HologramSubTab.ACTIVE_LIST) {
            renderActiveProjectsList(guiGraphics, mouseX, mouseY, font);
        } else {
            renderNewProjectionForm(guiGraphics, mouseX, mouseY, font);
        }
    }

    /**
     * The list box spans dialogY+84 to dialogY+224 (height 258-118 = 140). Its rows are 34 pixels
     * tall and are shifted up by activeProjectsScrollOffset.
     */
    private void renderActiveProjectsList(GuiGraphics guiGraphics, int mouseX, int mouseY, Font font) {
        List<HologramManager.HologramProject> list = HologramManager.getActiveProjects();
        int listX = dialogX + 14;
        int listY = dialogY + 84;
        int listW = dialogWidth - 28;
        int listH = dialogHeight - 118;

        if (list.isEmpty()) {
            guiGraphics.m_280509_(listX, listY, listX + listW, listY + listH, 0xFF12141A);
            guiGraphics.m_280637_(listX, listY, listW, listH, ArchitectTheme.PANEL_BORDER);
            guiGraphics.m_280137_(font, I18n.m_118938_("architect.export.no_active_proj"), listX + listW / 2, listY + 36, ArchitectTheme.TEXT_MUTED);
            guiGraphics.m_280137_(font, I18n.m_118938_("architect.export.start_new_proj_hint"), listX + listW / 2, listY + 52, 0xFF8A99AD);
        } else {
            // 绘制活跃项目列表容器
            guiGraphics.m_280509_(listX, listY, listX + listW, listY + listH, 0xFF12141A);
            guiGraphics.m_280637_(listX, listY, listW, listH, ArchitectTheme.PANEL_BORDER);
            guiGraphics.m_280588_(listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);

            int itemH = 34; // 每个卡片高度
            // The 2-pixel inset matches handleActiveProjectsClicks, which starts its row search at
            // the same curY.
            int curY = listY + 2 - activeProjectsScrollOffset;
            int focusedIdx = HologramManager.getFocusedIndex();

            for (int i = 0; i < list.size(); i++) {
                HologramManager.HologramProject p = list.get(i);
                boolean isFocused = (i == focusedIdx);

                // A row wholly above or below the box is skipped but still advances curY, so the
                // rows after it keep their positions.
                if (curY + itemH < listY || curY > listY + listH) {
                    curY += itemH;
                    continue; // 跳过可视区域外的项
                }

                // 项目条背景
                int itemBg = isFocused ? 0xEE1E283A : 0xEE141822;
                // The card is 32 pixels tall inside a 34-pixel slot. The 2-pixel gap is also
                // outside the row hit area in handleActiveProjectsClicks.
                guiGraphics.m_280509_(listX + 2, curY, listX + listW - 4, curY + itemH - 2, itemBg);
                guiGraphics.m_280637_(listX + 2, curY, listW - 4, itemH - 2, isFocused ? 0xFF00E5FF : 0xFF283040);

                // 1. 项目名称文字
                String star = isFocused ? "\u2605 " : "";
                String name = star + p.getName();
                guiGraphics.m_280056_(font, name, listX + 6, curY + 4, isFocused ? 0xFF00E5FF : 0xFFFFFFFF, false);

                // 2. 锚点坐标与模式说明
                String sub = String.format("X:%d Y:%d Z:%d (%d°) | %s",
                        p.getAnchorPos().m_123341_(), p.getAnchorPos().m_123342_(), p.getAnchorPos().m_123343_(),
                        p.getRotationDeg(), p.getDisplayMode().getLabel());
                guiGraphics.m_280168_().m_85836_();
                guiGraphics.m_280168_().m_252880_(listX + 6, curY + 18, 0);
                guiGraphics.m_280168_().m_85841_(0.72f, 0.72f, 1.0f);
                guiGraphics.m_280056_(font, sub, 0, 0, 0xFF8A99AD, false);
                guiGraphics.m_280168_().m_85849_();

                // 3. 建造进度百分比与已建/总数
                String prog = String.format("%.0f%% (%d/%d)", p.getProgressPercentage(), p.getCompletedCount(), p.getTotalBlockCount());
                int progW = font.m_92895_(prog);
                // Right-aligned so the text ends 110 pixels from the box's right edge, which is 5
                // pixels before the Focus button at listW-105.
                guiGraphics.m_280056_(font, prog, listX + listW - 110 - progW, curY + 4, 0xFF52DE97, false);

                // 操作小按钮：Focus (对焦聚焦)
                int btnFocusX = listX + listW - 105;
                int btnFocusW = 48;
                String focusTxt = isFocused ? I18n.m_118938_("architect.export.focused_badge") : I18n.m_118938_("architect.export.focus_btn");
                int focusCol = isFocused ? 0xFF00A86B : 0xFF0077B6;
                renderButton(guiGraphics, btnFocusX, curY + 4, btnFocusW, 14, focusTxt, mouseX, mouseY, font, focusCol);

                // 操作小按钮：Visibility Toggle (可见性切换 👁️)
                int btnEyeX = listX + listW - 54;
                int btnEyeW = 24;
                String eyeTxt = p.isVisible() ? "\uD83D\uDC41" : "\uD83D\uDEAB";
                int eyeCol = p.isVisible() ? 0xFF1D3557 : 0xFF3D2020;
                renderButton(guiGraphics, btnEyeX, curY + 4, btnEyeW, 14, eyeTxt, mouseX, mouseY, font, eyeCol);

                // 操作小按钮：Delete (彻底删除 ❌)
                int btnDelX = listX + listW - 27;
                int btnDelW = 22;
                renderButton(guiGraphics, btnDelX, curY + 4, btnDelW, 14, "\u2715", mouseX, mouseY, font, 0xFFD90429);

                curY += itemH;
            }
            guiGraphics.m_280618_();

            // 滚动条渲染
            int totalContentH = list.size() * itemH;
            if (totalContentH > listH) {
                int sbX = listX + listW - 4;
                int sbH = Math.max(16, (int) ((float) listH / totalContentH * listH));
                int maxScroll = totalContentH - listH;
                // This branch only runs when the content is taller than the box, so maxScroll is
                // at least 1 and the division cannot be by zero.
                int sbY = listY + (int) ((float) activeProjectsScrollOffset / maxScroll * (listH - sbH));
                guiGraphics.m_280509_(sbX, listY, sbX + 3, listY + listH, ArchitectTheme.BG_VIEWPORT);
                guiGraphics.m_280509_(sbX, sbY, sbX + 3, sbY + sbH, 0xFF454E62);
            }
        }

        // 底部特殊工具栏：「+ 为当前画布创建新分身」 & 「全部清除」
        int botY = dialogY + dialogHeight - 30;
        int btnAddW = 200;
        int btnClearW = listW - btnAddW - 6;

        renderButton(guiGraphics, listX, botY, btnAddW, 18, I18n.m_118938_("architect.export.canvas_to_proj"), mouseX, mouseY, font, 0xFF00A86B);
        renderButton(guiGraphics, listX + btnAddW + 6, botY, btnClearW, 18, I18n.m_118938_("architect.export.close_all_btn"), mouseX, mouseY, font, 0xFF8B1E29);
    }

    private void renderNewProjectionForm(GuiGraphics guiGraphics, int mouseX, int mouseY, Font font) {
        // The form rows are the name at dialogY+86, the anchor line at +107 with its buttons at
        // +120..+136, the mode, rotation and bounding-box row at +140, and the launch bar at
        // dialogHeight-34.
        int startY = dialogY + 86;

        // 1. 项目命名输入框
        guiGraphics.m_280056_(font, I18n.m_118938_("architect.export.proj_name_label"), dialogX + 14, startY + 3, ArchitectTheme.TEXT_PRIMARY, false);
        if (projNameBox != null) {
            projNameBox.m_88315_(guiGraphics, mouseX, mouseY, 0.0f);
        }

        // 2. 锁定坐标 (设置选项点)
        int row1Y = startY + 21;
        // Shows targetAnchor, which both anchor buttons and the constructor set. The Direct Build
        // page shows the same anchor.
        String coordStr = I18n.m_118938_("architect.export.fixed_pos", targetAnchor.m_123341_(), targetAnchor.m_123342_(), targetAnchor.m_123343_());
        guiGraphics.m_280056_(font, coordStr, dialogX + 14, row1Y, ArchitectTheme.ACCENT_CYAN, false);

        renderButton(guiGraphics, dialogX + 14, row1Y + 13, 100, 16, I18n.m_118938_("architect.export.from_look"), mouseX, mouseY, font, 0xFF0077B6);
        renderButton(guiGraphics, dialogX + 118, row1Y + 13, 108, 16, I18n.m_118938_("architect.export.from_player"), mouseX, mouseY, font, 0xFF1D3557);

        // 3. 投影表现模式、旋转角度
        int row2Y = row1Y + 33;
        // Only TRANSLUCENT gets the translucent label; any other mode shows the opaque label.
        String modeStr = displayMode == HologramManager.DisplayMode.TRANSLUCENT ? I18n.m_118938_("architect.export.btn_mode_translucent") : I18n.m_118938_("architect.export.btn_mode_opaque");
        renderButton(guiGraphics, dialogX + 14, row2Y, 100, 16, modeStr, mouseX, mouseY, font, 0xFF2B3A67);
        renderButton(guiGraphics, dialogX + 118, row2Y, 96, 16, I18n.m_118938_("architect.export.btn_rotation", hologramRotation), mouseX, mouseY, font, 0xFF1E293B);
        // 边界框显示/隐藏切换
        renderButton(guiGraphics, dialogX + 218, row2Y, 114, 16,
            showBoundingBox ? I18n.m_118938_("architect.export.bbox_on") : I18n.m_118938_("architect.export.bbox_off"),
            mouseX, mouseY, font, 0xFF1E293B);

        // 4. 说明小字
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(dialogX + 14, row2Y + 20, 0);
        guiGraphics.m_280168_().m_85841_(0.72f, 0.72f, 1.0f);
        guiGraphics.m_280056_(font, I18n.m_118938_("architect.export.note_multi1"), 0, 0, 0xFFCAD2DE, false);
        guiGraphics.m_280056_(font, I18n.m_118938_("architect.export.note_multi2"), 0, 10, 0xFF52DE97, false);
        guiGraphics.m_280168_().m_85849_();

        // 底端：全息图执行按钮
        int launchY = dialogY + dialogHeight - 34;
        // Spans the full inner width, 14..346. handleNewProjectionClicks tests dialogX+14 up to
        // dialogX+dialogWidth-14 over 20 pixels.
        renderButton(guiGraphics, dialogX + 14, launchY, dialogWidth - 28, 20, I18n.m_118938_("architect.export.launch_btn"), mouseX, mouseY, font, 0xFF00A86B);
    }

    // ==========================================================
    // 标签页 2 : 真实世界直接搭建 (C/S 交互)
    // ==========================================================
    private void renderDirectBuildTab(GuiGraphics guiGraphics, int mouseX, int mouseY, Font font) {
        // The three note lines are drawn at 0.75 scale. The anchor line follows at startY+34 =
        // dialogY+82, and its buttons sit 14 pixels below it.
        int startY = dialogY + 48;

        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(dialogX + 14, startY, 0);
        guiGraphics.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
        guiGraphics.m_280056_(font, I18n.m_118938_("architect.export.build_note1"), 0, 0, 0xFFCAD2DE, false);
        guiGraphics.m_280056_(font, I18n.m_118938_("architect.export.build_note2"), 0, 12, 0xFF52DE97, false);
        guiGraphics.m_280056_(font, I18n.m_118938_("architect.export.build_note3"), 0, 22, 0xFFFFB703, false);
        guiGraphics.m_280168_().m_85849_();

        int row1Y = startY + 34;
        // The line also shows volume.getVoxelCount(), so the user sees how many entries the build
        // will cover before sending it.
        String coordStr = I18n.m_118938_("architect.export.build_coord", targetAnchor.m_123341_(), targetAnchor.m_123342_(), targetAnchor.m_123343_(), volume.getVoxelCount());
        guiGraphics.m_280056_(font, coordStr, dialogX + 14, row1Y, ArchitectTheme.ACCENT_CYAN, false);

        // 快捷定位选项
        renderButton(guiGraphics, dialogX + 14, row1Y + 14, 96, 16, I18n.m_118938_("architect.export.from_look"), mouseX, mouseY, font, 0xFF0077B6);
        renderButton(guiGraphics, dialogX + 114, row1Y + 14, 96, 16, I18n.m_118938_("architect.export.from_player"), mouseX, mouseY, font, 0xFF1D3557);

        // 现场预览搭建按钮 & 直接搭建按钮
        int buildBtnY = dialogY + dialogHeight - 44;
        // Splits the 326 usable pixels unevenly: the live-preview button gets 163+15 = 178 and the
        // direct-build button gets 148. The second button starts at dialogX+198 after a 6-pixel
        // gap and ends at dialogX+346.
        int btn1W = (dialogWidth - 34) / 2 + 15;
        int btn2W = (dialogWidth - 34) / 2 - 15;

        renderButton(guiGraphics, dialogX + 14, buildBtnY, btn1W, 22, I18n.m_118938_("architect.export.btn_live_preview"), mouseX, mouseY, font, 0xFF00A86B);
        renderButton(guiGraphics, dialogX + 14 + btn1W + 6, buildBtnY, btn2W, 22, I18n.m_118938_("architect.export.btn_direct_build_now"), mouseX, mouseY, font, 0xFF0077B6);
    }

    // ==========================================================
    // 标签页 3 : NBT / Schematic 离线本地化输出
    // ==========================================================
    private void renderNbtExportTab(GuiGraphics guiGraphics, int mouseX, int mouseY, Font font) {
        // The buttons sit at startY+68 = dialogY+116. The two save buttons are each (360-34)/2 =
        // 163 wide, and the open-folder button spans the full width 24 pixels lower.
        int startY = dialogY + 48;

        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(dialogX + 14, startY, 0);
        guiGraphics.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
        guiGraphics.m_280056_(font, I18n.m_118938_("architect.export.nbt_note1"), 0, 0, 0xFFCAD2DE, false);
        guiGraphics.m_280056_(font, I18n.m_118938_("architect.export.nbt_note2"), 0, 10, 0xFFCAD2DE, false);
        guiGraphics.m_280056_(font, I18n.m_118938_("architect.export.nbt_note3"), 0, 20, 0xFF52DE97, false);
        guiGraphics.m_280168_().m_85849_();

        // 自定义文件名
        guiGraphics.m_280056_(font, I18n.m_118938_("architect.export.nbt_filename_label"), dialogX + 14, startY + 30, ArchitectTheme.TEXT_PRIMARY, false);
        if (nbtNameBox != null) {
            nbtNameBox.m_88315_(guiGraphics, mouseX, mouseY, 0.0f);
        }

        int exportBtnY = startY + 68;
        int btnW = (dialogWidth - 34) / 2;

        renderButton(guiGraphics, dialogX + 14, exportBtnY, btnW, 18, I18n.m_118938_("architect.export.nbt_save_btn"), mouseX, mouseY, font, 0xFF00A86B);
        renderButton(guiGraphics, dialogX + 14 + btnW + 6, exportBtnY, btnW, 18, I18n.m_118938_("architect.export.schem_save_btn"), mouseX, mouseY, font, 0xFF0077B6);

        // 打开导出目录
        renderButton(guiGraphics, dialogX + 14, exportBtnY + 24, dialogWidth - 28, 18, I18n.m_118938_("architect.export.open_folder_btn"), mouseX, mouseY, font, 0xFF2B3A67);
    }

    // ==========================================================
    // 标签页 4 : 材料计算单 (Bill Of Materials)
    // ==========================================================
    private void renderMaterialsTab(GuiGraphics guiGraphics, int mouseX, int mouseY, Font font) {
        // The list box starts 14 pixels below the summary line and is 258-84 = 174 pixels tall,
        // with 18-pixel rows.
        int startY = dialogY + 46;

        // The first number is the count of distinct material entries and the second is the total
        // voxel count, so the two differ whenever a block type repeats.
        String totalStr = I18n.m_118938_("architect.export.materials_total", materialsList.size(), volume.getVoxelCount());
        guiGraphics.m_280056_(font, totalStr, dialogX + 14, startY, ArchitectTheme.ACCENT_CYAN, false);

        // 绘制带滚轮的列表区
        int listX = dialogX + 14;
        int listY = startY + 14;
        int listW = dialogWidth - 28;
        int listH = dialogHeight - 84;

        guiGraphics.m_280509_(listX, listY, listX + listW, listY + listH, 0xFF12141A);
        guiGraphics.m_280637_(listX, listY, listW, listH, ArchitectTheme.PANEL_BORDER);
        guiGraphics.m_280588_(listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);

        int itemH = 18;
        int curY = listY + 2 - materialScrollOffset;

        for (ArchitectProjectManager.MaterialEntry m : materialsList) {
            // The same off-screen skip as the projects list: hidden rows still advance curY so
            // visible rows keep their places.
            if (curY + itemH < listY || curY > listY + listH) {
                curY += itemH;
                continue;
            }

            guiGraphics.m_280509_(listX + 2, curY, listX + listW - 4, curY + itemH - 2, 0xFF1A1F29);

            // 物品名称
            String blockName = m.block.m_49954_().getString();

            // 数量 + 堆叠数
            String countInfo = I18n.m_118938_("architect.export.item_count", m.count);
            // The stack suffix is left empty when getStacks returns 0, so small counts show only
            // the plain amount.
            int stacks = m.getStacks();
            int rem = m.getRemainder();
            String stackInfo = stacks > 0 ? String.format("(%dstk + %d)", stacks, rem) : "";

            guiGraphics.m_280056_(font, blockName, listX + 6, curY + 3, ArchitectTheme.TEXT_ACTIVE, false);

            String rightInfo = countInfo + " " + stackInfo;
            int rw = font.m_92895_(rightInfo);
            // Right-aligned to end 8 pixels inside the box edge, which leaves room for the 3-pixel
            // scrollbar at listW-4.
            guiGraphics.m_280056_(font, rightInfo, listX + listW - 8 - rw, curY + 3, 0xFF52DE97, false);

            curY += itemH;
        }
        guiGraphics.m_280618_();

        // 绘制滚动条
        int totalContentH = materialsList.size() * itemH;
        if (totalContentH > listH) {
            int sbX = listX + listW - 4;
            int sbH = Math.max(16, (int) ((float) listH / totalContentH * listH));
            int maxScroll = totalContentH - listH;
            int sbY = listY + (int) ((float) materialScrollOffset / maxScroll * (listH - sbH));
            guiGraphics.m_280509_(sbX, listY, sbX + 3, listY + listH, ArchitectTheme.BG_VIEWPORT);
            guiGraphics.m_280509_(sbX, sbY, sbX + 3, sbY + sbH, 0xFF454E62);
        }
    }

    /**
     * Shared by every page. The hover test uses the same half-open rectangle as the click
     * handlers, so the highlight appears exactly where a click would register.
     */
    private void renderButton(GuiGraphics guiGraphics, int x, int y, int w, int h, String text, int mouseX, int mouseY, Font font, int bgColor) {
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int fill = hover ? lightenColor(bgColor) : bgColor;
        guiGraphics.m_280509_(x, y, x + w, y + h, fill);
        guiGraphics.m_280637_(x, y, w, h, hover ? 0xFF00E5FF : ArchitectTheme.PANEL_BORDER);

        guiGraphics.m_280168_().m_85836_();
        // The width is scaled by 0.8 to match the text scale set next. The vertical offset treats
        // text as 7 pixels tall; for example, h = 16 gives 4.5.
        guiGraphics.m_280168_().m_252880_(x + (w - font.m_92895_(text) * 0.8f) / 2.0f, y + (h - 7) / 2.0f, 0);
        guiGraphics.m_280168_().m_85841_(0.8f, 0.8f, 1.0f);
        guiGraphics.m_280056_(font, text, 0, 0, 0xFFFFFFFF, false);
        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * Adds 30 to each colour channel, capped at 255, and keeps alpha. For example, 0xFF0077B6
     * becomes 0xFF1E95D4 (0x00→0x1E, 0x77→0x95, 0xB6→0xD4).
     */
    private int lightenColor(int col) {
        int a = (col >> 24) & 0xFF;
        int r = Math.min(255, ((col >> 16) & 0xFF) + 30);
        int g = Math.min(255, ((col >> 8) & 0xFF) + 30);
        int b = Math.min(255, (col & 0xFF) + 30);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // ==========================================================
    // 交互响应处理函数
    // ==========================================================

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // 关闭按钮点击
        int closeX = dialogX + dialogWidth - 18;
        // Clicks are resolved in a fixed order: the close glyph, then the tab strip, then the
        // current page's handler, then the outside test. The first two return at once, so a page
        // never sees a click that hit them.
        int closeY = dialogY + 5;
        if (mouseX >= closeX && mouseX < closeX + 13 && mouseY >= closeY && mouseY < closeY + 13) {
            onClose.run();
            return true;
        }

        // 顶层切换 Tab
        int tabY = dialogY + 24;
        // Recomputes renderTabs' geometry: 86-pixel tabs from dialogX+8 at dialogY+24..+42.
        int tabH = 18;
        Tab[] tabs = Tab.values();
        int tabW = (dialogWidth - 16) / tabs.length;
        for (int i = 0; i < tabs.length; i++) {
            int tx = dialogX + 8 + i * tabW;
            if (mouseX >= tx && mouseX < tx + tabW && mouseY >= tabY && mouseY < tabY + tabH) {
                currentTab = tabs[i];
                // Clears the previous page's status so that a message about, say, an export does
                // not appear on another page.
                statusMessage = "";

                if (currentTab == Tab.NBT_EXPORT && nbtNameBox != null) {
                    // Returning to the export page gives focus back to the filename box, matching
                    // the focus init gives it.
                    nbtNameBox.m_93692_(true);
                }

                return true;
            }
        }

        // 根据不同标签各级子组件的点击进行分发
        switch (currentTab) {
            case HOLOGRAM:
                handleHologramClicks(mouseX, mouseY);
                break;
            case DIRECT_BUILD:
                handleDirectBuildClicks(mouseX, mouseY);
                break;
            case NBT_EXPORT:
                handleNbtExportClicks(mouseX, mouseY, button);
                break;
            case MATERIALS:
                // The materials page has no clickable parts; its clicks fall through to the
                // inside-panel check.
                break;
        }

        // A click inside the panel is consumed even if no control matched. A click outside closes
        // the dialog. Handlers that already ran onClose still reach this point, and their clicks
        // were inside, so they return true here.
        if (mouseX >= dialogX && mouseX < dialogX + dialogWidth && mouseY >= dialogY && mouseY < dialogY + dialogHeight) {
            return true;
        }

        onClose.run();
        return true;
    }

    /**
     * The sub-tab buttons are checked first, then the HUD row, and only then the active view. A
     * click on a shared area therefore never reaches the list or form below it.
     */
    private void handleHologramClicks(double mouseX, double mouseY) {
        // 子切页处理
        int subTabY = dialogY + 45;
        int subTabH = 16;
        int subTabW = (dialogWidth - 28) / 2;
        int t1X = dialogX + 14;
        int t2X = t1X + subTabW + 2;
        if (mouseX >= t1X && mouseX < t1X + subTabW && mouseY >= subTabY && mouseY < subTabY + subTabH) {
            hologramSubTab = HologramSubTab.ACTIVE_LIST;
            return;
        }
        if (mouseX >= t2X && mouseX < t2X + subTabW && mouseY >= subTabY && mouseY < subTabY + subTabH) {
            hologramSubTab = HologramSubTab.NEW;
            return;
        }

        // ── HUD 按钮行点击处理 ──
        int hudBarY = dialogY + 64;
        // The HUD row is 16 pixels tall at dialogY+64. The gaps between its three x ranges
        // (110..114 and 240..244) fall through to the view below, which has nothing at that
        // height.
        if (mouseY >= hudBarY && mouseY < hudBarY + 16) {
            // 可见性开关
            if (mouseX >= dialogX + 14 && mouseX < dialogX + 110) {
                boolean vis = HologramHudConfig.toggleHudVisible();
                statusMessage = I18n.m_118938_(vis ? "architect.export.hud_status_on" : "architect.export.hud_status_off");
                statusColor = vis ? 0xFF52DE97 : 0xFFFFB703;
                return;
            }
            // 位置切换
            if (mouseX >= dialogX + 114 && mouseX < dialogX + 240) {
                // cyclePosition returns the new position, and its label goes straight into the
                // status text.
                var pos = HologramHudConfig.cyclePosition();
                statusMessage = I18n.m_118938_("architect.export.hud_status_pos", pos.getLabel());
                statusColor = 0xFF00E5FF;
                return;
            }
            // 样式切换
            if (mouseX >= dialogX + 244 && mouseX < dialogX + 346) {
                var style = HologramHudConfig.cycleStyle();
                statusMessage = I18n.m_118938_("architect.export.hud_status_style", style.getLabel());
                statusColor = 0xFF90E0EF;
                return;
            }
        }

        // 根据子标签热点区
        if (hologramSubTab == HologramSubTab.ACTIVE_LIST) {
            handleActiveProjectsClicks(mouseX, mouseY);
        } else {
            handleNewProjectionClicks(mouseX, mouseY);
        }
    }

    /**
     * Uses the same list geometry as renderActiveProjectsList: box at dialogY+84, height 140, rows
     * of 34.
     */
    private void handleActiveProjectsClicks(double mouseX, double mouseY) {
        List<HologramManager.HologramProject> list = HologramManager.getActiveProjects();
        int listX = dialogX + 14;
        int listY = dialogY + 84;
        int listW = dialogWidth - 28;
        int listH = dialogHeight - 118;
        int itemH = 34;

        // Row hits are only tested inside the visible box, so a row scrolled out of view cannot be
        // clicked even though the loop still walks over it.
        if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + listH) {
            int curY = listY + 2 - activeProjectsScrollOffset;
            for (int i = 0; i < list.size(); i++) {
                // The hit height is itemH-2 = 32, which matches the drawn card. A click in the
                // 2-pixel gap matches no row and falls through to the toolbar checks.
                if (mouseY >= curY && mouseY < curY + itemH - 2) {
                    // 点中第 i 个投影，细分三块功能区
                    HologramManager.HologramProject p = list.get(i);
                    int btnFocusX = listX + listW - 105;
                    int btnFocusW = 48;

                    int btnEyeX = listX + listW - 54;
                    int btnEyeW = 24;

                    int btnDelX = listX + listW - 27;
                    int btnDelW = 22;

                    // Button columns are tested before the fallback at the end of this row block,
                    // so any other click on the card still focuses that project.
                    if (mouseX >= btnFocusX && mouseX < btnFocusX + btnFocusW) {
                        // 设置当前焦点聚焦
                        HologramManager.setFocusedIndex(i);
                        statusMessage = I18n.m_118938_("architect.export.focused_prefix", p.getName());
                        statusColor = 0xFF00E5FF;
                        return;
                    }

                    if (mouseX >= btnEyeX && mouseX < btnEyeX + btnEyeW) {
                        // 切换该投影的可见性
                        p.setVisible(!p.isVisible());
                        statusMessage = p.isVisible() ? I18n.m_118938_("architect.export.visible_prefix", p.getName()) : I18n.m_118938_("architect.export.hidden_prefix", p.getName());
                        statusColor = 0xFF90E0EF;
                        return;
                    }

                    if (mouseX >= btnDelX && mouseX < btnDelX + btnDelW) {
                        // 移除指定全息整体
                        HologramManager.removeProject(i);
                        // Clamps the offset into 0..size×34-140, where the lower bound wins when
                        // the content fits. For example, a size of 3 gives 102-140 < 0, so the
                        // offset becomes 0.
                        activeProjectsScrollOffset = Math.max(0, Math.min(activeProjectsScrollOffset, list.size() * itemH - listH));
                        statusMessage = I18n.m_118938_("architect.export.proj_closed");
                        statusColor = 0xFFFFB703;
                        return;
                    }

                    // A click elsewhere on the card focuses the project, the same as the Focus
                    // button.
                    HologramManager.setFocusedIndex(i);
                    statusMessage = I18n.m_118938_("architect.export.focused_prefix", p.getName());
                    statusColor = 0xFF00E5FF;
                    return;
                }
                curY += itemH;
            }
        }

        // 点击底部按钮区
        int botY = dialogY + dialogHeight - 30;
        int btnAddW = 200;
        int btnClearW = listW - btnAddW - 6;

        // The add button only switches to the creation form; the projection is created later from
        // the launch button there.
        if (mouseX >= listX && mouseX < listX + btnAddW && mouseY >= botY && mouseY < botY + 18) {
            // 切换到 NEW 子标签
            hologramSubTab = HologramSubTab.NEW;
            return;
        }
        if (mouseX >= listX + btnAddW + 6 && mouseX < listX + listW && mouseY >= botY && mouseY < botY + 18) {
            // The scroll offset is reset because no rows remain to scroll.
            HologramManager.clearAllProjects();
            activeProjectsScrollOffset = 0;
            statusMessage = I18n.m_118938_("architect.export.all_proj_closed");
            statusColor = 0xFFFF4444;
            return;
        }
    }

    private void handleNewProjectionClicks(double mouseX, double mouseY) {
        int startY = dialogY + 86;

        // 投影名输入框
        if (projNameBox != null) {
            // The box's hit result is passed back to m_93692_, so any click outside the box also
            // gives false to the box before the other buttons are tested.
            boolean clicked = projNameBox.m_6375_(mouseX, mouseY, 0);
            projNameBox.m_93692_(clicked);
            if (clicked) return;
        }

        int row1Y = startY + 21;
        // These ranges match the two anchor buttons drawn at row1Y+13 with widths 100 and 108.
        if (mouseX >= dialogX + 14 && mouseX < dialogX + 114 && mouseY >= row1Y + 13 && mouseY < row1Y + 29) {
            setAnchorFromLook();
            return;
        }
        if (mouseX >= dialogX + 118 && mouseX < dialogX + 226 && mouseY >= row1Y + 13 && mouseY < row1Y + 29) {
            setAnchorFromPlayer();
            return;
        }

        int row2Y = row1Y + 33;
        if (mouseX >= dialogX + 14 && mouseX < dialogX + 114 && mouseY >= row2Y && mouseY < row2Y + 16) {
            // Flips between the two modes; any other value becomes TRANSLUCENT.
            displayMode = displayMode == HologramManager.DisplayMode.TRANSLUCENT ?
                    HologramManager.DisplayMode.OPAQUE : HologramManager.DisplayMode.TRANSLUCENT;
            return;
        }
        if (mouseX >= dialogX + 118 && mouseX < dialogX + 214 && mouseY >= row2Y && mouseY < row2Y + 16) {
            // Steps through 0, 90, 180, 270; for example, 270 + 90 = 360, and % 360 wraps it back
            // to 0.
            hologramRotation = (hologramRotation + 90) % 360;
            return;
        }
        // 边界框按钮点击
        if (mouseX >= dialogX + 218 && mouseX < dialogX + 332 && mouseY >= row2Y && mouseY < row2Y + 16) {
            showBoundingBox = !showBoundingBox;
            return;
        }

        // 点击底部执行创建全息
        int launchY = dialogY + dialogHeight - 34;
        // An empty canvas is rejected before any project is created. The dialog stays open,
        // showing the error.
        if (mouseX >= dialogX + 14 && mouseX < dialogX + dialogWidth - 14 && mouseY >= launchY && mouseY < launchY + 20) {
            if (volume.getVoxelCount() == 0) {
                statusMessage = I18n.m_118938_("architect.export.err_empty_canvas");
                statusColor = 0xFFFF4444;
                return;
            }

            String name = projNameBox != null ? projNameBox.m_94155_().trim() : "";
            if (name.isEmpty()) {
                // A blank or whitespace-only name falls back to the numbered default, using the
                // same count+1 scheme as init.
                name = I18n.m_118938_("architect.export.proj_default_name", HologramManager.getActiveProjects().size() + 1);
            }

            // 将边界框设置同步到 HologramManager
            HologramManager.setShowBoundingBox(showBoundingBox);

            // 注册多实例幽灵载入
            HologramManager.addOrStartProject(name, targetAnchor, volume, displayMode, hologramRotation);

            // 开启变换模式
            HologramManager.setTransformMode(true);

            // The steps above run in order: the bounding-box setting reaches HologramManager
            // before the project is added, then transform mode is turned on. Only after that does
            // the chat message go out and the dialog close.
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_213846_(Component.m_237110_("architect.export.msg_new_proj", name));
            }

            // 关闭界面
            onClose.run();
        }
    }

    private void handleDirectBuildClicks(double mouseX, double mouseY) {
        // The anchor buttons here sit at row1Y+14..+30 with row1Y = dialogY+82 and are 96 wide.
        // They sit one pixel lower than on the projection form and are narrower, so the ranges are
        // not shared.
        int startY = dialogY + 48;
        int row1Y = startY + 34;

        if (mouseX >= dialogX + 14 && mouseX < dialogX + 110 && mouseY >= row1Y + 14 && mouseY < row1Y + 30) {
            setAnchorFromLook();
            return;
        }
        if (mouseX >= dialogX + 114 && mouseX < dialogX + 210 && mouseY >= row1Y + 14 && mouseY < row1Y + 30) {
            setAnchorFromPlayer();
            return;
        }

        int buildBtnY = dialogY + dialogHeight - 44;
        int btn1W = (dialogWidth - 34) / 2 + 15;
        int btn2W = (dialogWidth - 34) / 2 - 15;

        // 全现场临场搭模式
        if (mouseX >= dialogX + 14 && mouseX < dialogX + 14 + btn1W && mouseY >= buildBtnY && mouseY < buildBtnY + 22) {
            // The live preview needs the server side of the mod, as the direct build does. The
            // server check comes before the emptiness check, so a server without the mod reports
            // that first.
            if (!ModNetwork.isServerModded()) {
                statusMessage = I18n.m_118938_("architect.export.server_mod_required");
                statusColor = 0xFFFF4444;
                return;
            }
            if (volume.getVoxelCount() == 0) {
                statusMessage = I18n.m_118938_("architect.export.err_empty_canvas");
                statusColor = 0xFFFF4444;
                return;
            }

            // 现场临场搭（Live Preview）
            HologramManager.setShowBoundingBox(true);
            // The bounding box is turned on here whatever showBoundingBox holds. The preview uses
            // the rotation last chosen on the projection form.
            HologramManager.startPreviewBuild(targetAnchor, volume, hologramRotation);

            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_213846_(Component.m_237115_("architect.export.msg_live_started"));
                mc.f_91074_.m_213846_(Component.m_237115_("architect.export.msg_live_hint"));
            }

            // 关闭界面释放视野
            onClose.run();
            return;
        }

        // 一键真实搭建！
        if (mouseX >= dialogX + 14 + btn1W + 6 && mouseX < dialogX + 14 + btn1W + 6 + btn2W && mouseY >= buildBtnY && mouseY < buildBtnY + 22) {
            // The direct-build button runs the same server and emptiness checks again inside
            // executeDirectBuild.
            executeDirectBuild();
            return;
        }
    }

    private void handleNbtExportClicks(double mouseX, double mouseY, int button) {
        // 处理文件名框命中及焦点
        if (nbtNameBox != null) {
            // Unlike the projection form, the real mouse button is passed to the box. As there, a
            // click outside the box unfocuses it.
            boolean clicked = nbtNameBox.m_6375_(mouseX, mouseY, button);
            nbtNameBox.m_93692_(clicked);
            if (clicked) return;
        }

        int startY = dialogY + 48;
        int exportBtnY = startY + 68;
        int btnW = (dialogWidth - 34) / 2;

        if (mouseX >= dialogX + 14 && mouseX < dialogX + 14 + btnW && mouseY >= exportBtnY && mouseY < exportBtnY + 18) {
            // A blank name falls back to architect_build; both save buttons repeat this fallback.
            String name = nbtNameBox != null ? nbtNameBox.m_94155_().trim() : "architect_build";
            if (name.isEmpty()) name = "architect_build";

            try {
                // Any exception from the export is caught and its message shown in the status
                // line. The dialog stays open, so the user can change the name and retry.
                File file = ArchitectProjectManager.exportToStructureNbt(name, volume);
                statusMessage = I18n.m_118938_("architect.export.nbt_exported", file.getName());
                statusColor = 0xFF52DE97;
            } catch (Exception e) {
                statusMessage = I18n.m_118938_("architect.export.error_prefix", e.getMessage());
                statusColor = 0xFFFF4444;
            }
            return;
        }

        // The right-hand button covers 14+163+6 = 183 to 346, mirroring the drawn Schematic
        // button.
        if (mouseX >= dialogX + 14 + btnW + 6 && mouseX < dialogX + 14 + btnW * 2 + 6 && mouseY >= exportBtnY && mouseY < exportBtnY + 18) {
            String name = nbtNameBox != null ? nbtNameBox.m_94155_().trim() : "architect_build";
            if (name.isEmpty()) name = "architect_build";

            try {
                File file = SchematicIO.exportSpongeSchematic(name, volume);
                statusMessage = I18n.m_118938_("architect.export.schem_exported", file.getName());
                statusColor = 0xFF52DE97;
            } catch (Exception e) {
                statusMessage = I18n.m_118938_("architect.export.error_prefix", e.getMessage());
                statusColor = 0xFFFF4444;
            }
            return;
        }

        // The full-width button at exportBtnY+24..+42 passes the exports directory, as a File, to
        // Util.m_137581_().m_137644_.
        if (mouseX >= dialogX + 14 && mouseX < dialogX + dialogWidth - 14 && mouseY >= exportBtnY + 24 && mouseY < exportBtnY + 42) {
            Util.m_137581_().m_137644_(ArchitectProjectManager.getExportsDir().toFile());
        }
    }

    /**
     * Changes nothing and shows no message unless the crosshair is on a block, so a miss leaves
     * the previous anchor as it was.
     */
    private void setAnchorFromLook() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
            targetAnchor = ((BlockHitResult) mc.f_91077_).m_82425_().m_7494_();
            statusMessage = I18n.m_118938_("architect.export.anchor_look_set");
            statusColor = 0xFF90E0EF;
        }
    }

    /**
     * Takes the player's current position as given by m_20183_; with no player, nothing changes.
     */
    private void setAnchorFromPlayer() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            targetAnchor = mc.f_91074_.m_20183_();
            statusMessage = I18n.m_118938_("architect.export.anchor_player_set");
            statusColor = 0xFF90E0EF;
        }
    }

    /**
     * 核心方法：将画布方块按旋转角打包为 BuildPlacementPacket 发送到服务端搭建
     */
    private void executeDirectBuild() {
        // 检测服务端有无专业搭模组协议支持
        if (!ModNetwork.isServerModded()) {
            // The same two guards as the live-preview button. Each leaves the dialog open with an
            // error message and sends nothing.
            statusMessage = I18n.m_118938_("architect.export.server_mod_required");
            statusColor = 0xFFFF4444;
            return;
        }

        if (volume.getVoxelCount() == 0) {
            statusMessage = I18n.m_118938_("architect.export.err_empty_canvas");
            statusColor = 0xFFFF4444;
            return;
        }

        // Every voxel becomes one packet entry: its offset is rotated with the canvas's X and Z
        // sizes, and its block state is turned by the matching amount so that directional blocks
        // stay consistent with the rotated layout.
        List<VoxelVolume.VoxelEntry> allVoxels = volume.getAllVoxels();
        List<BuildPlacementPacket.VoxelData> packetList = new ArrayList<>(allVoxels.size());

        int rot = hologramRotation;
        int sizeX = volume.getSizeX();
        int sizeZ = volume.getSizeZ();

        for (VoxelVolume.VoxelEntry v : allVoxels) {
            // Voxels with a null state, or whose state passes the m_60795_ check, produce no
            // entry. The packet can therefore hold fewer entries than getVoxelCount reports.
            if (v.state == null || v.state.m_60795_()) continue;

            // 计算旋转后的相对偏移
            BlockPos offset = HologramManager.getRotatedOffset(v.x, v.y, v.z, sizeX, sizeZ, rot);
            BlockState oriented = v.state;

            // Maps the degree value to a Rotation constant, where 270 uses COUNTERCLOCKWISE_90. At
            // 0° the state is sent unchanged.
            if (rot == 90) {
                oriented = oriented.m_60717_(Rotation.CLOCKWISE_90);
            } else if (rot == 180) {
                oriented = oriented.m_60717_(Rotation.CLOCKWISE_180);
            } else if (rot == 270) {
                oriented = oriented.m_60717_(Rotation.COUNTERCLOCKWISE_90);
            }

            // The state travels as a String from BlockStateParser rather than as a state object.
            String stateStr = BlockStateParser.m_116769_(oriented);
            // The offsets are narrowed to short, so each coordinate is packed into 16 bits.
            packetList.add(new BuildPlacementPacket.VoxelData(
                (short) offset.m_123341_(), (short) offset.m_123342_(), (short) offset.m_123343_(), stateStr));
        }

        // 发起 C2S 的建造网络包
        BuildPlacementPacket packet = new BuildPlacementPacket(targetAnchor, packetList);
        ModNetwork.sendToServer(packet);

        // The status text is set just before onClose runs, so it only appears if the dialog is
        // shown again without a tab switch.
        statusMessage = I18n.m_118938_("architect.export.build_sent");
        statusColor = 0xFF52DE97;

        // 发送完成后退出窗口以供玩家及时看结果
        onClose.run();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // 处理活动投影列表滚轮
        if (currentTab == Tab.HOLOGRAM && hologramSubTab == HologramSubTab.ACTIVE_LIST) {
            // Each notch moves one 34-pixel row, clamped to 0..maxScroll, where maxScroll is 0
            // when the rows fit. For example, 6 projects give max(0, 204-140) = 64, so the second
            // downward notch stops at 64 instead of 68.
            int listH = dialogHeight - 118;
            int totalContentH = HologramManager.getActiveProjects().size() * 34;
            int maxScroll = Math.max(0, totalContentH - listH);
            if (delta > 0) {
                activeProjectsScrollOffset = Math.max(0, activeProjectsScrollOffset - 34);
            } else if (delta < 0) {
                activeProjectsScrollOffset = Math.min(maxScroll, activeProjectsScrollOffset + 34);
            }
            return true;
        }
        // 处理物料清单全局滚轮
        if (currentTab == Tab.MATERIALS) {
            // The same scheme for materials: 18-pixel steps within a 174-pixel box. For example,
            // 20 entries cap the offset at 360-174 = 186.
            int listH = dialogHeight - 84;
            int totalContentH = materialsList.size() * 18;
            int maxScroll = Math.max(0, totalContentH - listH);
            if (delta > 0) {
                materialScrollOffset = Math.max(0, materialScrollOffset - 18);
            } else if (delta < 0) {
                materialScrollOffset = Math.min(maxScroll, materialScrollOffset + 18);
            }
            return true;
        }
        // Scroll is consumed on every page, even where nothing scrolls.
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is GLFW's Escape key code; it closes the dialog before any text box sees it.
        if (keyCode == 256) {
            onClose.run();
            return true;
        }

        // Keys go only to the text box of the page and view now showing, and only while it is
        // focused. A box on a hidden page cannot take input.
        if (currentTab == Tab.HOLOGRAM && hologramSubTab == HologramSubTab.NEW && projNameBox != null && projNameBox.m_93696_()) {
            if (projNameBox.m_7933_(keyCode, scanCode, modifiers)) return true;
        }

        // 处理结构导出名输入框的键盘事件
        if (currentTab == Tab.NBT_EXPORT && nbtNameBox != null && nbtNameBox.m_93696_()) {
            if (nbtNameBox.m_7933_(keyCode, scanCode, modifiers)) return true;
        }

        // Returning false leaves unhandled keys to the caller.
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters follow the same routing as keyPressed, so each box only receives text
        // while its page is showing and it has focus.
        if (currentTab == Tab.HOLOGRAM && hologramSubTab == HologramSubTab.NEW && projNameBox != null && projNameBox.m_93696_()) {
            if (projNameBox.m_5534_(codePoint, modifiers)) return true;
        }

        // 处理结构导出名字符输入
        if (currentTab == Tab.NBT_EXPORT && nbtNameBox != null && nbtNameBox.m_93696_()) {
            if (nbtNameBox.m_5534_(codePoint, modifiers)) return true;
        }

        return false;
    }
}
