package taxi;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class BattleTables {

    private static byte[] data;
    private Rect[] sprites;
    private static int gameMode;
    private static boolean initialized = false;
    int offsetX, offsetY;

    /**
     * Stacks three horizontal menus (cities, levels, save slots), each one a row below the last.
     * clearMenuVectors runs first, so the ids are 0, 1 and 2.
     */
    private static void buildMissionMenu(GameCanvas game, int mi, int ci) {
        Object[] cities;
        String[] slots;
        clearMenuVectors(game);

        int categoryY = mi + ci + game.margin + 1;
        {
            cities = new String[6];
            int[] cityMenu = new int[33];
            short[] cityWidths = new short[cities.length];
            cityMenu[8] = 4;
            cityMenu[9] = 1;
            cityMenu[29] = 1;
            cities[0] = game.cityListTitle;
            for (byte b2 = 1; b2 < cities.length; b2++) {
                // Assumes cityNames has keys 0 through 4 for the five city rows after the title.
                cities[b2] = game.cityNames.get(new Byte((byte) (b2 - 1)));
            }
            cityMenu[4] = categoryY;
            // Sets both the first-visible and selected indexes to the last city entry, so the row
            // opens scrolled to its end.
            cityMenu[7] = (short) (game.cityCount + 1);
            cityMenu[6] = cityMenu[7];
            cityMenu[12] = (byte) 1;
            cityMenu[11] = game.percentOf(GameCanvas.fontHeights[cityMenu[12]], (long) 22);
            cityMenu[32] = 1;
            layoutMenu(game, cityMenu, cities, cityWidths, null, null, true);

            // Moves down past the row just laid out. After layoutMenu, index 1 holds its height,
            // and 1 more pixel is added as a gap.
            categoryY = categoryY + (cityMenu[1] + 1);
        }

        {
            // The array holds one title plus one entry per level. The trailing +1 gives an extra
            // entry, numbered levelCount + 1.
            int stringCount = 1 + game.levelCount + 1;
            String[] contents = new String[stringCount];
            int[] menuItems = new int[33];
            short[] sItems = new short[contents.length];

            menuItems[8] = 4;
            menuItems[9] = 1;
            menuItems[29] = 1;
            contents[0] = game.levelListTitle;
            for (byte b2 = 1; b2 < contents.length; b2++) {
                contents[b2] = "" + game.levelPrefix + b2;
            }

            menuItems[4] = categoryY;
            menuItems[7] = (short) (game.levelCount + 1);
            menuItems[6] = menuItems[7];
            menuItems[12] = (byte) 1;
            menuItems[11] = game.percentOf(GameCanvas.fontHeights[menuItems[12]], (long) 22);
            menuItems[32] = 1;
            layoutMenu(game, menuItems, contents, sItems, null, null, true);

            categoryY = categoryY + (menuItems[1] + 1);
        }

        {
            // The array is sized from slots.size(), but the loop fills it from getSlotData for
            // slots 0 to 4. Entries stay null if fewer slots return data than the size predicts.
            slots = new String[1 + game.slots.size()];
            int[] slotMenu = new int[33];
            short[] slotWidths = new short[slots.length];

            slotMenu[8] = 4;
            slotMenu[9] = 1;
            slotMenu[29] = 1;
            slots[0] = game.slotListTitle;
            byte idx = 0;
            for (byte slot = 0; slot < 5; slot++) {
                byte[] slotData = game.getSlotData(slot);
                if (slotData != null) {
                    // Shows the slot number counting from 1, and uses the slot's first data byte
                    // as an index into slotTypeNames.
                    slots[1 + idx++] = (slot + 1) + ". " + game.slotTypeNames[slotData[0]];
                }
            }

            slotMenu[4] = categoryY;
            slotMenu[12] = (byte) 1;
            slotMenu[11] = game.percentOf(GameCanvas.fontHeights[slotMenu[12]], (long) 22);
            slotMenu[32] = 1;
            layoutMenu(game, slotMenu, slots, slotWidths, null, null, true);
        }
    }

    /**
     * Does nothing while optionsLocked is set. The Sound and Vibration entries show their current
     * state by appending the on or off label.
     */
    public static void setupOptionsMenu(GameCanvas game, boolean soundEnabled, boolean vibrationEnabled, boolean show, int firstVisible, int selectedIndex) {
        if (game.optionsLocked) {
            return;
        }

        game.optionsConfig = new int[33];
        Vector items = new Vector();

        items.addElement(game.backLabel);
        items.addElement(game.controlsLabel);
        items.addElement("" + game.soundLabel + (soundEnabled ? game.onLabel : game.offLabel));
        items.addElement("" + game.vibrationLabel + (vibrationEnabled ? game.onLabel : game.offLabel));

        game.optionsItems = new Object[items.size()];
        for (byte i = 0; i < items.size(); i++) {
            game.optionsItems[i] = items.elementAt(i);
        }

        game.optionsWidths = new short[game.optionsItems.length];
        game.optionsConfig[8] = 8;
        game.optionsConfig[29] = 1;
        game.optionsConfig[12] = 1;
        // The width is the dialog's inner width after margins, borders and 2 more pixels.
        game.optionsConfig[0] = game.dialogWidth - 2 * game.margin - 2 * game.dialogBorder - 2;
        game.optionsConfig[1] = game.dialogHeight - 4 * game.margin;
        game.optionsConfig[27] = 4;
        game.optionsConfig[9] = 1;
        game.optionsConfig[11] = GameCanvas.fontHeights[1] / 2;
        game.optionsConfig[6] = firstVisible;
        game.optionsConfig[7] = selectedIndex;
        game.optionsConfig[32] = 1;
        // This layout is not final, so the options menu stays out of the shared menu vectors and
        // keeps its preset index 27 value of 4.
        layoutMenu(game, game.optionsConfig, game.optionsItems, game.optionsWidths, null, null, false);
        // Centres the dialog vertically on the 204-pixel screen, then moves down by a margin and
        // half a line of the options font.
        game.optionsConfig[4] = (204 - game.dialogHeight) / 2 + game.margin + GameCanvas.fontHeights[game.optionsConfig[12]] / 2;

        if (show) {
            game.optionsMode = 6;
            game.optionsShown = true;
        }
    }

    /**
     * The menu gains one item for each record store that exists and holds records. A store that is
     * missing or cannot be opened simply counts as absent.
     */
    public static void buildMainMenu(GameCanvas game, int menuState) {
        boolean hasMission = false;
        boolean hasSavedGame = false;
        try {
            RecordStore rms = RecordStore.openRecordStore("TaxiTycoonMission", false);
            if (rms.getNumRecords() > 0) {
                hasMission = true;
            }
            rms.closeRecordStore();
        } catch (Exception e) {
        }
        try {
            RecordStore rms = RecordStore.openRecordStore("TaxiTycoonCompaign", false);
            if (rms.getNumRecords() > 0) {
                hasSavedGame = true;
            }
            rms.closeRecordStore();
        } catch (Exception e) {
        }
        String[] messages = null;
        // The base count of 7 covers the labels that are always added: start, new, difficulty,
        // history, options, about and exit.
        int itemCount = 7;
        if (hasMission) {
            itemCount++;
        }
        if (hasSavedGame) {
            itemCount++;
        }
        clearMenuVectors(game);

        messages = new String[itemCount];
        int[] menuItems = new int[33];
        short[] sItems = new short[messages.length];
        menuItems[8] = 8;
        int index = 0;
        menuItems[9] = 1;
        messages[index++] = game.startGameLabel;
        messages[index++] = game.newGameLabel;
        if (hasSavedGame) {
            messages[index++] = game.loadCampaignLabel;
        }
        if (hasMission) {
            messages[index++] = game.continueLabel;
        }
        messages[index++] = game.difficultyLabel;
        messages[index++] = game.historyLabel;
        messages[index++] = game.optionsLabel;
        messages[index++] = game.aboutLabel;
        messages[index++] = game.exitLabel;

        // The caller's menuState sets the available height. Zero or less means full screen.
        menuItems[1] = menuState;
        menuItems[4] = game.percentOf(204, 40);
        menuItems[12] = (byte) 1;
        menuItems[29] = 1;
        menuItems[11] = game.percentOf(GameCanvas.fontHeights[menuItems[12]], (long) 22);
        menuItems[32] = 1;
        layoutMenu(game, menuItems, messages, sItems, null, null, true);
    }

    /**
     * The four vectors are parallel and indexed by menu id, so they must always be cleared
     * together.
     */
    private static void clearMenuVectors(GameCanvas game) {
        if (game.menuConfigs == null) {
            game.menuConfigs = new Vector(6);
        } else {
            game.menuConfigs.removeAllElements();
        }
        if (game.menuContents == null) {
            game.menuContents = new Vector(6);
        } else {
            game.menuContents.removeAllElements();
        }
        if (game.menuAltContents == null) {
            game.menuAltContents = new Vector(6);
        } else {
            game.menuAltContents.removeAllElements();
        }
        if (game.menuWidths == null) {
            game.menuWidths = new Vector(6);
        } else {
            game.menuWidths.removeAllElements();
        }
    }


    /**
     * Lays out one menu from its item list into menuConfig. Index 12 is the font, 8 is the mode (8
     * vertical list, 4 horizontal row), 11 is the gap between items. It writes item size into 2
     * and 3, the visible count into 5, the x origin into 10, and the extent into 13 and 14. Each
     * item must be a String or a Short sprite frame index; any other type fails the cast.
     */
    public static void layoutMenu(GameCanvas game, int[] menuConfig, Object[] content, short[] itemWidths, short[] highlightFlags, Object[] altContent, boolean isFinalLayout) {
        short maxItemWidth = 0;
        // The row height starts at one font line, so an empty content array still yields a
        // one-line height rather than zero.
        int totalHeight = GameCanvas.fontHeights[menuConfig[12]];

        // === Подготовка и прогонка всех элементов меню ===
        for (int i = 0; i < content.length; i++) {
            if (content[i] instanceof String) { // для текстовых строк
                String[] lines = game.wrapText((String) content[i], menuConfig[12]);
                int lineWidth = 0;

                for (int j = 0; j < lines.length; j++) {
                    int lineW = game.renderer.stringWidth(lines[j], (byte) menuConfig[12]);
                    if (lineW > lineWidth) {
                        lineWidth = lineW;
                    }
                }

                itemWidths[i] = (short) lineWidth;
                // Counts one pixel of spacing between wrapped lines but none after the last. For
                // example, 2 lines of an 11-pixel font give 2*11 + 2 - 1 = 23.
                int textBlockHeight = lines.length * GameCanvas.fontHeights[menuConfig[12]] + 1 * lines.length - 1;
                if (textBlockHeight > totalHeight) {
                    totalHeight = textBlockHeight;
                }
            } else { // для иконок и других объектов
                itemWidths[i] = (short) GameCanvas.frames[((Short) content[i]).shortValue()].right;
                int h = GameCanvas.frames[((Short) content[i]).shortValue()].bottom;
                if (h > totalHeight) {
                    totalHeight = h;
                }
            }

            if (itemWidths[i] > maxItemWidth) {
                maxItemWidth = itemWidths[i];
            }
            // A highlight flag of zero or less means no flag for that item. A positive value is a
            // frame index whose height can enlarge the row.
            if (highlightFlags != null && highlightFlags[i] > 0) {
                int flagHeight = GameCanvas.frames[highlightFlags[i]].bottom;
                if (flagHeight > totalHeight) {
                    totalHeight = flagHeight;
                }
            }
        }

        // Every row is kept at least as tall as the row arrow sprites, which drawMenuItem centres
        // against the row height.
        if (totalHeight < game.rowArrowHeight) {
            totalHeight = game.rowArrowHeight;
        }

        menuConfig[3] = (short) totalHeight;
        menuConfig[2] = (short) maxItemWidth;

        // === Выбор режима отображения меню ===
        switch (menuConfig[8]) {
            // In a vertical list, index 1 holds the available height going in and the height
            // actually used coming out. A value of zero or less means the full 204-pixel screen
            // height.
            case 8: {
                if (menuConfig[1] <= 0) {
                    menuConfig[1] = 204;
                }
                // The width leaves room for the row arrow frame plus one gap on each side of the
                // widest item.
                menuConfig[0] = (short) (maxItemWidth + 2 * (GameCanvas.frames[208].right + menuConfig[11]));
                menuConfig[10] = (176 - menuConfig[0]) / 2; // горизонтальное выравнивание
                // The number of visible rows is the available height divided by the row pitch. For
                // example, 204 / (20 + 4) = 8, capped at the item count.
                menuConfig[5] = (short) (menuConfig[1] / (menuConfig[3] + menuConfig[11]));
                if (menuConfig[5] > content.length) {
                    menuConfig[5] = content.length;
                }
                // The last visible row has no gap below it, so one gap is subtracted. With 8 rows
                // at pitch 24 and gap 4, 8*24 - 4 = 188.
                menuConfig[13] = menuConfig[5] * (menuConfig[3] + menuConfig[11]) - menuConfig[11];
                menuConfig[1] = menuConfig[13];
                menuConfig[14] = 0;
                break;
            }
            // In a horizontal row, frames 25 and 26 default to 204 and 205 when they are unset.
            // They are the left and right scroll buttons that drawScrollBar draws.
            case 4: {
                if (menuConfig[25] <= 0) {
                    menuConfig[25] = 204;
                }
                if (menuConfig[26] <= 0) {
                    menuConfig[26] = 205;
                }
                // The gap is forced to at least 1 here, because a zero gap together with a zero
                // item width would make the divisor below zero.
                if (menuConfig[11] == 0) {
                    menuConfig[11] = 1;
                }
                if (menuConfig[0] <= 0) {
                    menuConfig[0] = menuConfig[2] + 2 * (menuConfig[11] + GameCanvas.frames[menuConfig[25]].right);
                }
                menuConfig[10] = (176 - menuConfig[0]) / 2;
                // The visible column count is the space left between the two scroll buttons
                // divided by the column pitch (item width plus gap).
                menuConfig[5] = (menuConfig[0] - 2 * GameCanvas.frames[menuConfig[25]].right) / (menuConfig[2] + menuConfig[11]);
                menuConfig[1] = menuConfig[3];
                menuConfig[13] = menuConfig[5] * (menuConfig[2] + menuConfig[11]) - menuConfig[11];
                // Centres the visible columns inside the row width and stores the left inset in
                // index 14.
                menuConfig[14] = (menuConfig[0] - menuConfig[13]) / 2;
                break;
            }
        }

        // Index 16 defaults to 4 when it is unset. handleMenuAction acts only when this value is
        // 2.
        if (menuConfig[16] == 0) {
            menuConfig[16] = 4;
        }

        // Only a final layout is registered. Registration order sets the menu id stored in index
        // 27, which drawMenuItem and drawSelection later compare against, so the build methods
        // must add their menus in a fixed order.
        if (isFinalLayout) {
            game.menuConfigs.addElement(menuConfig);
            game.menuContents.addElement(content);
            game.menuWidths.addElement(itemWidths);
            game.menuAltContents.addElement(altContent);
            menuConfig[27] = game.menuConfigs.size() - 1;
        }
    }

    public static void layoutStatusRow(GameCanvas game) {
        // Конфигурация статус-строки (ровно одна строка)
        int[] statusConf = new int[33];
        Object[] messages = new Object[1];
        short[] wm = new short[messages.length];

        statusConf[8] = 4; // Режим отображения меню — строка
        // The status row spans the full 176-pixel screen width. Because index 0 is preset,
        // layoutMenu keeps this width.
        statusConf[0] = game.percentOf(176, 100); // Ширина (равна экрану)
        statusConf[10] = 0; // X-координата

        messages[0] = new Short((short) 293); // кадр спрайта для отображения
        layoutMenu(game, statusConf, messages, wm, null, null, true);

        // Positions the row directly above the bottom bar, using the height that layoutMenu wrote
        // into index 1.
        statusConf[4] = 204 - game.bottomBarHeight - statusConf[1];
    }

    public static void drawMenuSection(GameCanvas game, Graphics graphics, byte menuId) {
        game.drawMenu(graphics, game.getMenuConfig(menuId), game.getMenuContent(menuId), game.getMenuWidths(menuId), game.getMenuIcons(menuId), null, menuId);
    }

    /**
     * For a horizontal menu, the left arrow is drawn only when it is scrolled past its first item,
     * and the right arrow only when items remain beyond the visible ones. Otherwise a vertical bar
     * is drawn to the right of the list.
     */
    public static void drawScrollBar(GameCanvas game, Graphics graphics, int[] menuParams, Object[] content) {
        if (menuParams[8] == 4) {
            int buttonY = menuParams[4] + (menuParams[1] - GameCanvas.frames[menuParams[25]].bottom) / 2;

            if (menuParams[6] != 0) {
                game.renderer.drawFrame(graphics, menuParams[25], menuParams[10], buttonY);
            }
            if ((int) content.length - (menuParams[6] + menuParams[5]) > 0) {
                game.renderer.drawFrame(graphics, menuParams[26], menuParams[10] + menuParams[0] - GameCanvas.frames[menuParams[26]].right, buttonY);
            }
            return;
        }

        int numItems = content.length;
        int columnWidth = menuParams[5];

        int x = menuParams[10] + menuParams[0] + menuParams[11];
        int top_ = menuParams[4];
        int bottom_ = top_ + menuParams[3] * columnWidth + menuParams[11] * (columnWidth - 1);

        game.renderer.drawFrame(graphics, 206, x, top_);
        game.renderer.drawFrame(graphics, 207, x, bottom_ - GameCanvas.frames[207].bottom);

        int areaHeight = bottom_ - 2 * GameCanvas.frames[207].bottom - top_;
        long lPageLength = game.scrollBarLength(columnWidth, numItems, areaHeight);
        byte markerThickness = (byte) (GameCanvas.frames[207].right / 2);

        // доля прокрутки в процентах (фиксированная точка)
        long lKoef = mulFixed(divFixed(toFixed((long) menuParams[7]), toFixed((long) (content.length - 1))), toFixed(100L));
        // The marker travels only over the track length that remains after its own length is
        // subtracted.
        long lScrollPos = GameCanvas.scalePercent(subtractFixed(toFixed((long) areaHeight), lPageLength), lKoef);

        graphics.setColor(0xDCDCF0);
        graphics.fillRect(
                x + (GameCanvas.frames[207].right - markerThickness) / 2,
                top_ + GameCanvas.frames[207].bottom + fromFixed(lScrollPos),
                markerThickness,
                fromFixed(lPageLength));
    }

    public static void drawMenuItem(GameCanvas game, Graphics graphics, int[] menuParams, Object[] content, short[] icons, short[] offsets, Object[] altIcons, int index, int startY, int columnSpacing) {
        int top = 0, leftX = 0, startX = 0;
        int menuType = menuParams[8];
        int itemWidth = menuParams[2];
        int itemHeight = menuParams[3];
        int columnOffset = menuParams[11];
        int rowOffset = menuParams[14];
        int totalListHeight = menuParams[13];
        int screenTopY = menuParams[10];
        int menuWidth = menuParams[0];
        int startYFromInfo = menuParams[4];
        byte textFont = (byte) menuParams[12];
        String[] textItems;

        switch (menuType) {
            case 4: {
                // Centres this item inside the shared column width.
                int xOffset = (itemWidth - offsets[index]) / 2;
                startX = startY + columnSpacing * (itemWidth + columnOffset);

                // Skips items that lie wholly outside the visible window, which starts at offset
                // 14 and spans the width in index 13.
                if (startX + offsets[index] + xOffset < rowOffset) {
                    return;
                }
                if (startX + xOffset > rowOffset + totalListHeight) {
                    return;
                }

                top = startYFromInfo;
                leftX = startX + screenTopY;
                break;
            }
            case 8: {
                int xOffset = columnSpacing;
                startY += xOffset * (itemHeight + columnOffset);

                if (startY + itemHeight < rowOffset) {
                    return;
                }
                if (startY > rowOffset + totalListHeight) {
                    return;
                }

                leftX = screenTopY + (menuWidth - itemWidth) / 2;
                top = startY + startYFromInfo;
                break;
            }
        }

        if (content[index] instanceof String) {
            switch (menuParams[9]) { // alignment
                case 1: // center
                    leftX += (itemWidth - offsets[index]) / 2;
                    break;
            }

            textItems = game.wrapText((String) content[index], textFont);

            int textBottomPaddingEven = (itemHeight - textItems.length * GameCanvas.fontHeights[textFont]) / 2;
            int textTopY = top + textBottomPaddingEven;

            for (int i = 0, curY = 0; i < textItems.length; i++, curY += GameCanvas.fontHeights[textFont] + 1) {
                int itemTextWidth = game.renderer.stringWidth(textItems[i], textFont);
                int indent = (offsets[index] - itemTextWidth) / 2;

                game.renderer.drawString(graphics, leftX + indent, textTopY + curY, textItems[i], textFont);
            }

            if (icons != null && icons[index] > 0) {
                game.renderer.drawFrame(graphics, icons[index], screenTopY + menuWidth + columnOffset, top + (itemHeight - GameCanvas.frames[icons[index]].bottom) / 2);
            }

        } else {
            short icon;

            // The selected item shows its alternate icon when one is given.
            if (index == menuParams[7]) {
                if (altIcons != null && altIcons[index] != null) {
                    icon = (Short) altIcons[index];
                } else {
                    icon = (Short) content[index];
                }
            } else {
                icon = (Short) content[index];
            }
            int xOffset = (itemWidth - GameCanvas.frames[icon].right) / 2;
            game.renderer.drawFrame(graphics, icon, leftX + xOffset, top + (itemHeight - GameCanvas.frames[icon].bottom) / 2);
        }

        // When index 31 is 1, the row decorations are not drawn.
        if (menuParams[31] == 1) {
            return;
        }
        if (menuType == 8) {
            // On this screen the menu with id 1 draws left and right choice arrows only beside
            // items 2 and 4, and no row arrows.
            if (game.screen == 3 && game.subScreen == 2
                    && menuParams[27] == 1) {
                if (index == 4 || index == 2) {
                    int xOffset = (menuWidth - itemWidth) / 2;
                    int shiftX = screenTopY + xOffset - game.optionArrowWidth - columnOffset;
                    game.renderer.drawFrame(graphics, 204, shiftX, top + (itemHeight - game.optionArrowHeight) / 2);
                    game.renderer.drawFrame(graphics, 205, screenTopY + menuWidth - xOffset + columnOffset, top + (itemHeight - game.optionArrowHeight) / 2);
                }
                return;
            }
            game.renderer.drawFrame(graphics, 208, screenTopY, top + (itemHeight - game.rowArrowHeight) / 2);
            game.renderer.drawFrame(graphics, 209, screenTopY + menuWidth - game.rowArrowWidth, top + (itemHeight - game.rowArrowHeight) / 2);
        }
    }

    public static void drawSelection(short menuState, short tabPosX, short tabWidth, BattleTables n1, Graphics g, int[] mPs) {
        int menuId = mPs[7];
        int columnSpacing = mPs[11];
        int itemHeight = mPs[3];
        int itemWidth = mPs[2];
        int rowOffset = mPs[14];
        int startYFromInfo = mPs[4];
        int screenTopY = mPs[10];
        int tabLeft = mPs[6];

        if (menuId < 0) {
            return;
        }

        // A horizontal menu that shows only one column draws no selection frame.
        if (mPs[8] == 4 && mPs[5] == 1) {
            return;
        }

        if (mPs[8] == 8) {
            // The row position is relative to the first visible item in index 6.
            int selectionY = startYFromInfo + rowOffset + (itemHeight + columnSpacing) * (menuId - tabLeft);

            g.setColor(0x1E3F70);
            setClip(mPs[10], mPs[4], mPs[0], mPs[1]);
            g.fillRect(mPs[10], selectionY, mPs[0] - 1, mPs[3]);
            resetClip();
        } else {
            int selectionX = screenTopY + rowOffset + (itemWidth + columnSpacing) * (menuId - tabLeft);
            if (menuState == 3 && (mPs[27] == 0 || mPs[27] == 2)) {
                int selectionWidth = itemWidth / 2;
                selectionX = selectionX + (selectionWidth - tabWidth / 2);
                startYFromInfo = startYFromInfo - tabPosX;

                setClip(mPs[10], mPs[4] - tabPosX, mPs[0], mPs[3]);
                n1.drawFrame(g, 297, selectionX, startYFromInfo);
                resetClip();
                return;
            }

            startYFromInfo = mPs[4] - 1;
            selectionX = screenTopY + rowOffset + (itemWidth + columnSpacing) * (menuId - tabLeft) - columnSpacing;

            g.setColor(0xffffff);
            g.drawRect(selectionX, startYFromInfo, itemWidth + 2 * columnSpacing, mPs[1]);
        }
    }

    private static void handleMenuAction(GameCanvas game, byte menuId) {
        int[] menuConfig = game.getMenuConfig(menuId);
        Object[] menuContent;

        // Only a menu whose index 16 value is 2 reacts to this call.
        if (menuConfig[16] != 2) {
            return;
        }

        menuContent = game.getMenuContent(menuId);
        int selectedIndex = 0;

        switch (game.screen) {
            case 3:
                switch (game.subScreen) {
                    case 1:
                        selectedIndex = menuConfig[7];
                        if (selectedIndex == 0) {
                            game.changeState((byte) 4, (byte) 1, (byte) -1);
                            break;
                        }
                        // Entry 0 is the title. After this step, the index counts from the first
                        // slot.
                        selectedIndex--;
                        if (selectedIndex < game.slots.size()) {
                            game.changeState((byte) 2, (byte) 1, (byte) 4);
                            break;
                        }
                        game.changeState((byte) 7, (byte) 1, (byte) 6);
                        break;
                    case 2:
                        switch (menuConfig[7]) {
                            case 3:
                                game.inGame = false;
                                game.changeState((byte) 22, (byte) 2, (byte) -1);
                                break;
                            case 5:
                                if (game.slots.size() > 1) {
                                    game.changeState((byte) 6, (byte) 2, (byte) 4);
                                    break;
                                }
                                game.changeState((byte) -1, (byte) 2, (byte) 14);
                                break;
                            case 6:
                                game.changeState((byte) -1, (byte) 2, (byte) 4);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        game.changeState((byte) -1, (byte) 2, (byte) -1);
                        break;
                    case 22:
                        game.changeState((byte) 2, (byte) 1, (byte) 0);
                        break;
                    default:
                        break;
                }
                break;
            case 24: {
                Object selectedItem = menuContent[menuConfig[7]];
                // Items are matched by reference to the label strings, so the content must hold
                // those same String objects.
                if (selectedItem == game.exitLabel) {
                    game.running = false;
                } else if (selectedItem == game.startGameLabel) {
                    game.changeState((byte) 21, (byte) 1, (byte) -1);
                } else if (selectedItem == game.loadCampaignLabel) {
                    game.running = false;
                } else if (selectedItem == game.newGameLabel) {
                    game.changeState((byte) 20, (byte) 1, (byte) -1);
                } else if (selectedItem == game.continueLabel) {
                    game.running = false;
                } else if (selectedItem == game.historyLabel) {
                    game.changeState((byte) 18, (byte) 1, (byte) -1);
                } else if (selectedItem == game.optionsLabel) {
                    // Unlocks first, because setupOptionsMenu returns early while the lock is set.
                    game.optionsLocked = false;
                    setupOptionsMenu(game, game.soundOn, game.vibrationOn, true, 0, 0);
                } else if (selectedItem == game.difficultyLabel) {
                    game.changeState((byte) 23, (byte) 1, (byte) -1);
                } else if (selectedItem == game.aboutLabel) {
                    game.changeState((byte) 27, (byte) 1, (byte) -1);
                }
                break;
            }
            case 40:
                switch (menuConfig[7]) {
                    case 0:
                        game.showMessage((short) 9);
                        break;
                    case 1:
                        game.showMessage((short) 88);
                        game.changeState((byte) -1, (byte) -1, (byte) 0);
                        break;
                    case 2:
                        game.changeState((byte) 16, (byte) 1, (byte) 10);
                        break;
                    case 3:
                        game.changeState((byte) 26, (byte) 1, (byte) 10);
                        break;
                    case 4:
                        game.showMessage((short) 24);
                        break;
                }
                break;
            default:
                break;
        }

    }

    private static void buildRecordMenu(GameCanvas game, byte rS[]) {
        clearMenuVectors(game);
        int[] menuConf = new int[33];
        Object[] messages = null;
        short[] sItems = null;
        int itemCount = rS.length;
        // When fewer than 5 records exist, one extra slot is added for a new-record icon. Entry 0
        // holds the header icon, which accounts for the +1 below.
        if (itemCount < 5) {
            itemCount++;
        }
        messages = new Object[itemCount + 1];
        Object[] altMessages = new Object[messages.length];
        sItems = new short[messages.length];
        menuConf[8] = 4;
        menuConf[0] = game.percentOf(176, 65);
        menuConf[10] = (176 - menuConf[0]) / 2;
        menuConf[25] = 290;
        menuConf[26] = 291;
        messages[0] = new Short((short) 293);
        altMessages[0] = new Short((short) 292);
        Short newRecordIcon = new Short((short) 296);
        Short recordIcon = new Short((short) 294);
        Short selectedRecordIcon = new Short((short) 295);

        for (byte b = 1; b < rS.length + 1; b++) {
            messages[b] = recordIcon;
            altMessages[b] = selectedRecordIcon;
        }

        if (rS.length < 5) {
            messages[itemCount] = newRecordIcon;
        }

        menuConf[11] = game.percentOf(GameCanvas.frames[recordIcon.shortValue()].right, 22);
        layoutMenu(game, menuConf, messages, sItems, null, altMessages, true);

        // The menu sits directly above the bottom bar. Its x origin is reset to 0 after layout.
        menuConf[4] = 204 - game.bottomBarHeight - menuConf[1];
        menuConf[10] = 0;
    }

    public static void dispatchKey(GameCanvas game) {
        int action = -1;

        if (game.pendingKey != 0) {
            try {
                // getGameAction throws IllegalArgumentException for key codes it does not know. In
                // that case the action stays -1 and the key is still passed on.
                action = ((Canvas) game).getGameAction(game.pendingKey);
            } catch (IllegalArgumentException ex) {
            }

            handleKey(game, game.pendingKey, action);
        }
        // Clears the key after every call so that it is handled only once.
        game.pendingKey = 0;
    }
}
