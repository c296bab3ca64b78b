package net.mcreator.mobcrafter.client;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.network.MountControlPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side hook that sends local player movement inputs to the server
 * while the player is mounting a StructureEntity. Runs only on the client
 * and sends a `MountControlPacket` toward the server when inputs or
 * rotation change.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MountControlClientHandler {

    // Set to "true" to enable verbose, rate-limited client->server mount input logs.
    private static final boolean DEBUG_MOUNT = Boolean.getBoolean("mob_crafter.debug_mount");

    /**
     * -1 means not riding. Any other value triggers one neutral release packet after dismounting.
     */
    private static int lastVehicleId = -1;
    private static float lastForward = 0f;
    private static float lastStrafe = 0f;
    private static boolean lastJump = false;
    private static float lastYaw = 0f;
    private static float lastPitch = 0f;
    /**
     * Ticks to skip before the next keep-alive resend while input is held.
     */
    private static int resendCooldown = 0;
    /**
     * Starts at MIN_VALUE so the first debug send is logged immediately.
     */
    private static int nextDebugLogTick = Integer.MIN_VALUE;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each tick is processed once rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        LocalPlayer lp = mc.f_91074_;
        if (lp == null) return;

        // If player is riding our StructureEntity, send input packets to the server
        if (lp.m_20202_() instanceof StructureEntity unit) {
            // The server locates the vehicle by this id; switching vehicles forces a send.
            int vid = unit.m_19879_();

            // Read jump state
            boolean jumpDown = false;
            // A failure while reading the key state counts as not pressed.
            try {
                jumpDown = mc.f_91066_.f_92089_.m_90857_();
            } catch (Throwable ignored) {
                jumpDown = false;
            }

            // Read movement inputs from the client player when available
            float forward = 0f;
            float strafe = 0f;
            try {
                forward = lp.f_20902_; // client-facing movement impulse
                strafe = lp.f_20900_;
            } catch (Throwable ignored) {
                forward = 0f;
                strafe = 0f;
            }

            // Fallback: compute direction from raw keybind state; used when it is stronger
            // than the player's movement impulse.
            float forwardKeys = 0f;
            float strafeKeys = 0f;
            try {
                if (mc.f_91066_.f_92085_.m_90857_()) forwardKeys += 1f;
                if (mc.f_91066_.f_92087_.m_90857_()) forwardKeys -= 1f;
                if (mc.f_91066_.f_92086_.m_90857_()) strafeKeys += 1f;
                if (mc.f_91066_.f_92088_.m_90857_()) strafeKeys -= 1f;
            } catch (Throwable ignored) {
                forwardKeys = 0f;
                strafeKeys = 0f;
            }

            float analogStrength = Math.abs(forward) + Math.abs(strafe);
            float keyStrength = Math.abs(forwardKeys) + Math.abs(strafeKeys);
            // Keys replace the impulse only when strictly stronger, with a 0.0001 margin for float
            // noise. For example, impulse 0 with the forward key held gives 1 > 0, so forward
            // becomes 1.
            if (keyStrength > analogStrength + 0.0001f) {
                forward = forwardKeys;
                strafe = strafeKeys;
            }

            // Deadzone to avoid tiny drift.
            if (Math.abs(forward) < 0.001f) forward = 0f;
            if (Math.abs(strafe) < 0.001f) strafe = 0f;

            // Read client view rotation and send it to the server.
            float yaw = 0f;
            float pitch = 0f;
            try {
                yaw = lp.m_146908_();
                pitch = lp.m_146909_();
            } catch (Throwable ignored) {
                yaw = 0f;
                pitch = 0f;
            }

            // Clamp movement values to safe range
            if (forward > 1f) forward = 1f;
            if (forward < -1f) forward = -1f;
            if (strafe > 1f) strafe = 1f;
            if (strafe < -1f) strafe = -1f;

            // Sends on a vehicle change, a jump toggle, a movement change above 0.001, or a
            // rotation change above 0.25.
            boolean shouldSend = vid != lastVehicleId
                    || jumpDown != lastJump
                    || Math.abs(forward - lastForward) > 0.001f
                    || Math.abs(strafe - lastStrafe) > 0.001f
                    || Math.abs(Mth.m_14177_(yaw - lastYaw)) > 0.25f
                    || Math.abs(pitch - lastPitch) > 0.25f;

            // Keep sending periodically while input is non-zero.
            if (!shouldSend) {
                // Without a change, a resend happens only once the cooldown reaches 0 and some
                // input is active. Idle neutral input sends nothing.
                if (resendCooldown > 0) {
                    resendCooldown--;
                } else if (jumpDown || forward != 0f || strafe != 0f) {
                    shouldSend = true;
                }
            }

            if (shouldSend) {
                // Send control packet to server
                try {
                    // Send failures are swallowed. The last* baseline still updates, so there is
                    // no retry until the next change or keep-alive.
                    MobCrafterMod.PACKET_HANDLER.sendToServer(new MountControlPacket(vid, forward, strafe, jumpDown, yaw, pitch));
                } catch (Throwable ignored) {
                    // ignore send errors silently
                }

                if (DEBUG_MOUNT) {
                    try {
                        int nowTick = lp.f_19797_;
                        // Logs at most once per 20 ticks of player age.
                        if (nowTick >= nextDebugLogTick) {
                            nextDebugLogTick = nowTick + 20; // ~1s
                            MobCrafterMod.LOGGER.info(
                                    "[mount dbg] send vid={} fwd={} str={} jump={} yaw={} pitch={} keyFwd={} keyStr={} analogFwd={} analogStr={}",
                                    vid, forward, strafe, jumpDown, yaw, pitch, forwardKeys, strafeKeys, lp.f_20902_, lp.f_20900_
                            );
                        }
                    } catch (Throwable ignored) {
                        // ignore
                    }
                }

                // The baseline moves only on a send, so slow drift accumulates until it crosses a
                // threshold.
                lastVehicleId = vid;
                lastForward = forward;
                lastStrafe = strafe;
                lastJump = jumpDown;
                lastYaw = yaw;
                lastPitch = pitch;
                // Re-send every other tick (~10Hz) while there is any input to keep server input fresh.
                resendCooldown = 1;
            }

            // Returning here skips the reset below while mounted.
            return;
        }

        // If previously mounted, send a final neutral packet to release input
        if (lastVehicleId != -1) {
            try {
                MobCrafterMod.PACKET_HANDLER.sendToServer(new MountControlPacket(lastVehicleId, 0f, 0f, false, lastYaw, lastPitch));
            } catch (Throwable ignored) {
            }
        }

        // Reset tracking state
        lastVehicleId = -1;
        lastForward = 0f;
        lastStrafe = 0f;
        lastJump = false;
        lastYaw = 0f;
        lastPitch = 0f;
        resendCooldown = 0;
    }
}
