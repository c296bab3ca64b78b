/*
 * Attaches every content register to the mod event bus, registers the server config, and registers
 * each network message on one shared channel, all from the constructor. Message ids come from a
 * static counter, so the order of the addNetworkMessage calls fixes each message's id on the wire.
 * Separately, queueServerWork puts a Runnable with a tick count into a concurrent queue. The tick
 * handler, which receives events only because the constructor registers this instance on the Forge
 * bus, counts each entry down once per server tick and runs the entries that reach zero.
 */
package net.mcreator.mobcrafter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.init.MobCrafterBuildingAidsBlocks;
import net.mcreator.mobcrafter.init.MobCrafterBuildingAidsItems;
import net.mcreator.mobcrafter.init.MobCrafterBuildingAidsTabs;
import net.mcreator.mobcrafter.init.MobCrafterExtraMenus;
import net.mcreator.mobcrafter.init.MobCrafterModBlocks;
import net.mcreator.mobcrafter.init.MobCrafterModItems;
import net.mcreator.mobcrafter.init.MobCrafterModMenus;
import net.mcreator.mobcrafter.init.MobCrafterModTabs;
import net.mcreator.mobcrafter.network.AttackMovePacket;
import net.mcreator.mobcrafter.network.AttackTargetPacket;
import net.mcreator.mobcrafter.network.CloneUnitPacket;
import net.mcreator.mobcrafter.network.CommandUnitPacket;
import net.mcreator.mobcrafter.network.DeleteUnitPacket;
import net.mcreator.mobcrafter.network.EntityUnitDataRequestPacket;
import net.mcreator.mobcrafter.network.LeaderPerkBuyPacket;
import net.mcreator.mobcrafter.network.LeaderPerkRequestPacket;
import net.mcreator.mobcrafter.network.LeaderPerkSyncPacket;
import net.mcreator.mobcrafter.network.LeaderRangedConfigEditPacket;
import net.mcreator.mobcrafter.network.LeaderTrainingRegisterPacket;
import net.mcreator.mobcrafter.network.LeaderTrainingRequestPacket;
import net.mcreator.mobcrafter.network.LeaderTrainingResummonPacket;
import net.mcreator.mobcrafter.network.LeaderTrainingSpendPointPacket;
import net.mcreator.mobcrafter.network.LeaderTrainingSyncPacket;
import net.mcreator.mobcrafter.network.MountControlPacket;
import net.mcreator.mobcrafter.network.MountLookRequestPacket;
import net.mcreator.mobcrafter.network.MountYawSyncPacket;
import net.mcreator.mobcrafter.network.RenameUnitPacket;
import net.mcreator.mobcrafter.network.SquadRecallPacket;
import net.mcreator.mobcrafter.network.SummonUnitPacket;
import net.mcreator.mobcrafter.network.UnitDataChunkResponsePacket;
import net.mcreator.mobcrafter.network.UnitDataRequestPacket;
import net.mcreator.mobcrafter.network.UnitDataResponsePacket;
import net.mcreator.mobcrafter.network.UnitListChunkResponsePacket;
import net.mcreator.mobcrafter.network.UnitListRequestPacket;
import net.mcreator.mobcrafter.network.UnitListResponsePacket;
import net.mcreator.mobcrafter.network.WarDeclarationRequestPacket;
import net.mcreator.mobcrafter.network.WarDeclarationSyncPacket;
import net.mcreator.mobcrafter.network.WarDeclarationTogglePacket;
import net.mcreator.mobcrafter.sound.MobCrafterModSounds;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's entry point: attaches the registers to the mod bus, registers the server config,
 * holds the packet channel with its messages and runs work queued for a later server tick.
 */
@Mod("mob_crafter")
public class MobCrafterMod {
	public static final Logger LOGGER = LogManager.getLogger(MobCrafterMod.class);
	public static final String MODID = "mob_crafter";

	public MobCrafterMod() {
		// Without this registration the tick method never receives ServerTickEvent, and nothing
		// queued through queueServerWork would ever run.
		MinecraftForge.EVENT_BUS.register(this);
		IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
		MobCrafterModSounds.register(bus);
		MobCrafterModBlocks.REGISTRY.register(bus);
		MobCrafterBuildingAidsBlocks.REGISTRY.register(bus);
		MobCrafterModItems.REGISTRY.register(bus);
		MobCrafterBuildingAidsItems.REGISTRY.register(bus);
		MobCrafterModEntities.REGISTRY.register(bus);
		MobCrafterModTabs.REGISTRY.register(bus);
		MobCrafterBuildingAidsTabs.REGISTRY.register(bus);
		MobCrafterModMenus.REGISTRY.register(bus);
		MobCrafterExtraMenus.REGISTRY.register(bus);
		ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, MobCrafterServerConfig.SPEC);
		// Ids follow call order. AttackMovePacket gets 0, AttackTargetPacket 1, and so on up to
		// WarDeclarationTogglePacket at 29. Inserting, removing or reordering a line shifts every
		// later id, so client and server must run the same list in the same order.
		addNetworkMessage(AttackMovePacket.class, AttackMovePacket::encode, AttackMovePacket::decode, AttackMovePacket::handle);
		addNetworkMessage(AttackTargetPacket.class, AttackTargetPacket::encode, AttackTargetPacket::decode, AttackTargetPacket::handle);
		addNetworkMessage(CloneUnitPacket.class, CloneUnitPacket::encode, CloneUnitPacket::decode, CloneUnitPacket::handle);
		addNetworkMessage(CommandUnitPacket.class, CommandUnitPacket::encode, CommandUnitPacket::decode, CommandUnitPacket::handle);
		addNetworkMessage(DeleteUnitPacket.class, DeleteUnitPacket::encode, DeleteUnitPacket::decode, DeleteUnitPacket::handle);
		addNetworkMessage(EntityUnitDataRequestPacket.class, EntityUnitDataRequestPacket::encode, EntityUnitDataRequestPacket::decode, EntityUnitDataRequestPacket::handle);
		addNetworkMessage(LeaderPerkBuyPacket.class, LeaderPerkBuyPacket::encode, LeaderPerkBuyPacket::decode, LeaderPerkBuyPacket::handle);
		addNetworkMessage(LeaderPerkRequestPacket.class, LeaderPerkRequestPacket::encode, LeaderPerkRequestPacket::decode, LeaderPerkRequestPacket::handle);
		addNetworkMessage(LeaderPerkSyncPacket.class, LeaderPerkSyncPacket::encode, LeaderPerkSyncPacket::decode, LeaderPerkSyncPacket::handle);
		addNetworkMessage(LeaderRangedConfigEditPacket.class, LeaderRangedConfigEditPacket::encode, LeaderRangedConfigEditPacket::decode, LeaderRangedConfigEditPacket::handle);
		addNetworkMessage(LeaderTrainingRegisterPacket.class, LeaderTrainingRegisterPacket::encode, LeaderTrainingRegisterPacket::decode, LeaderTrainingRegisterPacket::handle);
		addNetworkMessage(LeaderTrainingRequestPacket.class, LeaderTrainingRequestPacket::encode, LeaderTrainingRequestPacket::decode, LeaderTrainingRequestPacket::handle);
		addNetworkMessage(LeaderTrainingResummonPacket.class, LeaderTrainingResummonPacket::encode, LeaderTrainingResummonPacket::decode, LeaderTrainingResummonPacket::handle);
		addNetworkMessage(LeaderTrainingSpendPointPacket.class, LeaderTrainingSpendPointPacket::encode, LeaderTrainingSpendPointPacket::decode, LeaderTrainingSpendPointPacket::handle);
		addNetworkMessage(LeaderTrainingSyncPacket.class, LeaderTrainingSyncPacket::encode, LeaderTrainingSyncPacket::decode, LeaderTrainingSyncPacket::handle);
		addNetworkMessage(MountControlPacket.class, MountControlPacket::encode, MountControlPacket::decode, MountControlPacket::handle);
		addNetworkMessage(MountLookRequestPacket.class, MountLookRequestPacket::encode, MountLookRequestPacket::decode, MountLookRequestPacket::handle);
		addNetworkMessage(MountYawSyncPacket.class, MountYawSyncPacket::encode, MountYawSyncPacket::decode, MountYawSyncPacket::handle);
		addNetworkMessage(RenameUnitPacket.class, RenameUnitPacket::encode, RenameUnitPacket::decode, RenameUnitPacket::handle);
		addNetworkMessage(SquadRecallPacket.class, SquadRecallPacket::encode, SquadRecallPacket::decode, SquadRecallPacket::handle);
		addNetworkMessage(SummonUnitPacket.class, SummonUnitPacket::encode, SummonUnitPacket::decode, SummonUnitPacket::handle);
		addNetworkMessage(UnitDataChunkResponsePacket.class, UnitDataChunkResponsePacket::encode, UnitDataChunkResponsePacket::decode, UnitDataChunkResponsePacket::handle);
		addNetworkMessage(UnitDataRequestPacket.class, UnitDataRequestPacket::encode, UnitDataRequestPacket::decode, UnitDataRequestPacket::handle);
		addNetworkMessage(UnitDataResponsePacket.class, UnitDataResponsePacket::encode, UnitDataResponsePacket::decode, UnitDataResponsePacket::handle);
		addNetworkMessage(UnitListChunkResponsePacket.class, UnitListChunkResponsePacket::encode, UnitListChunkResponsePacket::decode, UnitListChunkResponsePacket::handle);
		addNetworkMessage(UnitListRequestPacket.class, UnitListRequestPacket::encode, UnitListRequestPacket::decode, UnitListRequestPacket::handle);
		addNetworkMessage(UnitListResponsePacket.class, UnitListResponsePacket::encode, UnitListResponsePacket::decode, UnitListResponsePacket::handle);
		addNetworkMessage(WarDeclarationRequestPacket.class, WarDeclarationRequestPacket::encode, WarDeclarationRequestPacket::decode, WarDeclarationRequestPacket::handle);
		addNetworkMessage(WarDeclarationSyncPacket.class, WarDeclarationSyncPacket::encode, WarDeclarationSyncPacket::decode, WarDeclarationSyncPacket::handle);
		addNetworkMessage(WarDeclarationTogglePacket.class, WarDeclarationTogglePacket::encode, WarDeclarationTogglePacket::decode, WarDeclarationTogglePacket::handle);
	}

	/**
	 * The client supplier and both acceptance predicates compare against this one string. A peer
	 * whose channel reports any other version is rejected.
	 */
	private static final String PROTOCOL_VERSION = "1";
	/**
	 * The channel name uses the mod id for both the namespace and the path, giving
	 * mob_crafter:mob_crafter.
	 */
	public static final SimpleChannel PACKET_HANDLER = NetworkRegistry.newSimpleChannel(new ResourceLocation(MODID, MODID), () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals,
			PROTOCOL_VERSION::equals);
	/**
	 * The counter is static and only ever increases, and each registration takes the current value
	 * before bumping it. It starts at 0 on every launch, which keeps the two sides' numbering
	 * identical.
	 */
	private static int messageID = 0;

	/** Registers a message on PACKET_HANDLER under the next id. */
	public static <T> void addNetworkMessage(Class<T> messageType, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder,
			BiConsumer<T, Supplier<NetworkEvent.Context>> messageConsumer) {
		PACKET_HANDLER.registerMessage(messageID, messageType, encoder, decoder, messageConsumer);
		messageID++;
	}

	/**
	 * Each entry pairs the action with its remaining ticks, and tick rewrites that count in place
	 * through setValue. A concurrent queue lets entries be added, including by a running action,
	 * while tick is iterating.
	 */
	private static final Collection<AbstractMap.SimpleEntry<Runnable, Integer>> workQueue = new ConcurrentLinkedQueue<>();

	/** Runs the action on the server thread after the given number of server ticks. */
	public static void queueServerWork(int tick, Runnable action) {
		// A count of 0 or 1 both run at the next end phase. After one decrement 0 becomes -1 and 1
		// becomes 0, and both pass the <= 0 test. A count of 3 runs on the third end phase after
		// queueing.
		workQueue.add(new AbstractMap.SimpleEntry<>(action, tick));
	}

	@SubscribeEvent
	public void tick(TickEvent.ServerTickEvent event) {
		// Only the END phase counts. Handling START as well would decrement every entry twice per
		// server tick and halve every delay.
		if (event.phase == TickEvent.Phase.END) {
			// Due entries are gathered first and run only after the countdown pass. Anything an
			// action queues is therefore not counted down in the same tick.
			List<AbstractMap.SimpleEntry<Runnable, Integer>> actions = new ArrayList<>();
			workQueue.forEach(work -> {
				work.setValue(work.getValue() - 1);
				if (work.getValue() <= 0)
					actions.add(work);
			});
			// Actions run in queue order on the server thread. If one throws, the rest of this
			// batch is skipped and removeAll is not reached, so the entries that already ran stay
			// queued and, still at or below zero, run again next tick.
			actions.forEach(e -> e.getKey().run());
			// removeAll matches by SimpleEntry equality, meaning the same Runnable and the same
			// count. A pending entry equal to one that just ran is removed with it.
			workQueue.removeAll(actions);
		}
	}
}
