package com.example.blockfinder.architect.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Stair / slab / full-block lookup with memoization.
 * <p>
 * Each cache is keyed on the {@code Block} itself and maps to the
 * stair/slab/full-form variant once computed. {@link #clearCache()}
 * drops all cached results.
 */
public final class BlockVariantResolver {

    /**
     * Values are Optional because ConcurrentHashMap cannot hold null, so wrapping lets a "no
     * variant" result be cached too and not recomputed on every call.
     */
    private static final Map<Block, Optional<Block>> STAIR_CACHE              = new ConcurrentHashMap<>();
    private static final Map<Block, Optional<Block>> SLAB_CACHE               = new ConcurrentHashMap<>();
    private static final Map<Block, Optional<Block>> FULL_FOR_SLAB_CACHE      = new ConcurrentHashMap<>();
    private static final Map<Block, Optional<Block>> FULL_FOR_ANY_CACHE       = new ConcurrentHashMap<>();

    private BlockVariantResolver() {}

    /** Drop all cached lookups. */
    public static void clearCache() {
        STAIR_CACHE.clear();
        SLAB_CACHE.clear();
        FULL_FOR_SLAB_CACHE.clear();
        FULL_FOR_ANY_CACHE.clear();
    }

    /** Return the stair form of {@code block}, or {@code null}. Cached. */
    public static Block findStair(Block block) {
        if (block == null || block == Blocks.f_50016_) return null;
        // Blocks.f_50016_ and null are rejected before the cache, so they are never stored as
        // keys.
        return STAIR_CACHE.computeIfAbsent(block, BlockVariantResolver::resolveStairUncached)
                          .orElse(null);
    }

    /** Return the slab form of {@code block}, or {@code null}. Cached. */
    public static Block findSlab(Block block) {
        if (block == null || block == Blocks.f_50016_) return null;
        return SLAB_CACHE.computeIfAbsent(block, BlockVariantResolver::resolveSlabUncached)
                         .orElse(null);
    }

    /** Given a slab, return the full block it implies. Cached. */
    public static Block findFullBlockForSlab(Block slabBlock) {
        if (slabBlock == null || slabBlock == Blocks.f_50016_) return null;
        return FULL_FOR_SLAB_CACHE.computeIfAbsent(slabBlock, BlockVariantResolver::resolveFullForSlabUncached)
                                  .orElse(null);
    }

    /** Generic full-block resolver: given any block (slab, stair, or
     *  otherwise), return its full form, or the block itself if none is found. Cached. */
    public static Block findFullBlock(Block block) {
        // Unlike the other finders, this returns the input itself for null and Blocks.f_50016_. If
        // a slab or stair has no full form, orElse hands the slab or stair back unchanged.
        if (block == null || block == Blocks.f_50016_) return block;
        return FULL_FOR_ANY_CACHE.computeIfAbsent(block, BlockVariantResolver::resolveFullForAnyUncached)
                                 .orElse(block);
    }

    // ── Type predicates ─────────────────────────────────────────
    // Both the Java class hierarchy and the presence of the relevant
    // BlockState properties are tested, so blocks that don't extend
    // the vanilla classes but expose the same state properties are
    // still detected.

    public static boolean isStairBlock(Block block) {
        if (block == null) return false;
        if (block instanceof StairBlock) return true;
        // All three properties must be present. Any one alone does not make a stair.
        BlockState def = block.m_49966_();
        return def.m_61138_(BlockStateProperties.f_61374_)
            && def.m_61138_(BlockStateProperties.f_61402_)
            && def.m_61138_(BlockStateProperties.f_61398_);
    }

    public static boolean isSlabBlock(Block block) {
        if (block == null) return false;
        if (block instanceof SlabBlock) return true;
        // Slabs that don't extend SlabBlock are recognised by the slab type property.
        return block.m_49966_().m_61138_(BlockStateProperties.f_61397_);
    }

    // ── Uncached resolvers ──────────────────────────────────────

    private static Optional<Block> resolveStairUncached(Block block) {
        // A stair maps to itself. Otherwise the lookup stays in the block's own namespace, and the
        // first stem whose "_stairs" entry is a real stair wins. For example, "stone_bricks" gives
        // stems ["stone_brick", "stone_bricks"], so "stone_brick_stairs" is tried first.
        if (isStairBlock(block)) return Optional.of(block);
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(block);
        if (key == null) return Optional.empty();
        String ns   = key.m_135827_();
        String path = key.m_135815_();

        for (String stem : extractStems(path)) {
            Block found = lookupRegistered(ns, stem + "_stairs");
            if (found != null && isStairBlock(found)) return Optional.of(found);
        }
        return Optional.empty();
    }

    private static Optional<Block> resolveSlabUncached(Block block) {
        // Same search as for stairs, with "_slab" appended. "oak_planks" tries "oak_slab", then
        // "oak_planks_slab".
        if (isSlabBlock(block)) return Optional.of(block);
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(block);
        if (key == null) return Optional.empty();
        String ns   = key.m_135827_();
        String path = key.m_135815_();

        for (String stem : extractStems(path)) {
            Block found = lookupRegistered(ns, stem + "_slab");
            if (found != null && isSlabBlock(found)) return Optional.of(found);
        }
        return Optional.empty();
    }

    private static Optional<Block> resolveFullForSlabUncached(Block slabBlock) {
        if (!isSlabBlock(slabBlock)) return Optional.empty();
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(slabBlock);
        if (key == null) return Optional.empty();
        String ns   = key.m_135827_();
        String path = key.m_135815_();
        // The length check keeps the stem non-empty: a path of just "_slab" is rejected. The slab
        // must also be named with "_slab". A block recognised only by its slab property but named
        // otherwise resolves to nothing.
        if (!path.endsWith("_slab") || path.length() <= 5) return Optional.empty();
        String stem = path.substring(0, path.length() - 5);
        return resolveFullBlockFromStem(ns, stem);
    }

    private static Optional<Block> resolveFullForAnyUncached(Block block) {
        // Slab is checked before stair, so a block matching both predicates is resolved as a slab.
        if (isSlabBlock(block)) return resolveFullForSlabUncached(block);
        if (isStairBlock(block)) {
            ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(block);
            if (key == null) return Optional.empty();
            String path = key.m_135815_();
            if (!path.endsWith("_stairs") || path.length() <= 7) return Optional.empty();
            return resolveFullBlockFromStem(key.m_135827_(),
                path.substring(0, path.length() - 7));
        }
        // Anything that is neither a slab nor a stair is already its own full form.
        return Optional.of(block);
    }

    /**
     * Try to find a registered full block matching one of a handful of
     * common naming conventions. Returns the first one that is neither
     * a slab nor a stair.
     */
    private static Optional<Block> resolveFullBlockFromStem(String ns, String stem) {
        // Order decides ties, and the first registered non-slab, non-stair match wins. "oak" tries
        // "oak_planks", "oaks", "oak_block", then "oak". "stone_brick" finds "stone_bricks"
        // through the stem + "s" candidate.
        for (String candidatePath : new String[] { stem + "_planks", stem + "s", stem + "_block", stem }) {
            Block found = lookupRegistered(ns, candidatePath);
            if (found != null && !isSlabBlock(found) && !isStairBlock(found))
                return Optional.of(found);
        }
        return Optional.empty();
    }

    /**
     * Pull common material stems out of a path. Known suffixes are
     * stripped first; plural "_bricks" / "_tiles" lose only their
     * trailing "s" (e.g. "stone_bricks" gives "stone_brick"). The raw
     * path is always added last.
     */
    private static List<String> extractStems(String path) {
        List<String> stems = new ArrayList<>(4);
        if (path.endsWith("_slab")   && path.length() > 5) stems.add(path.substring(0, path.length() - 5));
        if (path.endsWith("_stairs") && path.length() > 7) stems.add(path.substring(0, path.length() - 7));
        if (path.endsWith("_planks") && path.length() > 7) stems.add(path.substring(0, path.length() - 7));
        if (path.endsWith("_block")  && path.length() > 6) stems.add(path.substring(0, path.length() - 6));
        // Here only the trailing "s" is dropped ("mud_bricks" gives "mud_brick"), so stair and
        // slab names built on the singular form can be found.
        if (path.endsWith("_bricks") && path.length() > 7) stems.add(path.substring(0, path.length() - 1));
        else if (path.equals("bricks"))                    stems.add("brick");
        if (path.endsWith("_tiles")  && path.length() > 6) stems.add(path.substring(0, path.length() - 1));
        // Final fallback: the raw registry path itself.
        stems.add(path);
        return stems;
    }

    private static Block lookupRegistered(String namespace, String path) {
        ResourceLocation rl = ResourceLocation.m_135820_(namespace + ":" + path);
        if (rl == null) return null;
        Optional<Block> opt = BuiltInRegistries.f_256975_.m_6612_(rl);
        // Blocks.f_50016_ counts as not found, in line with the public finders rejecting it as
        // input.
        if (opt.isEmpty() || opt.get() == Blocks.f_50016_) return null;
        return opt.get();
    }
}
