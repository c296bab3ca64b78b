/*
 * Clears a squad's "leader alive" state when its leader dies. On a server-level death of a
 * StructureEntity that is a squad leader, has an owner and belongs to a squad, the squad record in
 * SquadSavedData is updated.
 */
package net.mcreator.mobcrafter.event;

import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mob_crafter", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SquadLeaderDeathEvents {
	private SquadLeaderDeathEvents() {
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event == null)
			return;
		if (!(event.getEntity().m_9236_() instanceof ServerLevel level))
			return;
		if (!(event.getEntity() instanceof StructureEntity se))
			return;
		if (!se.isSquadLeader())
			return;
		if (se.getOwnerUUID() == null)
			return;
		// A squad id of 0 is skipped because it means the unit is in no squad.
		if (se.getSquadId() == 0L)
			return;
		SquadSavedData data = SquadSavedData.get(level);
		// The owner UUID goes along with the squad id, and the "try" call returns a result that is
		// ignored here.
		data.trySetLeaderAlive(se.getSquadId(), se.getOwnerUUID(), false);
	}
}
