/*
 * Draws the workshop menu screen: a scrollable list of every AtelierRecipes entry on the left and
 * a card on the right for the selected or running recipe, with its duration or status and a grid
 * of required items. Clicking a row stores its position in viewed. "Lancer" sends that position to
 * the server in an AtelierActionPayload, and "Annuler" sends -1. Each tick, containerTick reads
 * the synced menu state, where 0 means idle, and shows exactly one of the two buttons; they share
 * the same bounds. While the menu reports a running recipe, the card follows that recipe and shows
 * the delivered counts.
 */
package fr.beltavan.rail.client;

import fr.beltavan.rail.block.AtelierBlockEntity;
import fr.beltavan.rail.core.AtelierRecipes;
import fr.beltavan.rail.menu.AtelierMenu;
import fr.beltavan.rail.network.AtelierActionPayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class AtelierScreen extends AbstractContainerScreen<AtelierMenu> {

    // liste déroulante
    private static final int LIST_X = 6, LIST_Y = 14, LIST_W = 112, ROW = 11, ROWS = 7, CARD_BOTTOM = 95;
    /**
     * The card's grid has three rows of four cells, 25 pixels wide and CELL_H tall, starting
     * GRID_Y below the top of the list.
     */
    private static final int CARD_X = 122, CARD_W = 104;   // colonne droite
    // grille de ressources (3 lignes × 4)
    private static final int GRID_Y = 22, CELL_H = 19;

    /**
     * Index of the first visible list row, kept between 0 and the recipe count minus ROWS by
     * mouseScrolled.
     */
    private int scroll;
    /**
     * List position of the row the player clicked; -1 means nothing is selected yet.
     */
    private int viewed = -1;
    private Button build, cancel;

    public AtelierScreen(AtelierMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 232;
        this.imageHeight = 238;
        this.inventoryLabelY = 147;
        this.titleLabelY = 5;
    }

    @Override
    protected void init() {
        super.init();
        build = addRenderableWidget(Button.builder(Component.literal("Lancer"), b -> {
            // The viewed check guards the send even though containerTick already disables the
            // button while nothing is selected.
            if (viewed >= 0) PacketDistributor.sendToServer(new AtelierActionPayload(viewed));
        }).bounds(leftPos + 176, topPos + 128, 52, 14).build());
        cancel = addRenderableWidget(Button.builder(Component.literal("Annuler"), b -> {
            PacketDistributor.sendToServer(new AtelierActionPayload(-1));
        }).bounds(leftPos + 176, topPos + 128, 52, 14).build());
    }

    private List<AtelierRecipes.Recipe> recipes() {
        return AtelierRecipes.all();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        boolean idle = menu.state() == 0;
        build.visible = idle;
        // The build button is enabled only when the menu is idle and a row has been clicked.
        build.active = idle && viewed >= 0;
        cancel.visible = !idle;
    }

    /**
     * A recipe already running on the menu takes precedence over the player's selection.
     */
    private int shown() {
        return menu.recipe() >= 0 ? menu.recipe() : viewed;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFFC6C6C6);
        g.renderOutline(x, y, imageWidth, imageHeight, 0xFF555555);

        // Liste déroulante (gauche)
        g.fill(x + LIST_X, y + LIST_Y, x + LIST_X + LIST_W, y + LIST_Y + ROWS * ROW + 2, 0xFF8B8B8B);
        List<AtelierRecipes.Recipe> rs = recipes();
        // Draws at most ROWS rows, starting at scroll, and stops early at the end of the list.
        for (int i = 0; i < ROWS && scroll + i < rs.size(); i++) {
            AtelierRecipes.Recipe r = rs.get(scroll + i);
            int ry = y + LIST_Y + 1 + i * ROW;
            boolean hover = mouseX >= x + LIST_X && mouseX < x + LIST_X + LIST_W
                    && mouseY >= ry && mouseY < ry + ROW;
            // Row colour priority: green for the running recipe, blue for the selection, grey
            // under the mouse, and no fill otherwise.
            int col = r.index() == menu.recipe() ? 0xFF3A6E3A
                    : r.index() == viewed ? 0xFF505A78
                    : hover ? 0xFF6E6E6E : 0;
            if (col != 0) g.fill(x + LIST_X + 1, ry, x + LIST_X + LIST_W - 1, ry + ROW, col);
            String name = font.plainSubstrByWidth(r.stack().getHoverName().getString(), LIST_W - 6);
            g.drawString(font, name, x + LIST_X + 3, ry + 2, 0xFFFFFF, false);
        }
        if (rs.size() > ROWS) {
            int h = ROWS * ROW;
            // The thumb is scaled to the visible fraction, with a minimum of 8 pixels: with 14
            // recipes, h is 77, the bar is 77*7/14 = 38, and scroll 7 puts it at 38, ending at 76.
            int bar = Math.max(8, h * ROWS / rs.size());
            int by = h * scroll / rs.size();
            g.fill(x + LIST_X + LIST_W - 3, y + LIST_Y + 1 + by, x + LIST_X + LIST_W - 1, y + LIST_Y + 1 + by + bar, 0xFFDDDDDD);
        }

        // Bandeau recette (droite) : état + ressources
        g.fill(x + CARD_X, y + LIST_Y, x + CARD_X + CARD_W, y + CARD_BOTTOM, 0xFF8B8B8B);
        AtelierRecipes.Recipe r = AtelierRecipes.get(shown());
        if (r != null) {
            g.renderItem(r.stack(), x + CARD_X + 2, y + LIST_Y + 2);
            String name = font.plainSubstrByWidth(r.stack().getHoverName().getString(), CARD_W - 22);
            g.drawString(font, name, x + CARD_X + 20, y + LIST_Y + 2, 0xFFFFFF, false);
            g.drawString(font, status(r), x + CARD_X + 20, y + LIST_Y + 11, 0xFFE0C060, false);
            List<AtelierRecipes.Need> needs = r.needs();
            boolean active = r.index() == menu.recipe();
            // Only the first 12 needs fit the grid; k=5 lands in column 1 (k%4) and row 1 (k/4).
            for (int k = 0; k < needs.size() && k < 12; k++) {
                AtelierRecipes.Need n = needs.get(k);
                int cx = x + CARD_X + 3 + (k % 4) * 25, cy = y + LIST_Y + GRID_Y + (k / 4) * CELL_H;
                g.renderItem(n.icon(), cx + 4, cy);
                int got = active ? menu.delivered(k) : 0;
                // A running recipe shows delivered/required and turns green once met; otherwise
                // only the required count is shown.
                String t = active ? got + "/" + n.count() : "×" + n.count();
                g.pose().pushPose();
                // A Z offset of 200 draws the text above the item icon, and the 0.6 scale keeps it
                // inside the cell.
                g.pose().translate(cx + 12, cy + 16, 200.0F);
                g.pose().scale(0.6F, 0.6F, 1);
                g.drawCenteredString(font, t, 0, 0, active && got >= n.count() ? 0x80FF80 : 0xFFFFFF);
                g.pose().popPose();
            }
        } else {
            g.drawWordWrap(font, Component.literal("Choisissez un véhicule dans la liste."),
                    x + CARD_X + 4, y + LIST_Y + 4, CARD_W - 8, 0xFFFFFF);
        }

        // Caisses (stock supérieur + sortie) — emplacements dessinés
        for (Slot s : menu.slots) {
            // Three stacked fills make a bevel: white shows at the bottom-right edge, dark grey at
            // the top-left, and a mid-grey centre covers the rest.
            g.fill(x + s.x - 1, y + s.y - 1, x + s.x + 17, y + s.y + 17, 0xFFFFFFFF);
            g.fill(x + s.x - 1, y + s.y - 1, x + s.x + 16, y + s.y + 16, 0xFF373737);
            g.fill(x + s.x, y + s.y, x + s.x + 16, y + s.y + 16, 0xFF8B8B8B);
        }
        // cadre sortie (grand, x=196,y=108)
        g.fill(x + 196 - 3, y + 108 - 3, x + 196 + 16 + 3, y + 108 + 16 + 3, 0xFF4E7A4E);
        g.fill(x + 196, y + 108, x + 196 + 16, y + 108 + 16, 0xFF8B8B8B);
    }

    private String status(AtelierRecipes.Recipe r) {
        // A recipe that is not running shows its duration, converted from ticks to seconds at 20
        // ticks per second.
        if (r.index() != menu.recipe()) return "Durée : " + time((int) (AtelierBlockEntity.durationTicks(r) / 20L));
        return switch (menu.state()) {
            case 1 -> "Pièces à déposer";
            case 2 -> "Reste " + time(menu.remainingSeconds());
            case 3 -> "Fini : videz la sortie";
            default -> "";
        };
    }

    private static String time(int s) {
        // 3725 s gives "1 h 02", 125 s gives "2 min", and 45 s gives "45 s"; each form drops the
        // smaller units.
        if (s >= 3600) return String.format("%d h %02d", s / 3600, (s % 3600) / 60);
        if (s >= 60) return (s / 60) + " min";
        return s + " s";
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        g.drawString(font, "Stock", 8, 99, 0x404040, false);
        g.drawString(font, "Sortie", 190, 95, 0x404040, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Need tooltips are drawn after super.render so they appear over slots and items; the hit
        // box matches the 16×16 icon drawn at cx+4.
        super.render(g, mouseX, mouseY, partialTick);
        // Infobulles des ressources (par-dessus les slots)
        AtelierRecipes.Recipe r = AtelierRecipes.get(shown());
        if (r != null) {
            for (int k = 0; k < r.needs().size() && k < 12; k++) {
                int cx = leftPos + CARD_X + 3 + (k % 4) * 25, cy = topPos + LIST_Y + GRID_Y + (k / 4) * CELL_H;
                if (mouseX >= cx + 4 && mouseX < cx + 20 && mouseY >= cy && mouseY < cy + 16) {
                    ItemStack ic = r.needs().get(k).icon();
                    if (!ic.isEmpty()) g.renderTooltip(font, ic, mouseX, mouseY);
                }
            }
        }
        // Shows the normal tooltip for any hovered inventory slot.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int x = leftPos + LIST_X, y = topPos + LIST_Y + 1;
        if (mouseX >= x && mouseX < x + LIST_W && mouseY >= y && mouseY < y + ROWS * ROW) {
            // Converts the click height to a row and adds the scroll offset; clicks below the last
            // recipe fall through to super.
            int i = scroll + (int) ((mouseY - y) / ROW);
            if (i < recipes().size()) {
                viewed = i;
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int max = Math.max(0, recipes().size() - ROWS);
        // Only the sign of scrollY is used, so each wheel event moves one row, and scrolling up
        // lowers scroll; the event is consumed wherever the mouse is.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollY)));
        return true;
    }
}
