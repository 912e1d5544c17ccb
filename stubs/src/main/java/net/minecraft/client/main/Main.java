// Stand-in for the game's launcher (not the game's code): creates the stand-in game (GUI 640x360
// unless --gui WxH, a flat grass world, a player at 0 0 0), loads the mod named in mods.toml as
// Forge would, then plays the host with one command a line from standard input, printing each
// frame's texts and the chat and action-bar messages the player receives.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class Main {
    /** The mod is loaded once per process, as Forge does; its overlays are kept for every frame. */
    private static final RegisterGuiOverlaysEvent OVERLAYS = new RegisterGuiOverlaysEvent();
    private static boolean modLoaded;

    private final Minecraft mc;
    private double mouseX, mouseY;
    private Screen lastScreen;

    /** Plays the host for this game, whose world gets a flat grass floor under y 0. */
    public Main(Minecraft mc) {
        this.mc = mc;
        Block grass = BuiltInRegistries.f_256975_.m_6612_(new ResourceLocation("minecraft", "grass_block")).orElseThrow();
        for (int x = -32; x < 32; x++) for (int z = -32; z < 32; z++) mc.world.put(new BlockPos(x, -1, z), grass.m_49966_());
    }

    /**
     * Reads one command a line from standard input, where the game's launcher opens a window and
     * runs its loop; without --gameDir a new temporary folder is used, where the game uses the
     * working directory.
     */
    public static void main(String[] args) throws Exception {
        File gameDir = null;
        String[] wh = {"640", "360"};
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gui")) wh = args[i + 1].split("x");
            else if (args[i].equals("--gameDir")) gameDir = new File(args[i + 1]);
        }
        if (gameDir == null) gameDir = Files.createTempDirectory("standin-game").toFile();
        Minecraft mc = new Minecraft(gameDir);
        mc.guiWidth = Integer.parseInt(wh[0]);
        mc.guiHeight = Integer.parseInt(wh[1]);
        Main host = new Main(mc);
        host.loadMod();
        System.out.println("game: " + mc.guiWidth + "x" + mc.guiHeight + " GUI, game dir " + gameDir);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                host.run(line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            host.report();
        }
    }

    /** Constructs the @Mod class for the mod id in META-INF/mods.toml, then fires the loading events. */
    public void loadMod() throws Exception {
        // The @Mod class is found by loading every top-level class under the folder holding
        // META-INF and reading the annotation, where Forge scans class files without loading them.
        if (modLoaded) return;
        modLoaded = true;
        String modId;
        try (InputStream toml = Main.class.getResourceAsStream("/META-INF/mods.toml")) {
            Matcher m = Pattern.compile("modId=\"([a-z0-9_]+)\"").matcher(new String(toml.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) throw new IllegalStateException("no modId in mods.toml");
            modId = m.group(1);
        }
        URL url = Main.class.getResource("/META-INF/mods.toml");
        Path root = Paths.get(url.toURI()).getParent().getParent();
        Class<?> modClass = null;
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class") && !f.toString().contains("$"))::iterator) {
                String name = root.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                Class<?> c = Class.forName(name, false, Main.class.getClassLoader());
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) modClass = c;
            }
        }
        if (modClass == null) throw new IllegalStateException("no @Mod(\"" + modId + "\") class");
        modClass.getConstructor().newInstance();
        var modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.post(new FMLCommonSetupEvent());
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        modBus.post(keys);
        modBus.post(OVERLAYS);
        System.out.println("loaded mod " + modId + " (" + modClass.getName() + "), " + keys.registered.size() + " key mappings");
    }

    /** Runs one command line. */
    public void run(String line) {
        String cmd = line.split("\\s+", 2)[0];
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        Screen screen = mc.f_91080_;
        switch (cmd) {
            case "key" -> {
                int code = Integer.parseInt(a[0]);
                int mods = (Screen.shiftHeld ? 1 : 0) | (Screen.controlHeld ? 2 : 0) | (Screen.altHeld ? 4 : 0);
                // As in the game, a key the open screen takes is not posted to the mods.
                if (screen != null && screen.m_7933_(code, 0, mods)) return;
                // The press and release are posted back to back with no repeats; the game posts
                // one event for each key action as it happens.
                MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 1));
                MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 0));
            }
            case "type" -> { if (screen != null) for (char c : rest.toCharArray()) screen.m_5534_(c, 0); }
            case "move" -> moveTo(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
            case "click" -> {
                int button = a.length > 2 ? Integer.parseInt(a[2]) : 0;
                moveTo(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
                if (screen == null) {
                    // Only the Pre event of the press is posted; the game posts Pre and Post for
                    // the press and again for the release.
                    MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, 1));
                    return;
                }
                screen.m_6375_(mouseX, mouseY, button);
                if (mc.f_91080_ == screen) screen.m_6348_(mouseX, mouseY, button);
            }
            case "drag" -> {
                int button = a.length > 4 ? Integer.parseInt(a[4]) : 0;
                double x2 = Double.parseDouble(a[2]), y2 = Double.parseDouble(a[3]);
                moveTo(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
                if (screen == null) return;
                screen.m_6375_(mouseX, mouseY, button);
                double x0 = mouseX, y0 = mouseY;
                // The drag is eight equal steps, each drawing a frame, where the game follows
                // every mouse move; from 0 to 80 each step is 10, passed as dragX.
                for (int i = 1; i <= 8; i++) {
                    double px = mouseX, py = mouseY;
                    moveTo(x0 + (x2 - x0) * i / 8, y0 + (y2 - y0) * i / 8);
                    screen.m_7979_(mouseX, mouseY, button, mouseX - px, mouseY - py);
                }
                screen.m_6348_(mouseX, mouseY, button);
            }
            case "scroll" -> {
                moveTo(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
                if (screen != null) screen.m_6050_(mouseX, mouseY, Double.parseDouble(a[2]));
            }
            case "shift" -> Screen.shiftHeld = a[0].equals("on");
            case "ctrl" -> Screen.controlHeld = a[0].equals("on");
            case "alt" -> Screen.altHeld = a[0].equals("on");
            case "tick" -> {
                for (int i = 0, n = a.length > 0 ? Integer.parseInt(a[0]) : 1; i < n; i++) {
                    mc.gameTime[0]++;
                    // The screen ticks before START here; the game posts START first and ticks the
                    // open screen after it.
                    if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
                }
            }
            case "frame" -> {
                for (GuiGraphics.Text t : render().texts) System.out.println("  " + t.x() + "," + t.y() + "  " + t.text());
            }
            case "setblock" -> {
                BlockState s = parseState(a[3]);
                if (s == null) throw new IllegalArgumentException("unknown block state " + a[3]);
                mc.serverLevel.m_7731_(pos(a, 0), s, 3);
            }
            case "block" -> System.out.println("  " + mc.f_91073_.m_8055_(pos(a, 0)));
            case "player" -> {
                mc.f_91074_.x = Double.parseDouble(a[0]);
                mc.f_91074_.y = Double.parseDouble(a[1]);
                mc.f_91074_.z = Double.parseDouble(a[2]);
                mc.f_91074_.facing = Direction.valueOf(a[3].toUpperCase());
                if (a.length > 4) mc.f_91074_.creative = a[4].equals("creative");
            }
            case "look" -> mc.f_91077_ = new BlockHitResult(pos(a, 0), Direction.valueOf(a[3].toUpperCase()), false);
            case "give" -> {
                Block b = BuiltInRegistries.f_256975_.m_6612_(ResourceLocation.m_135820_(a[0])).orElseThrow();
                Inventory inv = mc.f_91074_.m_150109_();
                int slot = inv.f_35974_.indexOf(ItemStack.f_41583_);
                inv.f_35974_.set(slot, new ItemStack(b, Integer.parseInt(a[1])));
            }
            case "inventory" -> {
                Inventory inv = mc.f_91074_.m_150109_();
                System.out.println("  selected " + inv.f_35977_ + ": " + inv.m_36056_());
                for (int i = 0; i < inv.f_35974_.size(); i++) if (!inv.f_35974_.get(i).m_41619_()) System.out.println("  slot " + i + ": " + inv.f_35974_.get(i));
            }
            case "server" -> mc.m_91403_().m_104910_().serverModded = a[0].equals("modded");
            default -> System.out.println("unknown command " + cmd);
        }
    }

    private BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    /** The mouse moves, and a frame is drawn there, as the game draws every frame. */
    private void moveTo(double x, double y) {
        mouseX = x;
        mouseY = y;
        render();
    }

    /** One frame: the world (holograms), the HUD overlays, then the open screen. */
    public GuiGraphics render() {
        GuiGraphics g = new GuiGraphics();
        Vec3 eye = new Vec3(mc.f_91074_.x, mc.f_91074_.y + 1.62, mc.f_91074_.z);
        // Only this stage is posted, with an identity pose and partial tick 0; the game posts
        // every stage each frame with the camera's pose.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), new Camera(eye), 0f));
        // Overlays get null where the game passes its ForgeGui.
        OVERLAYS.overlays.values().forEach(o -> o.render(null, g, 0f, mc.guiWidth, mc.guiHeight));
        if (mc.f_91080_ != null) mc.f_91080_.m_88315_(g, (int) mouseX, (int) mouseY, 0f);
        return g;
    }

    /** Prints what changed: the screen, and the messages the player got. */
    private void report() {
        if (mc.f_91080_ != lastScreen) {
            lastScreen = mc.f_91080_;
            System.out.println("screen: " + (lastScreen == null ? "none (in game)" : lastScreen.getClass().getSimpleName()));
        }
        mc.f_91074_.chat.forEach(m -> System.out.println("chat: " + m));
        mc.f_91074_.actionBar.forEach(m -> System.out.println("action bar: " + m));
        mc.f_91074_.chat.clear();
        mc.f_91074_.actionBar.clear();
    }

    /** The host's /setblock syntax: "namespace:path[name=value,...]". */
    private static BlockState parseState(String text) {
        // Only an id with optional properties is read; the game's parser also takes block tags and
        // NBT in braces.
        Matcher m = Pattern.compile("([a-z0-9_.:-]+)(?:\\[(.*)])?").matcher(text);
        if (!m.matches()) return null;
        Optional<Block> block = BuiltInRegistries.f_256975_.m_6612_(ResourceLocation.m_135820_(m.group(1)));
        if (block.isEmpty()) return null;
        BlockState s = block.get().m_49966_();
        if (m.group(2) != null && !m.group(2).isBlank()) {
            for (String kv : m.group(2).split(",")) {
                String[] p = kv.split("=", 2);
                s = with(s, p[0].trim(), p[1].trim());
                if (s == null) return null;
            }
        }
        return s;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState with(BlockState s, String name, String value) {
        for (Property p : s.m_61148_().keySet()) {
            if (p.m_61708_().equals(name)) {
                Optional v = p.m_6215_(value);
                return v.isPresent() ? s.m_61124_(p, (Comparable) v.get()) : null;
            }
        }
        return null;
    }
}
