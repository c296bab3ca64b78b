// Stand-in for Minecraft (host, not rebuilt): who runs a command, where, and with which
// permission level. Feedback goes to the entity that ran it.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
	private final Entity entity;
	private final ServerLevel level;
	private final int permissionLevel;
	private final String textName;
	private final MinecraftServer server;

	public CommandSourceStack(Entity entity, ServerLevel level, int permissionLevel, String textName, MinecraftServer server) {
		this.entity = entity;
		this.level = level;
		this.permissionLevel = permissionLevel;
		this.textName = textName;
		this.server = server;
	}

	/** getServer */
	public MinecraftServer m_81377_() {
		return server;
	}

	/** getEntity */
	public Entity m_81373_() {
		return entity;
	}

	/** hasPermission */
	public boolean m_6761_(int level) {
		return permissionLevel >= level;
	}

	/** sendSuccess */
	public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
		if (entity != null)
			entity.m_213846_(message.get());
	}

	/** sendFailure */
	public void m_81352_(Component message) {
		if (entity != null)
			entity.m_213846_(message);
	}
}
