package net.mcreator.mobcrafter.client.gui;

import java.util.List;
import java.util.Locale;
import net.mcreator.mobcrafter.client.LeaderPerkClientState;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.mcreator.mobcrafter.training.LeaderPerk;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitSyncCache;
import net.mcreator.mobcrafter.world.inventory.GuistrategydocumentMenu;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class GuistrategydocumentScreen extends AbstractContainerScreen<GuistrategydocumentMenu> {
	private enum LeaderRangedPanelTab {
		PRIMARY,
		SECONDARY,
		TERTIARY
	}

	private enum LeaderRangedEditorPage {
		CORE,
		PROJECTILE
	}

	private LeaderRangedPanelTab leaderRangedPanelTab = LeaderRangedPanelTab.PRIMARY;
	private LeaderRangedEditorPage leaderRangedEditorPage = LeaderRangedEditorPage.CORE;
	private LeaderExtraRangedAttackConfig.Slot selectedLeaderRangedSlot = LeaderExtraRangedAttackConfig.Slot.SECONDARY;
	private LeaderPerk selectedPerk = null;

	/**
	 * The section header sits at a fixed y of 34 whatever ry is. With no perk selected, only the
	 * header is drawn.
	 */
	private void renderPerkDetailPanel(GuiGraphics guiGraphics, int rx, int ry) {
		guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.guistrategydocument.section_detail"), rx, 34, 0xFFFFFF, false);
		if (selectedPerk == null) {
			return;
		}
		int wrapW = 200;
		drawClippedLine(guiGraphics, perkName(selectedPerk), rx, ry, wrapW, 0xFFFFFF);
		drawClippedLine(guiGraphics, perkStatus(selectedPerk), rx, ry + 12, wrapW, 0xFFFFFF);
		drawClippedLine(guiGraphics, Component.m_237110_("gui.mob_crafter.guistrategydocument.label_cost", (selectedPerk.costPoints)), rx, ry + 26, wrapW, 0xFFFFFF);
		drawClippedLine(guiGraphics, Component.m_237110_("gui.mob_crafter.guistrategydocument.label_req_level", (selectedPerk.requiredLevel)), rx, ry + 38, wrapW, 0xFFFFFF);
		int dy = ry + 50;
		if (selectedPerk.prerequisiteId != null && !selectedPerk.prerequisiteId.isBlank()) {
			LeaderPerk pre = LeaderPerk.fromId(selectedPerk.prerequisiteId);
			// An unknown prerequisite id is shown raw instead of being dropped.
			Component preName = pre == null ? Component.m_237113_(selectedPerk.prerequisiteId) : perkName(pre);
			dy = drawWrappedLines(guiGraphics, rx, dy, wrapW, 0xFFFFFF, 2, List.of(Component.m_237110_("gui.mob_crafter.guistrategydocument.label_prerequisite", preName)));
		}
		for (FormattedCharSequence seq : this.f_96547_.m_92923_(perkDescription(selectedPerk), wrapW)) {
			guiGraphics.m_280649_(this.f_96547_, seq, rx, dy, 0xDDDDDD, false);
			dy += 10;
			// The description stops once it passes y 135. The effects header is then placed at y
			// 130 or lower, so short descriptions still leave the effects at a fixed position.
			if (dy > 135)
				break;
		}
		dy = Math.max(dy + 6, 130);
		drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.label_effects"), rx, dy, wrapW, 0xFFFFFF);
		dy += 12;
		List<Component> effectLines = buildPerkEffectLines(selectedPerk);
		// An empty effect list shows a grey "-" so the section never looks cut off.
		if (effectLines.isEmpty()) {
			drawClippedLine(guiGraphics, Component.m_237113_("-"), rx, dy, wrapW, 0x777777);
			return;
		}
		for (Component effectLine : effectLines) {
			drawClippedLine(guiGraphics, effectLine, rx, dy, wrapW, 0x55FF55);
			dy += 10;
		}
	}

	/**
	 * Base values stay 0 when there is no leader, or when melee or ranged is disabled, so bonus
	 * and final for that stat are also 0.
	 */
	private void renderLeaderPanel(GuiGraphics guiGraphics, int rx, int ry) {
		float baseHp = 0f;
		float baseMelee = 0f;
		float baseRanged = 0f;
		float baseMoveFactor = 1f;
		UnitData leaderUnit = getCurrentLeaderUnitData();
		if (leaderUnit != null) {
			baseHp = leaderUnit.maxHealth;
			if (leaderUnit.meleeEnabled)
				baseMelee = leaderUnit.meleeDamage;
			if (leaderUnit.rangedEnabled)
				baseRanged = leaderUnit.projectileDamage;
			// Speed is shown as a factor of 0.25, e.g. movementSpeed 0.3 gives 1.2. A missing or
			// non-positive speed leaves the factor at 1.
			if (leaderUnit.movementSpeed > 0f)
				baseMoveFactor = leaderUnit.movementSpeed / 0.25f;
		}
		// Each HP point adds a flat 2, plus the level-based bonus. A negative base HP counts as 0
		// in the final, but the raw base is still shown.
		float hpBonus = (LeaderPerkClientState.hpPoints * 2.0f) + LeaderPerk.bonusHpFromLevels(LeaderPerkClientState.perkLevels);
		float hpFinal = (baseHp > 0f ? baseHp : 0f) + hpBonus;
		// Each point adds 2% and the result is multiplied by the level multiplier, e.g. 5 points
		// with a level multiplier of 1.1 gives 1.1 × 1.1 = 1.21, so base 10 shows bonus 2.1 and
		// final 12.1. Speed uses 1% per point.
		float meleeMult = (1.0f + LeaderPerkClientState.meleePoints * 0.02f) * LeaderPerk.meleeMultiplierFromLevels(LeaderPerkClientState.perkLevels);
		float meleeFinal = baseMelee * meleeMult;
		float meleeBonus = meleeFinal - baseMelee;
		float rangedMult = (1.0f + LeaderPerkClientState.rangedPoints * 0.02f) * LeaderPerk.rangedMultiplierFromLevels(LeaderPerkClientState.perkLevels);
		float rangedFinal = baseRanged * rangedMult;
		float rangedBonus = rangedFinal - baseRanged;
		float speedMult = (1.0f + LeaderPerkClientState.speedPoints * 0.01f) * LeaderPerk.speedMultiplierFromLevels(LeaderPerkClientState.perkLevels);
		float speedFinalFactor = baseMoveFactor * speedMult;
		float speedBonusFactor = speedFinalFactor - baseMoveFactor;
		int wrapW = 200;
		int statY = ry;
		if (selectedPerk != null) {
			drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.section_detail"), rx, statY, wrapW, 0xFFFFFF);
			statY += 12;
			drawClippedLine(guiGraphics, perkName(selectedPerk), rx, statY, wrapW, 0xFFFFFF);
			statY += 10;
			drawClippedLine(guiGraphics, perkStatus(selectedPerk), rx, statY, wrapW, 0xDDDDDD);
			statY += 10;
			drawClippedLine(guiGraphics, Component.m_237113_(ellipsize(Component.m_237110_("gui.mob_crafter.guistrategydocument.label_cost", (selectedPerk.costPoints))
					.getString() + " / " + Component.m_237110_("gui.mob_crafter.guistrategydocument.label_req_level", (selectedPerk.requiredLevel)).getString(), wrapW)), rx, statY, wrapW, 0xBBBBBB);
			statY += 10;
			if (selectedPerk.prerequisiteId != null && !selectedPerk.prerequisiteId.isBlank()) {
				LeaderPerk pre = LeaderPerk.fromId(selectedPerk.prerequisiteId);
				Component preName = pre == null ? Component.m_237113_(selectedPerk.prerequisiteId) : perkName(pre);
				drawClippedLine(guiGraphics, Component.m_237110_("gui.mob_crafter.guistrategydocument.label_prerequisite", preName), rx, statY, wrapW, 0xBBBBBB);
				statY += 10;
			}
			statY = drawWrappedLines(guiGraphics, rx, statY, wrapW, 0xBBBBBB, 2, List.of(perkDescription(selectedPerk)));
			List<Component> effectLines = buildPerkEffectLines(selectedPerk);
			if (!effectLines.isEmpty()) {
				statY += 2;
				drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.label_effects"), rx, statY, wrapW, 0xFFFFFF);
				statY += 10;
				statY = drawWrappedLines(guiGraphics, rx, statY, wrapW, 0x55FF55, 3, effectLines);
			}
			statY += 6;
		}
		drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.section_stats"), rx, statY, wrapW, 0xFFFFFF);
		statY += 12;
		// The hint is limited to one line, which keeps the fixed 12 px advance below correct.
		drawWrappedLines(guiGraphics, rx, statY, wrapW, 0xBBBBBB, 1, List.of(Component.m_237115_("gui.mob_crafter.guistrategydocument.leaderpanel_hint")));
		statY += 12;
		drawClippedLine(guiGraphics,
				Component.m_237110_("gui.mob_crafter.guistrategydocument.leaderpanel.hp", (fmt1(baseHp)), (fmt1(hpBonus)), (fmt1(hpFinal))), rx, statY, wrapW, 0xDDDDDD);
		drawClippedLine(guiGraphics,
				Component.m_237110_("gui.mob_crafter.guistrategydocument.leaderpanel.melee", (fmt1(baseMelee)), (fmt1(meleeBonus)), (fmt1(meleeFinal))), rx, statY + 10, wrapW,
				0xDDDDDD);
		drawClippedLine(guiGraphics,
				Component.m_237110_("gui.mob_crafter.guistrategydocument.leaderpanel.ranged", (fmt1(baseRanged)), (fmt1(rangedBonus)), (fmt1(rangedFinal))), rx, statY + 20, wrapW,
				0xDDDDDD);
		drawClippedLine(guiGraphics,
				Component.m_237110_("gui.mob_crafter.guistrategydocument.leaderpanel.speed", (fmt1(baseMoveFactor)), (fmt1(speedBonusFactor)), (fmt1(speedFinalFactor))), rx, statY + 30,
				wrapW, 0xDDDDDD);
		int pointsY = statY + 42;
		// Unspent points are shown only when a selection exists, in yellow when any remain.
		if (LeaderPerkClientState.hasSelection) {
			drawClippedLine(guiGraphics, Component.m_237110_("gui.mob_crafter.guistrategydocument.leaderpanel.unspent", (LeaderPerkClientState.points)), rx, pointsY, wrapW,
					LeaderPerkClientState.points > 0 ? 0xFFFF55 : 0x888888);
		}
	}

	private void renderRangedPanel(GuiGraphics guiGraphics, int rx, int ry) {
		UnitData leaderUnit = getCurrentLeaderUnitData();
		int wrapW = 200;
		// Non-primary tabs reserve 60 px on the right for the 48 px reference preview box, which
		// sits 16 px from the panel edge.
		boolean showReferencePreview = this.leaderRangedPanelTab != LeaderRangedPanelTab.PRIMARY;
		int previewReserve = showReferencePreview ? 60 : 0;
		int wideWrapW = this.f_97726_ - 310 - 14 - previewReserve;
		List<Component> pageContextLines = buildRangedPageContextLines();
		// Only the first context line is drawn.
		if (!pageContextLines.isEmpty()) {
			drawClippedLine(guiGraphics, pageContextLines.get(0), rx, 60, wrapW, 0xFFE09A);
		}
		// The primary tab shows a read-only summary and returns before the detail section.
		if (leaderRangedPanelTab == LeaderRangedPanelTab.PRIMARY) {
			drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.section_primary_preview"), rx, 88, wideWrapW, 0xD7E6F5);
			drawWrappedLines(guiGraphics, rx, 102, wideWrapW, 0xBBBBBB, 7, buildPrimaryRangedSummaryLines(leaderUnit));
			return;
		}
		if (leaderRangedEditorPage == LeaderRangedEditorPage.CORE) {
			drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.section_core"), rx, 88, wrapW, 0xD7E6F5);
			drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.section_reference"), rx, 170, wrapW, 0xD7E6F5);
			renderRangedCoreFieldLabels(guiGraphics);
		} else {
			drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.section_audio"), rx, 88, wrapW, 0xD7E6F5);
			drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.section_projectile"), rx, 132, wrapW, 0xD7E6F5);
			drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.section_transform"), rx, 176, wrapW, 0xD7E6F5);
			renderRangedProjectileFieldLabels(guiGraphics);
		}
		drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.section_detail"), rx, 198, wideWrapW, 0xD7E6F5);
		drawWrappedLines(guiGraphics, rx, 212, wideWrapW, 0xBBBBBB, 4, getCachedRangedSummary(selectedLeaderRangedSlot));
	}

	/**
	 * The box is 48 px square, 16 px in from the right edge, with its top at panel top + 212,
	 * level with the detail text.
	 */
	private int[] getRangedReferencePreviewRect() {
		int size = 48;
		int x = this.f_97735_ + this.f_97726_ - size - 16;
		int y = this.f_97736_ + 208 + 4;
		return new int[]{x, y, size, size};
	}

	private String rangedReferencePreviewUnitId = "";
	private UnitData rangedReferencePreviewUnit = null;
	private long rangedReferencePreviewLookupMs = 0L;
	private long rangedReferencePreviewRequestMs = 0L;

	/**
	 * Called every frame, so lookups and requests are throttled by time rather than issued per
	 * call. Only units with a non-empty block list count as loaded; anything else yields null and
	 * the caller shows the loading text.
	 */
	private UnitData getCurrentRangedReferencePreviewUnit(UnitData leaderUnit) {
		LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
		String effectiveId = draft != null && draft.referenceUnitId != null ? draft.referenceUnitId.trim() : "";
		// A blank reference id falls back to the leader itself, but only when the leader has
		// blocks.
		if (effectiveId.isEmpty()) {
			rangedReferencePreviewUnitId = "";
			rangedReferencePreviewUnit = (leaderUnit != null && leaderUnit.blocks != null && !leaderUnit.blocks.isEmpty()) ? leaderUnit : null;
			return rangedReferencePreviewUnit;
		}
		if (leaderUnit != null && effectiveId.equals(leaderUnit.id) && leaderUnit.blocks != null && !leaderUnit.blocks.isEmpty()) {
			rangedReferencePreviewUnitId = effectiveId;
			rangedReferencePreviewUnit = leaderUnit;
			return leaderUnit;
		}
		// A new id discards the cached unit and both throttle timestamps, so the previous id's
		// timing does not delay the new lookup.
		if (!effectiveId.equals(rangedReferencePreviewUnitId)) {
			rangedReferencePreviewUnitId = effectiveId;
			rangedReferencePreviewUnit = null;
			rangedReferencePreviewLookupMs = 0L;
			rangedReferencePreviewRequestMs = 0L;
		}
		if (rangedReferencePreviewUnit != null && rangedReferencePreviewUnit.blocks != null && !rangedReferencePreviewUnit.blocks.isEmpty()) {
			return rangedReferencePreviewUnit;
		}
		// Any failure in the cache lookup is swallowed and treated as not yet loaded, falling
		// through to the retry below.
		try {
			UnitData cached = UnitSyncCache.getClientUnit(effectiveId);
			if (cached != null && cached.blocks != null && !cached.blocks.isEmpty()) {
				rangedReferencePreviewUnit = cached;
				return cached;
			}
		} catch (Throwable ignored) {
		}
		long now = Util.m_137550_();
		// Local warm-up runs at most every 800 ms and the server request at most every 1000 ms
		// while the unit stays missing.
		if (now - rangedReferencePreviewLookupMs >= 800L) {
			rangedReferencePreviewLookupMs = now;
			UnitEditorClient.warmClientUnitDataAsync(effectiveId);
		}
		if (now - rangedReferencePreviewRequestMs >= 1000L) {
			rangedReferencePreviewRequestMs = now;
			UnitEditorClient.requestUnitDataFromServer(effectiveId);
		}
		return null;
	}

	private void renderRangedReferencePreview(GuiGraphics guiGraphics, float partialTicks, UnitData leaderUnit) {
		int[] rect = getRangedReferencePreviewRect();
		int x = rect[0];
		int y = rect[1];
		int size = rect[2];
		// The 1 px grey frame is filled first, then the dark interior is drawn over it.
		guiGraphics.m_280509_(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF555555);
		guiGraphics.m_280509_(x, y, x + size, y + size, 0xFF181818);
		UnitData preview = getCurrentRangedReferencePreviewUnit(leaderUnit);
		if (preview == null) {
			guiGraphics.m_280137_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.preview.loading", "Loading...").getString(), x + size / 2, y + size / 2 - 4, 0xFFB0B0B0);
			return;
		}
		LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
		float fallbackYaw = leaderUnit == null ? 0f : leaderUnit.projectileSpinYaw;
		float fallbackPitch = leaderUnit == null ? 0f : leaderUnit.projectileSpinPitch;
		float fallbackRoll = leaderUnit == null ? 0f : leaderUnit.projectileSpinRoll;
		// With no draft, NaN is passed as the draft value.
		float spinYaw = resolvePreviewFloat(draft == null ? Float.NaN : draft.projectileSpinYaw, fallbackYaw, 0f);
		float spinPitch = resolvePreviewFloat(draft == null ? Float.NaN : draft.projectileSpinPitch, fallbackPitch, 0f);
		float spinRoll = resolvePreviewFloat(draft == null ? Float.NaN : draft.projectileSpinRoll, fallbackRoll, 0f);
		Minecraft mc = Minecraft.m_91087_();
		// The orbit turns 0.6° per game tick from 35°, e.g. 95° after 100 ticks; partial ticks
		// keep it smooth. Without a level only partialTicks remains, so it stays near 35°.
		float worldTime = mc != null && mc.f_91073_ != null ? (float) mc.f_91073_.m_46467_() + partialTicks : partialTicks;
		float orbitYaw = 35f + worldTime * 0.6f;
		float travelPitch = -18f;
		// The region opened here is always closed in finally, even if the preview rendering
		// throws.
		guiGraphics.m_280588_(x, y, x + size, y + size);
		try {
			UnitEditorClient.renderProjectilePreview3D(guiGraphics, x, y, size, preview, orbitYaw, travelPitch, spinYaw, spinPitch, spinRoll, partialTicks);
		} finally {
			guiGraphics.m_280618_();
		}
	}

	/**
	 * Labels sit in two columns at x 312 and 416. Rows that share two fields use the narrower
	 * width.
	 */
	private void renderRangedCoreFieldLabels(GuiGraphics guiGraphics) {
		int fullLabelWidth = 30;
		int halfLabelWidth = 24;
		drawRangedFieldLabel(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.mode_short"), 312, 101, fullLabelWidth);
		drawRangedFieldLabel(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.count_short"), 312, 119, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.cooldown_short"), 416, 119, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.delay_short"), 312, 137, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.damage_short"), 416, 137, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.interval_short"), 312, 155, fullLabelWidth);
		drawRangedFieldLabel(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.reference_short"), 312, 183, fullLabelWidth);
	}

	private void renderRangedProjectileFieldLabels(GuiGraphics guiGraphics) {
		int fullLabelWidth = 30;
		int halfLabelWidth = 24;
		drawRangedFieldLabel(guiGraphics, localizedJaEnComponent("発射音", "Sound"), 312, 101, fullLabelWidth);
		drawRangedFieldLabel(guiGraphics, localizedJaEnComponent("音高", "Pitch"), 312, 119, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, localizedJaEnComponent("音量", "Vol"), 416, 119, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, localizedJaEnComponent("射程", "Range"), 312, 145, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, localizedJaEnComponent("速度", "Speed"), 416, 145, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, localizedJaEnComponent("サイズ", "Size"), 312, 163, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, localizedJaEnComponent("射出", "Offs"), 416, 163, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.spin_short"), 312, 189, fullLabelWidth);
	}

	private void drawRangedFieldLabel(GuiGraphics guiGraphics, Component label, int x, int y, int width) {
		drawClippedLine(guiGraphics, label, x, y, width, 0x9FC9D9);
	}

	/**
	 * Whole values within 0.0001 print without a decimal, e.g. 3.00002 gives "3"; others get one
	 * decimal, e.g. 1.5 gives "1.5". Locale.ROOT keeps the separator a dot in every client locale.
	 */
	private static String fmt1(float v) {
		if (Math.abs(v - Math.round(v)) < 0.0001f) {
			return String.valueOf(Math.round(v));
		}
		return String.format(Locale.ROOT, "%.1f", v);
	}

	/**
	 * Converts a multiplier to a signed percent, e.g. 1.15 gives "+15%" and 0.9 gives "-10%"; 1.0
	 * gives "+0%". Negative values carry their own minus sign.
	 */
	private static String fmtPct(float mult) {
		int pct = Math.round((mult - 1.0f) * 100f);
		String sign = pct >= 0 ? "+" : "";
		return sign + pct + "%";
	}

}
