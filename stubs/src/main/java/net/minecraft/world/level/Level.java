// Stand-in for Minecraft (host, not rebuilt): a world side. It holds its entities in a list and
// finds them by id, UUID and box, and its blocks in a map over a flat ground (stone below y 63,
// grass at 63, so one stands at y 64). Sounds played are only counted.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements LevelAccessor {
	/** OVERWORLD */
	public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("overworld"));
	public static final int GROUND_Y = 63;
	public final boolean f_46443_;
	/** random */
	public final RandomSource f_46441_ = RandomSource.m_216327_();
	protected final List<Entity> entities = new ArrayList<>();
	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	private final DamageSources damageSources = new DamageSources();
	protected long gameTime;
	public final List<String> soundsPlayed = new ArrayList<>();

	protected Level(boolean clientSide) {
		f_46443_ = clientSide;
	}

	public boolean m_5776_() {
		return f_46443_;
	}

	public ResourceKey<Level> m_46472_() {
		return f_46428_;
	}

	/** getGameTime */
	public long m_46467_() {
		return gameTime;
	}

	public DamageSources m_269111_() {
		return damageSources;
	}

	// ---- blocks

	@Override
	public BlockState m_8055_(BlockPos pos) {
		BlockState s = blocks.get(pos);
		if (s != null)
			return s;
		int y = pos.m_123342_();
		return (y < GROUND_Y ? Blocks.f_50069_ : y == GROUND_Y ? Blocks.f_50440_ : Blocks.f_50016_).m_49966_();
	}

	/** setBlock: the old block hears it is removed, the new one that it is placed, the neighbours update their shape */
	@Override
	public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
		BlockState old = m_8055_(pos);
		blocks.put(pos, state);
		if (!old.equals(state)) {
			old.m_60734_().m_6810_(old, this, pos, state, false);
			state.m_60734_().m_6807_(state, this, pos, old, false);
			for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
				BlockPos n = pos.m_121945_(d);
				BlockState ns = m_8055_(n);
				BlockState updated = ns.m_60734_().m_7417_(ns, d.m_122424_(), state, this, n, pos);
				if (!updated.equals(ns))
					blocks.put(n, updated);
				ns.m_60734_().m_6861_(ns, this, n, state.m_60734_(), pos, false);
			}
		}
		return true;
	}

	/** sendBlockUpdated: the client redraws; nothing to do here */
	public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
	}

	/** setBlockAndUpdate */
	public boolean m_46597_(BlockPos pos, BlockState state) {
		return m_7731_(pos, state, 3);
	}

	public boolean isSolid(BlockPos pos) {
		return !m_8055_(pos).m_60795_();
	}

	/** The top of the highest solid block at or below y, where one would stand. */
	public double groundBelow(double x, double y, double z) {
		BlockPos p = BlockPos.m_274561_(x, y, z);
		for (int yy = p.m_123342_(); yy > p.m_123342_() - 64; yy--)
			if (isSolid(new BlockPos(p.m_123341_(), yy, p.m_123343_())))
				return yy + 1;
		return Double.NEGATIVE_INFINITY;
	}

	/** getHeight: the y above the highest solid block */
	public int m_6924_(Heightmap.Types type, int x, int z) {
		int top = GROUND_Y + 1;
		for (BlockPos p : blocks.keySet())
			if (p.m_123341_() == x && p.m_123343_() == z && p.m_123342_() >= top && isSolid(p))
				top = p.m_123342_() + 1;
		return top;
	}

	/** getHeightmapPos */
	public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
		return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
	}

	/** clip: the first solid block on the ray, or a miss at its end */
	public net.minecraft.world.phys.BlockHitResult m_45547_(ClipContext context) {
		Vec3 from = context.m_45702_(), to = context.m_45693_();
		double len = from.m_82554_(to);
		BlockPos last = null;
		for (double d = 0; d <= len; d += 0.05) {
			Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_(len == 0 ? 0 : d / len));
			BlockPos pos = BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
			if (pos.equals(last))
				continue;
			if (isSolid(pos)) {
				net.minecraft.core.Direction face = last == null ? net.minecraft.core.Direction.UP : faceBetween(pos, last);
				return new net.minecraft.world.phys.BlockHitResult(p, face, pos, false);
			}
			last = pos;
		}
		return net.minecraft.world.phys.BlockHitResult.m_82426_(to, net.minecraft.core.Direction.UP, BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_));
	}

	private static net.minecraft.core.Direction faceBetween(BlockPos hit, BlockPos from) {
		for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values())
			if (hit.m_121945_(d).equals(from))
				return d;
		return net.minecraft.core.Direction.UP;
	}

	/** noCollision: no solid block inside the box */
	public boolean m_45756_(Entity entity, AABB box) {
		for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
			for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
				for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++)
					if (isSolid(new BlockPos(x, y, z)))
						return false;
		return true;
	}

	// ---- entities

	/** addFreshEntity: Forge's join event may refuse it */
	public boolean m_7967_(Entity entity) {
		if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)))
			return false;
		entities.add(entity);
		return true;
	}

	public void removeEntity(Entity entity) {
		if (entities.remove(entity))
			MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
	}

	/** getEntity by id */
	public Entity m_6815_(int id) {
		for (Entity e : entities)
			if (e.m_19879_() == id)
				return e;
		return null;
	}

	/** All entities in the level, in the order they were added. */
	public List<Entity> entities() {
		return entities;
	}

	public List<? extends Player> m_6907_() {
		return entities.stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
	}

	/** getPlayerByUUID */
	public Player m_46003_(UUID id) {
		for (Player p : m_6907_())
			if (p.m_20148_().equals(id))
				return p;
		return null;
	}

	/** getNearestPlayer within a distance (-1: any) */
	public Player m_45924_(double x, double y, double z, double distance, boolean creativeToo) {
		Player best = null;
		double bestSq = distance < 0 ? Double.MAX_VALUE : distance * distance;
		for (Player p : m_6907_()) {
			double d = p.m_20275_(x, y, z);
			if (d <= bestSq) {
				bestSq = d;
				best = p;
			}
		}
		return best;
	}

	/** getEntitiesOfClass: those whose box meets the given one */
	public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
		List<T> out = new ArrayList<>();
		for (Entity e : entities)
			if (type.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(type.cast(e)))
				out.add(type.cast(e));
		return out;
	}

	/** broadcastEntityEvent: the client copy handles it; in one process that is the entity itself */
	public void m_7605_(Entity entity, byte id) {
	}

	/** playSound */
	public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
		soundsPlayed.add(String.valueOf(sound == null ? null : sound.m_11660_()));
	}

	/**
	 * explode: living entities within twice the power take damage that falls off with distance;
	 * with block interaction the blocks within the power become air.
	 */
	public void m_255391_(Entity source, double x, double y, double z, float power, boolean fire, ExplosionInteraction interaction) {
		Vec3 center = new Vec3(x, y, z);
		double reach = power * 2.0;
		for (LivingEntity e : m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(reach), e -> true)) {
			double d = Math.sqrt(e.m_20238_(center)) / reach;
			if (d > 1.0)
				continue;
			double v = 1.0 - d;
			e.m_6469_(damageSources.m_269093_(source), (float) ((v * v + v) / 2.0 * 7.0 * reach + 1.0));
		}
		if (interaction == ExplosionInteraction.NONE)
			return;
		int r = (int) Math.floor(power);
		BlockPos c = BlockPos.m_274561_(x, y, z);
		for (int dx = -r; dx <= r; dx++)
			for (int dy = -r; dy <= r; dy++)
				for (int dz = -r; dz <= r; dz++)
					if (dx * dx + dy * dy + dz * dz <= r * r)
						m_7731_(c.m_7918_(dx, dy, dz), Blocks.f_50016_.m_49966_(), 3);
	}

	public enum ExplosionInteraction {
		NONE, BLOCK, MOB, TNT
	}
}
