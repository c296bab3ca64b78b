/*
 * Static handlers for server-to-client packets, each turning a packet into a client-side update:
 * opening the squad setup screen, applying a yaw to an entity, or feeding unit data into
 * UnitEditorClient. Both unit-list handlers notify an open GuisummoncoreScreen once a list has
 * been applied. The chunked handler does so only after applyServerUnitListChunk reports
 * completion.
 */
package net.mcreator.mobcrafter.client.network;

import net.mcreator.mobcrafter.client.gui.GuisummoncoreScreen;
import net.mcreator.mobcrafter.client.gui.SquadSetupScreen;
import net.mcreator.mobcrafter.client.gui.UnitEditorClient;
import net.mcreator.mobcrafter.network.MountYawSyncPacket;
import net.mcreator.mobcrafter.network.OpenSquadSetupScreenPacket;
import net.mcreator.mobcrafter.network.UnitDataResponsePacket;
import net.mcreator.mobcrafter.network.UnitListChunkResponsePacket;
import net.mcreator.mobcrafter.network.UnitListResponsePacket;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitJsonCodec;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ClientPacketHandlers {
	private ClientPacketHandlers() {
	}

	public static void openSquadSetupScreen(OpenSquadSetupScreenPacket msg) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc == null) {
			return;
		}
		mc.m_91152_(new SquadSetupScreen(msg.getEntityId(), msg.getSquadName(), msg.getCommanderName(), msg.getSquadId()));
	}

	public static void mountYawSync(MountYawSyncPacket msg) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc == null || mc.f_91073_ == null) {
			return;
		}
		// The entity is looked up by id in the client level, and an unknown id is ignored.
		Entity e = mc.f_91073_.m_6815_(msg.entityId);
		if (e == null) {
			return;
		}
		// The same yaw goes to m_146922_ and f_19859_, and for living entities also to f_20883_
		// and f_20885_, so all of these agree.
		e.m_146922_(msg.yaw);
		e.f_19859_ = msg.yaw;
		if (e instanceof LivingEntity le) {
			le.f_20883_ = msg.yaw;
			le.f_20885_ = msg.yaw;
		}
	}

	public static void unitListResponse(UnitListResponsePacket msg) {
		UnitEditorClient.applyServerUnitList(msg.getUnits(), msg.getCorruptedSummaries());
		Minecraft mc = Minecraft.m_91087_();
		if (mc != null && mc.f_91080_ instanceof GuisummoncoreScreen screen) {
			screen.onServerUnitListSynced();
		}
	}

	public static void unitListChunkResponse(UnitListChunkResponsePacket msg) {
		boolean completed = UnitEditorClient.applyServerUnitListChunk(msg.syncId, msg.index, msg.total, msg.payload);
		// Until the final chunk completes the list, the screen is left alone.
		if (!completed) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		if (mc != null && mc.f_91080_ instanceof GuisummoncoreScreen screen) {
			screen.onServerUnitListSynced();
		}
	}

	public static void unitDataResponse(UnitDataResponsePacket msg) {
		// Any failure while decoding or applying is swallowed, and units with a null or empty id
		// are dropped, so a bad packet is silently skipped.
		try {
			UnitData unit = UnitJsonCodec.fromJsonAny(msg.getUnitJson());
			if (unit == null || unit.id == null || unit.id.isEmpty()) {
				return;
			}
			UnitEditorClient.applyServerUnitData(unit);
		} catch (Throwable ignored) {
		}
	}

}
