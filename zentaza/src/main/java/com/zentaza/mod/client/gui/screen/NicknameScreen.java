/*
 * Shows a modal dialog for editing a player's nickname over a blurred copy of the parent screen.
 * init lays out the panel, the input box and three buttons. It then calls onTyped, which, like
 * every later edit, keeps typed, the Done button's active state and the account-name suggestion in
 * step. Done or Reset hands a value to the callback through finish and returns to the parent.
 * Cancel, clicking outside the panel or onClose returns without calling it. MenuGuiScale.follow in
 * init is paired with MenuGuiScale.leave in removed.
 */
package com.zentaza.mod.client.gui.screen;

import com.zentaza.mod.client.gui.GuiCompat;
import com.zentaza.mod.client.gui.effect.BlurHandler;
import com.zentaza.mod.client.gui.util.DialogFrame;
import com.zentaza.mod.client.gui.util.MenuGuiScale;
import com.zentaza.mod.client.gui.util.UiText;
import com.zentaza.mod.common.data.Nickname;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Small dialog for naming a player.
 * <p>
 * While the box is empty, the account name is shown in it as a suggestion. Done stays off
 * until the typed name is valid; Reset clears a stored name and is only offered when one exists.
 * Clicking outside the panel closes the dialog without a change.
 */
@OnlyIn(Dist.CLIENT)
public class NicknameScreen extends Screen {

    private static final int MESSAGE_COLOR = 0xFFDDDDDD;
    private static final int HINT_COLOR = 0xFFFF9090;

    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 145;
    private static final int LINE_HEIGHT = 11;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 8;

    private final Screen parent;
    private final String accountName;
    private final String nickname;
    private final Consumer<String> callback;

    /** The name as it stands in the box; kept across re-init and drives the hint. */
    private String typed;

    private EditBox box;
    private Button doneButton;

    private int panelX, panelY;
    private int panelHeight;
    private int messageY;
    private int hintY;

    public NicknameScreen(Screen parent, String accountName, String nickname, Consumer<String> callback) {
        super(Component.translatable("zentaza.screen.nickname.title"));
        this.parent = parent;
        this.accountName = accountName;
        this.nickname = nickname;
        this.callback = callback;
        // typed starts as the stored nickname, so the first init fills the box with it; later
        // inits refill from typed, so an edit survives a resize.
        this.typed = nickname;
    }

    @Override
    protected void init() {
        if (minecraft != null) MenuGuiScale.follow(minecraft, this, parent);
        super.init();

        panelHeight = PANEL_HEIGHT;
        panelX = (width - PANEL_WIDTH) / 2;
        panelY = (height - panelHeight) / 2;

        // Vertical layout: the box sits two message lines plus 6 below messageY, the hint 4 below
        // the box's bottom, and the button row 18 below the hint.
        messageY = DialogFrame.bodyTop(panelY) + 12;
        int boxX = panelX + 16;
        int boxY = messageY + 2 * LINE_HEIGHT + 6;
        hintY = boxY + BUTTON_HEIGHT + 4;
        int rowY = hintY + 10 + BUTTON_GAP;
        int fullWidth = PANEL_WIDTH - 32;

        box = new NicknameBox(font, boxX, boxY, fullWidth, BUTTON_HEIGHT, title);
        box.setMaxLength(32);
        box.setValue(typed);
        box.setResponder(this::onTyped);
        addRenderableWidget(box);
        setInitialFocus(box);

        // With fullWidth = 320 - 32 = 288, each button is (288 - 16) / 3 = 90 wide after integer
        // division.
        int buttonWidth = (fullWidth - 2 * BUTTON_GAP) / 3;
        addRenderableWidget(DialogFrame.button(boxX, rowY, buttonWidth, BUTTON_HEIGHT, CommonComponents.GUI_CANCEL,
                b -> onClose()));
        Button reset = addRenderableWidget(DialogFrame.button(boxX + buttonWidth + BUTTON_GAP, rowY, buttonWidth,
                BUTTON_HEIGHT, Component.translatable("zentaza.button.nickname_reset"), b -> finish("")));
        // Reset is only usable when a stored nickname exists; nickname must not be null here.
        reset.active = !nickname.isEmpty();
        doneButton = addRenderableWidget(DialogFrame.button(boxX + 2 * (buttonWidth + BUTTON_GAP), rowY, buttonWidth,
                BUTTON_HEIGHT, CommonComponents.GUI_DONE, b -> finish(box.getValue())));

        // The responder is attached after setValue, so it has not run for the initial value;
        // calling it here sets Done and the suggestion to match.
        onTyped(box.getValue());
    }

    /** Done follows the input, so only a name that normalizes can be confirmed. */
    private void onTyped(String value) {
        typed = value;
        // The responder is attached before doneButton is created in init, hence the null guard.
        if (doneButton != null) doneButton.active = Nickname.normalize(value) != null;
        box.setSuggestion(value.isEmpty() ? accountName : null);
    }

    private void finish(String value) {
        // The callback receives the raw box text, not the normalized form; Reset passes the empty
        // string.
        callback.accept(value);
        onClose();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = GuiCompat.keyCode(event);
        // Either key code presses Done, but only while Done is active and the box or nothing has
        // focus; other keys get the default handling.
        if ((key == 40 || key == 88)
                && doneButton.active && (getFocused() == box || getFocused() == null)) {
            // onPress runs Done's action, which finishes with the current box value.
            doneButton.onPress(event);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // The parent is drawn first, then blurred and darkened, so the panel drawn next sits on
        // top of both.
        if (parent != null) BlurHandler.renderParent(parent, graphics, partialTicks);
        BlurHandler.renderBlur(graphics);
        graphics.fill(0, 0, width, height, 0x60000000);

        DialogFrame.draw(graphics, font, panelX, panelY, PANEL_WIDTH, panelHeight, DialogFrame.Accent.EDIT,
                DialogFrame.ICON_PENCIL, title);

        int centerX = panelX + PANEL_WIDTH / 2;
        UiText.drawCentered(graphics, font, Component.translatable("zentaza.nickname.message"), centerX, messageY,
                MESSAGE_COLOR);
        UiText.drawCentered(graphics, font, Component.translatable("zentaza.nickname.account", accountName), centerX,
                messageY + LINE_HEIGHT, MESSAGE_COLOR);

        // The hint follows typed, so it updates on every edit; no hint is drawn when the name
        // passes the check, and any other problem gets a generic message.
        Nickname.Problem problem = Nickname.check(typed);
        if (problem != Nickname.Problem.NONE) {
            String key = switch (problem) {
                case NO_LETTER_OR_DIGIT -> "zentaza.nickname.problem.no_letter";
                case MISPLACED_MARK -> "zentaza.nickname.problem.mark";
                case TOO_LONG -> "zentaza.nickname.problem.too_long";
                default -> "zentaza.nickname.invalid";
            };
            UiText.drawCentered(graphics, font, Component.translatable(key), centerX, hintY, HINT_COLOR);
        }

        // Widgets are drawn last so they appear over the panel and texts.
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public void removed() {
        if (minecraft != null) MenuGuiScale.leave(minecraft, this);
        super.removed();
        // Blur state is released after the scale is restored and the screen is removed.
        BlurHandler.cleanup();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = GuiCompat.mouseX(event);
        double my = GuiCompat.mouseY(event);
        // The panel edges count as inside; with panelX = 100, a click at x = 99 closes the dialog,
        // one at x = 100 does not.
        if (mx < panelX || mx > panelX + PANEL_WIDTH || my < panelY || my > panelY + panelHeight) {
            onClose();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    public void onClose() {
        // Returning to the parent without calling the callback is what makes Cancel and outside
        // clicks discard the edit.
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    /**
     * Left empty because extractRenderState draws its own background.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void extractBlurredBackground(GuiGraphicsExtractor graphics) {
    }

    /** Keeps only characters {@linkplain Nickname} allows, so pasting cannot bring in others. */
    private static final class NicknameBox extends EditBox {

        NicknameBox(Font font, int x, int y, int width, int height, Component message) {
            super(font, x, y, width, height, message);
        }

        @Override
        public void insertText(String text) {
            StringBuilder kept = new StringBuilder(text.length());
            // Rejected code points are dropped while the others keep their order.
            text.codePoints().filter(Nickname::isAllowedCharacter).forEach(kept::appendCodePoint);
            // When every character is rejected, nothing reaches the box, so a selection is not
            // replaced; empty text still passes through.
            if (kept.length() == 0 && !text.isEmpty()) return;
            super.insertText(kept.toString());
        }
    }
}
