// Stand-in for Minecraft (host, not rebuilt): the options, here the movement keys.
package net.minecraft.client;

import java.util.List;

public class Options {
	/** keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift */
	public final KeyMapping f_92085_ = new KeyMapping("forward"), f_92086_ = new KeyMapping("left"), f_92087_ = new KeyMapping("back"),
			f_92088_ = new KeyMapping("right"), f_92089_ = new KeyMapping("jump"), f_92090_ = new KeyMapping("sneak");

	public List<KeyMapping> keys() {
		return List.of(f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92090_);
	}
}
