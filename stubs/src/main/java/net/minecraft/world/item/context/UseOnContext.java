// Stand-in for Minecraft (host, not rebuilt): an item used on a block: who, with which hand,
// where it was hit.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only the player, hand, hit, level and stack, while Minecraft's class can also tell
 * sneaking, rotation and whether the hit was inside the block.
 */
public class UseOnContext {
	private final Player player;
	private final InteractionHand hand;
	private final BlockHitResult hit;
	private final Level level;
	private final ItemStack stack;

	public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
		this(player.m_9236_(), player, hand, player.m_21120_(hand), hit);
	}

	protected UseOnContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
		this.player = player;
		this.hand = hand;
		this.hit = hit;
		this.level = level;
		this.stack = stack;
	}

	protected BlockHitResult hit() {
		return hit;
	}

	/** getClickedPos */
	public BlockPos m_8083_() {
		return hit.m_82425_();
	}

	/** getClickedFace */
	public Direction m_43719_() {
		return hit.m_82434_();
	}

	/** getClickLocation */
	public Vec3 m_43720_() {
		return hit.m_82450_();
	}

	public Player m_43723_() {
		return player;
	}

	public InteractionHand m_43724_() {
		return hand;
	}

	public Level m_43725_() {
		return level;
	}

	public ItemStack m_43722_() {
		return stack;
	}

	/** getHorizontalDirection: the way the player faces */
	public Direction m_8125_() {
		return player == null ? Direction.NORTH : player.m_6350_();
	}
}
