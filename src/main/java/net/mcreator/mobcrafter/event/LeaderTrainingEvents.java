/*
 * Converts damage dealt by a living squad-leader StructureEntity into training experience. The
 * experience is stored in LeaderTrainingSavedData under the leader's owner UUID and squad id.
 */
package net.mcreator.mobcrafter.event;

import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mob_crafter", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LeaderTrainingEvents {

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event == null) return;
        // Only damage in a ServerLevel counts, since the saved data is fetched per server level.
        if (!(event.getEntity().m_9236_() instanceof ServerLevel server)) return;

        // Damage whose source's m_7639_ is not a StructureEntity earns nothing.
        if (!(event.getSource().m_7639_() instanceof StructureEntity attacker)) return;
        if (!attacker.m_6084_()) return;
        if (!attacker.isSquadLeader()) return;
        // A null owner or a squadId of 0L is rejected, so neither one becomes a key in the saved
        // data.
        if (attacker.getOwnerUUID() == null || attacker.getSquadId() == 0L) return;

        float dmg = event.getAmount();
        if (dmg <= 0.0f) return;

        // Experience is stored in hundredths of a point
        long add = (long) Math.floor(dmg * 100.0f);
        if (add <= 0) return;

        LeaderTrainingSavedData.get(server).addExp100(attacker.getOwnerUUID(), attacker.getSquadId(), add);
    }
}
