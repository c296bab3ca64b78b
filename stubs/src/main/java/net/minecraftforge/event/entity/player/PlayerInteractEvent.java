// Stand-in for Forge (host, not rebuilt): a player clicks with a hand; canceling stops the
// game's own handling, with the given result.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;

public class PlayerInteractEvent extends PlayerEvent {
	private final InteractionHand hand;
	private InteractionResult cancellationResult = InteractionResult.PASS;

	protected PlayerInteractEvent(Player player, InteractionHand hand) {
		super(player);
		this.hand = hand;
	}

	public ItemStack getItemStack() {
		return getEntity().m_21120_(hand);
	}

	public InteractionHand getHand() {
		return hand;
	}

	public Level getLevel() {
		return getEntity().m_9236_();
	}

	public InteractionResult getCancellationResult() {
		return cancellationResult;
	}

	public void setCancellationResult(InteractionResult result) {
		cancellationResult = result;
	}

	/** A right-click with an item, at nothing or before the item's own use. */
	@Cancelable
	public static class RightClickItem extends PlayerInteractEvent {
		public RightClickItem(Player player, InteractionHand hand) {
			super(player, hand);
		}
	}

	/** A right-click at nothing with an empty hand; the client alone sees it. */
	public static class RightClickEmpty extends PlayerInteractEvent {
		public RightClickEmpty(Player player, InteractionHand hand) {
			super(player, hand);
		}
	}

	/** A right-click on a block. */
	@Cancelable
	public static class RightClickBlock extends PlayerInteractEvent {
		private final net.minecraft.world.phys.BlockHitResult hit;

		public RightClickBlock(Player player, InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
			super(player, hand);
			this.hit = hit;
		}
	}

	/** A left-click at nothing; the client alone sees it. */
	public static class LeftClickEmpty extends PlayerInteractEvent {
		public LeftClickEmpty(Player player) {
			super(player, InteractionHand.MAIN_HAND);
		}
	}

	/** A left-click on a block. */
	@Cancelable
	public static class LeftClickBlock extends PlayerInteractEvent {
		private final net.minecraft.core.BlockPos pos;

		public LeftClickBlock(Player player, net.minecraft.core.BlockPos pos) {
			super(player, InteractionHand.MAIN_HAND);
			this.pos = pos;
		}
	}

	/** A right-click on an entity. */
	@Cancelable
	public static class EntityInteract extends PlayerInteractEvent {
		private final Entity target;

		public EntityInteract(Player player, InteractionHand hand, Entity target) {
			super(player, hand);
			this.target = target;
		}
	}

	/** A right-click on an entity, at a point on it. */
	@Cancelable
	public static class EntityInteractSpecific extends PlayerInteractEvent {
		private final Entity target;
		private final Vec3 localPos;

		public EntityInteractSpecific(Player player, InteractionHand hand, Entity target, Vec3 localPos) {
			super(player, hand);
			this.target = target;
			this.localPos = localPos;
		}

		public Entity getTarget() {
			return target;
		}
	}
}
