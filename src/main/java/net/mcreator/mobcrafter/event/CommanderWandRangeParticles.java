/*
 * On the server, while a player holds COMMANDER_WAND in either hand, draws a ring of particles of
 * radius RANGE_RADIUS around the player. It does this only when player.f_19797_ is a multiple of
 * 5. The ring's unit-circle offsets are computed once in a static block and then scaled and
 * shifted to the player's coordinates on each drawing tick.
 */
package net.mcreator.mobcrafter.event;

import net.mcreator.mobcrafter.init.MobCrafterModItems;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 玩家拿着指挥棒时显示一个固定 12 格范围圈（底面一层）。
 * 服务器端周期广播快乐村民粒子以提示玩家选点/作用范围。
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CommanderWandRangeParticles {
    private static final double RANGE_RADIUS = 12.0;
    /**
     * Thirty-two points sit 11.25 degrees apart, which is about 2.36 blocks of arc at a radius of
     * 12.
     */
    private static final int RANGE_POINTS = 32;
    private static final double[] CIRCLE_X = new double[RANGE_POINTS];
    private static final double[] CIRCLE_Z = new double[RANGE_POINTS];

    static {
        // Example: i = 8 gives an angle of pi/2, so the offset is (0, 1) and the point lands 12
        // blocks along +Z.
        for (int i = 0; i < RANGE_POINTS; i++) {
            double angle = 2.0D * Math.PI * i / RANGE_POINTS;
            CIRCLE_X[i] = Math.cos(angle);
            CIRCLE_Z[i] = Math.sin(angle);
        }
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in both phases; filtering to END draws the ring once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        var player = event.player;
        var level = player.m_9236_();
        // Returning here is what makes the ServerLevel cast below rely on m_5776_ having been
        // false.
        if (level.m_5776_()) {
            return;
        }
        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();
        boolean holdingWand = main.m_150930_(MobCrafterModItems.COMMANDER_WAND.get())
                || off.m_150930_(MobCrafterModItems.COMMANDER_WAND.get());
        if (!holdingWand) {
            return;
        }
        // This throttle runs after the hand check, so the cost of drawing is paid only on every
        // fifth count value.
        if (player.f_19797_ % 5 != 0) {
            return;
        }
        double centerX = player.m_20185_();
        // The small 0.05 lift puts the ring just above the player's y coordinate.
        double centerY = player.m_20186_() + 0.05D;
        double centerZ = player.m_20189_();
        ServerLevel sLevel = (ServerLevel) level;
        for (int i = 0; i < RANGE_POINTS; i++) {
            double x = centerX + CIRCLE_X[i] * RANGE_RADIUS;
            double z = centerZ + CIRCLE_Z[i] * RANGE_RADIUS;
            // One particle is emitted per point, with all the trailing values zero.
            sLevel.m_8767_(ParticleTypes.f_123748_, x, centerY, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }
}
