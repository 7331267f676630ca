/*
 * Spawns and runs a three-member group of mobs tied to one player, which hums chords at night and
 * closes in on that player. schedule is polled for each player and, when every condition and a
 * random roll pass, assemble places three members in a line facing the player, all sharing one
 * group UUID with slots 0 to 2. On each server tick every member rebuilds its list of live group
 * mates, and the live member with the lowest slot conducts. The conductor runs the group through
 * humming, breathing and gliding, then either silence or an inhale and sung note. It copies its
 * timing and chord fields to the others through share, so any member that takes over continues the
 * same schedule. Chord audio plays at the group's centre and is cut off with stop-sound packets
 * sent to nearby players.
 */
package com.taltanex.entity.choir;

import com.taltanex.Taltanex;
import com.taltanex.block.StillLanternBlock;
import com.taltanex.core.ModBlocks;
import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.core.Net;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.director.RestorationLog;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.LedgerEvents;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Margin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.AbstractCandleBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Choir: three figures that gather in an open field at night, out of the player's sight, and hum a chord.
 * Between chords they breathe and glide toward the player as one line. Reaching them silences them and puts
 * out the lights nearby; if they reach the player first, they inhale and sing a discordant note.
 */
public class ChoirEntity extends UsActor {

    /**
     * State ids kept through setActorState; singing treats the first three as the active cycle,
     * and mainAnimation falls back to the hum loop for HUM or any other value.
     */
    public static final int HUM = 0, BREATHE = 1, GLIDE = 2, INHALE = 3, SING = 4, SILENT = 5, DISPERSE = 6;

    @Override protected String animPrefix() { return "choir"; }

    /** Chord sounds, from farthest to nearest. */
    private static final String[] CHORDS =
        {"choir.chord_1", "choir.chord_2", "choir.chord_3", "choir.chord_4"};
    /** Pitch of each chord change, cycled through. */
    private static final float[] PITCH = {1.00f, 0.944f, 1.059f, 0.891f};

    private static final int BREATH_TICKS  = 36;
    private static final int INHALE_TICKS  = 32;
    private static final int SING_TICKS    = 48;
    private static final int GLIDE_MAX     = 90;
    /**
     * Gap between neighbouring voices along the line; slot i sits at (i - 1) * SPACING, so slot 0
     * is at -1.6 and slot 2 at +1.6 from the middle voice.
     */
    private static final double SPACING    = 1.6;
    /**
     * Distance at which a player who walks up during a hum or a breath silences the group; reached
     * also requires a vertical gap under 2.5.
     */
    private static final double REACHED    = 2.3;
    /**
     * Slightly larger than REACHED and checked only while gliding, where it sends the group into
     * the inhale instead.
     */
    private static final double CAUGHT     = 2.6;
    /**
     * Maximum distance from the group centre at which the sung note still strikes the player.
     */
    private static final double NOTE_RANGE  = 8.5;

    /**
     * Null until assemble or loading sets it; while null, refreshOthers finds nobody, so the
     * member conducts alone.
     */
    @Nullable private UUID group;
    private int slot;
    /**
     * Ticks of humming before the next breath; starts at 260 and shrinks after each glide.
     */
    private int period = 260;
    /**
     * Counts advances; its parity picks between adjacent chords and changes % 4 picks the pitch.
     */
    private int changes;
    /**
     * Game time at which the current hum ends.
     */
    private long nextChange;
    /** Which chord is sounding, or -1 for none. Shared with every voice. */
    private int chord = -1;
    /**
     * Live members of the same group within 32 blocks, excluding this one, rebuilt by
     * refreshOthers.
     */
    private final List<ChoirEntity> others = new ArrayList<>();
    private boolean seenNow;
    /**
     * Approximate ticks since the player last saw this member, growing by 10 per sample.
     */
    private int unseen;
    /**
     * Server ticks this instance has run; not saved, so it restarts from zero after loading.
     */
    private int life;

    public ChoirEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_274367_(1.0f);
    }

    @Override public boolean m_6094_() { return false; }
    @Override public int m_8085_() { return 75; }
    @Override protected float maxBodyTurn() { return 2f; }

    @Override protected double renderReach() { return 128; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case BREATHE -> hold("breathe");
            case GLIDE -> loop("glide");
            case INHALE -> hold("inhale");
            case SING -> hold("discord");
            case SILENT -> hold("silenced");
            case DISPERSE -> loop("disperse");
            default -> loop("hum");
        };
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
            .m_22268_(Attributes.f_22276_, 40).m_22268_(Attributes.f_22279_, 0.2)
            .m_22268_(Attributes.f_22277_, 128).m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() { return 3; }

    @Override protected void m_8099_() { this.f_21345_.m_25352_(0, new FloatGoal(this)); }

    @Override protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this) { @Override public void m_8121_() { ChoirEntity.this.f_20883_ = ChoirEntity.this.m_146908_(); } };
    }

    /**
     * True only for the hum, breathe and glide cycle; the night-end dispersal and the owner-hit
     * silence both depend on it.
     */
    private boolean singing() { int m = actorState(); return m == HUM || m == BREATHE || m == GLIDE; }

    // ---------- Spawning ----------

    public static void schedule(ServerPlayer player, PlayerLedger L, int act) {
        // Checks only once every 60 ticks of the player's tick count, and never before act 1.
        if (act < 1 || player.f_19797_ % 60 != 0 || player.m_7500_() || player.m_5833_()) return;
        ServerLevel level = player.m_284548_();
        if (level.m_46472_() != Level.f_46428_) return;
        long tod = level.m_46468_() % 24000L;
        long day = level.m_46468_() / 24000L;
        if (tod < 13500 || tod > 21500) return;                         // night only
        // At most one choir per two in-game days: a choir recorded for today or yesterday blocks
        // another.
        if (L.hasObserved("choir", Long.toString(day)) || L.hasObserved("choir", Long.toString(day - 1))) return;
        BlockPos pp = player.m_20183_();
        if (!level.m_45527_(pp) || LedgerEvents.underground(level, pp)) return;
        Holder<Biome> b = level.m_204166_(pp);
        if (!b.m_203656_(BiomeTags.f_207611_) && !b.m_203656_(Tags.Biomes.IS_PLAINS) && !b.m_203565_(Biomes.f_186754_)) return;
        // Skips while any choir owned by this player exists within the 160-block box around them.
        if (!level.m_6443_(ChoirEntity.class, player.m_20191_().m_82400_(160),
                f -> player.m_20148_().equals(f.ownerId())).isEmpty()) return;
        // Higher readiness shortens the odds, down to 1 in 40.
        int denom = Math.max(40, (act >= 2 ? 80 : 130) - (int)(L.readiness / 2));
        // Worked odds: act 1 with readiness 60 gives 130 - 30 = 100, so 1 in 100 per check; act 2
        // with readiness 100 gives 80 - 50 = 30, raised to the floor of 40.
        if (player.m_217043_().m_188503_(denom) != 0) return;
        // The day is recorded only on a successful placement, so a failed assembly lets a later
        // check try again.
        if (assemble(level, player)) {
            L.observe("choir", Long.toString(day));
            Notes.writeQuietly(player, L, "The choir assembled in the field. Subject has not heard them yet.");
        }
    }

    private static boolean assemble(ServerLevel level, ServerPlayer player) {
        // Up to 12 random placements are tried. The radius is max(28, range - 12) plus up to 10,
        // so a range of 56 gives 44 to 54 blocks and a short range of 32 gives 28 to 38.
        int range = Math.min(56, Net.sightRange(player));
        for (int t = 0; t < 12; t++) {
            double ang = player.m_217043_().m_188500_() * Math.PI * 2;
            double dist = Math.max(28, range - 12) + player.m_217043_().m_188500_() * 10;
            double ox = player.m_20185_() + Math.cos(ang) * dist;
            double oz = player.m_20189_() + Math.sin(ang) * dist;
            // Their line faces the player.
            Vec3 face = new Vec3(player.m_20185_() - ox, 0, player.m_20189_() - oz).m_82541_();
            // Horizontal perpendicular to face, the axis along which the three voices are spaced.
            Vec3 side = new Vec3(-face.f_82481_, 0, face.f_82479_);
            // Converts the facing direction into a yaw in degrees so each voice is placed looking
            // at the player.
            float yaw = (float)(Mth.m_14136_(face.f_82481_, face.f_82479_) * (180F / (float) Math.PI)) - 90;
            UUID group = UUID.randomUUID();
            List<ChoirEntity> line = new ArrayList<>();
            int anchorY = Integer.MIN_VALUE;
            // Any failed check breaks out of this loop, leaving fewer than three voices; nothing
            // is added to the level until all three pass, so the discarded voices never appear.
            for (int i = 0; i < 3; i++) {
                double x = ox + side.f_82479_ * (i - 1) * SPACING;
                double z = oz + side.f_82481_ * (i - 1) * SPACING;
                BlockPos col = BlockPos.m_274561_(x, 0, z);
                if (!level.m_46749_(col)) break;
                BlockPos surf = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col);
                if (!level.m_8055_(surf.m_7495_()).m_280296_()) break;          // they stand ON something
                if (!level.m_6425_(surf).m_76178_()) break;                     // not in the pond
                if (anchorY != Integer.MIN_VALUE && Math.abs(surf.m_123342_() - anchorY) > 2) break; // a cliff would scatter them
                // The anchor moves to each new voice, so each comparison is with the previous
                // neighbour: surfaces at 64, 66 and 68 all pass.
                anchorY = surf.m_123342_();
                ChoirEntity v = ModEntities.CHOIR.get().m_20615_(level);
                // A failed creation abandons every remaining attempt, not just this one.
                if (v == null) return false;
                v.m_7678_(x, surf.m_123342_(), z, yaw, 0);
                v.m_5616_(yaw);
                v.f_20883_ = yaw;
                if (!level.m_45756_(v, v.m_20191_())) break;
                // Never appear where the player can see them.
                if (v.seenBy(player, 160, 0.5)) break;
                v.setOwner(player);
                v.group = group;
                v.slot = i;
                // The first hum lasts 220 ticks; later hums use period.
                v.nextChange = level.m_46467_() + 220;
                line.add(v);
            }
            if (line.size() < 3) continue;   // a choir is three or it is nothing
            for (ChoirEntity v : line) {
                // Each voice is finalized and set to HUM before it is added, so it enters the
                // level already humming.
                v.m_6518_(level, level.m_6436_(v.m_20183_()), MobSpawnType.EVENT, null, null);
                v.setActorState(HUM);
                level.m_7967_(v);
            }
            return true;
        }
        return false;
    }

    // ---------- Behaviour ----------

    private void refreshOthers(ServerLevel level) {
        others.clear();
        if (group == null) return;
        others.addAll(level.m_6443_(ChoirEntity.class, m_20191_().m_82400_(32),
            f -> f != this && f.m_6084_() && group.equals(f.group)));
    }

    /**
     * Live mates plus this member, added last; the list is never empty, which centre relies on.
     */
    private List<ChoirEntity> members() {
        List<ChoirEntity> v = new ArrayList<>(3);
        for (ChoirEntity o : others) if (o.m_6084_()) v.add(o);
        v.add(this);
        return v;
    }

    /**
     * True when no live mate has a lower slot, so if slot 0 dies, slot 1 takes over the
     * conducting.
     */
    private boolean conducting() {
        for (ChoirEntity o : others) if (o.m_6084_() && o.slot < slot) return false;
        return true;
    }

    private static Vec3 centre(List<ChoirEntity> v) {
        double x = 0, y = 0, z = 0;
        for (ChoirEntity m : v) { x += m.m_20185_(); y += m.m_20186_(); z += m.m_20189_(); }
        return new Vec3(x / v.size(), y / v.size(), z / v.size());
    }

    /**
     * Copies the conductor's timing and chord to every member, so a member that becomes conductor,
     * or is saved, holds the same schedule.
     */
    private void share(List<ChoirEntity> v) {
        for (ChoirEntity m : v) {
            m.period = period; m.changes = changes; m.nextChange = nextChange;
            m.chord = chord;
        }
    }

    private static void all(List<ChoirEntity> v, int state) {
        for (ChoirEntity m : v) {
            m.m_21573_().m_26573_();        // cancel any half-finished glide first
            m.setActorState(state);
        }
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        life++;
        // Find the rest of the group on the first ticks, then once a second.
        if (life <= 2 || (f_19797_ + m_19879_()) % 20 == 0) refreshOthers(level);
        ServerPlayer player = ownerPlayer();
        if (player == null || player.m_9236_() != level) {
            // Without their player in this level, they leave after five seconds.
            if (f_19797_ > 100) m_146870_();
            return;
        }

        // Visibility is sampled every 10 ticks; a sighting resets unseen to zero.
        if ((f_19797_ + m_19879_()) % 10 == 0) {
            seenNow = seenBy(player, 96, 0.55);
            unseen = seenNow ? 0 : unseen + 10;
        }
        double d = m_20270_(player);
        // Removed when the owner is more than 128 blocks away, or after 9600 ticks of life once
        // unseen for 1200 ticks or more.
        if (d > 128) { m_146870_(); return; }
        if (life > 9600 && unseen > 1200) { m_146870_(); return; }

        List<ChoirEntity> m = members();
        Vec3 c = centre(m);
        int state = actorState();

        // The trio looks at the player together; bodies square up only while humming.
        if (state == HUM || state == BREATHE || state == GLIDE || state == INHALE || state == SILENT)
            lookTogether(player, c, state == HUM);

        // SILENT and DISPERSE run in every member on its own, each removing itself; GLIDE keeps
        // navigating; all other states stop movement each tick and leave the decisions to the
        // conductor.
        switch (state) {
            case SILENT -> {
                m_21573_().m_26573_();
                // Once silenced, a member leaves after 50 ticks if the player no longer sees it,
                // and after 160 ticks in any case.
                if ((stateTicks > 50 && !seenNow) || stateTicks > 160) m_146870_();
            }
            case DISPERSE -> {
                // Walk away from the player.
                if (stateTicks % 40 == 1) {
                    Vec3 away = m_20182_().m_82546_(player.m_20182_()).m_82542_(1, 0, 1).m_82541_();
                    // Each voice turns off by its slot, so the line fans out.
                    double skew = (slot - 1) * 0.9;
                    // Rotates the away vector by skew in the horizontal plane.
                    Vec3 w = new Vec3(away.f_82479_ * Math.cos(skew) - away.f_82481_ * Math.sin(skew), 0,
                                      away.f_82479_ * Math.sin(skew) + away.f_82481_ * Math.cos(skew));
                    Vec3 to = m_20182_().m_82549_(w.m_82490_(20));
                    m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, 0.9);
                }
                // Dispersing members vanish after 40 ticks once out of sight, and after 400 ticks
                // regardless.
                if ((stateTicks > 40 && !seenNow) || stateTicks > 400) m_146870_();
            }
            case GLIDE -> {    // moving — the conductor finishes the glide
                if (conducting()) conduct(level, player, m, c);
            }
            default -> {
                m_21573_().m_26573_();
                if (conducting()) conduct(level, player, m, c);
            }
        }
    }

    /** Head toward the player, as seen from the group's centre; body too when squaring up. */
    private void lookTogether(ServerPlayer player, Vec3 c, boolean squaredUp) {
        // The direction is measured from the group centre at eye height and then applied from this
        // member's own position, so all three look parallel instead of converging on the player.
        Vec3 look = player.m_146892_().m_82546_(c.m_82520_(0, m_20192_(), 0));
        m_21563_().m_24950_(m_20185_() + look.f_82479_, m_20188_() + look.f_82480_,
                            m_20189_() + look.f_82481_, 3.5f, 3.5f);
        if (squaredUp) {
            // Heading toward the player from the centre, converted to yaw the same way as at
            // placement; the yaw is then moved toward it.
            float want = (float)(Mth.m_14136_(look.f_82481_, look.f_82479_) * (180F / (float) Math.PI)) - 90;
            m_146922_(Mth.m_14148_(m_146908_(), want, 0.6f));
        }
    }

    private void conduct(ServerLevel level, ServerPlayer player, List<ChoirEntity> m, Vec3 c) {
        long now = level.m_46467_();
        long tod = level.m_46468_() % 24000L;
        int state = actorState();

        // Once night is over, the chord stops and the choir disperses.
        if (singing() && (tod < 12800 || tod > 23200)) {
            stopChord(level);
            all(m, DISPERSE);
            return;
        }

        switch (state) {
            case HUM -> {
                // The conductor's first hum starts the farthest chord; after loading, chord is -1,
                // so this also restarts the chord.
                if (chord < 0) { chord = 0; playChord(level, c); share(m); }
                if (reached(m, player, REACHED)) { silence(level, player, m); return; }
                // A player holding the still lantern within 12 blocks of the centre keeps pushing
                // the end of the hum 40 ticks ahead, freezing the group in place.
                if (StillLanternBlock.held(player) && player.m_20182_().m_82554_(c) < 12) nextChange = Math.max(nextChange, now + 40);
                // The hum ends by cutting the chord, playing a breath and moving everyone into
                // BREATHE.
                if (now >= nextChange) {
                    stopChord(level);
                    level.m_5594_(null, BlockPos.m_274446_(c), ModSounds.get("choir.breath"),
                        SoundSource.HOSTILE, 1.6f, 1.0f);
                    all(m, BREATHE);
                }
            }
            case BREATHE -> {
                if (reached(m, player, REACHED)) { silence(level, player, m); return; }
                // After a 36-tick breath the conductor moves the line forward.
                if (stateTicks >= BREATH_TICKS) advance(level, player, m, c);
            }
            case GLIDE -> {
                if (reached(m, player, CAUGHT)) { inhale(level, m, c); return; }
                boolean arrived = true;
                // The glide ends when every member's path is done and more than 10 ticks have
                // passed, or after 90 ticks in any case.
                for (ChoirEntity x : m) if (!x.m_21573_().m_26571_()) arrived = false;
                if ((arrived && stateTicks > 10) || stateTicks > GLIDE_MAX) {
                    all(m, HUM);
                    // Each return to humming shortens the period by 12%, down to 110 ticks.
                    period = Math.max(110, (int)(period * 0.88f));
                    nextChange = now + period;
                    share(m);
                }
            }
            case INHALE -> {
                // A 32-tick inhale leads to the note; a 48-tick note leads to dispersal.
                if (stateTicks >= INHALE_TICKS) sing(level, player, m, c);
            }
            case SING -> {
                if (stateTicks >= SING_TICKS) all(m, DISPERSE);
            }
        }
    }

    /**
     * True when any member is within d of the player and less than 2.5 blocks apart vertically;
     * players matching the checks on the next line never count as reached.
     */
    private static boolean reached(List<ChoirEntity> m, ServerPlayer player, double d) {
        if (player.m_7500_() || player.m_5833_()) return false;
        for (ChoirEntity x : m) if (x.m_20182_().m_82554_(player.m_20182_()) < d && Math.abs(x.m_20186_() - player.m_20186_()) < 2.5) return true;
        return false;
    }

    // ---------- Bob and weave ----------

    private void advance(ServerLevel level, ServerPlayer player, List<ChoirEntity> m, Vec3 c) {
        // Horizontal vector from the group centre to the player.
        Vec3 toP = player.m_20182_().m_82546_(c).m_82542_(1, 0, 1);
        double dist = toP.m_82553_();

        changes++;
        double step = 0;
        if (dist > 0.5) {
            // Unwatched, they stride further.
            boolean seen = false;
            for (ChoirEntity x : m) seen |= x.seenNow;
            // Worked strides: at distance 20 the stride is 6.0, or 8.4 when nobody is seen, capped
            // at 18.8; at distance 4 it is 3.5 or 4.9, capped at 2.8; at distance 1.5 the cap of
            // 0.3 leaves them humming in place.
            double stride = Mth.m_14008_(dist * 0.30, 3.5, 8.0) * (seen ? 1.0 : 1.4);
            step = Math.min(stride, dist - 1.2);
        }

        // The nearer the player, the later the chord.
        int next = dist > 30 ? (changes % 2) : dist > 14 ? 1 + (changes % 2) : 2 + (changes % 2);
        chord = next;
        playChord(level, c);

        // A step too small to walk still plays the new chord, but the group goes back to humming
        // for another full period.
        if (step < 0.5) {
            all(m, HUM);
            nextChange = level.m_46467_() + period;
            share(m);
            return;
        }

        // Each voice keeps its place in the line.
        Vec3 dir = toP.m_82490_(1 / dist);
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        Vec3 aim = c.m_82549_(dir.m_82490_(step));
        // Worked speeds: a step of 8.4 gives about 1.18; a step of 3.5 gives about 0.76; a step of
        // 0.5 gives about 0.29, raised to 0.6.
        double glide = Math.sqrt(step / 2.6 / 58.5) / 0.2;
        double speed = Mth.m_14008_(glide, 0.6, 1.5);

        for (ChoirEntity x : m) {
            // Each target is offset by slot along the line's side axis, so the line keeps its
            // order perpendicular to the direction of travel.
            Vec3 to = aim.m_82549_(side.m_82490_((x.slot - 1) * SPACING));
            int gy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.m_14107_(to.f_82479_), Mth.m_14107_(to.f_82481_));
            // When the ground at the target differs from the member by more than 8 blocks, the
            // member's own height is used instead.
            if (Math.abs(gy - x.m_20186_()) > 8) gy = Mth.m_14107_(x.m_20186_());
            x.setActorState(GLIDE);
            x.m_21573_().m_26519_(to.f_82479_, gy, to.f_82481_, speed);
        }
        share(m);
    }

    // ---------- The Last Verse ----------

    private void inhale(ServerLevel level, List<ChoirEntity> m, Vec3 c) {
        // The chord is cut before the inhale sound so the two do not overlap.
        stopChord(level);
        all(m, INHALE);
        level.m_5594_(null, BlockPos.m_274446_(c), ModSounds.get("choir.inhale"), SoundSource.HOSTILE, 2.0f, 1.0f);
    }

    private void sing(ServerLevel level, ServerPlayer player, List<ChoirEntity> m, Vec3 c) {
        all(m, SING);
        level.m_5594_(null, BlockPos.m_274446_(c), ModSounds.get("choir.discord"), SoundSource.HOSTILE, 3.0f, 1.0f);
        PlayerLedger L = LedgerData.of(player);

        // Only a player still close to the group is struck.
        if (player.m_20182_().m_82554_(c) < NOTE_RANGE && !player.m_7500_() && !player.m_5833_()) {
            Director.sting(player);
            Jumpscare.strike(player, this, UsDamage.LAST_VERSE, 7.0f);
            // 220-tick effect applied only to a player struck by the note.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 220, 0));
            Notes.writeQuietly(player, L, "The choir reached subject. One note.");
        } else {
            Notes.writeQuietly(player, L, "The choir sang its note to an empty field. Subject had gone.");
        }
    }

    /**
     * Shared by a player reaching the group and by the owner hitting a singing member; it stops
     * the chord, sets every member SILENT and plays the silence at the player.
     */
    private void silence(ServerLevel level, ServerPlayer player, List<ChoirEntity> m) {
        stopChord(level);
        all(m, SILENT);
        level.m_5594_(null, player.m_20183_(), ModSounds.get("choir.silence"), SoundSource.HOSTILE, 1.4f, 1.0f);

        // Put out the lights around the player and count them.
        int broke = lightsOut(level, player);

        player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 140, 0, false, false));
        Director.noticed(player);
        Notes.writeQuietly(player, LedgerData.of(player),
            broke > 0
                ? "Subject reached the choir. They stopped. So did " + broke + " lights."
                : "Subject reached the choir. They stopped.");
    }

    /** Puts out the lights around the player, skipping protected ones. Outside a margin, each change is
     *  recorded in the restoration log. Returns how many. */
    private static int lightsOut(ServerLevel level, ServerPlayer player) {
        int n = 0;
        BlockPos lo = player.m_20183_();
        // In margin levels the log is null, so lights put out there are not recorded.
        final RestorationLog log = Margin.isMargin(level) ? null
            : RestorationLog.get(level.m_7654_());
        // Box from 10 below to 10 above the player's position on x and z, and from 4 below to 5
        // above on y.
        for (BlockPos p : BlockPos.m_121940_(lo.m_7918_(-10, -4, -10), lo.m_7918_(10, 5, 10))) {
            BlockState st = level.m_8055_(p);
            BlockState out = unlit(st);
            if (out == null || StillLanternBlock.protectedHere(level, p)) continue;
            // p is copied before it is logged and set.
            BlockPos moved = p.m_7949_();
            if (log != null) log.record(level, player.m_20148_(), moved, st, out);
            level.m_7731_(moved, out, 3);
            n++;
        }
        return n;
    }

    /** The unlit form of a torch, lit candle, lit campfire or jack o'lantern, or {@code null} for anything else. */
    @Nullable
    private static BlockState unlit(BlockState st) {
        if (st.m_60713_(Blocks.f_50081_) || st.m_60713_(Blocks.f_50139_))
            return ModBlocks.SPENT_TORCH.get().m_49966_();
        if (st.m_60713_(Blocks.f_50082_) || st.m_60713_(Blocks.f_50140_))
            return ModBlocks.SPENT_WALL_TORCH.get().m_49966_()
                .m_61124_(WallTorchBlock.f_58119_,
                    st.m_61143_(WallTorchBlock.f_58119_));
        // Candles and campfires are only changed when they have the lit property and it is true;
        // the same block is returned with the property set to false.
        if ((st.m_60734_() instanceof AbstractCandleBlock
                || st.m_60734_() instanceof CampfireBlock)
                && st.m_61138_(BlockStateProperties.f_61443_)
                && st.m_61143_(BlockStateProperties.f_61443_))
            return st.m_61124_(BlockStateProperties.f_61443_, false);
        // The replacement keeps the original block's facing.
        if (st.m_60713_(Blocks.f_50144_))
            return Blocks.f_50143_.m_49966_().m_61124_(CarvedPumpkinBlock.f_51367_,
                    st.m_61143_(CarvedPumpkinBlock.f_51367_));
        return null;
    }

    // ---------- Packet audio ----------

    /** Played at the group's centre. */
    private void playChord(ServerLevel level, Vec3 c) {
        // Played one block above the centre at volume 4.0, with pitch chosen by changes % 4.
        level.m_6263_(null, c.f_82479_, c.f_82480_ + 1, c.f_82481_,
            ModSounds.get(CHORDS[chord]), SoundSource.HOSTILE, 4.0f, PITCH[changes % PITCH.length]);
    }

    /** Stops the current chord, by id, for every player within 96 blocks. */
    private void stopChord(ServerLevel level) {
        // With no chord sounding there is nothing to stop, and indexing CHORDS with -1 is avoided.
        if (chord < 0) return;
        ClientboundStopSoundPacket stop = new ClientboundStopSoundPacket(
            Taltanex.id(CHORDS[chord]), SoundSource.HOSTILE);
        for (ServerPlayer p : level.m_6907_())
            if (p.m_20280_(this) < 96.0D * 96.0D) p.f_8906_.m_9829_(stop);
    }

    // ---------- Immunity ----------

    /** Only damage that bypasses invulnerability hurts them. A hit from their own player while they
     *  sing silences the whole group. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage with this tag goes to the normal handling; all other damage returns false below
        // and does nothing.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        // A hit from the owning player while the group sings refreshes the group first, then lets
        // the lowest-slot member silence all of them.
        if (m_9236_() instanceof ServerLevel level && singing()
                && source.m_7639_() instanceof ServerPlayer p && p.m_20148_().equals(ownerId())
                && !p.m_7500_()) {
            refreshOthers(level);
            List<ChoirEntity> m = members();
            ChoirEntity lead = this;
            for (ChoirEntity x : m) if (x.slot < lead.slot) lead = x;
            lead.silence(level, p, m);
        }
        return false;
    }

    /**
     * Empty overrides that switch off the inherited behaviour.
     */
    @Override protected void m_7324_(Entity e) { }
    @Override protected void m_7355_(BlockPos p, BlockState s) { }

    // ---------- Persistence ----------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Group is written only when set, and read back only when present.
        if (group != null) tag.m_128362_("Group", group);
        tag.m_128405_("Slot", slot);
        tag.m_128405_("Period", period);
        tag.m_128405_("Changes", changes);
        tag.m_128356_("NextChange", nextChange);
        tag.m_128405_("Chord", chord);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Group")) group = tag.m_128342_("Group");
        slot = tag.m_128451_("Slot");
        // Missing Period falls back to the starting 260.
        period = tag.m_128441_("Period") ? tag.m_128451_("Period") : 260;
        changes = tag.m_128451_("Changes");
        nextChange = tag.m_128454_("NextChange");
        // A member loaded in HUM replays chord 0 on its first conducted tick.
        chord = -1;                         // the chord starts over after loading
    }
}
