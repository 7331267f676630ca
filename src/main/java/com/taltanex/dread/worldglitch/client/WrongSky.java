package com.taltanex.dread.worldglitch.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.taltanex.Taltanex;
import com.taltanex.dread.Band;
import com.taltanex.dread.client.DrawBuffer;
import com.taltanex.dread.client.DreadClient;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The wrong sky: three timed sky glitches ({@code kind} in the cue: a second sun, a grey-out, extra stars)
 * and the moon iris overlay. Only in the overworld under a normal sky.
 */
public final class WrongSky {
	/** Last moon stage, -1 when none; the shutter sound plays only when it rises. */
	private static int moonStage = -1;

	private static int kind;
	private static int ticks;
	private static int total;

	private static final ResourceLocation SUN =
			new ResourceLocation("textures/environment/sun.png");
	private static final ResourceLocation[] IRIS;

	// One moon iris texture per stage, 0..7.
	static {
		IRIS = new ResourceLocation[8];
		for (int i = 0; i < IRIS.length; i++) {
			IRIS[i] = Taltanex.id("textures/dread/worldglitch/moon_iris_" + i + ".png");
		}
	}

	/** Grey-out colour. */
	private static final float GREY = 0.56f;

	/** Star positions, built once: the seed is fixed, so there is no need to rebuild. */
	private static float[] stars;

	private WrongSky() {}

	static void cue(float[] a, String param) {
		// A new glitch is ignored while one is still running, so a cue never restarts or changes
		// the current kind mid-fade.
		if (!DreadClient.allowed("worldglitch.wrongSky") || ticks > 0
				|| DreadClient.band().ordinal() < Band.DREAD.ordinal()) {
			return;
		}
		int k = (int) WorldGlitchClient.arg(a, 0, 3);
		// The second sun needs the terror band.
		if (k == 1 && DreadClient.band().ordinal() < Band.TERROR.ordinal()) {
			return;
		}
		// Out-of-range kinds leave the current state unchanged.
		if (k < 1 || k > 3) {
			return;
		}
		kind = k;
		// The total is kept alongside the countdown so that alpha can work out how far the glitch
		// has run. Durations are clamped to 100..600 ticks.
		total = ticks = (int) WorldGlitchClient.clamp(WorldGlitchClient.arg(a, 1, 300), 100, 600);
	}

	/**
	 * Sets the moon iris stage; the shutter sound plays above the player whenever the stage rises.
	 */
	static void moon(float[] a, String param) {
		int stage = (int) WorldGlitchClient.clamp(WorldGlitchClient.arg(a, 0, 0), 0, 7);
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer p = mc.f_91074_;
		// The sound needs a previous stage (moonStage at least 0), so the first stage set after a
		// reset stays silent even when it is above 0.
		if (moonStage >= 0 && stage > moonStage && p != null && DreadClient.allowed("worldglitch.wrongSky")) {
			WorldGlitchClient.play(p.m_20185_(), p.m_20186_() + 12, p.m_20189_(), "moon_shutter", 0.6f, 1f);
		}
		moonStage = stage;
	}

	static void tick() {
		if (ticks > 0) {
			ticks--;
		}
	}

	static void reset() {
		moonStage = -1;
		ticks = total = 0;
		kind = 0;
	}

	/** Fades in at the start and out at the end over the ramp, slower in safe mode. */
	private static float alpha(float partialTick) {
		if (ticks <= 0) {
			return 0;
		}
		float fade = DreadClient.safe() ? 60 : 30;
		// Example with fade 30 and total 300: at 15 ticks elapsed, in = 0.5 and out is about 9.5,
		// so the alpha is 0.5; the minimum of the two ramps gives the fade-in at the start and the
		// fade-out at the end.
		float in = (total - ticks + partialTick) / fade;
		float out = (ticks - partialTick) / fade;
		return Mth.m_14036_(Math.min(in, out), 0f, 1f);
	}

	private static boolean here(ClientLevel level) {
		// Overworld with the normal sky type only.
		return level.m_46472_() == Level.f_46428_
				&& level.m_104583_().m_108883_() == DimensionSpecialEffects.SkyType.NORMAL;
	}

	/** Tints the fog toward grey during the grey-out. */
	static void fog(ViewportEvent.ComputeFogColor e) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (kind != 2 || ticks <= 0 || level == null || !here(level)) {
			return;
		}
		// Pulled toward grey rather than all the way to it.
		float k = alpha((float) e.getPartialTick()) * 0.85f;
		e.setRed(Mth.m_14179_(k, e.getRed(), GREY));
		e.setGreen(Mth.m_14179_(k, e.getGreen(), GREY));
		e.setBlue(Mth.m_14179_(k, e.getBlue(), GREY + 0.01f));
	}

	static void render(RenderLevelStageEvent e) {
		Minecraft mc = Minecraft.m_91087_();
		ClientLevel level = mc.f_91073_;
		// here() is called before the level is checked for null.
		if (!here(level) || !DreadClient.allowed("worldglitch.wrongSky")) {
			return;
		}
		// The moon iris shows from act 3 on, even with no sky glitch running.
		boolean lamp = moonStage >= 0 && DreadClient.act() >= 3;
		if (!lamp && ticks <= 0) {
			return;
		}
		float pt = e.getPartialTick();
		PoseStack ps = e.getPoseStack();
		RenderSystem.depthMask(false);
		RenderSystem.enableBlend();
		// The finally block restores shader colour, blend and depth mask even on the early returns
		// below, so the state changed by the glitches does not leak into later rendering.
		try {
			if (lamp) {
				lamp(level, ps, pt);
			}
			if (ticks <= 0) {
				return;
			}
			// Faded out under rain.
			float a = alpha(pt) * (1 - level.m_46722_(pt));
			// Below this level the draw cannot be seen, so it is skipped.
			if (a <= 0.003f) {
				return;
			}
			if (kind == 1) {
				secondSun(level, ps, pt, a);
			} else if (kind == 2) {
				grey(ps, a);
			} else if (kind == 3) {
				stars(level, ps, pt, a);
			}
		} finally {
			RenderSystem.setShaderColor(1, 1, 1, 1);
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableBlend();
			RenderSystem.depthMask(true);
		}
	}

	/** The moon iris for the current stage, at night, and not otherwise. */
	private static void lamp(ClientLevel level, PoseStack ps, float pt) {
		// Star brightness scaled by 2.4 and clamped, so the iris is at full strength well before
		// the night is at its darkest; rain fades it further.
		float a = Mth.m_14036_(level.m_104811_(pt) * 2.4f, 0f, 1f) * (1 - level.m_46722_(pt));
		if (a <= 0.02f) {
			return;
		}
		ps.m_85836_();
		ps.m_252781_(Axis.f_252436_.m_252977_(-90));
		ps.m_252781_(Axis.f_252529_.m_252977_(level.m_46942_(pt) * 360));
		Matrix4f mat = ps.m_85850_().m_252922_();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::m_172817_);
		// Clamped again because moonStage is -1 after a reset, though lamp is false then.
		RenderSystem.setShaderTexture(0, IRIS[Mth.m_14045_(moonStage, 0, IRIS.length - 1)]);
		RenderSystem.setShaderColor(1, 1, 1, a);
		float s = 20;
		// U is mirrored on this quad.
		BufferBuilder bb = DrawBuffer.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
		// The quad sits 99 units below the rotated origin, on the side opposite the sun quad at
		// +100.
		bb.m_252986_(mat, -s, -99, s).m_7421_(1, 0).m_5752_();
		bb.m_252986_(mat, s, -99, s).m_7421_(0, 0).m_5752_();
		bb.m_252986_(mat, s, -99, -s).m_7421_(0, 1).m_5752_();
		bb.m_252986_(mat, -s, -99, -s).m_7421_(1, 1).m_5752_();
		BufferUploader.m_231202_(bb.m_231175_());
		ps.m_85849_();
	}

	/** A second, additively blended sun. */
	private static void secondSun(ClientLevel level, PoseStack ps, float pt, float a) {
		// The double modulo maps a negative angle into 0..360 as well.
		float ang = ((level.m_46942_(pt) * 360) % 360 + 360) % 360;
		// A fixed angle of 77 degrees, on a side chosen by which half of the day it is.
		float tilt = ang < 180 ? -77 : 77;
		ps.m_85836_();
		ps.m_252781_(Axis.f_252436_.m_252977_(-90));
		ps.m_252781_(Axis.f_252529_.m_252977_(tilt));
		Matrix4f mat = ps.m_85850_().m_252922_();
		// Additive colour (source alpha, one), so the second sun only brightens the sky; the alpha
		// factors write the source alpha as it is.
		RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
				GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
		RenderSystem.setShader(GameRenderer::m_172817_);
		RenderSystem.setShaderTexture(0, SUN);
		RenderSystem.setShaderColor(1, 0.9f, 0.82f, a);
		float s = 30;
		BufferBuilder bb = DrawBuffer.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
		bb.m_252986_(mat, -s, 100, -s).m_7421_(0, 0).m_5752_();
		bb.m_252986_(mat, s, 100, -s).m_7421_(1, 0).m_5752_();
		bb.m_252986_(mat, s, 100, s).m_7421_(1, 1).m_5752_();
		bb.m_252986_(mat, -s, 100, s).m_7421_(0, 1).m_5752_();
		BufferUploader.m_231202_(bb.m_231175_());
		ps.m_85849_();
	}

	/** A translucent grey box around the camera. */
	private static void grey(PoseStack ps, float a) {
		Matrix4f mat = ps.m_85850_().m_252922_();
		RenderSystem.defaultBlendFunc();
		// Culling is turned off so the box faces show from inside, where the camera is; it is
		// turned back on afterwards.
		RenderSystem.disableCull();
		RenderSystem.setShader(GameRenderer::m_172811_);
		BufferBuilder bb = DrawBuffer.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		WorldGlitchClient.box(bb, mat, -100, -100, -100, 100, 100, 100, GREY, GREY, GREY + 0.01f, a);
		BufferUploader.m_231202_(bb.m_231175_());
		RenderSystem.enableCull();
	}

	private static void stars(ClientLevel level, PoseStack ps, float pt, float a) {
		if (stars == null) {
			stars = buildStars();
		}
		ps.m_85836_();
		// Turns with the time of day, like the vanilla sky.
		ps.m_252781_(Axis.f_252436_.m_252977_(-90));
		ps.m_252781_(Axis.f_252529_.m_252977_(level.m_46942_(pt) * 360));
		Matrix4f mat = ps.m_85850_().m_252922_();
		RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
				GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
		RenderSystem.setShader(GameRenderer::m_172808_);
		RenderSystem.setShaderColor(1, 1, 1, a * 0.9f);
		// Position only: the colour comes from the shader colour.
		BufferBuilder bb = DrawBuffer.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
		for (int i = 0; i < stars.length; i += 3) {
			bb.m_252986_(mat, stars[i], stars[i + 1], stars[i + 2]).m_5752_();
		}
		BufferUploader.m_231202_(bb.m_231175_());
		ps.m_85849_();
	}

	/** Fixed seed, so the star field is always the same. */
	private static float[] buildStars() {
		RandomSource r = RandomSource.m_216335_(41L);
		float[] s = new float[1200 * 4 * 3];
		int n = 0;
		Vector3f up = new Vector3f(0, 1, 0);
		Vector3f side = new Vector3f(1, 0, 0);
		for (int i = 0; i < 1200; i++) {
			Vector3f dir = new Vector3f(r.m_188501_() * 2 - 1, r.m_188501_() * 2 - 1, r.m_188501_() * 2 - 1);
			float l = dir.length();
			// Rejection sampling: only points inside the unit ball (and not too near its centre)
			// are kept, so the normalised directions are spread evenly over the sphere rather than
			// bunched toward the cube's corners. Skipped points leave the array short.
			if (l < 0.1f || l > 1) {
				continue;
			}
			dir.div(l);
			// A flat quad tangent to the sphere, facing its centre.
			Vector3f u = new Vector3f(dir).cross(Math.abs(dir.y) < 0.9f ? up : side).normalize();
			Vector3f v = new Vector3f(dir).cross(u).normalize();
			// Half-size of each star quad is between 0.18 and 0.32, at radius 100.
			float sz = 0.18f + r.m_188501_() * 0.14f;
			float rot = r.m_188501_() * 6.2831855f;
			float cs = Mth.m_14089_(rot) * sz, sn = Mth.m_14031_(rot) * sz;
			Vector3f uu = new Vector3f(u).mul(cs).add(new Vector3f(v).mul(sn));
			Vector3f vv = new Vector3f(u).mul(-sn).add(new Vector3f(v).mul(cs));
			Vector3f base = new Vector3f(dir).mul(100);
			float[][] corners = {{1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
			for (float[] k : corners) {
				s[n++] = base.x + uu.x * k[0] + vv.x * k[1];
				s[n++] = base.y + uu.y * k[0] + vv.y * k[1];
				s[n++] = base.z + uu.z * k[0] + vv.z * k[1];
			}
		}
		// Trimmed to the slots actually written, always a multiple of 12 (four corners of three
		// floats each), so the render loop's stride of 3 never reads past a quad.
		return Arrays.copyOf(s, n);
	}
}
