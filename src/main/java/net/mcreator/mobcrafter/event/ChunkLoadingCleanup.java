/*
 * During common setup, registers a forced-chunk callback for the mob_crafter mod id. That callback
 * strips every entity-keyed and block-keyed ticket it is handed, so saved force-loads for this mod
 * are cleared.
 */
package net.mcreator.mobcrafter.event;

import java.util.UUID;

import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * 启动时清理强制加载票据：
 * 在通用初始化阶段注册 ForgeChunkManager 回调，移除所有由 mob_crafter 注册的票据。
 */
@Mod.EventBusSubscriber(
        modid = "mob_crafter",
        bus = Mod.EventBusSubscriber.Bus.MOD
)
public final class ChunkLoadingCleanup {
    private ChunkLoadingCleanup() {
    }

    @SubscribeEvent
    public static void init(FMLCommonSetupEvent event) {
        // enqueueWork defers the registration to the main thread, because common setup handlers
        // run in parallel.
        event.enqueueWork(() -> ForgeChunkManager.setForcedChunkLoadingCallback(
                "mob_crafter",
                (level, helper) -> {
                    // 移除该模组注册的所有实体/方块票据
                    for (UUID owner : helper.getEntityTickets().keySet()) {
                        helper.removeAllTickets(owner);
                    }
                    // Block tickets are keyed by position, so this uses the BlockPos form of
                    // removeAllTickets.
                    helper.getBlockTickets().keySet().forEach(helper::removeAllTickets);
                }
        ));
    }
}
