/*
 * Draws a small axis widget whose six world directions are rotated by the camera yaw and pitch,
 * and turns hovers and clicks on it into camera snap requests. updateProjection projects every
 * node onto the screen and sorts the shared node list by depth. render and mouseClicked call it
 * first, while renderDeferredTooltip reuses the screen positions left by the last projection.
 * findHoveredNode reads those stored positions, so setPosition and a projection must come before
 * any hit test.
 */
package com.example.blockfinder.architect.ui;

import com.example.blockfinder.architect.ArchitectTheme;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Gizmo de navegación 3D interactivo, dibujado sin texturas.
 * Dibuja los ejes con el algoritmo de rasterización de líneas Bresenham
 * y ordena los nodos según la profundidad (Painter's Algorithm) para dar profundidad visual.
 */
public class ViewCubeGizmo {

    /**
     * Side of the square widget in pixels; every drawing and hover offset is measured from its
     * centre at SIZE / 2.
     */
    public static final int SIZE = 36;
    /**
     * Projected length of a unit axis in pixels, so a node facing the screen sits 12.5 px from the
     * centre.
     */
    private static final float AXIS_RADIUS = 12.5F;

    /**
     * Top-left corner of the widget, set through setPosition.
     */
    private int x;
    private int y;

    // Interfaz para notificar cambios de cámara
    public interface CameraSnapCallback {
        void onSnapView(float yawDegrees, float pitchDegrees, boolean isIsometric, String viewName);
    }

    private static class AxisNode {
        final String label;
        final String viewKey;
        final Vector3f localDir;
        final float snapYaw;
        final float snapPitch;
        final int color;
        /**
         * Only positive nodes always get a line and a label; negative ones get them only while
         * hovered.
         */
        final boolean positive; // true = el eje positivo, false = el eje negativo (usualmente tenue)
        
        // Runtime projected coordinates
        float screenX;
        float screenY;
        float depthZ;

        AxisNode(String label, String viewKey, float x, float y, float z, float snapYaw, float snapPitch, int color, boolean positive) {
            this.label = label;
            this.viewKey = viewKey;
            this.localDir = new Vector3f(x, y, z);
            this.snapYaw = snapYaw;
            this.snapPitch = snapPitch;
            this.color = color;
            this.positive = positive;
        }
    }

    /**
     * Sorted by depth on each projection, so its order after construction is draw order, not
     * insertion order.
     */
    private final List<AxisNode> nodes = new ArrayList<>();
    /**
     * Scratch matrix and vector are overwritten on every projection instead of being allocated per
     * node.
     */
    private final Matrix4f rotMatrix = new Matrix4f();
    private final Vector3f tempVec = new Vector3f();

    public ViewCubeGizmo() {
        // Each node pairs a unit direction with the yaw and pitch sent to the callback when that
        // node is clicked.
        nodes.add(new AxisNode("X", "architect.gizmo.east", 1.0F, 0.0F, 0.0F, -90.0F, 0.0F, 0xFFEF4444, true)); // Red
        nodes.add(new AxisNode("W", "architect.gizmo.west", -1.0F, 0.0F, 0.0F, 90.0F, 0.0F, 0xFF992C2C, false)); // Dim red
        nodes.add(new AxisNode("Y", "architect.gizmo.top", 0.0F, 1.0F, 0.0F, -45.0F, 85.0F, 0xFF22C55E, true)); // Green
        nodes.add(new AxisNode("D", "architect.gizmo.bottom", 0.0F, -1.0F, 0.0F, -45.0F, -85.0F, 0xFF166534, false)); // Dim green
        nodes.add(new AxisNode("Z", "architect.gizmo.south", 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0xFF06B6D4, true)); // Cyan
        nodes.add(new AxisNode("N", "architect.gizmo.north", 0.0F, 0.0F, -1.0F, 180.0F, 0.0F, 0xFF155E75, false)); // Dim cyan
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() { return this.x; }
    public int getY() { return this.y; }
    public int getSize() { return SIZE; }

    /**
     * Uses a circle of radius 19 around the centre, slightly larger than the half-size of 18.
     */
    public boolean isHovered(double mouseX, double mouseY) {
        double centerX = this.x + (SIZE / 2.0);
        double centerY = this.y + (SIZE / 2.0);
        double dx = mouseX - centerX;
        double dy = mouseY - centerY;
        return (dx * dx + dy * dy) <= (19.0 * 19.0);
    }

    /**
     * Pitch is applied before yaw on an identity matrix, and the result turns each unit direction
     * into a screen offset. For example, at yaw 0 and pitch 0 with x = 0, the X node lands at 18 +
     * 12.5 = 30.5 and the Y node at screen y 18 - 12.5 = 5.5.
     */
    private void updateProjection(float yawDegrees, float pitchDegrees) {
        rotMatrix.identity();
        rotMatrix.rotate(Axis.f_252529_.m_252977_(pitchDegrees));
        rotMatrix.rotate(Axis.f_252436_.m_252977_(yawDegrees));

        float cx = this.x + SIZE / 2.0F;
        float cy = this.y + SIZE / 2.0F;

        for (AxisNode node : nodes) {
            tempVec.set(node.localDir);
            rotMatrix.transformDirection(tempVec);
            node.screenX = cx + tempVec.x * AXIS_RADIUS;
            // Screen y grows downward, so the rotated y is subtracted to keep the positive axis
            // pointing up.
            node.screenY = cy - tempVec.y * AXIS_RADIUS;
            // The rotated z is kept only for sorting; it does not change the 2D position.
            node.depthZ = tempVec.z;
        }

        // Ordenar nodos de atrás hacia adelante (Los Z menores primero)
        nodes.sort(Comparator.comparingDouble(n -> n.depthZ));
    }

    /**
     * Nodes are drawn back to front after sorting, so nearer dots, lines and labels cover farther
     * ones.
     */
    public void render(GuiGraphics guiGraphics, float yawDegrees, float pitchDegrees, int mouseX, int mouseY, Font font) {
        updateProjection(yawDegrees, pitchDegrees);
        boolean hovered = isHovered(mouseX, mouseY);

        int cx = this.x + SIZE / 2;
        int cy = this.y + SIZE / 2;

        // Dibujo de aro de fondo y borde del Gizmo
        int bgColor = hovered ? 0xE61C2230 : ArchitectTheme.CAPSULE_BG;
        int borderColor = hovered ? ArchitectTheme.ACCENT_CYAN : ArchitectTheme.PANEL_BORDER;

        // Two overlapping rectangles, one inset 2 px horizontally and one inset 2 px vertically,
        // leave the corners notched.
        guiGraphics.m_280509_(this.x + 2, this.y, this.x + SIZE - 2, this.y + SIZE, bgColor);
        guiGraphics.m_280509_(this.x, this.y + 2, this.x + SIZE, this.y + SIZE - 2, bgColor);
        guiGraphics.m_280637_(this.x + 1, this.y + 1, SIZE - 2, SIZE - 2, borderColor);

        // Buscar nodo bajo el cursor ANTES de dibujar
        AxisNode hoveredNode = findHoveredNode(mouseX, mouseY);

        for (AxisNode node : nodes) {
            // Math.round maps 30.5 to 31, so the line end and the dot share the same integer
            // pixel.
            int px = Math.round(node.screenX);
            int py = Math.round(node.screenY);

            boolean drawLine = node.positive || (node == hoveredNode);
            if (drawLine) {
                drawBresenhamLine(guiGraphics, cx, cy, px, py, node.color);
            }

            boolean isNodeHover = (node == hoveredNode);
            // The dot spans 2 * halfDot + 1 pixels per side: 9 when hovered, 7 for a positive
            // axis, 5 for a negative one.
            int halfDot = isNodeHover ? 4 : (node.positive ? 3 : 2);
            int renderedColor = isNodeHover ? 0xFFFFFFFF : node.color;
            
            guiGraphics.m_280509_(px - halfDot, py - halfDot, px + halfDot + 1, py + halfDot + 1, renderedColor);

            if (node.positive || isNodeHover) {
                // Escalar y dibujar las etiquetas pequeñas usando PoseStack
                guiGraphics.m_280168_().m_85836_();
                float textScale = 0.62F;
                // The label width is scaled and truncated before centring; a 6 px label at 0.62
                // gives 3, so the text starts 1.5 px left of the dot.
                int scaledWidth = (int)(font.m_92895_(node.label) * textScale);
                
                guiGraphics.m_280168_().m_252880_(px - (scaledWidth / 2.0F) + 0.5F, py - 2.3F, 0.0F);
                guiGraphics.m_280168_().m_85841_(textScale, textScale, 1.0F);
                guiGraphics.m_280056_(font, node.label, 0, 0, isNodeHover ? 0xFF101218 : 0xFFFFFFFF, false);
                
                guiGraphics.m_280168_().m_85849_();
            }
        }

        // Pivote central
        guiGraphics.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, hovered && hoveredNode == null ? ArchitectTheme.ACCENT_CYAN : 0xFF94A3B8);
    }

    /**
     * Renderiza la info tooltip de forma diferida sobre el top de todos los componentes
     */
    public boolean renderDeferredTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, Font font) {
        // Returns false when the cursor is outside the circle, so the caller can skip this
        // tooltip.
        if (!isHovered(mouseX, mouseY)) {
            return false;
        }
        // Uses node positions from the preceding render rather than projecting again.
        AxisNode hoveredNode = findHoveredNode(mouseX, mouseY);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("§b" + I18n.m_118938_("architect.gizmo.title")));
        if (hoveredNode != null) {
            lines.add(Component.m_237113_("§e" + I18n.m_118938_("architect.gizmo.snap_to", I18n.m_118938_(hoveredNode.viewKey))));
        } else {
            lines.add(Component.m_237113_("§e" + I18n.m_118938_("architect.gizmo.reset_iso")));
        }
        lines.add(Component.m_237113_("§7" + I18n.m_118938_("architect.gizmo.hint")));
        guiGraphics.m_280666_(font, lines, mouseX, mouseY);
        return true;
    }

    /**
     * Maneja clics de mouse
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button, float yawDegrees, float pitchDegrees, CameraSnapCallback callback) {
        // A null callback is treated the same as a miss, and the click is reported as unhandled.
        if (!isHovered(mouseX, mouseY) || callback == null) {
            return false;
        }

        // Projects again with the current angles, so the hit test matches what is on screen.
        updateProjection(yawDegrees, pitchDegrees);
        if (button == 1) { // Clic derecho: Reiniciar Isométrico
            callback.onSnapView(-45F, 30F, true, I18n.m_118938_("architect.gizmo.iso"));
            return true;
        }

        // A left click always consumes the event once inside the circle, snapping either to the
        // hit node or back to the isometric view.
        if (button == 0) { // Clic izquierdo: saltar a vistas
            AxisNode hit = findHoveredNode(mouseX, mouseY);
            if (hit != null) {
                callback.onSnapView(hit.snapYaw, hit.snapPitch, false, I18n.m_118938_(hit.viewKey));
            } else {
                // Si clicó en el fondo pero dentro del radio del gizmo, volver al isométrico limpio
                callback.onSnapView(-45F, 30F, true, I18n.m_118938_("architect.gizmo.iso"));
            }
            return true;
        }
        // Any other button is not handled.
        return false;
    }

    /**
     * Returns the node closest to the cursor whose squared distance is at most 28, or null when
     * none is that close.
     */
    private AxisNode findHoveredNode(double mouseX, double mouseY) {
        AxisNode best = null;
        double bestDistSq = 28.0; // Radio generoso de clics/hover (~5.3 px de radio)

        // Iterar inverso (los dibujados al final -> arriba -> visualmente prioritarios)
        for (int i = nodes.size() - 1; i >= 0; i--) {
            AxisNode n = nodes.get(i);
            double dx = mouseX - n.screenX;
            double dy = mouseY - n.screenY;
            double dSq = dx * dx + dy * dy;
            if (dSq <= bestDistSq) {
                bestDistSq = dSq;
                best = n;
            }
        }
        return best;
    }

    /**
     * Algoritmo clásico de dibujo de líneas enteras Bresenham
     */
    private static void drawBresenhamLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Steps one pixel per iteration along the major axis, and err tracks the drift from the
        // ideal line. From (18,18) to (31,18), dy is 0 and e2 stays above -dy, so x advances 13
        // times and 14 pixels are filled.
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;

        while (true) {
            g.m_280509_(x0, y0, x0 + 1, y0 + 1, color);
            // The end point is always plotted before the loop exits, including when both ends are
            // the same pixel.
            if (x0 == x1 && y0 == y1) {
                break;
            }
            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y0 += sy;
            }
        }
    }
}
