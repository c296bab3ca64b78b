// Stand-in for Minecraft (host, not rebuilt): a widget with a box, a label, and visible and
// active flags; a click inside it, when it is both, is its own.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
	/** x, y, width, height */
	protected int f_93620_, f_93621_, f_93618_, f_93619_;
	/** active, visible */
	public boolean f_93623_ = true, f_93624_ = true;
	private Component message;
	private boolean focused;

	protected AbstractWidget(int x, int y, int width, int height, Component message) {
		f_93620_ = x;
		f_93621_ = y;
		f_93618_ = width;
		f_93619_ = height;
		this.message = message;
	}

	public int m_252754_() {
		return f_93620_;
	}

	public int m_252907_() {
		return f_93621_;
	}

	public void m_253211_(int y) {
		f_93621_ = y;
	}

	public int m_5711_() {
		return f_93618_;
	}

	public int m_93694_() {
		return f_93619_;
	}

	public Component m_6035_() {
		return message;
	}

	public void m_93666_(Component message) {
		this.message = message;
	}

	@Override
	public void m_93692_(boolean focused) {
		this.focused = focused;
	}

	/** isFocused */
	public boolean m_93696_() {
		return focused;
	}

	/** isHoveredOrFocused */
	public boolean m_198029_() {
		// Only the focus flag counts in this stub; Minecraft's widget also returns true while the
		// mouse is over it.
		return focused;
	}

	@Override
	public boolean m_5953_(double mouseX, double mouseY) {
		return f_93623_ && f_93624_ && mouseX >= f_93620_ && mouseY >= f_93621_ && mouseX < f_93620_ + f_93618_ && mouseY < f_93621_ + f_93619_;
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (button != 0 || !m_5953_(mouseX, mouseY))
			return false;
		// No click sound plays here, unlike Minecraft, which plays one before onClick.
		m_5716_(mouseX, mouseY);
		return true;
	}

	/** onClick */
	public void m_5716_(double mouseX, double mouseY) {
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		if (f_93624_)
			m_87963_(graphics, mouseX, mouseY, partialTick);
	}

	/** renderWidget */
	protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
	}
}
