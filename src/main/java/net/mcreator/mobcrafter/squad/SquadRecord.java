/*
 * Mutable state for one squad, persisted by SquadSavedData: owner, names, commander entity, leader
 * flag, current order, and each member's last chunk stored as a long.
 */
package net.mcreator.mobcrafter.squad;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SquadRecord {
	public final long squadId;

	public UUID ownerUuid;

	public String squadName = "";
	public String commanderName = "";
	public UUID commanderEntityUuid;
	public boolean leaderAlive = true;

	public SquadOrder currentOrder = SquadOrder.none();

	public final Map<UUID, Long> memberLastChunk = new HashMap<>();

  public SquadRecord(long squadId) {
    this.squadId = squadId;
  }
}
