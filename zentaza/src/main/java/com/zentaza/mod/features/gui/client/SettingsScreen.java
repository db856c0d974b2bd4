/*
 * Shows a centred settings panel over the previous screen, with a Client tab and, only when
 * isMultiplayerWorld is true, a Server tab. m_7856_ lays out the tab buttons, builds the
 * checkboxes of the active tab and adds the Close button. Switching tabs calls m_232761_ to run
 * that layout again, and each rebuild seeds the new checkboxes from the old ones so unsaved ticks
 * survive. m_7379_ writes changed client values to Config and saves it, sends a packet for a
 * changed server value when the player passes the permission check, and returns to the parent
 * screen. m_7861_ clears the blur and reloads skins when needed.
 */
package com.zentaza.mod.features.gui.client;

import com.zentaza.mod.Config;
import com.zentaza.mod.client.ClientSkinManager;
import com.zentaza.mod.features.gui.client.effect.BlurHandler;
import com.zentaza.mod.features.gui.client.widget.ButtonFactory;
import com.zentaza.mod.features.networking.PacketHandler;
import com.zentaza.mod.features.networking.packet.C2SServerConfigPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SettingsScreen extends Screen {
    private final Screen parent;
    /**
     * Set by m_7379_ when the client transparency option changes, and read by m_7861_ to decide
     * whether all player skins must be reloaded.
     */
    private boolean needsTextureReload = false;
    
    /**
     * Colours are ARGB: the 0xB0 alpha gives a mostly opaque black panel, and 0x60 gives a faint
     * white outline.
     */
    private static final int PANEL_BG = 0xB0000000;
    private static final int PANEL_OUTLINE = 0x60FFFFFF;
    private static final int TITLE_COLOR = 0xFFFFFF;
    private static final int MESSAGE_COLOR = 0xAAAAAA;
    
    /**
     * The panel size is fixed at 400x200, while panelX and panelY are recomputed on every layout
     * to keep it centred; for example, an f_96543_ of 854 gives panelX = (854 - 400) / 2 = 227.
     */
    private int panelWidth = 400;
    private int panelHeight = 200;
    private int panelX, panelY;
    
    private enum Tab {
        CLIENT, SERVER
    }
    
    /**
     * currentTab lives on the screen instance, so it survives the rebuild that switchTab triggers.
     */
    private Tab currentTab = Tab.CLIENT;
    private Button clientTabButton;
    private Button serverTabButton;
    
    private static final int TAB_HEIGHT = 30;
    private static final int TAB_WIDTH = 100;
    private static final int TAB_SPACING = 2;
    
    private Button closeButton;
    /**
     * These fields persist across rebuilds, and each new checkbox takes the old one's state before
     * falling back to stored settings. After leaving the Client tab, the client fields still hold
     * their last checkboxes, so m_7379_ saves those too.
     */
    private Checkbox transparencyCheckbox;
    private Checkbox styledButtonsCheckbox;
    private Checkbox serverTransparencyCheckbox;

    public SettingsScreen(Screen parent) {
        super(Component.m_237113_("Settings"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        panelX = (this.f_96543_ - panelWidth) / 2;
        panelY = (this.f_96544_ - panelHeight) / 2;
        
        boolean isMultiplayer = isMultiplayerWorld();
        
        int tabY = panelY;
        int tabStartX = panelX;
        
        // Add Client tab (always available)
        clientTabButton = ButtonFactory.createTab(
            tabStartX,
            tabY,
            TAB_WIDTH,
            TAB_HEIGHT,
            Component.m_237113_("Client"),
            currentTab == Tab.CLIENT,
            button -> switchTab(Tab.CLIENT)
        );
        this.m_142416_(clientTabButton);
        
        // Add Server tab (only if in multiplayer)
        if (isMultiplayer) {
            // The Server tab sits right of the Client tab: with panelX 227 it starts at 227 + 100
            // + 2 = 329.
            serverTabButton = ButtonFactory.createTab(
                tabStartX + TAB_WIDTH + TAB_SPACING,
                tabY,
                TAB_WIDTH,
                TAB_HEIGHT,
                Component.m_237113_("Server"),
                currentTab == Tab.SERVER,
                button -> switchTab(Tab.SERVER)
            );
            this.m_142416_(serverTabButton);
        } else if (currentTab == Tab.SERVER) {
            // If switching to single player while on server tab, switch to client tab
            currentTab = Tab.CLIENT;
        }
        
        // Initialize content based on current tab
        int contentX = panelX + 20;
        // Content starts 30 pixels below the tab strip and is inset 20 pixels on each side, which
        // gives a content width of 400 - 40 = 360.
        int contentY = panelY + TAB_HEIGHT + 30;
        int contentWidth = panelWidth - 40;
        
        if (currentTab == Tab.CLIENT) {
            initClientTab(contentX, contentY, contentWidth);
        } else if (isMultiplayer) {
            initServerTab(contentX, contentY, contentWidth);
        }
        
        // Close button (always at bottom)
        int buttonWidth = 100;
        int buttonHeight = 20;
        // The Close button's bottom edge sits 20 pixels above the panel's bottom: with panelY 100,
        // buttonY = 100 + 200 - 20 - 20 = 260, so its bottom edge is at 280.
        int buttonY = panelY + panelHeight - buttonHeight - 20;
        int buttonX = panelX + (panelWidth - buttonWidth) / 2;
        
        closeButton = ButtonFactory.createPrimary(
            buttonX,
            buttonY,
            buttonWidth,
            buttonHeight,
            Component.m_237113_("Close"),
            button -> this.m_7379_()
        );
        this.m_142416_(closeButton);
    }
    
    private boolean isMultiplayerWorld() {
        // Check if we're in a multiplayer world by checking if current server exists
        if (this.f_96541_.m_91089_() != null) {
            return true; // We have a current server, so we're in multiplayer
        }
        // Fallback: an integrated server counts as multiplayer when it is published
        if (this.f_96541_.m_91091_() && this.f_96541_.m_91092_() != null) {
            return this.f_96541_.m_91092_().m_6992_();
        }
        return false;
    }
    
    private boolean isPlayerAdmin() {
        // With no player object the check fails, so the server checkbox is built with f_93623_
        // false and the admin-only notice is drawn.
        if (this.f_96541_.f_91074_ != null) {
            // Check if player has permission level 2 or higher (admin level)
            return this.f_96541_.f_91074_.m_20310_(2);
        }
        return false;
    }
    
    private void switchTab(Tab newTab) {
        // Choosing the tab that is already active does nothing, so no rebuild happens.
        if (currentTab != newTab) {
            currentTab = newTab;
            // Rebuild the screen to update content
            this.m_232761_();
        }
    }
    
    private void initClientTab(int contentX, int contentY, int contentWidth) {
        int spacing = 30;
        int currentY = contentY;
        
        // Transparency checkbox
        transparencyCheckbox = new Checkbox(
            contentX, 
            currentY, 
            20, 
            20, 
            Component.m_237113_("Disable Skin Transparency"), 
            transparencyCheckbox != null ? transparencyCheckbox.m_93840_() : Config.DISABLE_SKIN_TRANSPARENCY.get()
        );
        
        this.m_142416_(transparencyCheckbox);
        
        // Rows are 30 pixels apart, so the second checkbox sits at contentY + 30.
        currentY += spacing;
        
        // Styled buttons checkbox
        styledButtonsCheckbox = new Checkbox(
            contentX, 
            currentY, 
            20, 
            20, 
            Component.m_237113_("Enable Styled Buttons"), 
            styledButtonsCheckbox != null ? styledButtonsCheckbox.m_93840_() : Config.ENABLE_STYLED_BUTTONS.get()
        );
        
        this.m_142416_(styledButtonsCheckbox);
    }
    
    private void initServerTab(int contentX, int contentY, int contentWidth) {
        // The starting value comes from ClientSkinManager's copy of the server setting, not from
        // local Config.
        boolean isAdmin = isPlayerAdmin();
        
        // Server transparency checkbox
        serverTransparencyCheckbox = new Checkbox(
            contentX, 
            contentY, 
            20, 
            20, 
            Component.m_237113_("Disable Skin Transparency (Server)"), 
            serverTransparencyCheckbox != null ? serverTransparencyCheckbox.m_93840_() : ClientSkinManager.getInstance().getServerDisableSkinTransparency()
        );
        
        // Disable if not admin
        serverTransparencyCheckbox.f_93623_ = isAdmin;
        
        this.m_142416_(serverTransparencyCheckbox);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        if (this.parent != null) {
            // The parent screen is drawn first, with the mouse position given as -1, -1, and this
            // screen is layered over it.
            this.parent.m_88315_(graphics, -1, -1, partialTicks);
        }
        
        graphics.m_280262_();
        
        // The blur and the 0x60 black wash are drawn after the parent and before the panel, so
        // they sit between the two.
        BlurHandler.renderBlur();
        
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x60000000);
        
        // Draw panel background (below tabs)
        int contentPanelY = panelY + TAB_HEIGHT;
        int contentPanelHeight = panelHeight - TAB_HEIGHT;
        // The filled panel starts below the tab strip: with panelY 100 it spans y 130 to 300, and
        // the four 1-pixel rectangles that follow trace its border.
        graphics.m_280509_(panelX, contentPanelY, panelX + panelWidth, contentPanelY + contentPanelHeight, PANEL_BG);
        graphics.m_280509_(panelX, contentPanelY, panelX + panelWidth, contentPanelY + 1, PANEL_OUTLINE);
        graphics.m_280509_(panelX, contentPanelY + contentPanelHeight - 1, panelX + panelWidth, contentPanelY + contentPanelHeight, PANEL_OUTLINE);
        graphics.m_280509_(panelX, contentPanelY, panelX + 1, contentPanelY + contentPanelHeight, PANEL_OUTLINE);
        graphics.m_280509_(panelX + panelWidth - 1, contentPanelY, panelX + panelWidth, contentPanelY + contentPanelHeight, PANEL_OUTLINE);
        
        // Draw tab content based on current tab
        if (currentTab == Tab.SERVER && !isPlayerAdmin()) {
            int contentX = panelX + 20;
            // The notice sits 35 pixels under the checkbox row: with panelY 100, y = 100 + 30 + 30
            // + 35 = 195.
            int contentY = panelY + TAB_HEIGHT + 30 + 35; // Below checkbox
            graphics.m_280488_(this.f_96547_, "Only server admins can change this setting.", contentX, contentY, 0xFFCC00);
        }
        
        // super runs last so the widgets draw on top of the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }
    
    @Override
    public void m_7861_() {
        super.m_7861_();
        // Pairs with the BlurHandler.renderBlur call made in m_88315_.
        BlurHandler.cleanup();
        
        if (needsTextureReload) {
            // All skins are reloaded only when the transparency option actually changed; the
            // pending check below runs regardless.
            reloadPlayerTextures();
        }
        
        // Check and reload if pending
        ClientSkinManager.getInstance().checkAndReloadIfPending();
    }
    
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A click outside the panel rectangle closes the screen and consumes the click; the tab
        // strip lies within these bounds, and a click exactly on the right or bottom edge counts
        // as inside.
        if (mouseX < panelX || mouseX > panelX + panelWidth || 
            mouseY < panelY || mouseY > panelY + panelHeight) {
            this.m_7379_();
            return true;
        }
        
        return super.m_6375_(mouseX, mouseY, button);
    }
    
    @Override
    public void m_7379_() {
        // Save config for client settings
        if (transparencyCheckbox != null) {
            // Only a changed value is written and flags a texture reload, so closing without edits
            // does not reload skins.
            boolean newValue = transparencyCheckbox.m_93840_();
            boolean oldValue = Config.DISABLE_SKIN_TRANSPARENCY.get();
            
            if (newValue != oldValue) {
                Config.DISABLE_SKIN_TRANSPARENCY.set(newValue);
                needsTextureReload = true;
            }
        }
        
        if (styledButtonsCheckbox != null) {
            boolean newValue = styledButtonsCheckbox.m_93840_();
            if (newValue != Config.ENABLE_STYLED_BUTTONS.get()) {
                Config.ENABLE_STYLED_BUTTONS.set(newValue);
            }
        }
        
        // Send packet to server for server config changes
        if (serverTransparencyCheckbox != null && isPlayerAdmin()) {
            // The server setting is not written locally; a packet naming disableSkinTransparency
            // asks the server to change it, and it is sent only when the value differs from
            // ClientSkinManager's copy and the admin check passes at close time.
            boolean newValue = serverTransparencyCheckbox.m_93840_();
            boolean oldValue = ClientSkinManager.getInstance().getServerDisableSkinTransparency();
            
            if (newValue != oldValue) {
                PacketHandler.INSTANCE.sendToServer(
                    new C2SServerConfigPacket("disableSkinTransparency", newValue));
            }
        }
        
        // Config is saved on every close, whether or not a value changed, before the parent screen
        // is restored.
        Config.SPEC.save();
        this.f_96541_.m_91152_(this.parent);
    }
    
    @Override
    public boolean m_6913_() {
        return true;
    }
    
    private void reloadPlayerTextures() {
        ClientSkinManager.getInstance().reloadAllPlayerSkins();
    }
}
