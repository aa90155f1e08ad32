// Stand-in for the host (Minecraft), written from the mod's calls: a world of blocks over a flat generated terrain.
// Block states are kept in a map (positions never set answer the generator's layer), block entities per position,
// and entities in a list; tick() advances the game time, the ticking block entities and the entities.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelAccessor {
    private static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    /** Horizontal limit of the world, in blocks, as the host's world border. */
    private static final int WORLD_RADIUS = 30_000_000;
    private static final int MIN_Y = -64, HEIGHT = 384;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final ChunkGenerator generator = new ChunkGenerator();
    private final DamageSources damageSources;
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    /** Per column (x, 0, z packed), the highest y ever set. */
    private final Long2IntOpenHashMap columnTop = new Long2IntOpenHashMap();
    private final Long2ObjectLinkedOpenHashMap<BlockEntity> blockEntities = new Long2ObjectLinkedOpenHashMap<>();
    /** Positions set since the last sendBlocksTo; null until a client copy is fed. */
    private LongOpenHashSet changed;
    protected final List<Entity> entities = new ArrayList<>();
    private long gameTime;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.damageSources = new DamageSources();
        columnTop.defaultReturnValue(Integer.MIN_VALUE);
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public DamageSources damageSources() { return damageSources; }

    /** The server running this level; null on the client. */
    public MinecraftServer getServer() { return null; }

    public long getGameTime() { return gameTime; }

    protected ChunkGenerator generator() { return generator; }

    // ---- bounds and chunks (everything inside the world is loaded) ----

    @Override
    public int getMinBuildHeight() { return MIN_Y; }

    public int getMaxBuildHeight() { return MIN_Y + HEIGHT; }

    public boolean isOutsideBuildHeight(int y) { return y < MIN_Y || y >= MIN_Y + HEIGHT; }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        int r = WORLD_RADIUS >> 4;
        return chunkX >= -r && chunkX < r && chunkZ >= -r && chunkZ < r;
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }

    @Override
    public int getSeaLevel() { return generator.getSeaLevel(); }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(columnTop.get(BlockPos.asLong(x, 0, z)), generator.getTopY());
        for (int y = Math.min(top, getMaxBuildHeight() - 1); y >= MIN_Y; y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return MIN_Y;
    }

    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        BlockState st = blocks.get(pos.asLong());
        return st != null ? st : generator.stateAt(pos.getY());
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Stores the state, then, as the host does: the old state's onRemove (which drops a block entity the new block
     * does not keep), the new block entity from EntityBlock.newBlockEntity, the new state's onPlace, and the
     * neighbours' updateShape (unless UPDATE_KNOWN_SHAPE).
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos.getY()) || !isLoaded(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long key = pos.asLong();
        blocks.put(key, state);
        if (changed != null) changed.add(key);
        long col = BlockPos.asLong(pos.getX(), 0, pos.getZ());
        if (pos.getY() > columnTop.get(col)) columnTop.put(col, pos.getY());
        boolean moved = (flags & 64) != 0;
        if (!isClientSide) old.onRemove(this, pos, state, moved);
        else if (old.hasBlockEntity() && !old.is(state.getBlock())) removeBlockEntity(pos);
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = blockEntities.get(key);
            if (be != null && be.getType().isValid(state)) {
                be.setBlockState(state);
            } else {
                BlockEntity nbe = eb.newBlockEntity(pos, state);
                if (nbe != null) setBlockEntity(nbe);
                else removeBlockEntity(pos);
            }
        }
        if (!isClientSide) state.onPlace(this, pos, old, moved);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            for (Direction d : Direction.values()) {
                BlockPos np = pos.relative(d);
                BlockState ns = getBlockState(np);
                BlockState updated = ns.updateShape(d.getOpposite(), state, this, np, pos);
                if (updated == ns) continue;
                if (updated.isAir() && !ns.isAir()) {
                    destroyBlock(np, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, recursionLeft - 1);
                } else {
                    setBlock(np, updated, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft - 1);
                }
            }
        }
        return true;
    }

    /** Tells the six neighbours of pos that the block there changed (their neighborChanged hook). */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction d : Direction.values()) {
            BlockPos np = pos.relative(d);
            getBlockState(np).handleNeighborChanged(this, np, block, pos, false);
        }
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /** Replaces the block by air, dropping its item when asked (and the block has loot). */
    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, 512); }

    private boolean destroyBlock(BlockPos pos, boolean drop, int recursionLeft) {
        BlockState st = getBlockState(pos);
        if (st.isAir()) return false;
        if (drop && !isClientSide && st.getBlock().hasLoot()) {
            ItemStack stack = new ItemStack(st.getBlock().asItem());
            if (!stack.isEmpty()) Containers.dropItemStack(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
    }

    /**
     * What the host's chunk and block-update packets give a client's copy of this level: every block set and the
     * game time on the first call, then the blocks set since the last call. The copy stores them without the
     * server's hooks (no onPlace, no neighbour updates) and makes its own block entities.
     */
    public void sendBlocksTo(Level client) {
        if (changed == null) {
            changed = new LongOpenHashSet(blocks.keySet());
            client.gameTime = gameTime;
        }
        for (long k : changed) client.setBlock(BlockPos.of(k), blocks.get(k), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        changed.clear();
    }

    // ---- block entities ----

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }

    public void setBlockEntity(BlockEntity be) {
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(be.getBlockPos().asLong(), be);
        if (old != null && old != be) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.asLong());
        if (be != null) be.setRemoved();
    }

    // ---- entities ----

    /** Adds the entity unless one with the same UUID is already here. */
    public boolean addFreshEntity(Entity e) {
        for (Entity o : entities) if (!o.isRemoved() && o.getUUID().equals(e.getUUID())) return false;
        entities.add(e);
        return true;
    }

    /** The players in this level. */
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !e.isRemoved()) out.add(p);
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e)))
                out.add(type.cast(e));
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    /** True when no block's collision box crosses the box. */
    public boolean noCollision(Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    VoxelShape s = getBlockState(p).getCollisionShape(this, p);
                    for (AABB b : s.toAabbs()) if (b.move(x, y, z).intersects(box)) return false;
                }
        return true;
    }

    // ---- effects: sounds and particles are for players' eyes and ears only ----

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {}

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    /**
     * An explosion of the given radius: with TNT interaction it removes the breakable blocks (not fluids) of the
     * sphere whose blast resistance is below 1200 (obsidian and harder stay); with NONE it leaves the blocks.
     */
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        if (interaction != ExplosionInteraction.TNT || isClientSide) return;
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(x, y, z);
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-r, -r, -r), c.offset(r, r, r))) {
            double dx = p.getX() + 0.5 - x, dy = p.getY() + 0.5 - y, dz = p.getZ() + 0.5 - z;
            if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
            BlockState st = getBlockState(p);
            if (st.isAir() || !st.getFluidState().isEmpty() || st.getDestroySpeed(this, p) < 0
                    || st.getBlock().getExplosionResistance() >= 1200) continue;
            setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    public enum ExplosionInteraction { NONE, TNT }

    // ---- ticking ----

    /** One game tick: the game time, then the entities, then the block entities that have a ticker. */
    public void tick() {
        gameTime++;
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.isRemoved()) e.tick();
        }
        entities.removeIf(Entity::isRemoved);
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved()) continue;
            BlockState st = getBlockState(be.getBlockPos());
            if (be.getType().isValid(st)) tickBlockEntity(be, st);
        }
    }

    private <T extends BlockEntity> void tickBlockEntity(T be, BlockState st) {
        @SuppressWarnings("unchecked")
        BlockEntityTicker<T> ticker = (BlockEntityTicker<T>) st.getTicker(this, be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), st, be);
    }
}
