/*
 * Names each plugin screen. It is stored in GuiInventoryHolder and compared by GuiManager.isGui to
 * tell which screen an inventory event belongs to.
 */
package org.raltaria.modernHDV.Gui.Manager;

public enum GuiType {
    HOME,
    CATEGORIES,
    SEARCH,
    MY_AUCTIONS,
    SELECT_ITEM,
    SELECT_PRICE,
    CONFIRM_PURCHASE,
    CONFIRM_REMOVE,
    ADMIN_CONFIG,
    ADMIN_CATEGORIES_CONFIG,
    ADMIN_CATEGORIES_SWITCH,
    ADMIN_GUI_MAIN,
    ADMIN_GUI_SWITCH,
    ADMIN_GUI_HOME,
    ADMIN_GUI_CATEGORIES,
    ADMIN_GUI_MYAUCTIONS,
    ADMIN_GUI_SEARCH,
    ADMIN_GUI_SELL_ITEM,
    ADMIN_GUI_PRICE_SELECT
}
