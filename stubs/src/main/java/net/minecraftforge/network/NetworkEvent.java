// Stand-in for Forge's networking (host, not rebuilt): what a message handler is given: the
// direction, the sending player on the server, and the side's work queue.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
	public static class Context {
		private final NetworkDirection direction;
		private final ServerPlayer sender;
		private boolean handled;

		public Context(NetworkDirection direction, ServerPlayer sender) {
			this.direction = direction;
			this.sender = sender;
		}

		/** The sending player, on the server; null on the client. */
		public ServerPlayer getSender() {
			return sender;
		}

		/** Runs the work on this side's thread; in one process that is the caller's. */
		public CompletableFuture<Void> enqueueWork(Runnable work) {
			work.run();
			return CompletableFuture.completedFuture(null);
		}

		public void setPacketHandled(boolean handled) {
			this.handled = handled;
		}
	}
}
