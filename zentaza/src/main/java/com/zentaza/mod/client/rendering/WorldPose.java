package com.zentaza.mod.client.rendering;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zentaza.mod.client.compat.CPMCompatIntegration;
import com.zentaza.mod.common.data.RemoteImmersivePoses;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WorldPose {

  /**
   * A session value that never matches a playing preview.
   */
  public static final int NO_SESSION = Integer.MIN_VALUE;

  /** Height of the feet in pose space, the pivot the body is scaled about. */
  private static final float FEET = 1.501F;

  /** Duration of a remote avatar's facing tween while opening. */
  private static final float REMOTE_OPEN_SECONDS = 0.65F;

  /** Duration of a remote avatar's facing tween while closing. */
  private static final float REMOTE_CLOSE_SECONDS = 0.4F;

  /** Exponential yaw-smoothing rate per second: ~0.17 s time constant. */
  private static final float REMOTE_TURN_RATE = 6.0F;

  /** Cap on remote-avatar states kept; departed players are pruned when it is reached. */
  private static final int SPARE_REMOTE_STATES = 64;

  /** Size of the ring of bindings kept for passes that look them up after the draw. */
  private static final int BOUND_DRAWS = 16;

  /** The preview the wardrobe is playing, under {@link #playingSession}. */
  @Nullable private static PreviewPlayerData playing;

  private static int playingSession = -1;

  /** The binding of the draw in progress, if any. */
  @Nullable private static Binding current;

  /**
   * A remote player's told pose, with its yaw smoothed exponentially over {@link #yawFrom}/{@link
   * #yawFromNanos} and its facing eased from {@link #facingFrom}, so each new telling re-eases from
   * wherever the previous one had got to.
   */
  private static final class Remote {
    final PreviewPlayerData preview = new PreviewPlayerData();
    long run;
    Object world;
    int pose;
    float yaw;
    float yawFrom;
    long yawFromNanos;
    int swaps;
    boolean closing;
    float facingFrom;
    long facingFromNanos;

    Remote() {
      preview.setShowcaseIdle(true);
      preview.setOwnPose(true);
    }

    /** The smoothed angle at {@code nowNanos}: halfway every ~0.12 s, settled within a second. */
    float yaw(long nowNanos) {
      // Elapsed time is floored at zero. A negative span would push the exp factor above one and
      // swing the yaw away from its target.
      float seconds = Math.max(0F, (nowNanos - yawFromNanos) / 1e9F);
      // Java's % keeps the dividend's sign, so adding 540 before the second % puts the difference
      // in [-180, 180) and the yaw takes the short way round. From 350 to 10 the turn is +20, not
      // -340.
      float turn = ((yaw - yawFrom) % 360F + 540F) % 360F - 180F;
      // Example: after 0.5 s the yaw has covered 1 - e^-3, about 95% of the turn.
      return yawFrom + turn * (1F - (float) Math.exp(-seconds * REMOTE_TURN_RATE));
    }

    /** The facing level (0 closed, 1 open) at {@code nowNanos}, on a smoothstep curve. */
    float facing(long nowNanos) {
      float seconds = (nowNanos - facingFromNanos) / 1e9F;
      float target = closing ? 0F : 1F;
      float duration = closing ? REMOTE_CLOSE_SECONDS : REMOTE_OPEN_SECONDS;
      float t = Math.min(1F, Math.max(0F, seconds / duration));
      // This is a smoothstep from facingFrom. Closing from 1 over 0.4 s, the level is 0.5 at 0.2 s
      // and 0 from 0.4 s on; t is clamped so the level never passes its target.
      float eased = t * t * (3F - 2F * t);
      return facingFrom + (target - facingFrom) * eased;
    }
  }

  /** Remote players' pose states by player id. */
  private static final Map<UUID, Remote> REMOTE = new HashMap<>();

  private static final int PASS_DRAWS_MAX = 1024;

  private WorldPose() {}

  /** Plays a preview under the given session. */
  public static void play(int session, PreviewPlayerData preview) {
    playing = preview;
    playingSession = session;
  }

  /**
   * The preview playing under a session; null for another session, {@link #NO_SESSION}, or a
   * preview that doesn't pose itself.
   */
  @Nullable
  public static PreviewPlayerData playingPreview(int session) {
    PreviewPlayerData preview = playing;
    // NO_SESSION is refused even when play() was given it, so it never matches a playing preview.
    return preview != null && session == playingSession && session != NO_SESSION && preview.isOwnPose()
        ? preview : null;
  }

  /** Whether any remote player has a told pose. */
  public static boolean posesOthers() {
    // This reads the told poses, not the kept remote states, so it holds even before any remote
    // avatar has been drawn.
    return !RemoteImmersivePoses.getInstance().isEmpty();
  }

  /** Drops every remote pose state and kept binding. */
  public static void clearOthers() {
    REMOTE.clear();
    forgetBound();
  }

  /**
   * Begins an avatar's draw: the local player poses from the playing preview, other players from
   * their told pose. Returns null when the avatar doesn't pose.
   */
  @Nullable
  public static Binding bind(int session, Object who, LivingEntity living, float faceYaw, float facing) {
    Binding binding;
    current = null;
    // These are cleared before any early return, so a failed bind leaves neither a draw in
    // progress nor a stale kept binding for this who.
    forgetBound(who); // one binding per who
    Minecraft mc = Minecraft.getInstance();
    if (living == mc.player) {
      PreviewPlayerData preview = playing;
      if (preview == null || session == NO_SESSION || session != playingSession || !preview.isOwnPose()
          || !standsForAPose(living)) {
        return null;
      }
      binding = new Binding(who, living, preview, System.nanoTime(), faceYaw, facing);
    } else if (living instanceof Player) {
      UUID id = living.getUUID();
      RemoteImmersivePoses.Pose told = RemoteImmersivePoses.getInstance().pose(id, living.level());
      if (told == null) {
        // Dropping the state means the next telling starts its tweens afresh instead of resuming
        // old ones.
        REMOTE.remove(id); // no longer posing: start fresh when told again
        return null;
      }
      // Invisible, non-standing and CPM-modelled players draw as themselves.
      if (mc.player == null || living.isInvisibleTo(mc.player)
          || !standsForAPose(living) || CPMCompatIntegration.isWearingCpmModel(id)) {
        return null;
      }
      long now = System.nanoTime();
      Remote remote = remote(id, told, living, now);
      binding = new Binding(
          who, living, remote.preview, now, remote.yaw(now), remote.facing(now));
    } else {
      return null;
    }
    current = binding;
    return binding;
  }

  /** Keeps a binding after the draw, for passes that look it up later. */
  public static void keep(@Nullable Binding binding) {
    if (binding == null) {
      return;
    }
    forgetBound(binding.who); // a second keep for one who keeps one slot
    BOUND[nextBound] = binding;
    // The ring overwrites the oldest slot in turn, so at most BOUND_DRAWS bindings are kept. Slots
    // emptied by forgetBound are refilled only when the cursor reaches them.
    nextBound = (nextBound + 1) % BOUND_DRAWS;
  }

  /** Only a standing body that isn't riding, sleeping or gliding poses. */
  private static boolean standsForAPose(LivingEntity living) {
    return living.getPose() == Pose.STANDING && !living.isPassenger()
        && !living.isSleeping() && !living.isFallFlying();
  }

  /**
   * Updates the player's remote state from its telling, or creates a fresh one for a new run or
   * world. A changed yaw is smoothed toward rather than jumped to.
   */
  private static Remote remote(UUID id, RemoteImmersivePoses.Pose told, LivingEntity living, long now) {
    Remote remote = REMOTE.get(id);
    String animation = RemoteImmersivePoses.animationOf(told.pose());
    // Bit 1 of the flags marks closing; bit 2 marks settled.
    boolean closing = (told.flags() & 1) != 0;
    // A telling stamped in this client's future is taken as now.
    long at = told.toldNanos() != 0L && told.toldNanos() - now < 0L ? told.toldNanos() : now;
    // A new run or a different world object (compared by identity) discards the old state, which
    // is rebuilt below.
    if (remote != null && remote.run == told.run() && remote.world == told.world()) {
      // Only a changed yaw moves the smoothing's origin.
      if (told.yaw() != remote.yaw) {
        remote.yawFrom = remote.yaw(at); // fold the smoothing's progress into a fresh origin
        remote.yawFromNanos = at;
        remote.yaw = told.yaw();
      }
      if (told.pose() != remote.pose) {
        remote.pose = told.pose();
        remote.preview.pickAnimation(animation, at);
      }
      if (told.swaps() != remote.swaps) {
        remote.swaps = told.swaps();
        SkinSwapAnimation.Variant[] variants = SkinSwapAnimation.Variant.values();
        // An index past the known variants skips the swap. The count was already taken, so the
        // same telling isn't replayed.
        if (told.swapVariant() < variants.length) {
          remote.preview.playSkinSwap(variants[told.swapVariant()], at);
        }
      }
      if (closing != remote.closing) {
        remote.facingFrom = remote.facing(at); // reverse from wherever the last tween had landed
        remote.facingFromNanos = at;
        remote.closing = closing;
      }
      return remote;
    }
    // Only a new player at the cap triggers pruning, and only players with no told pose in this
    // level are dropped. If all of them are still posing, the map grows past the cap.
    if (remote == null && REMOTE.size() >= SPARE_REMOTE_STATES) {
      REMOTE.keySet()
          .removeIf(id2 -> RemoteImmersivePoses.getInstance().pose(id2, living.level()) == null);
    }
    remote = new Remote();
    remote.run = told.run();
    remote.world = told.world();
    remote.pose = told.pose();
    remote.yaw = told.yaw();
    remote.yawFrom = told.yaw();
    remote.yawFromNanos = at;
    remote.swaps = told.swaps();
    boolean settled = (told.flags() & 2) != 0;
    // Unless already settled, the open tween runs from the run's start, so a player told mid-run
    // doesn't land open on the first watched frame.
    long started = told.runStartNanos() != 0L && told.runStartNanos() - at <= 0L
        ? told.runStartNanos() : at;
    // A settled telling starts fully open and stays there unless closing.
    remote.facingFrom = settled ? 1F : 0F;
    remote.facingFromNanos = settled ? at : started;
    // Here remote.closing is still false, so facing(at) reads the open tween's level at this
    // moment. That is why closing must be assigned only after this block.
    if (closing) {
      // Already closing: the close tween starts from the current level.
      remote.facingFrom = remote.facing(at);
      remote.facingFromNanos = at;
    }
    remote.closing = closing;
    remote.preview.setCurrentAnimation(animation);
    REMOTE.put(id, remote);
    return remote;
  }

  /**
   * Applies the turn toward the face yaw, the skin swap's turn, lift and scale, and the sit jump's
   * lift and scale to the pose; the sit block is handed to {@code drawBlock} when shown.
   */
  private static void transform(Binding binding, float bodyYaw, PoseStack poses,
                                Consumer<SitJump.Pose> drawBlock) {
    PreviewPlayerData preview = binding.preview;
    // Both advance to the bind-time stamp, so every pass of one draw sees the same instant.
    SkinSwapAnimation.Pose skinSwap = preview.advanceSkinSwap(binding.nanos);
    preview.advancePoseMoves(binding.nanos);
    // The face turn is scaled by the facing level: face yaw 90, body yaw 0 and facing 0.5 turn the
    // body 45 degrees.
    float turn = Mth.wrapDegrees(binding.faceYaw - bodyYaw)
        * Mth.clamp(binding.facing, 0F, 1F)
        + skinSwap.get(SkinSwapAnimation.Whole.TURN);
    rotate(poses, Axis.YP.rotationDegrees(turn));
    float spin = skinSwap.get(SkinSwapAnimation.Whole.SCALE);
    // Lift is applied first, then the scale is taken about FEET. Moving to FEET, scaling and
    // moving back keeps the feet at the same height while the body shrinks or grows.
    poses.translate(0, -skinSwap.get(SkinSwapAnimation.Whole.LIFT), 0);
    poses.translate(0, FEET, 0);
    poses.scale(spin, spin, spin);
    poses.translate(0, -FEET, 0);
    SitJump.Pose jump = preview.getSitJumpPose();
    boolean sitting = jump != null
        ? jump.blockShown()
        : "sit".equalsIgnoreCase(preview.getCurrentAnimation());
    // The block is drawn before the jump's lift and scale are applied, so it takes the turn and
    // skin swap but not the jump's squash.
    if (sitting) {
      drawBlock.accept(jump);
    }
    if (jump != null) {
      poses.translate(0, -jump.lift(), 0);
      poses.translate(0, FEET, 0);
      // X's scale is reused for Z, so the body squashes evenly across both horizontal axes.
      poses.scale(jump.scaleX(), jump.scaleY(), jump.scaleX());
      poses.translate(0, -FEET, 0);
    }
  }

  /**
   * Resets the posed parts to their rest pose (so every move is absolute) and hands back the
   * binding's preview; null when unbound.
   */
  @Nullable
  private static PreviewPlayerData startPose(@Nullable Binding binding,
                                             ModelPart head, ModelPart body,
                                             ModelPart rightArm, ModelPart leftArm,
                                             ModelPart rightLeg, ModelPart leftLeg) {
    if (binding == null) {
      return null;
    }
    PreviewPlayerData preview = binding.preview;
    head.resetPose();
    body.resetPose();
    rightArm.resetPose();
    leftArm.resetPose();
    rightLeg.resetPose();
    leftLeg.resetPose();
    return preview;
  }

  /** Records a pass's final body pose for the cape to hang from. */
  private static void posed(Binding binding, ModelPart body) {
    binding.body = PosedBody.of(body);
  }

  /** Poses the player cape as the avatar's body hangs it; false when nothing was posed. */
  public static boolean poseCape(@Nullable Binding binding, ModelPart capeBody) {
    if (binding == null || binding.body == null) {
      return false;
    }
    binding.body.applyTo(capeBody);
    return true;
  }

  /** Bindings by render state, for lookups after the draw itself has ended. */
  private static final Map<Object, Binding> PASS_DRAWS = new IdentityHashMap<>();

  /** Drops the render-state bindings. */
  public static void forgetPassDraws() {
    PASS_DRAWS.clear();
  }

  /** The binding an avatar draws under: the bound one, else its render-state binding. */
  @Nullable
  public static Binding passBound(Object who) {
    Binding binding = bound(who);
    // The render-state map is tried only when no drawing or kept binding exists for who.
    return binding == null && who != null ? PASS_DRAWS.get(who) : binding;
  }

  /**
   * Runs before the model submits: binds an avatar's render state to its pose, keeps the binding
   * and transforms the pose stack, drawing the sit block when shown.
   */
  public static void beforeModel(int session, LivingEntityRenderState state, PoseStack poses,
                                 SubmitNodeCollector nodes,
                                 float faceYaw, float facing) {
    if (!(state instanceof AvatarRenderState avatar)) {
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    Entity entity = mc.level == null ? null : mc.level.getEntity(avatar.id);
    if (!(entity instanceof LivingEntity living)) {
      return;
    }
    Binding binding = bind(session, state, living, faceYaw, facing);
    if (binding == null) {
      // Render states are looked up by identity. Dropping the entry stops a later pass from
      // finding the last pose of an avatar that no longer poses.
      PASS_DRAWS.remove(state);
      return;
    }
    keep(binding); // for the passes that follow
    // Once the map holds PASS_DRAWS_MAX entries, no entry is added or replaced until
    // forgetPassDraws clears it.
    if (PASS_DRAWS.size() < PASS_DRAWS_MAX) {
      PASS_DRAWS.put(state, binding);
    }
    transform(binding, state.bodyRot, poses,
        jump -> PlayerModelRenderer.submitGrassBlock(poses, nodes, jump, state.lightCoords));
  }

  /** Poses one player's model from its bound preview, when it has one (see {@link #startPose}). */
  public static void pose(Object who, PlayerModel model) {
    Binding binding = passBound(who);
    PreviewPlayerData preview = startPose(
        binding, model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg);
    if (preview != null) {
      PlayerModelRenderer.setupModelPoseWithAnimation(model, preview, 0, 0, false, 0, 0, Minecraft.getInstance());
      // Record the body pose the cape hangs from, and bind equipment to the pose while drawing.
      posed(binding, model.body);
      // Equipment is bound only during the draw in progress, never from a kept or render-state
      // binding.
      if (drawing(who) != null) {
        PreviewEquipment.bindPose(who, (HumanoidModel<?>) model);
      }
    }
  }

  /** Moves the pose stack onto the posed body while a posed avatar draws. */
  public static void hangFromBody(Object who, EntityModel<?> model, PoseStack poses) {
    if (posing(who) && model instanceof HumanoidModel<?> humanoid) {
      humanoid.body.translateAndRotate(poses);
    }
  }

  /** Tilts the cape back about its own rotation so it clears the sit block. */
  public static void clearSitBlock(@Nullable Binding binding, ModelPart body, ModelPart cape,
                                   AvatarRenderState state) {
    if (binding == null || binding.body == null) {
      return;
    }
    // Cape flap can only lower the rest angle: a flap of -2 gives 4, while a flap of 3 leaves 6.
    float rest = 6F + Math.min(0F, state.capeFlap);
    float tilt = SitClearance.capeTilt(binding.preview.getSitJumpPose(), sitBlock(binding.preview),
        rest, 0F, 16F, body.x, body.y, body.z, body.xRot, body.yRot, body.zRot);
    if (tilt > 0F) {
      // The tilt multiplies on the outside of the cape's own ZYX rotation and is turned back into
      // Euler angles, because the part stores only angles.
      Matrix3f stamp = new Matrix3f().rotationX((float) Math.toRadians(tilt))
          .mul(new Matrix3f().rotationZYX(cape.zRot, cape.yRot, cape.xRot));
      Vector3f angles = stamp.getEulerAnglesZYX(new Vector3f());
      cape.setRotation(angles.x, angles.y, angles.z);
    }
  }

  /**
   * Mirrors {@link #clearSitBlock} for elytra wings: the pose stack is tilted about the wing hinge
   * so the wings clear the sit block.
   */
  public static void clearSitBlockWithWings(Object who,
                                            EntityModel<?> model, HumanoidRenderState state,
                                            PoseStack poses) {
    Binding binding = drawing(who);
    if (binding == null || !(model instanceof HumanoidModel<?> humanoid)) {
      return;
    }
    // The wings' rest angle is capped at 15 degrees.
    float rest = Math.min(15F, (float) Math.toDegrees(state.elytraRotX));
    tiltAboutHinge(poses, SitClearance.wingsTilt(binding.preview.getSitJumpPose(),
        sitBlock(binding.preview), rest, humanoid.body.x, humanoid.body.y, humanoid.body.z,
        humanoid.body.xRot, humanoid.body.yRot, humanoid.body.zRot));
  }

  /** Whether the sit block shows: the sit jump's verdict, else whether the animation is "sit". */
  private static boolean sitBlock(PreviewPlayerData preview) {
    SitJump.Pose jump = preview.getSitJumpPose();
    return jump != null ? jump.blockShown() : "sit".equalsIgnoreCase(preview.getCurrentAnimation());
  }

  /** Tilts the pose by degrees about the X axis through the wing hinge. */
  private static void tiltAboutHinge(PoseStack poses, float degrees) {
    // A tilt of zero or less leaves the pose untouched.
    if (degrees > 0F) {
      // Moving to the hinge an eighth of a block along Z, rotating and moving back pivots the
      // wings there instead of at the origin.
      poses.translate(0, 0, 1F / 8F);
      rotate(poses, Axis.XP.rotationDegrees(degrees));
      poses.translate(0, 0, -1F / 8F);
    }
  }

  /** Rotates the pose stack. */
  private static void rotate(PoseStack poses, Quaternionf rotation) {
    poses.rotate(rotation);
  }

  /** The binding of the draw in progress, if it belongs to {@code who}. */
  @Nullable
  public static Binding drawing(Object who) {
    Binding binding = current;
    // Bindings match their who by identity, not by equals.
    return binding != null && who != null && binding.who == who ? binding : null;
  }

  /** The kept binding for {@code who}, if any. */
  @Nullable
  public static Binding kept(Object who) {
    if (who == null) {
      return null;
    }
    for (Binding binding : BOUND) {
      if (binding != null && binding.who == who) {
        return binding;
      }
    }
    return null;
  }

  /** The binding of the draw in progress, else the kept one. */
  @Nullable
  public static Binding bound(Object who) {
    Binding binding = drawing(who);
    return binding != null ? binding : kept(who);
  }

  private static final Binding[] BOUND = new Binding[BOUND_DRAWS];

  private static int nextBound;

  private static void forgetBound(Object who) {
    for (int i = 0; i < BOUND_DRAWS; i++) {
      if (BOUND[i] != null && BOUND[i].who == who) {
        BOUND[i] = null;
      }
    }
  }

  /** Drops every kept binding. */
  public static void forgetBound() {
    Arrays.fill(BOUND, null);
  }

  /** The preview of the draw in progress for {@code who}, if any. */
  @Nullable
  static PreviewPlayerData posedPreview(Object who) {
    Binding binding = drawing(who);
    return binding == null ? null : binding.preview;
  }

  public static boolean posing(Object who) {
    return drawing(who) != null;
  }

  /** Ends the draw in progress. */
  public static void drawn() {
    current = null;
  }

  /** One avatar draw's binding to a pose: who draws, the player, and the preview posing it. */
  public static final class Binding {

    private final Object who;

    private final LivingEntity player;

    private final PreviewPlayerData preview;

    private final long nanos;

    private final float faceYaw;

    private final float facing;

    /** The body pose recorded for this binding; the cape hangs from it. */
    @Nullable
    private PosedBody body;

    private Binding(Object who, LivingEntity player,
                    PreviewPlayerData preview, long nanos, float faceYaw, float facing) {
      this.who = who;
      this.player = player;
      this.preview = preview;
      this.nanos = nanos;
      this.faceYaw = faceYaw;
      this.facing = facing;
    }

    public Object who() {
      return who;
    }

    public LivingEntity player() {
      return player;
    }

    public PreviewPlayerData preview() {
      return preview;
    }

    /** The body pose recorded for this binding (null when nothing posed it). */
    @Nullable
    public PosedBody body() {
      return body;
    }
  }

  /** A model part's recorded position, rotation and scale. */
  public record PosedBody(float x, float y, float z,
                          float xRot, float yRot, float zRot,
                          float xScale, float yScale, float zScale) {

    /**
     * The values are copied at record time, so later changes to the part don't reach the cape.
     */
    static PosedBody of(ModelPart part) {
      return new PosedBody(
          part.x, part.y, part.z, part.xRot, part.yRot, part.zRot, part.xScale, part.yScale, part.zScale);
    }

    /** Copies this transform onto a part. */
    public void applyTo(ModelPart part) {
      part.x = x;
      part.y = y;
      part.z = z;
      part.xRot = xRot;
      part.yRot = yRot;
      part.zRot = zRot;
      part.xScale = xScale;
      part.yScale = yScale;
      part.zScale = zScale;
    }
  }
}
