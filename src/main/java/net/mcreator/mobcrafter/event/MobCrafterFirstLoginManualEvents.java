/*
 * Gives each server-side player the guidebook item once, on login. A boolean flag stored in the
 * player's persistent data, under the PlayerPersisted sub-tag, records that the book was handed
 * out, so later logins find the flag and do nothing. The flag is written only after the book has
 * gone to the inventory or the fallback call.
 */
package net.mcreator.mobcrafter.event;

import net.mcreator.mobcrafter.init.MobCrafterModItems;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mob_crafter", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MobCrafterFirstLoginManualEvents {
    /**
     * Key of the boolean flag inside the PlayerPersisted sub-tag; a missing key reads as false, so
     * a new player gets the book.
     */
    private static final String TAG_KEY = "mob_crafter_manual_received";

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event == null)
            return;
        Player entity = event.getEntity();
        // Only ServerPlayer instances qualify, so the client-side copy of the player never
        // receives a book.
        if (!(entity instanceof ServerPlayer player))
            return;
        if (player.m_9236_().m_5776_())
            return;
        CompoundTag persistent = player.getPersistentData();
        CompoundTag persisted = persistent.m_128469_("PlayerPersisted");
        if (persisted.m_128471_(TAG_KEY))
            return;
        ItemStack book = createManualBook();
        boolean added = player.m_150109_().m_36054_(book);
        // When m_36054_ reports that the stack could not be added, the same stack goes to
        // m_36176_, so a full inventory does not lose the book.
        if (!added) {
            player.m_36176_(book, false);
        }
        persisted.m_128379_(TAG_KEY, true);
        // The sub-tag is put back because, when PlayerPersisted was absent, m_128469_ returns a
        // fresh tag that is not attached to the persistent data.
        persistent.m_128365_("PlayerPersisted", persisted);
    }

    private static ItemStack createManualBook() {
        return new ItemStack((ItemLike) MobCrafterModItems.GUIDEBOOK.get());
    }
}
