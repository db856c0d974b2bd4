// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: the built-in shaders (older,
// decompiled names), and the frame: the camera, the level's pass and the GUI (drawing does nothing).
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance();
    private static final ShaderInstance POSITION_TEX = new ShaderInstance();
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance();

    /** getPositionColorShader */
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    /** getPositionTexShader */
    public static ShaderInstance m_172817_() {
        return POSITION_TEX;
    }

    /** getPositionTexColorShader */
    public static ShaderInstance m_172820_() {
        return POSITION_TEX_COLOR;
    }

    // The newer members: the frame's render state, the main render target and the lighting.
    private final net.minecraft.client.renderer.state.GameRenderState gameRenderState = new net.minecraft.client.renderer.state.GameRenderState();
    private com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.TextureTarget("Main", 854, 480,
            com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM, com.mojang.renderpearl.api.GpuFormat.D32_FLOAT);
    private final com.mojang.blaze3d.platform.Lighting lighting = new com.mojang.blaze3d.platform.Lighting();
    private boolean useUiLightmap;
    private final net.minecraft.client.gui.render.GuiRenderer guiRenderer = new net.minecraft.client.gui.render.GuiRenderer();
    private final net.minecraft.client.renderer.feature.FeatureRenderDispatcher featureRenderDispatcher =
            new net.minecraft.client.renderer.feature.FeatureRenderDispatcher();
    private final ShaderManager shaderManager = new ShaderManager();
    private final ProjectionMatrixBuffer levelProjectionMatrixBuffer = new ProjectionMatrixBuffer();
    private final net.minecraft.client.renderer.state.level.CameraRenderState cameraRenderState =
            new net.minecraft.client.renderer.state.level.CameraRenderState();

    public net.minecraft.client.renderer.state.GameRenderState gameRenderState() {
        return gameRenderState;
    }

    public com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    private final net.minecraft.client.Camera mainCamera = new net.minecraft.client.Camera();

    public net.minecraft.client.Camera mainCamera() {
        return mainCamera;
    }

    public com.mojang.blaze3d.platform.Lighting lighting() {
        return lighting;
    }

    public ShaderManager getShaderManager() {
        return shaderManager;
    }

    public net.minecraft.client.renderer.feature.FeatureRenderDispatcher getFeatureRenderDispatcher() {
        return featureRenderDispatcher;
    }

    // Stand-in only: the fields mods' accessor mixins reach (the GUI renderer, the UI lightmap flag
    // and the main render target), and what their mixins inject into the frame (set by the test
    // weave; each does nothing until set).

    public net.minecraft.client.gui.render.GuiRenderer guiRenderer() {
        return guiRenderer;
    }

    public boolean useUiLightmap() {
        return useUiLightmap;
    }

    public void setUseUiLightmap(boolean useUiLightmap) {
        this.useUiLightmap = useUiLightmap;
    }

    public void setMainRenderTarget(com.mojang.blaze3d.pipeline.RenderTarget target) {
        mainRenderTarget = target;
    }

    public static volatile java.util.function.Consumer<net.minecraft.client.DeltaTracker> updateHead = deltaTracker -> { };
    public static volatile Runnable renderLevelHead = () -> { };
    public static volatile Runnable renderLevelReturn = () -> { };
    public static volatile java.util.function.BiConsumer<net.minecraft.client.renderer.state.level.CameraRenderState,
            com.mojang.blaze3d.vertex.PoseStack> bobViewHead = (camera, poseStack) -> { };
    public static volatile java.util.function.BiConsumer<net.minecraft.client.renderer.state.level.CameraRenderState,
            com.mojang.blaze3d.vertex.PoseStack> bobViewReturn = (camera, poseStack) -> { };
    /** The level projection on its way into its buffer. */
    public static volatile java.util.function.UnaryOperator<org.joml.Matrix4f> levelProjection = projection -> projection;

    /** Before the frame: the camera follows the entity the view is from. */
    public void update(net.minecraft.client.DeltaTracker deltaTracker) {
        updateHead.accept(deltaTracker);
        net.minecraft.world.entity.Entity viewer = net.minecraft.client.Minecraft.getInstance().getCameraEntity();
        if (viewer != null) mainCamera.update(viewer, deltaTracker.getGameTimeDeltaPartialTick(true));
    }

    /**
     * The frame: the level when there is one, then the GUI: the HUD (unless F1 hid it) and the open
     * screen with the pointer's place in GUI units. Nothing is rasterised; the GUI renderer takes
     * the frame's GUI render state.
     */
    public void render(net.minecraft.client.DeltaTracker deltaTracker, boolean renderLevel) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        if (renderLevel && minecraft.level != null && minecraft.getCameraEntity() != null) renderLevel();
        gameRenderState.guiRenderState.reset();
        net.minecraft.client.gui.GuiGraphicsExtractor graphics = new net.minecraft.client.gui.GuiGraphicsExtractor();
        if (!minecraft.gui.hud.isHidden()) {
            dev.architectury.event.events.client.ClientGuiEvent.RENDER_HUD.invoker().renderHud(graphics, deltaTracker);
        }
        net.minecraft.client.gui.screens.Screen screen = minecraft.gui.screen();
        if (screen != null) {
            com.mojang.blaze3d.platform.Window window = minecraft.getWindow();
            int mouseX = (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
            int mouseY = (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
            screen.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, partialTick);
        }
        guiRenderer.render();
    }

    /** The level seen from the camera: its projection and lights set, then the level renderer's pass. */
    public void renderLevel() {
        renderLevelHead.run();
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        com.mojang.blaze3d.platform.Window window = minecraft.getWindow();
        cameraRenderState.projectionMatrix.setPerspective((float) Math.toRadians(mainCamera.fov()),
                (float) window.getWidth() / window.getHeight(), 0.05F, 256F);
        cameraRenderState.viewRotationMatrix.rotation(mainCamera.rotation().conjugate());
        com.mojang.blaze3d.vertex.PoseStack poseStack = new com.mojang.blaze3d.vertex.PoseStack();
        bobView(cameraRenderState, poseStack);
        levelProjectionMatrixBuffer.getBuffer(levelProjection.apply(
                new org.joml.Matrix4f(cameraRenderState.projectionMatrix).mul(poseStack.last().pose())));
        lighting.updateLevel();
        minecraft.levelRenderer.renderLevel(mainCamera, cameraRenderState,
                minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true));
        renderLevelReturn.run();
    }

    /** The walking bob of the view; the stand-in's players stand still, so it moves nothing. */
    public void bobView(net.minecraft.client.renderer.state.level.CameraRenderState camera,
            com.mojang.blaze3d.vertex.PoseStack poseStack) {
        bobViewHead.accept(camera, poseStack);
        bobViewReturn.accept(camera, poseStack);
    }
}
