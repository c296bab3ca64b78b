// Stand-in for Minecraft (host, not rebuilt): a player in the client's online list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public class PlayerInfo {
	private final GameProfile profile;

	public PlayerInfo(GameProfile profile) {
		this.profile = profile;
	}

	/** getProfile */
	public GameProfile m_105312_() {
		return profile;
	}
}
