// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.goal.OpenDoorGoal): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Opens a door the mob stands in or walks into, and closes it again a little later when asked to. */
public class OpenDoorGoal extends Goal {
    private final Mob mob;
    private final boolean closeDoor;
    private BlockPos doorPos;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) { this.mob = mob; this.closeDoor = closeDoor; }

    private BlockPos findDoor() {
        Level level = mob.m_9236_();
        double yaw = Math.toRadians(mob.m_146908_());
        BlockPos at = mob.m_20183_();
        BlockPos ahead = BlockPos.m_274561_(mob.m_20185_() - Math.sin(yaw), mob.m_20186_(), mob.m_20189_() + Math.cos(yaw));
        for (BlockPos p : new BlockPos[] {at, ahead}) {
            if (level.m_8055_(p).m_60734_() instanceof DoorBlock) return p;
        }
        return null;
    }

    /**
     * The game also needs a horizontal collision, navigation that can open doors, and a
     * hand-openable door found along the path; this stub only checks two blocks.
     */
    @Override public boolean m_8036_() {
        if (mob.m_21573_().m_26571_()) return false;
        doorPos = findDoor();
        return doorPos != null;
    }
    @Override public boolean m_8045_() { return closeDoor && forgetTime > 0; }
    @Override public void m_8056_() { forgetTime = 20; setOpen(true); }
    @Override public void m_8041_() { if (closeDoor) setOpen(false); }
    @Override public void m_8037_() { forgetTime--; }

    /**
     * Plays no sound and emits no game event, unlike the game's door opening.
     */
    private void setOpen(boolean open) {
        if (doorPos == null) return;
        Level level = mob.m_9236_();
        BlockState s = level.m_8055_(doorPos);
        if (!(s.m_60734_() instanceof DoorBlock) || s.m_61143_(DoorBlock.f_52727_) == open) return;
        BlockPos other = s.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER ? doorPos.m_7494_() : doorPos.m_7495_();
        level.m_7731_(doorPos, s.m_61124_(DoorBlock.f_52727_, open), 10);
        BlockState o = level.m_8055_(other);
        if (o.m_60734_() instanceof DoorBlock) level.m_7731_(other, o.m_61124_(DoorBlock.f_52727_, open), 10);
    }
}
