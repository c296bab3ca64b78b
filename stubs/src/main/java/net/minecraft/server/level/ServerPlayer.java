// Stand-in for Minecraft (host, not rebuilt): a player on the server. What the server sends to
// the player's chat or action bar is printed as it arrives at the client.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
	public final MinecraftServer f_8924_;
	/** connection */
	public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);

	public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
		super(level, profile);
		this.f_8924_ = server;
	}

	/** serverLevel */
	public ServerLevel m_284548_() {
		return (ServerLevel) m_9236_();
	}

	@Override
	protected int m_8088_() {
		return f_8924_.m_129944_(m_36316_());
	}

	@Override
	public void m_213846_(Component message) {
		Main.print(this, "chat", message.getString());
	}

	@Override
	public void m_5661_(Component message, boolean actionBar) {
		Main.print(this, actionBar ? "action bar" : "chat", message.getString());
	}

	/** closeContainer: the client closes its screen too */
	@Override
	public void m_6915_() {
		super.m_6915_();
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
		if (mc != null && this == Main.actor() && mc.f_91074_ != null) {
			mc.f_91074_.closeLocally();
		}
	}

	/** createCommandSourceStack */
	public CommandSourceStack m_20203_() {
		return new CommandSourceStack(this, m_284548_(), m_8088_(), m_7755_().getString(), f_8924_);
	}
}
