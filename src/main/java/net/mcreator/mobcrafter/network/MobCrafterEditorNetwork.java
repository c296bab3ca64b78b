/*
 * Creates the network channel "mob_crafter:editor" and registers its messages during common setup.
 * Both acceptance checks compare the peer's protocol string with equals, so only an exact match is
 * accepted. Each message's id comes from a counter increased in call order. The order of the
 * registerMessage calls is therefore the wire contract: inserting or removing one shifts every
 * later id, and client and server must register the same list.
 */
package net.mcreator.mobcrafter.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "mob_crafter", bus = Mod.EventBusSubscriber.Bus.MOD)
public class MobCrafterEditorNetwork {
    /**
     * Any change here has to be on both client and server, since both predicates require an exact
     * string match.
     */
    private static final String PROTOCOL_VERSION = "12";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mob_crafter", "editor"),
            () -> PROTOCOL_VERSION,
            v -> PROTOCOL_VERSION.equals(v),
            v -> PROTOCOL_VERSION.equals(v)
    );

    /**
     * Counts up from 0: UnitEditPacket gets id 0, UnitImpactEffectsEditPacket 1, and so on through
     * LeaderAbilitiesSyncPacket at 15, sixteen messages in all.
     */
    private static int messageId = 0;

    @SubscribeEvent
    public static void init(FMLCommonSetupEvent event) {
        // Registration is queued from the setup event, so it runs after this handler returns.
        event.enqueueWork(() -> {
            // No direction argument is passed, so the channel itself does not limit which side
            // sends this message; the same holds for every message below.
            CHANNEL.registerMessage(
                    messageId++,
                    UnitEditPacket.class,
                    UnitEditPacket::encode,
                    UnitEditPacket::decode,
                    UnitEditPacket::handle
            );

            CHANNEL.registerMessage(
                    messageId++,
                    UnitImpactEffectsEditPacket.class,
                    UnitImpactEffectsEditPacket::encode,
                    UnitImpactEffectsEditPacket::decode,
                    UnitImpactEffectsEditPacket::handle
            );

            CHANNEL.registerMessage(
                    messageId++,
                    UnitProjectileShootSoundEditPacket.class,
                    UnitProjectileShootSoundEditPacket::encode,
                    UnitProjectileShootSoundEditPacket::decode,
                    UnitProjectileShootSoundEditPacket::handle
            );

            CHANNEL.registerMessage(
                    messageId++,
                    UnitProjectileShootSoundParamsEditPacket.class,
                    UnitProjectileShootSoundParamsEditPacket::encode,
                    UnitProjectileShootSoundParamsEditPacket::decode,
                    UnitProjectileShootSoundParamsEditPacket::handle
            );

            CHANNEL.registerMessage(
                    messageId++,
                    UnitLimbEditPacket.class,
                    UnitLimbEditPacket::encode,
                    UnitLimbEditPacket::decode,
                    UnitLimbEditPacket::handle
            );

            CHANNEL.registerMessage(
                    messageId++,
                    UnitRenderLightweightEditPacket.class,
                    UnitRenderLightweightEditPacket::encode,
                    UnitRenderLightweightEditPacket::decode,
                    UnitRenderLightweightEditPacket::handle
            );

            CHANNEL.registerMessage(
                    messageId++,
                    UnitProjectileLaunchOffsetEditPacket.class,
                    UnitProjectileLaunchOffsetEditPacket::encode,
                    UnitProjectileLaunchOffsetEditPacket::decode,
                    UnitProjectileLaunchOffsetEditPacket::handle
            );

            CHANNEL.registerMessage(
                    messageId++,
                    UnitMountSeatsEditPacket.class,
                    UnitMountSeatsEditPacket::encode,
                    UnitMountSeatsEditPacket::decode,
                    UnitMountSeatsEditPacket::handle
            );

            // The squad messages start at id 8, after the eight unit-editor messages.
            CHANNEL.registerMessage(
                    messageId++,
                    SquadSetupPacket.class,
                    SquadSetupPacket::encode,
                    SquadSetupPacket::decode,
                    SquadSetupPacket::handle
            );

            CHANNEL.registerMessage(
                    messageId++,
                    net.mcreator.mobcrafter.network.OpenSquadSetupScreenPacket.class,
                    net.mcreator.mobcrafter.network.OpenSquadSetupScreenPacket::encode,
                    net.mcreator.mobcrafter.network.OpenSquadSetupScreenPacket::decode,
                    net.mcreator.mobcrafter.network.OpenSquadSetupScreenPacket::handle
            );

            CHANNEL.registerMessage(
                    messageId++,
                    net.mcreator.mobcrafter.network.SquadOrderSyncPacket.class,
                    net.mcreator.mobcrafter.network.SquadOrderSyncPacket::encode,
                    net.mcreator.mobcrafter.network.SquadOrderSyncPacket::decode,
                    net.mcreator.mobcrafter.network.SquadOrderSyncPacket::handle
            );

            CHANNEL.registerMessage(
                    messageId++,
                    net.mcreator.mobcrafter.network.SquadOrderRequestPacket.class,
                    net.mcreator.mobcrafter.network.SquadOrderRequestPacket::encode,
                    net.mcreator.mobcrafter.network.SquadOrderRequestPacket::decode,
                    net.mcreator.mobcrafter.network.SquadOrderRequestPacket::handle
            );

            // UnitLimbChunkEditPacket is registered after the squad messages, at id 12 rather than
            // beside UnitLimbEditPacket at id 4. Moving it would renumber it and every message
            // after it.
            CHANNEL.registerMessage(
                    messageId++,
                    UnitLimbChunkEditPacket.class,
                    UnitLimbChunkEditPacket::encode,
                    UnitLimbChunkEditPacket::decode,
                    UnitLimbChunkEditPacket::handle
            );

            CHANNEL.registerMessage(
                    messageId++,
                    UnitAbilitiesEditPacket.class,
                    UnitAbilitiesEditPacket::encode,
                    UnitAbilitiesEditPacket::decode,
                    UnitAbilitiesEditPacket::handle
            );
            // The two leader-ability messages take ids 14 and 15 at the end of the list. New
            // messages added after them leave every existing id unchanged.
            CHANNEL.registerMessage(
                    messageId++,
                    net.mcreator.mobcrafter.network.LeaderTrainingAbilitiesEditPacket.class,
                    net.mcreator.mobcrafter.network.LeaderTrainingAbilitiesEditPacket::encode,
                    net.mcreator.mobcrafter.network.LeaderTrainingAbilitiesEditPacket::decode,
                    net.mcreator.mobcrafter.network.LeaderTrainingAbilitiesEditPacket::handle
            );
            CHANNEL.registerMessage(
                    messageId++,
                    net.mcreator.mobcrafter.network.LeaderAbilitiesSyncPacket.class,
                    net.mcreator.mobcrafter.network.LeaderAbilitiesSyncPacket::encode,
                    net.mcreator.mobcrafter.network.LeaderAbilitiesSyncPacket::decode,
                    net.mcreator.mobcrafter.network.LeaderAbilitiesSyncPacket::handle
            );
        });
    }
}
