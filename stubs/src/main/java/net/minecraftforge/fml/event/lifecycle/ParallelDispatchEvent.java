// Stand-in for Forge (host, not rebuilt): a lifecycle event whose queued work runs on the main
// thread once every listener has seen it.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
	private final List<Runnable> work = new ArrayList<>();

	public CompletableFuture<Void> enqueueWork(Runnable task) {
		CompletableFuture<Void> done = new CompletableFuture<>();
		work.add(() -> {
			task.run();
			done.complete(null);
		});
		return done;
	}

	/** Called by the host after the event was posted. */
	public void runQueuedWork() {
		work.forEach(Runnable::run);
		work.clear();
	}
}
