/*
 * Reflectively calls a named static method with one non-null argument, only on the client dist;
 * errors other than a missing method are logged.
 */
package net.mcreator.mobcrafter.util;

import java.lang.reflect.Method;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class ClientInvoke {
	private ClientInvoke() {
	}

	/** Reflectively calls a static client-side handler method, only on the client dist. */
	public static void invokeOnClient(String handlerClassName, String methodName, Object arg) {
		if (arg == null)
			return;
		if (FMLEnvironment.dist != Dist.CLIENT)
			return;
		try {
			Class<?> handlerClass = Class.forName(handlerClassName);
			// Lookup uses the argument's exact runtime class, so a handler declared with a
			// supertype parameter raises NoSuchMethodException, which is silently ignored.
			Method method = handlerClass.getMethod(methodName, arg.getClass());
			method.invoke(null, arg);
		} catch (NoSuchMethodException ignored) {
		} catch (Throwable t) {
			MobCrafterMod.LOGGER.error("Client handler {}.{} failed", handlerClassName, methodName, t);
		}
	}
}
