// Stand-in for Minecraft (host, not rebuilt): the client's player, a twin of a server player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
	public LocalPlayer(ClientLevel level, GameProfile profile) {
		super(level, profile);
	}

	/** closeContainer: the screen closes and the server hears of it */
	@Override
	public void m_6915_() {
		closeLocally();
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
		net.minecraft.server.level.ServerPlayer self = mc.server == null ? null : mc.server.m_6846_().m_11259_(m_20148_());
		if (self != null && self.f_36096_ != self.f_36095_) {
			self.f_36096_.m_6877_(self);
			self.f_36096_ = self.f_36095_;
		}
	}

	/** displayClientMessage: shown on this client */
	@Override
	public void m_5661_(net.minecraft.network.chat.Component message, boolean actionBar) {
		net.minecraft.client.main.Main.print(this, actionBar ? "action bar" : "chat", message.getString());
	}

	/** Closes the menu and the screen on the client alone. */
	public void closeLocally() {
		super.m_6915_();
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
		if (mc.f_91080_ != null)
			mc.m_91152_(null);
	}

	/** playSound, heard by this player only */
	public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
		m_9236_().soundsPlayed.add(String.valueOf(sound == null ? null : sound.m_11660_()));
	}
}
