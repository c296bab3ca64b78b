/*
 * Client-only, read-only guide with seven pages drawn from filled rectangles, text and item icons
 * rather than a texture. The page field is the only page state; only the previous and next buttons
 * created in m_7856_ change it, and they keep it within 0..TOTAL_PAGES-1. Each m_88315_ call draws
 * the framed panel, dispatches on page through renderPage, draws the "n / 7" indicator and finally
 * lets the superclass draw the buttons. Recipe pages build their 3×3 grids from a pattern string
 * and a character-to-item map through buildGrid and mk, then share one layout in renderRecipePage.
 */
package net.mcreator.mobcrafter.client.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.mobcrafter.init.MobCrafterModItems;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class GuidebookScreen extends Screen {

    // ── レイアウト定数 ──────────────────────────────────────────────
    private static final int BG_W       = 258;
    private static final int BG_H       = 196;
    /**
     * Must match the switch in renderPage, whose cases run from 0 to 6; a page value with no case
     * would show only the frame and the indicator.
     */
    private static final int TOTAL_PAGES = 7;

    // ── カラー定数 ──────────────────────────────────────────────────
    private static final int C_BG_OUTER  = 0xFF2B1A06; // 背景外枠（暗い茶）
    private static final int C_BG_INNER  = 0xFFF5DFA0; // 背景内側（羊皮紙クリーム）
    private static final int C_BORDER    = 0xFF8B6914; // 装飾枠（茶色）
    private static final int C_TITLE     = 0xFF3E1F00; // タイトル文字（濃茶）
    private static final int C_TEXT      = 0xFF3B2200; // 本文（暗茶）
    private static final int C_DIM       = 0xFF7A5020; // 補助テキスト・ページ数（薄茶）
    private static final int C_SLOT_BG   = 0xFFCFAD78; // スロット背景
    private static final int C_GRID_BG   = 0xFF9B7040; // グリッド背景
    private static final int C_RESULT_HL = 0xFFD4A824; // 結果スロットハイライト（金）

    /**
     * Top-left corner of the centred panel, recomputed in m_7856_; every draw call is offset from
     * these two values.
     */
    private int bgX;
    private int bgY;
    /**
     * m_7856_ does not reset this, so the open page survives a re-run of m_7856_ on the same
     * instance.
     */
    private int page = 0;

    public GuidebookScreen() {
        super(Component.m_237113_("MobCrafter ガイド"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centring uses integer division: with f_96543_ = 400, bgX = (400 - 258) / 2 = 71; a value
        // below 258 makes bgX negative.
        bgX = (this.f_96543_ - BG_W) / 2;
        bgY = (this.f_96544_ - BG_H) / 2;

        int btnW = 64;
        int btnH = 18;
        // The button row sits 6 px above the panel bottom: with BG_H 196 and btnH 18, btnY = bgY +
        // 172.
        int btnY = bgY + BG_H - btnH - 6;

        this.m_142416_(
            Button.m_253074_(Component.m_237113_("◀ 前へ"), b -> {
                // The guard stops at the first page instead of going negative.
                if (page > 0) page--;
            }).m_252987_(bgX + 8, btnY, btnW, btnH).m_253136_()
        );

        this.m_142416_(
            Button.m_253074_(Component.m_237113_("✕ 閉じる"), b -> m_7379_())
                  .m_252987_(bgX + BG_W / 2 - 36, btnY, 72, btnH).m_253136_()
        );

        this.m_142416_(
            Button.m_253074_(Component.m_237113_("次へ ▶"), b -> {
                // The guard stops at TOTAL_PAGES - 1, the last case in renderPage.
                if (page < TOTAL_PAGES - 1) page++;
            }).m_252987_(bgX + BG_W - btnW - 8, btnY, btnW, btnH).m_253136_()
        );
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(guiGraphics);

        // 外枠
        guiGraphics.m_280509_(bgX,     bgY,            bgX + BG_W,     bgY + BG_H,     C_BG_OUTER);
        // 内側背景
        guiGraphics.m_280509_(bgX + 2, bgY + 2,        bgX + BG_W - 2, bgY + BG_H - 2, C_BG_INNER);
        // 装飾枠線
        guiGraphics.m_280509_(bgX + 5, bgY + 5,        bgX + BG_W - 5, bgY + 6,        C_BORDER);
        guiGraphics.m_280509_(bgX + 5, bgY + BG_H - 6, bgX + BG_W - 5, bgY + BG_H - 5, C_BORDER);
        guiGraphics.m_280509_(bgX + 5, bgY + 6,        bgX + 6,        bgY + BG_H - 6, C_BORDER);
        guiGraphics.m_280509_(bgX + BG_W - 6, bgY + 6, bgX + BG_W - 5, bgY + BG_H - 6, C_BORDER);

        renderPage(guiGraphics);

        // ページ番号
        String pInd = (page + 1) + " / " + TOTAL_PAGES;
        int piW = this.f_96547_.m_92895_(pInd);
        guiGraphics.m_280056_(this.f_96547_, pInd, bgX + BG_W / 2 - piW / 2, bgY + BG_H - 18 - 6 - this.f_96547_.f_92710_ - 2, C_DIM, false);

        // Called last so the buttons are drawn over the hand-painted panel.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
    }

    // ── ページ描画ディスパッチ ──────────────────────────────────────
    private void renderPage(GuiGraphics guiGraphics) {
        // The content area is inset 12 px on each side, giving a width of 258 - 24 = 234.
        int cx = bgX + 12;      // コンテンツX開始
        int cy = bgY + 10;      // コンテンツY開始
        int cw = BG_W - 24;     // コンテンツ幅

        switch (page) {
            case 0 -> renderWelcomePage(guiGraphics, cx, cy, cw);
            // Each recipe page passes a heading, the result stack, a grid built from a pattern
            // whose rows are split by '/', and a description whose '\n' breaks become separate
            // paragraphs in drawWrappedText.
            case 1 -> renderRecipePage(guiGraphics, cx, cy, cw,
                "CaptureTool  （捕獲ツール）",
                new ItemStack(MobCrafterModItems.CAPTURETOOL.get()),
                buildGrid("a a/aba/ a ", mk('a', Items.f_42416_, 'b', Items.f_42153_)),
                "モブのいる場所で右クリック → スキャン開始。\nBoneBlock 近くで再度右クリックして\n形を貼り付けます。");
            case 2 -> renderRecipePage(guiGraphics, cx, cy, cw,
                "BoneBlock  （骨格ブロック）",
                new ItemStack(MobCrafterModItems.BONEBLOCK.get()),
                buildGrid("aba/bcb/aba", mk('a', Items.f_42416_, 'b', Items.f_42417_, 'c', Items.f_42616_)),
                "地面に置き、CaptureTool(右クリック)でユニットの\n形を貼り付ける基台です。\nSummoncore の GUIのリストに登録されます。");
            case 3 -> renderRecipePage(guiGraphics, cx, cy, cw,
                "Summoncore  （召喚コア）",
                new ItemStack(MobCrafterModItems.SUMMONCORE.get()),
                buildGrid("aba/bcb/aba", mk('a', Items.f_42451_, 'b', Items.f_42584_, 'c', Items.f_42616_)),
                "右クリック → GUI でユニットを選択して召喚。\nエメラルドのコストがかかります。\nUnitEditor で各種パラメータを編集できます。");
            case 4 -> renderRecipePage(guiGraphics, cx, cy, cw,
                "CommanderWand  （指揮棒）",
                new ItemStack(MobCrafterModItems.COMMANDER_WAND.get()),
                buildGrid("  a/ b /b  ", mk('a', Items.f_42616_, 'b', Items.f_42398_)),
                "右クリック: 目標への移動・攻撃指示。\nShift+右クリック: 待機 / 帰還。\n長押し右クリックで範囲を指定できます。");
            case 5 -> renderRecipePage(guiGraphics, cx, cy, cw,
                "MarshalWand  （元帥棒）",
                new ItemStack(MobCrafterModItems.MARSHAL_WAND.get()),
                buildGrid("  a/ b /c  ", mk('a', Items.f_42415_, 'b', MobCrafterModItems.COMMANDER_WAND.get(), 'c', Items.f_42398_)),
                "ユニット右クリック: 分隊長に任命。\nShift+右クリック: 分隊に加入 / 離脱。\n複数ユニットを分隊として一括指揮できます。");
            case 6 -> renderRecipePage(guiGraphics, cx, cy, cw,
                "StrategyDocument  （作戦書）",
                new ItemStack(MobCrafterModItems.STRATEGY_DOCUMENT.get()),
                buildGrid("PPP/PEP/PPP", mk('P', Items.f_42516_, 'E', Items.f_42616_)),
                "分隊長に右クリック → 強化メニューを開く。\nHP・攻撃・防御などを強化できます。\nShift+右クリック: 緊急召集（エメラルド消費）。");
        }
    }

    // ── ページ0: はじめに ──────────────────────────────────────────
    private void renderWelcomePage(GuiGraphics guiGraphics, int cx, int cy, int cw) {
        // タイトル（中央揃え）
        String title = "★  MobCrafter  ガイド  ★";
        int tw = this.f_96547_.m_92895_(title);
        // Centred within the content width: x = cx + (cw - tw) / 2.
        guiGraphics.m_280056_(this.f_96547_, title, cx + (cw - tw) / 2, cy, C_TITLE, false);
        cy += 13;
        guiGraphics.m_280509_(cx, cy, cx + cw, cy + 1, C_BORDER);
        cy += 5;

        guiGraphics.m_280056_(this.f_96547_, "このMODはモブを「ユニット」として", cx, cy, C_TEXT, false);
        cy += f_96547_.f_92710_ + 2;
        guiGraphics.m_280056_(this.f_96547_, "指揮・管理するMODです。", cx, cy, C_TEXT, false);
        cy += f_96547_.f_92710_ + 8;

        // 4つの手順概要（アイコン + 説明）
        Item[] icons = {
            MobCrafterModItems.CAPTURETOOL.get(),
            MobCrafterModItems.BONEBLOCK.get(),
            MobCrafterModItems.SUMMONCORE.get(),
            MobCrafterModItems.COMMANDER_WAND.get(),
        };
        String[] steps = {
            "Step 1:  CaptureTool でモブをスキャン",
            "Step 2:  BoneBlock に形を貼り付け",
            "Step 3:  Summoncore でユニットを召喚",
            "Step 4:  CommanderWand で指揮",
        };
        // icons and steps are parallel arrays; the loop length comes from icons, so steps needs at
        // least as many entries. Each row is 20 px tall, with the text 20 px right of and 4 px
        // below the 16 px icon.
        for (int i = 0; i < icons.length; i++) {
            guiGraphics.m_280480_(new ItemStack(icons[i]), cx, cy);
            guiGraphics.m_280056_(this.f_96547_, steps[i], cx + 20, cy + 4, C_TEXT, false);
            cy += 20;
        }

        cy += 4;
        guiGraphics.m_280509_(cx, cy, cx + cw, cy + 1, C_BORDER);
        cy += 5;
        guiGraphics.m_280056_(this.f_96547_, "次へ ▶ で各アイテムのレシピを確認できます", cx, cy, C_DIM, false);
    }

    // ── レシピページ共通描画 ────────────────────────────────────────
    private void renderRecipePage(GuiGraphics guiGraphics, int cx, int cy, int cw,
                                   String name, ItemStack result, ItemStack[][] grid, String desc) {
        // 見出し（アイコン + 名前）
        guiGraphics.m_280480_(result, cx, cy);
        guiGraphics.m_280056_(this.f_96547_, name, cx + 20, cy + 4, C_TITLE, false);
        cy += 20;
        guiGraphics.m_280509_(cx, cy, cx + cw, cy + 1, C_BORDER);
        cy += 4;

        guiGraphics.m_280056_(this.f_96547_, "クラフトレシピ:", cx, cy, C_DIM, false);
        cy += f_96547_.f_92710_ + 2;

        // 3×3グリッド + 矢印 + 結果
        int gridX = cx + 4;
        int gridY = cy;
        drawGrid(guiGraphics, gridX, gridY, grid);

        // 矢印
        int arrowX = gridX + 3 * 18 + 5;
        int arrowY = gridY + 18 + 4;
        guiGraphics.m_280056_(this.f_96547_, "->", arrowX, arrowY, C_TITLE, false);

        // 結果スロット（ハイライト枠付き）
        int resX = arrowX + f_96547_.m_92895_("->") + 5;
        int resY = gridY + 18;
        guiGraphics.m_280509_(resX - 2, resY - 2, resX + 18, resY + 18, C_RESULT_HL);
        guiGraphics.m_280509_(resX - 1, resY - 1, resX + 17, resY + 17, C_SLOT_BG);
        guiGraphics.m_280480_(result, resX, resY);

        // 区切り線
        cy += 59;
        guiGraphics.m_280509_(cx, cy, cx + cw, cy + 1, C_BORDER);
        cy += 4;

        // 説明文（折り返し対応）
        drawWrappedText(guiGraphics, desc, cx, cy, cw, C_TEXT);
    }

    // ── 3×3グリッド描画 ──────────────────────────────────────────────
    private void drawGrid(GuiGraphics guiGraphics, int x, int y, ItemStack[][] grid) {
        // グリッド背景
        guiGraphics.m_280509_(x - 2, y - 2, x + 54, y + 54, C_GRID_BG);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int sx = x + col * 18;
                int sy = y + row * 18;
                guiGraphics.m_280509_(sx, sy, sx + 16, sy + 16, C_SLOT_BG);
                // A null grid or a null cell falls back to ItemStack.f_41583_, and m_41619_
                // decides whether an icon is drawn; each row is indexed up to column 2, so grids
                // must be 3×3, as buildGrid always produces.
                ItemStack stack = (grid != null && grid[row][col] != null)
                    ? grid[row][col] : ItemStack.f_41583_;
                if (!stack.m_41619_()) {
                    guiGraphics.m_280480_(stack, sx, sy);
                }
            }
        }
    }

    // ── テキスト折り返し描画 ─────────────────────────────────────────
    private void drawWrappedText(GuiGraphics guiGraphics, String text, int x, int y, int maxW, int color) {
        // 改行コードで分割してからさらにフォント幅で折り返す
        for (String paragraph : text.split("\n")) {
            List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Component.m_237113_(paragraph), maxW);
            for (FormattedCharSequence seq : lines) {
                guiGraphics.m_280649_(this.f_96547_, seq, x, y, color, false);
                y += f_96547_.f_92710_ + 1;
            }
        }
    }

    // ── グリッド構築ヘルパー ────────────────────────────────────────
    private static ItemStack[][] buildGrid(String pattern, Map<Character, Item> keys) {
        // Every cell starts as ItemStack.f_41583_, so missing rows, short rows and characters with
        // no key leave that value. For example, "  a/ b /b  " fills only (0,2), (1,1) and (2,0);
        // rows after the third and characters after the third column are ignored.
        ItemStack[][] grid = new ItemStack[3][3];
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                grid[r][c] = ItemStack.f_41583_;
        String[] rows = pattern.split("/");
        for (int r = 0; r < rows.length && r < 3; r++) {
            String row = rows[r];
            for (int c = 0; c < row.length() && c < 3; c++) {
                char ch = row.charAt(c);
                Item item = keys.get(ch);
                if (item != null) grid[r][c] = new ItemStack(item);
            }
        }
        return grid;
    }

    /**
     * Takes alternating Character and Item arguments: mk('a', X, 'b', Y) gives {a=X, b=Y}. A
     * trailing unpaired argument is skipped by the i + 1 bound, a repeated key keeps its last
     * item, and arguments of the wrong type throw ClassCastException.
     */
    private static Map<Character, Item> mk(Object... pairs) {
        Map<Character, Item> map = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2)
            map.put((Character) pairs[i], (Item) pairs[i + 1]);
        return map;
    }

    @Override
    public boolean m_7043_() { return false; }
}
