// Stand-in for Forge's mod loader (host, not rebuilt): finds each mod file (a class path root
// holding META-INF/mods.toml), constructs its @Mod class, subscribes its @Mod.EventBusSubscriber
// classes to their bus, and fires the registration and setup events on the mod bus. The
// registries are static, so a process loads the mods once; each world's start prints the report.
package net.minecraftforge.fml;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.server.Bootstrap;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public class ModLoader {
	private static final List<String> REPORT = new ArrayList<>();
	private static boolean loaded;

	/** Loads the mods once; returns the loader's report lines. */
	public static synchronized List<String> loadMods() {
		if (loaded)
			return REPORT;
		loaded = true;
		Bootstrap.m_135870_();
		Language.m_128107_().load("minecraft");
		List<Class<?>> classes = new ArrayList<>();
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
			while (tomls.hasMoreElements())
				for (String name : classNames(tomls.nextElement()))
					classes.add(Class.forName(name, false, loader));
		} catch (IOException | ClassNotFoundException | URISyntaxException e) {
			throw new IllegalStateException("Cannot scan the mod files", e);
		}
		// A single mod bus is shared by every mod, whereas Forge gives each mod its own bus.
		IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
		for (Class<?> c : classes) {
			Mod mod = c.getAnnotation(Mod.class);
			if (mod == null)
				continue;
			ModLoadingContext.get().setActiveModId(mod.value());
			try {
				c.getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Failed to construct mod " + mod.value(), e.getCause() != null ? e.getCause() : e);
			}
			Language.m_128107_().load(mod.value());
			REPORT.add("[ModLoader] Loaded mod " + mod.value() + " (" + c.getName() + ")");
		}
		for (Class<?> c : classes) {
			Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
			if (sub != null && List.of(sub.value()).contains(FMLEnvironment.dist))
				(sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
		}
		ForgeRegistries.ALL.forEach(r -> modBus.post(new RegisterEvent(r)));
		modBus.post(new EntityAttributeCreationEvent());
		// Each setup event reaches all listeners in one post on this thread, and client setup is
		// posted on either dist; Forge dispatches these per mod in parallel and fires client setup
		// only on the physical client.
		for (ParallelDispatchEvent setup : List.of(new FMLCommonSetupEvent(), new FMLClientSetupEvent())) {
			modBus.post(setup);
			setup.runQueuedWork();
		}
		// The color and renderer events are posted whatever FMLEnvironment.dist is, whereas Forge
		// fires them only on the client.
		modBus.post(new RegisterColorHandlersEvent.Block(Minecraft.BLOCK_COLORS));
		modBus.post(new RegisterColorHandlersEvent.Item(Minecraft.ITEM_COLORS));
		modBus.post(new EntityRenderersEvent.RegisterRenderers(Minecraft.RENDERERS));
		return REPORT;
	}

	/** The classes of one mod file: a class path folder or a jar. */
	private static List<String> classNames(URL toml) throws IOException, URISyntaxException {
		List<String> names = new ArrayList<>();
		if ("jar".equals(toml.getProtocol())) {
			try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
				jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(n -> names.add(toClassName(n)));
			}
			return names;
		}
		Path root = Paths.get(toml.toURI()).getParent().getParent();
		try (Stream<Path> files = Files.walk(root)) {
			files.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(toClassName(root.relativize(p).toString())));
		}
		return names;
	}

	private static String toClassName(String path) {
		return path.replace('\\', '/').replace(".class", "").replace('/', '.');
	}
}
