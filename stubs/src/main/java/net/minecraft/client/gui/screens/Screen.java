// Stand-in for Minecraft (host, not rebuilt): a screen with its widgets. Input goes to the
// widgets in the order they were added; drawing draws them in that order.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable, GuiEventListener {
	/** Held while the launcher clicks with shift. */
	public static boolean shiftDown;
	/** title */
	protected final Component f_96539_;
	/** minecraft, font */
	protected Minecraft f_96541_;
	protected Font f_96547_;
	/** width, height */
	public int f_96543_, f_96544_;
	/** renderables */
	protected final List<Renderable> f_169369_ = new ArrayList<>();
	private final List<GuiEventListener> children = new ArrayList<>();

	protected Screen(Component title) {
		f_96539_ = title;
	}

	public Component m_96636_() {
		return f_96539_;
	}

	/** init(minecraft, width, height): clears the widgets and builds them anew */
	public final void m_6575_(Minecraft minecraft, int width, int height) {
		f_96541_ = minecraft;
		f_96547_ = minecraft.f_91062_;
		f_96543_ = width;
		f_96544_ = height;
		m_169413_();
		m_7856_();
	}

	/** init */
	protected void m_7856_() {
	}

	/** addRenderableWidget */
	protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
		f_169369_.add(widget);
		children.add(widget);
		return widget;
	}

	/** clearWidgets */
	protected void m_169413_() {
		f_169369_.clear();
		children.clear();
	}

	public List<Renderable> renderables() {
		return f_169369_;
	}

	/** setInitialFocus */
	protected void m_264313_(GuiEventListener listener) {
		listener.m_93692_(true);
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		for (Renderable r : List.copyOf(f_169369_))
			r.m_88315_(graphics, mouseX, mouseY, partialTick);
	}

	/** renderBackground */
	public void m_280273_(GuiGraphics graphics) {
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		for (GuiEventListener child : List.copyOf(children))
			if (child.m_6375_(mouseX, mouseY, button))
				return true;
		return false;
	}

	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		for (GuiEventListener child : List.copyOf(children))
			if (child.m_6348_(mouseX, mouseY, button))
				return true;
		return false;
	}

	@Override
	public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
		return false;
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		for (GuiEventListener child : List.copyOf(children))
			if (child.m_6050_(mouseX, mouseY, delta))
				return true;
		return false;
	}

	/** keyPressed: escape closes */
	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (keyCode == 256) {
			m_7379_();
			return true;
		}
		return false;
	}

	/** tick */
	public void m_86600_() {
	}

	/** onClose */
	public void m_7379_() {
		f_96541_.m_91152_(null);
	}

	/** removed */
	public void m_7861_() {
	}

	/** isPauseScreen */
	public boolean m_7043_() {
		return true;
	}

	/** hasShiftDown */
	public static boolean m_96638_() {
		return shiftDown;
	}

	/** hasControlDown */
	public static boolean m_96637_() {
		return false;
	}
}
