/*
 * Renders a screen pass into an offscreen texture and draws that texture back as a
 * premultiplied-alpha GUI mesh. A capture runs begin(pass), then parentDrawn, which fills the
 * picture, ends capturing and draws the overlay. After that, draw and drawOutgoing each submit at
 * most one mesh per frame, until newFrame clears their guards. holdOutgoing swaps the two targets
 * so that the last capture keeps drawing while the next one fills, and newFrame frees both once
 * immersive mode stops running.
 */
package com.zentaza.mod.client.immersive;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector4f;

/**
 * Captures a screen pass into a texture and draws it back as a textured mesh; the previous capture
 * can be held as an outgoing picture and drawn alongside.
 */
public final class ImmersiveSurface {
	public static final boolean SUPPORTED = true;

	@Nullable
	private static TextureTarget picture;
	/**
	 * True once a pass has filled picture; holdOutgoing moves the flag to outgoingCaptured and
	 * clears it.
	 */
	private static boolean captured;
	private static boolean outgoingCaptured;
	private static boolean aboveCaptured;
	/**
	 * Limits picture to one mesh per frame; newFrame resets it, and outgoingSubmitted does the
	 * same for outgoing.
	 */
	private static boolean submitted;

	@Nullable
	private static Runnable screenPass;
	private static boolean capturing;
	/**
	 * Set after parentDrawn has run the pass; begin(pass) clears it.
	 */
	private static boolean parentApart;

	@Nullable
	private static TextureTarget outgoing;
	private static boolean outgoingSubmitted;

	private ImmersiveSurface() {
	}

	public static boolean capturing() {
		return capturing;
	}

	public static boolean parentApart() {
		return parentApart;
	}

	/** Clears the picture and runs the pass that fills it. */
	public static void drawScreenPass(Runnable pass) {
		// Clearing first means the pass starts from a fully transparent picture with depth 0.
		preparePicture();
		pass.run();
		captured = true;
	}

	public static void begin(Runnable pass) {
		screenPass = pass;
		parentApart = false;
		begin();
	}

	public static void parentDrawn(GuiGraphicsExtractor graphics) {
		Runnable pass = screenPass;
		// Runs only while capturing with a stored pass, and end() then clears capturing, so each
		// begin(pass) yields at most one capture.
		if (!capturing || pass == null) return;
		drawScreenPass(pass);
		end();
		parentApart = true;
		ImmersiveMode.drawOverlay();
		graphics.nextStratum();
	}

	public static void draw(ImmersiveFrame frame, float alpha, float guiWidth, float guiHeight,
			float aboveX, float aboveY) {
		// Nothing is drawn before a capture, or when alpha is zero or negative.
		if (!captured || alpha <= 0) return;
		submitMesh(ImmersiveMesh.sheet(frame, guiWidth, guiHeight), alpha);
	}

	public static void drawOutgoing(ImmersiveFrame frame, float alpha, float guiWidth, float guiHeight) {
		if (!outgoingCaptured || alpha <= 0) return;
		submitOutgoing(ImmersiveMesh.sheet(frame, guiWidth, guiHeight), alpha);
	}

	public static void holdOutgoing() {
		// Swaps rather than copies: the old outgoing target, possibly null, becomes the next
		// picture, which preparePicture then resizes or creates.
		TextureTarget spare = outgoing;
		outgoing = picture;
		picture = spare;
		outgoingCaptured = captured;
		captured = false;
	}

	public static void newFrame() {
		submitted = false;
		outgoingSubmitted = false;
		// Outside immersive mode both targets release their GPU buffers, and the next capture
		// creates a new picture.
		if (!ImmersiveMode.running()) {
			if (picture != null) {
				picture.destroyBuffers();
				picture = null;
			}
			if (outgoing != null) {
				outgoing.destroyBuffers();
				outgoing = null;
				outgoingCaptured = false;
			}
		}
	}

	private static void begin() {
		capturing = true;
	}

	public static void end() {
		capturing = false;
	}

	@Nullable
	public static RenderTarget picture() {
		return picture;
	}

	private static void preparePicture() {
		Minecraft minecraft = Minecraft.getInstance();
		Window window = minecraft.getWindow();
		// Keeps the target at least 1×1 even if the window reports a zero size.
		int width = Math.max(1, window.getWidth());
		int height = Math.max(1, window.getHeight());
		if (picture == null) {
			picture = new TextureTarget("Quick Skin immersive screen", width, height,
					GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
		} else if (picture.width != width || picture.height != height) {
			picture.resize(width, height);
		}
		RenderSystem.getDevice().createCommandEncoder()
				.clearColorAndDepthTextures(picture.getColorTexture(), new Vector4f(0),
						picture.getDepthTexture(), 0);
	}

	private static void submitMesh(float[] vertices, float alpha) {
		// Skipped when this frame already submitted it, or when the target is missing or has no
		// colour view.
		if (submitted || picture == null || picture.getColorTextureView() == null) return;
		submitted = true;
		submit(picture, vertices, alpha);
	}

	private static void submitOutgoing(float[] vertices, float alpha) {
		if (outgoingSubmitted || outgoing == null || outgoing.getColorTextureView() == null) return;
		outgoingSubmitted = true;
		submit(outgoing, vertices, alpha);
	}

	private static void submit(TextureTarget target, float[] vertices, float alpha) {
		Minecraft minecraft = Minecraft.getInstance();
		// Alpha is clamped to 0..1 and written to all four channels, so under the premultiplied
		// pipeline it fades colour and coverage together: 0.5 gives 128, colour 0x80808080.
		int a = Math.round(Math.max(0, Math.min(1, alpha)) * 255);
		int color = a << 24 | a << 16 | a << 8 | a;
		TextureSetup texture = TextureSetup.singleTexture(target.getColorTextureView(),
				RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
		// The bounds span the whole GUI-scaled screen.
		ScreenRectangle bounds = new ScreenRectangle(0, 0, minecraft.getWindow().getGuiScaledWidth(),
				minecraft.getWindow().getGuiScaledHeight());
		GuiRenderState state = minecraft.gameRenderer.gameRenderState().guiRenderState;
		state.addGuiElement(new Mesh(vertices, color, texture, bounds));
	}

	private record Mesh(float[] vertices, int color, TextureSetup textureSetup, ScreenRectangle bounds)
			implements GuiElementRenderState {
		@Override
		public void buildVertices(VertexConsumer consumer) {
			// Vertices are packed as x, y, u, v, four floats each, and drawn at z 0.
			for (int i = 0; i < vertices.length; i += 4) {
				consumer.addVertex(vertices[i], vertices[i + 1], 0).setUv(vertices[i + 2], vertices[i + 3])
						.setColor(color);
			}
		}

		@Override
		public RenderPipeline pipeline() {
			return RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA;
		}

		@Nullable
		@Override
		public ScreenRectangle scissorArea() {
			// No scissor is set, so the mesh is never clipped.
			return null;
		}
	}

}
