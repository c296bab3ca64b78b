// Stand-in for Minecraft (host, not rebuilt): a scrolling list of entries, one row each; a click
// on a row selects that entry and passes the click to it.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> implements Renderable, GuiEventListener {
	protected final Minecraft f_93386_;
	/** itemHeight, width, height, y0, y1, x1, x0 */
	protected final int f_93387_;
	protected int f_93388_, f_93389_, f_93390_, f_93391_, f_93392_, f_93393_;
	private final List<E> children = new ArrayList<>();
	private E selected;

	protected ObjectSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
		f_93386_ = minecraft;
		f_93388_ = width;
		f_93389_ = height;
		f_93390_ = y0;
		f_93391_ = y1;
		f_93387_ = itemHeight;
		f_93393_ = 0;
		f_93392_ = width;
	}

	/** setLeftPos */
	public void m_93507_(int x) {
		f_93393_ = x;
		f_93392_ = x + f_93388_;
	}

	/** setRenderBackground */
	public void m_93488_(boolean render) {
	}

	/** setRenderTopAndBottom */
	public void m_93496_(boolean render) {
	}

	/** clearEntries */
	protected void m_93516_() {
		children.clear();
		selected = null;
	}

	/** addEntry */
	protected int m_7085_(E entry) {
		children.add(entry);
		return children.size() - 1;
	}

	/** getItemCount */
	protected int m_5773_() {
		return children.size();
	}

	/** getEntry */
	protected E m_93500_(int index) {
		return children.get(index);
	}

	/** setSelected */
	public void m_6987_(E entry) {
		selected = entry;
	}

	/** getRowWidth */
	public int m_5759_() {
		return 220;
	}

	/** getScrollbarPosition */
	protected int m_5756_() {
		return f_93388_ / 2 + 124;
	}

	private int rowTop(int index) {
		// Rows never scroll in this stub: no scroll amount is subtracted from the top, as
		// Minecraft's list does.
		return f_93390_ + 4 + index * f_93387_;
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		int left = f_93393_ + f_93388_ / 2 - m_5759_() / 2;
		for (int i = 0; i < children.size(); i++) {
			int top = rowTop(i);
			boolean hover = mouseY >= top && mouseY < top + f_93387_ && mouseX >= left && mouseX < left + m_5759_();
			children.get(i).m_6311_(graphics, i, top, left, m_5759_(), f_93387_ - 4, mouseX, mouseY, hover, partialTick);
		}
	}

	@Override
	public boolean m_5953_(double mouseX, double mouseY) {
		return mouseY >= f_93390_ && mouseY <= f_93391_ && mouseX >= f_93393_ && mouseX <= f_93392_;
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Any mouse button selects a row here, and only the list's bounds limit x; Minecraft's
		// list takes only the left button and checks x against the row's width.
		if (!m_5953_(mouseX, mouseY))
			return false;
		int index = (int) Math.floor((mouseY - f_93390_ - 4) / f_93387_);
		if (index < 0 || index >= children.size())
			return false;
		E entry = children.get(index);
		m_6987_(entry);
		entry.m_6375_(mouseX, mouseY, button);
		return true;
	}

	public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
		/** render */
		public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovering,
				float partialTick);

		/** getNarration */
		public abstract Component m_142172_();
	}
}
