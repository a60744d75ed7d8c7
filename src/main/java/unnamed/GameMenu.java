/*
 * In-game pause menu: a five-entry main list (人物, 装备, 物品, 任务, 系统) opens screens for a party
 * member's skills, equipment slots, owned items, a quest log and a system list, which leads on to
 * save/load slots and a volume setting, plus a forging screen opened through initForge. The static
 * screenId selects the screen, and both paint and handleKey switch on it, so a handler changes
 * screen by assigning it and the next paint shows the new screen. handleKey first turns number
 * keys into codes 1 to 7, then hands keys to GameCore.messageBox or GameCore.optionMenu while
 * either is shown, and paint draws both over the current screen. Party, inventory, money and hero
 * data live in static BattleCanvas arrays that the menu reads and changes directly, and
 * handleItemKey acts on the ids given to confirmation dialogs. The MenuPanel cached in messageBox
 * is built during paint and set to null by key handlers when the highlighted entry may have
 * changed, so the next paint rebuilds it.
 */
package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Key codes as the screens use them: 1 moves a cursor back, 2 forward, 3 and 4 step sideways
 * (party member or value), 5 and 6 confirm, and 7 goes back or closes.
 */
public final class GameMenu {
    private boolean active = false;
    /**
     * Static, so every GameMenu shares it. Values used here: 0 main list, 1 skills, 2 equipment, 3
     * items, 4 quests, 5 system list, 6 forge, 51 save slots, 52 volume; any other value paints
     * only the frame and overlays and ignores keys.
     */
    public static int screenId;
    /**
     * Position in BattleCanvas.actorList, not a hero index. The per-hero arrays are indexed by
     * that actor's BattleUnit.index, so each use goes through
     * actorList.elementAt(partyIndex).index first.
     */
    private int partyIndex = 0;
    /**
     * Shared by two screens: on screen 1 it indexes skillNames and the hero's heroSkills row, on
     * screen 5 it indexes BattleCanvas.menuLabels. Leaving either screen with key 7 sets it back
     * to 0.
     */
    private int menuIndex = 0;
    /**
     * First visible row of a scrolling list: the two-row skill list on screen 1 and the five-row
     * save list on screen 51.
     */
    private int listTop = 0;
    /**
     * Selected entry in BattleCanvas.saveInfos; handleItemKey case 1 also saves into this slot, so
     * it must still hold the chosen slot when the save dialog is answered.
     */
    private int saveSlot = 0;
    private int popupIndex = 0;
    /**
     * Target names for the skill popup; useSkill fills it just before setting popupOpen, and it is
     * set back to null whenever the popup closes.
     */
    private String[] popupItems = null;
    /**
     * Top y that centres five rows of height fontHeight + 5; drawSaveList uses it. Example:
     * screenHeight 320 and fontHeight 16 give (320 - 105) >>> 1 = 107.
     */
    private final int menuTop = (BattleCanvas.screenHeight - 5 * (GameText.fontHeight + 5)) >>> 1;
    /**
     * Top y that centres one row per BattleCanvas.menuLabels entry; drawMainMenu lays out the
     * system list from it.
     */
    private final int saveListTop = (BattleCanvas.screenHeight - BattleCanvas.menuLabels.length * (GameText.fontHeight + 5)) >>> 1;
    private boolean popupOpen = false;
    /**
     * Names of the party actors, offered in GameCore.optionMenu when an item is chosen on screen
     * 3; the option index picked lines up with actorList order.
     */
    private static String[] recordNames;
    private Image[] menuImages;
    /**
     * Item ids listed on screen 3, rebuilt by refreshItems; public static, so itemIndex is the
     * cursor into this array and must stay below its length.
     */
    public static byte[] itemList;
    public static int itemIndex = 0;
    /**
     * Screen 2 mode: false while keys move among the five equipment slots (handleHeroKey), true
     * while they move through the candidate list for the selected slot.
     */
    private boolean detailFocus;
    /**
     * First of the six visible rows on the items screen.
     */
    private static int itemScroll = 0;
    private Image bgImage;
    /**
     * 0 while the cursor chooses among the three forge options, 1 while it browses the equipment
     * or gem list for the chosen option.
     */
    private int forgeStep;
    /**
     * Forge option under the cursor: 0 equipment, 1 gem, 2 the forge button; forgeTitles is
     * indexed by it.
     */
    private int forgeOption;
    /**
     * Slot 0 holds the chosen equipment id, 1 the chosen gem id, 2 the item produced by the last
     * forge; -1 marks an empty slot. Slot 3 is only reset, never filled.
     */
    private int[] forgeSlots;
    private int forgeCursor;
    private byte[] forgeEquipIds;
    private String[] forgeEquipNames;
    private byte[] forgeGemIds;
    private String[] forgeGemNames;
    /**
     * First of the three visible rows of the forge candidate list.
     */
    private int forgeScroll;
    /**
     * Element 0 holds the owned count of item 82, written by buildStoneList.
     */
    private int[] forgeCost;
    private final String[] forgeTitles;
    private String[] forgeSlotNames;
    private Image reelHeadImage;
    private Image reelBackImage;
    /**
     * Hero index of the caster, stored by useSkill and read by applySkillEffect when the popup is
     * confirmed.
     */
    private int skillOwner;
    /**
     * Indexed by hero index (BattleUnit.index), so that index must lie in 0..4.
     */
    private final String[] heroNames;
    private StringBuffer questText;
    /**
     * Whole text lines that fit the 272-pixel quest area.
     */
    private int linesPerPage;
    private int textScroll;
    private String[] questLines;
    private Image scrollBlockImage;
    /**
     * Position and size limits of the detail panel; the forge and item screens each set them on
     * every paint before building or drawing messageBox.
     */
    private int popupX;
    private int popupY;
    private int popupMaxWidth;
    private int popupMaxHeight;
    /**
     * Cached detail panel for the forge and item screens, separate from GameCore.messageBox. Paint
     * builds it only when it is null, so code that moves a cursor must null it or the old text
     * stays on screen.
     */
    private MenuPanel messageBox;
    /**
     * Names of the candidates for the selected equipment slot followed by one 卸载装备 (unequip) row,
     * built by updateEquipDetail.
     */
    private String[] equipNames;
    /**
     * Detail panel drawn on screen 2; updateEquipDetail creates it, and paint needs it to exist
     * before screen 2 is shown.
     */
    private MenuPanel detailBox;
    private int[] heroStats;
    private String detailText;
    private int detailX;
    private int detailY;
    private int boxX;
    private int boxY;
    /**
     * Height of each slot row and each equipment list row on screen 2, in pixels.
     */
    private static int rowHeight = 36;
    /**
     * Owned ids that fit the selected slot, followed by -1 entries; see fillEquipCandidates.
     */
    private byte[] equipCandidates;
    private int equipCursor;
    private int equipScroll;
    /**
     * Selected equipment slot, 0..4, used as the column of BattleCanvas.heroEquipment and as the
     * index into the 头/身/武/饰/脚 headers.
     */
    private int equipSlot;
    private String[] skillNames;
    private Image altBgImage;
    private final String[] mainMenuItems;
    private final int mainMenuCount;
    private int mainCursor;
    /**
     * Read only by handleSaveKey: handleMainKey sets it false for system entry 1, which makes
     * confirming a slot save, and true for entry 2, which makes it load.
     */
    private boolean soundOn;
    /**
     * Fixes the layout values; the screen-2 detail panel geometry is derived once here from
     * rowHeight and GameText.fontHeight, so the font must be set up before a GameMenu is built.
     */
    public GameMenu() {
        int[][] regionsA = { { 80, 134 }, { 51, 161 }, { 51, 187 }, { 68, 217 }, { 68, 234 }, { 68, 251 }, { 54, 275 } };
        int[][] regionsB = {{10, 176}, {10, 200}};
        menuImages = new Image[5];
        int[] columnsA = {30, 73, 116};
        detailFocus = false;
        int[][] regionsC = {{15, 122}, {55, 144}, {193, 123}, {154, 145}};
        forgeSlots = new int[]{-1, -1, -1, -1};
        forgeCost = new int[2];
        forgeTitles = new String[]{"请选择您要锻造的装备", "请选择宝石", "点击确定进行锻造"};
        forgeSlotNames = new String[4];
        skillOwner = -1;
        heroNames = new String[]{"至尊宝", "紫霞", "猪八戒", "沙僧", "孙悟空"};
        // Example: fontHeight 16 gives 272 / 16 = 17 lines per page.
        linesPerPage = 272 / GameText.fontHeight;
        textScroll = 0;
        questLines = null;
        int[] columnsB = {31, 74, 117};
        equipNames = null;
        int[][] regionsD = {{169, 74}, {171, 110}, {136, 131}, {176, 149}, {168, 185}};
        int[][] regionsE = {{61, 134}, {61, 153}, {61, 172}, {61, 191}, {61, 210}};
        heroStats = new int[5];
        detailText = " ";
        detailX = 125;
        // Baseline of the first text row below the five slot rows. Example: fontHeight 16 gives 30
        // + 180 + (36 - 16) / 2 = 220.
        detailY = 30 + rowHeight * 5 + ((rowHeight - GameText.fontHeight) >> 1);
        // With detailX 125 the panel is 240 - 125 - 10 = 105 wide; with detailY 220 it may use the
        // 320 - 220 = 100 pixels below.
        boxX = 240 - detailX - 10;
        boxY = 320 - detailY;
        equipCursor = 0;
        equipScroll = 0;
        int[] columnsC = {140, 168, 196};
        int[] columnsD = {179, 204, 229};
        equipSlot = 0;
        skillNames = null;
        mainMenuItems = new String[]{"人物", "装备", "物品", "任务", "系统"};
        mainMenuCount = mainMenuItems.length;
        soundOn = false;
        int[] spacing = {82, -1};
        // screenId is static, so creating a menu also puts any existing one back on the main list.
        screenId = 0;
    }
    /**
     * Rebuilds itemList for screen 3 from BattleCanvas.getActiveIndices. When cursorIndex is 0 the
     * whole list is shown; otherwise only usable ids are kept.
     */
    public final void refreshItems() {
        if (BattleCanvas.cursorIndex == 0) {
            itemList = BattleCanvas.getActiveIndices();
            // Keeps the cursor inside a shorter list. Example: 3 items and itemIndex 5 give
            // itemIndex 2.
            if (itemIndex > itemList.length - 1) {
                itemIndex = itemList.length - 1;
            }
        } else {
            byte[] indices = BattleCanvas.getActiveIndices();
            byte count = 0;
            byte[] filtered;
            if (indices != null) {
                for (int i = 0; i < indices.length; i++) {
                    // Keeps ids 52..78 only: handleItemMenu rejects 51 and below as equipment and
                    // 79 and above as quest items, so only these can be used.
                    if (indices[i] > 51 && indices[i] < 79) {
                        count++;
                    }
                }
                // The first pass counts matches so the array has exactly that many slots, and the
                // second pass fills it in the same order as the source.
                byte[] matched = new byte[count];
                byte writeIndex = 0;
                for (int i = 0; i < indices.length; i++) {
                    if (indices[i] > 51 && indices[i] < 79) {
                        matched[writeIndex] = indices[i];
                        writeIndex++;
                    }
                }
                filtered = matched;
            } else {
                // A null source becomes an empty list, so drawGoldAndItems and handleItemMenu see
                // length 0 instead of null on this branch.
                filtered = new byte[0];
            }
            itemList = filtered;
        }
        if (itemList == null) {
            return;
        }
    }
    /**
     * Returns the owned ids 0..51 in getActiveIndices order, the range the rest of the menu treats
     * as equipment; a null source gives an empty array.
     */
    private static byte[] filterEquippable() {
        byte[] indices = BattleCanvas.getActiveIndices();
        byte count = 0;
        if (indices == null) {
            return new byte[0];
        }
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] <= 51) {
                count++;
            }
        }
        byte[] result = new byte[count];
        byte writeIndex = 0;
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] <= 51) {
                result[writeIndex] = indices[i];
                writeIndex++;
            }
        }
        return result;
    }
    /**
     * Offers item 82 as the only gem, and only while at least one is owned; its count is kept in
     * forgeCost[0].
     */
    private byte[] buildStoneList() {
        forgeCost[0] = BattleCanvas.itemCounts[82];
        Object unused = null;
        byte[] result;
        if (forgeCost[0] <= 0) {
            result = new byte[0];
        } else {
            result = new byte[]{82};
        }
        return result;
    }
    /**
     * Looks up each id in BattleCanvas.armory.names, so every id must be a valid non-negative
     * index there; an empty array gives an empty array.
     */
    private static String[] toNames(byte[] ids) {
        String[] names = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            names[i] = BattleCanvas.armory.names[ids[i]];
        }
        return names;
    }
    /**
     * Draws the screen selected by screenId, then any open dialog or option menu on top.
     */
    public final void paint(Graphics graphics) {
        // Every screen except the main list gets a full-screen frame drawn first.
        if (screenId != 0) {
            BoxDrawer.drawBox(graphics, 0, 0, 240, 320, 0);
        }
        switch (screenId) {
            case 0: {
                GameMenu gameMenu = this;
                int itemHeight;
                // Each row takes fontHeight + 2 plus a 5-pixel gap. Example: fontHeight 16 gives
                // rows of 18, a box of 23 × 5 + 5 = 120, a box top of (320 - 120) >> 1 = 100, and
                // a first row at 105.
                int boxHeight = ((itemHeight = GameText.fontHeight + 2) + 5) * gameMenu.mainMenuItems.length + 5;
                // The shift binds looser than the subtraction, so this is (320 - boxHeight) >> 1,
                // the top that centres the box.
                int startY = (320 - boxHeight >> 1) + 5;
                graphics.setColor(8680023);
                graphics.fillRect(60, 320 - boxHeight >> 1, 120, boxHeight);
                BoxDrawer.drawBox(graphics, 60, 320 - boxHeight >> 1, 120, boxHeight, 0);
                for (int i = 0; i < gameMenu.mainMenuItems.length; i++) {
                    graphics.setColor(4991015);
                    graphics.fillRect(82, startY - 1 + i * (itemHeight + 5), 76, itemHeight);
                    graphics.setColor(0);
                    // The row under mainCursor gets a different frame colour; its text colour is
                    // the same as the other rows.
                    if (i == gameMenu.mainCursor) {
                        graphics.setColor(16577434);
                    }
                    graphics.drawRect(82, startY - 1 + i * (itemHeight + 5), 76, itemHeight);
                    graphics.setColor(16577434);
                    graphics.drawString(gameMenu.mainMenuItems[i], 120, startY + i * (itemHeight + 5), Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            case 1: {
                GameMenu gameMenu = this;
                drawHeroStatsBlock(graphics);
                GameMenu gameMenu2 = gameMenu;
                // partyIndex is converted to the hero index that all the per-hero arrays below
                // use.
                int heroIndex = ((BattleUnit) BattleCanvas.actorList.elementAt(gameMenu2.partyIndex)).index;
                // Value column offset: the width of the label plus 10 pixels, added to the label's
                // x of 45.
                int labelWidth = GameText.font.stringWidth("生命：") + 10;
                graphics.setColor(16708245);
                graphics.fillRect(1, 28, 238, 2);
                graphics.setColor(16777215);
                // Stat rows sit 32 pixels apart from y 30, text centred in each. The values are
                // read as written: 生命 from allyHp over allyMaxHp, 内力 from baseDefense over
                // defense, 攻击 from baseHp, 防御 from heroLuck, 敏捷 from attack.
                graphics.drawString("生命：", 45, 30 + (32 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(BattleCanvas.allyHp[heroIndex] + " / " + BattleCanvas.allyMaxHp[heroIndex], labelWidth + 45, 30 + (32 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("内力：", 45, 62 + (32 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(BattleCanvas.baseDefense[heroIndex] + " / " + BattleCanvas.defense[heroIndex], labelWidth + 45, 62 + (32 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("攻击：", 45, 94 + (32 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(String.valueOf(BattleCanvas.baseHp[heroIndex]), labelWidth + 45, 94 + (32 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("防御：", 45, 126 + (32 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(String.valueOf(BattleCanvas.heroLuck[heroIndex]), labelWidth + 45, 126 + (32 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("敏捷：", 45, 158 + (32 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(String.valueOf(BattleCanvas.attack[heroIndex]), labelWidth + 45, 158 + (32 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("经验：", 45, 190 + (32 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                // Experience shows expProgress minus expThreshold against calcUpgradeCost for this
                // hero.
                graphics.drawString(BattleCanvas.expProgress[heroIndex] - BattleCanvas.expThreshold[heroIndex] + " / " + BattleCanvas.calcUpgradeCost(heroIndex), labelWidth + 45, 190 + (32 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(16708245);
                graphics.fillRect(1, 221, 238, 1);
                int listY = 222 + (32 - GameText.fontHeight >> 1);
                // Skill names are looked up again on every paint, so a change of party member
                // shows at once; null when the hero has no skills, and then no list or description
                // is drawn.
                gameMenu2.skillNames = skillNamesOf(gameMenu2.partyIndex);
                if (gameMenu2.skillNames != null) {
                    // Two visible rows starting at listTop, 32 pixels apart. Example: 4 skills and
                    // listTop 2 show skills 2 and 3.
                    for (int i = 0; i < 2; i++) {
                        graphics.setColor(16777215);
                        if (i < gameMenu2.skillNames.length) {
                            // Left x that centres the name on the 240-pixel screen.
                            int textX = 240 - GameText.font.stringWidth(gameMenu2.skillNames[i + gameMenu2.listTop]) >> 1;
                            if (i + gameMenu2.listTop == gameMenu2.menuIndex) {
                                // The selected name scrolls using GraphicsUtil.scrollOffset, which
                                // the key handlers reset to 0 when the selection moves.
                                GraphicsUtil.drawScrollingText(graphics, gameMenu2.skillNames[i + gameMenu2.listTop], textX, listY + (i << 5), 210);
                                graphics.setColor(12562834);
                                graphics.drawRect(70, listY + (i << 5), 100, GameText.fontHeight);
                            } else {
                                graphics.drawString(gameMenu2.skillNames[i + gameMenu2.listTop], textX, listY + (i << 5), Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    graphics.setColor(16708245);
                    graphics.fillRect(1, 287, 238, 1);
                    // heroSkills holds the hero's skill ids in the same order as skillNamesOf, so
                    // menuIndex picks the matching description.
                    String description = BattleCanvas.skills.descriptions[BattleCanvas.heroSkills[heroIndex][gameMenu2.menuIndex]];
                    int descY = 286 + (32 - GameText.fontHeight >> 1);
                    graphics.setColor(16777215);
                    GraphicsUtil.drawScrollingText(graphics, description, 10, descY, 220);
                }
                // Resets the clip left by the scrolling text so the popup below is not cut off.
                graphics.setClip(0, 0, 320, 320);
                // The target popup is drawn last on screen 1, above the stats and skill list.
                if (gameMenu.popupOpen) {
                    gameMenu.drawPopupItems(graphics);
                }
                break;
            }
            case 2: {
                GameMenu gameMenu = this;
                drawHeroStatsBlock(graphics);
                gameMenu.drawHeroHeader(graphics);
                BattleCanvas.actorList.elementAt(gameMenu.partyIndex);
                gameMenu.drawEquipList(graphics, gameMenu.detailFocus);
                GameMenu gameMenu2 = gameMenu;
                // Relies on detailBox having been built by updateEquipDetail when screen 2 was
                // opened.
                gameMenu.detailBox.paint(graphics, gameMenu2.detailX, gameMenu2.detailY, 16777215);
                break;
            }
            case 3:
                // When cursorIndex is -1 the main list cursor is kept on entry 2, the 物品 row.
                if (BattleCanvas.cursorIndex == -1) {
                    mainCursor = 2;
                }
                drawGoldAndItems(graphics);
                break;
            case 4:
                drawQuest(graphics);
                break;
            case 5:
                drawMainMenu(graphics);
                break;
            case 6:
                paintTextDetail(graphics);
                break;
            case 51:
                drawSaveList(graphics);
                break;
            case 52: {
                GameMenu gameMenu = this;
                GameMenu gameMenu2 = this;
                // Both images load together, when bgImage is null; setActive(false) drops them
                // again.
                if (bgImage == null) {
                    bgImage = GraphicsUtil.loadImage("/menu/menuBg.png");
                    altBgImage = GraphicsUtil.loadImage("/menu/menuTitle.png");
                }
                int width = altBgImage.getWidth();
                // altBgImage is read as mainMenuCount + 1 equal horizontal strips. Example: a
                // 120-pixel-tall image and 5 menu items give strips of 20, and strip 5 is the one
                // used for screen 6.
                int itemHeight = altBgImage.getHeight() / (gameMenu2.mainMenuCount + 1);
                graphics.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (screenId == 6) {
                    graphics.drawRegion(altBgImage, 0, itemHeight * 5, width, itemHeight, Sprite.TRANS_NONE, 12, 10, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawRegion(altBgImage, 0, gameMenu2.mainCursor * itemHeight, width, itemHeight, Sprite.TRANS_NONE, 12, 10, Graphics.TOP | Graphics.LEFT);
                }
                // Centres a frame half the screen wide and two text lines tall. Example: 240 × 320
                // and fontHeight 16 give x 60, y 144, width 120, height 32.
                gameMenu.drawReel(graphics, BattleCanvas.screenWidth >>> 2, (BattleCanvas.screenHeight >>> 1) - GameText.fontHeight, BattleCanvas.screenWidth >>> 1, 2 * GameText.fontHeight);
                graphics.setColor(0);
                // Shows the first volume byte; handleVolumeKey changes it in steps of 25.
                graphics.drawString("音量：" + GameCore.musicPlayer.volume[0], BattleCanvas.screenWidth >> 1, BattleCanvas.screenHeight - GameText.fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            default:
                break;
        }
        // Both overlays are drawn after every screen, so they appear on top of whichever one is
        // active.
        if (GameCore.messageBox.isVisible()) {
            GameCore.messageBox.paint(graphics);
        }
        if (GameCore.optionMenu.visible) {
            GameCore.optionMenu.paint(graphics);
        }
    }
    /**
     * Routes one key press: the key code is normalised, open overlays take it first, and only then
     * does the screen in screenId react.
     */
    public final void handleKey(int key) {
        // Number keys are mapped onto the direction and fire codes
        switch (key) {
            // After this mapping screens only see codes 1 to 7 for these number keys; other key
            // codes pass through unchanged.
            case 50:
                key = 1;
                break;
            case 52:
                key = 3;
                break;
            case 53:
                key = 5;
                break;
            case 54:
                key = 4;
                break;
            case 56:
                key = 2;
                break;
            default:
                break;
        }
        // While GameCore.messageBox is shown it takes every key, and the screen under it does not
        // react.
        if (GameCore.messageBox.isVisible()) {
            GameCore.messageBox.onKey(key);
            return;
        }
        // The option menu comes next; it is opened by handleItemMenu to choose who receives an
        // item.
        if (GameCore.optionMenu.visible) {
            OptionMenu options = GameCore.optionMenu;
            switch (key) {
                case 1:
                case 50:
                    // selectedOption is a byte and wraps around. Example: 3 options and 0 moved
                    // back give 2.
                    options.selectedOption--;
                    if (options.selectedOption < 0) {
                        options.selectedOption = (byte) (options.options.length - 1);
                        break;
                    }
                    break;
                case 2:
                case 56:
                    options.selectedOption++;
                    if (options.selectedOption > (byte) (options.options.length - 1)) {
                        options.selectedOption = 0;
                        break;
                    }
                    break;
                case 5:
                case 6:
                case 53:
                    // Only on the items screen does confirming an option use the item, with the
                    // chosen party member.
                    if (screenId == 3) {
                        CondorHeroMidlet.gameScreen.useItem();
                    }
                    options.visible = false;
                    break;
                case 7:
                    options.visible = false;
                    break;
                default:
                    break;
            }
            // Drops the cached item detail panel so the next paint shows the updated count.
            if (key == 5 || key == 6) {
                messageBox = null;
            }
            return;
        }
        // The label lets inner switches leave the screen dispatch directly with break exit.
        exit:
        switch (screenId) {
            // Main list: keys 1 and 2 move mainCursor with wrap-around, confirm opens the screen
            // for that entry, and 7 closes the menu.
            case 0: {
                int pressed = key;
                GameMenu menu = this;
                switch (pressed) {
                    case 1:
                        menu.mainCursor--;
                        if (menu.mainCursor < 0) {
                            menu.mainCursor = menu.mainMenuCount - 1;
                            break exit;
                        }
                        break;
                    case 2:
                        menu.mainCursor++;
                        if (menu.mainCursor > menu.mainMenuCount - 1) {
                            menu.mainCursor = 0;
                            break exit;
                        }
                        break;
                    case 5:
                    case 6: {
                        GameMenu target = menu;
                        switch (menu.mainCursor) {
                            // The character screen keeps menuIndex and listTop; they were reset to
                            // 0 when screen 1 was last left with key 7.
                            case 0:
                                screenId = 1;
                                target.partyIndex = 0;
                                return;
                            case 1:
                                // Candidates must be filled before updateEquipDetail, which reads
                                // equipCandidates to build equipNames and the detail panel.
                                screenId = 2;
                                target.detailFocus = false;
                                target.partyIndex = 0;
                                target.equipSlot = 0;
                                target.equipCursor = 0;
                                // The hero index goes in as the category, so an item qualifies
                                // when its rareValues entry equals this hero's index or 9.
                                target.fillEquipCandidates(target.equipSlot, ((BattleUnit) BattleCanvas.actorList.elementAt(target.partyIndex)).index);
                                target.refreshHeroStats();
                                target.updateEquipDetail();
                                return;
                            case 2:
                                screenId = 3;
                                // Starts the item cursor and scroll at the top before rebuilding
                                // the list.
                                resetIndices();
                                target.refreshItems();
                                return;
                            case 3: {
                                // Builds the quest text: a 主线任务 heading and messages[0], then a
                                // 支线任务 heading and each non-empty messages[1..99].
                                screenId = 4;
                                GameMenu questMenu = target;
                                target.textScroll = 0;
                                questMenu.questText = new StringBuffer();
                                int questNumber = 0;
                                questMenu.questText.append("主线任务：\n");
                                if (GameText.messages[0] != null && !GameText.messages[0].equals("")) {
                                    questMenu.questText.append(GameText.messages[0]);
                                    questMenu.questText.append("\n");
                                }
                                questMenu.questText.append("支线任务：\n");
                                // Side quests are numbered in the order found, not by message
                                // index. Example: only messages[3] and messages[7] set give lines
                                // starting 1、 and 2、.
                                for (int i = 1; i < 100; i++) {
                                    if (GameText.messages[i] != null && !GameText.messages[i].equals("")) {
                                        questMenu.questText.append(++questNumber + "、");
                                        questMenu.questText.append(GameText.messages[i]);
                                        questMenu.questText.append("\n");
                                    }
                                }
                                // The joined text is split into display lines once here; drawQuest
                                // and the scroll keys read questLines.
                                questMenu.questLines = GraphicsUtil.wrapText(questMenu.questText.toString(), 183);
                                return;
                            }
                            case 4:
                                screenId = 5;
                                break;
                            default:
                                break;
                        }
                        break exit;
                    }
                    // Back resets the cursor and closes the menu through setActive(false), which
                    // also sets BattleCanvas.gameState.
                    case 7:
                        menu.mainCursor = 0;
                        menu.setActive(false);
                        break;
                    default:
                        break;
                }
                return;
            }
            // Skill screen: while the popup is open keys move in and confirm the target list;
            // otherwise they move in the skill list or change party member.
            case 1: {
                int pressed = key;
                GameMenu menu = this;
                if (popupOpen) {
                    switch (pressed) {
                        case 1:
                            // popupIndex wraps. Example: 3 targets and index 0 moved back give 2.
                            menu.popupIndex--;
                            if (menu.popupIndex < 0) {
                                menu.popupIndex = menu.popupItems.length - 1;
                                break;
                            }
                            break exit;
                        case 2:
                            menu.popupIndex++;
                            if (menu.popupIndex >= menu.popupItems.length) {
                                menu.popupIndex = 0;
                                break;
                            }
                            break exit;
                        case 5:
                        case 6:
                            // applySkillEffect closes the popup itself after applying the skill.
                            menu.applySkillEffect();
                            break;
                        case 7:
                            // Cancelling the popup spends nothing; the popup state is cleared so
                            // the list takes keys again.
                            menu.popupOpen = false;
                            menu.popupIndex = 0;
                            menu.popupItems = null;
                            break exit;
                        default:
                            break exit;
                    }
                } else {
                    switch (pressed) {
                        // The list shows two rows, so listTop follows the cursor. Example: 4
                        // skills, menuIndex 0 and listTop 0 moved back give menuIndex 3 and
                        // listTop 3 - 2 + 1 = 2. These branches read skillNames.length, so they
                        // need the hero to have skills.
                        case 1:
                            menu.menuIndex--;
                            if (menu.menuIndex < 0) {
                                menu.menuIndex = menu.skillNames.length - 1;
                            }
                            if (menu.skillNames.length > 2) {
                                if (menu.menuIndex < menu.listTop) {
                                    menu.listTop--;
                                }
                                if (menu.menuIndex == menu.skillNames.length - 1) {
                                    menu.listTop = menu.menuIndex - 2 + 1;
                                    break;
                                }
                            }
                            break;
                        // Example: 4 skills, listTop 0 and menuIndex 1 moved forward give
                        // menuIndex 2, and 2 - 0 > 1 moves listTop to 1; wrapping to 0 puts
                        // listTop back at 0.
                        case 2:
                            menu.menuIndex++;
                            if (menu.menuIndex >= menu.skillNames.length) {
                                menu.menuIndex = 0;
                            }
                            if (menu.skillNames.length > 2) {
                                if (menu.menuIndex - menu.listTop > 1) {
                                    menu.listTop++;
                                }
                                if (menu.menuIndex == 0) {
                                    menu.listTop = 0;
                                    break;
                                }
                            }
                            break;
                        case 3:
                            // Changing hero only happens with more than one party member; the
                            // skill list restarts at its first row for the new hero.
                            if (BattleCanvas.actorList.size() > 1) {
                                menu.partyIndex--;
                                if (menu.partyIndex < 0) {
                                    menu.partyIndex = BattleCanvas.actorList.size() - 1;
                                }
                                menu.menuIndex = 0;
                                menu.listTop = 0;
                                menu.skillNames = skillNamesOf(menu.partyIndex);
                            }
                            break;
                        case 4:
                            if (BattleCanvas.actorList.size() > 1) {
                                menu.partyIndex++;
                                if (menu.partyIndex >= BattleCanvas.actorList.size()) {
                                    menu.partyIndex = 0;
                                }
                                menu.menuIndex = 0;
                                menu.listTop = 0;
                                menu.skillNames = skillNamesOf(menu.partyIndex);
                                break;
                            }
                            break;
                        case 5:
                        case 6:
                            // useSkill checks the skill and opens the target popup when one is
                            // needed.
                            menu.useSkill();
                            break;
                        case 7:
                            menu.partyIndex = 0;
                            menu.menuIndex = 0;
                            menu.listTop = 0;
                            screenId = 0;
                            break;
                        default:
                            break;
                    }
                    // Restarts the scrolling of the selected name whenever the selection or screen
                    // changes.
                    if (pressed == 1 || pressed == 2 || pressed == 3 || pressed == 4 || pressed == 7) {
                        GraphicsUtil.scrollOffset = 0;
                    }
                    CondorHeroMidlet.gameScreen.repaint();
                }
                return;
            }
            case 2: {
                int pressed = key;
                GameMenu menu = this;
                // Candidate list mode: keys 1 and 2 move equipCursor, confirm equips or unequips,
                // back returns to slot mode.
                if (detailFocus) {
                    int equipKey = pressed;
                    GameMenu equipMenu = menu;
                    switch (equipKey) {
                        case 1:
                            if (equipMenu.equipNames != null) {
                                // The cursor stops at both ends, and equipScroll keeps it inside a
                                // three-row window. Example: equipScroll 0 and cursor 2 moved
                                // forward give cursor 3 and equipScroll 1.
                                if (equipMenu.equipCursor > 0) {
                                    equipMenu.equipCursor--;
                                    if (equipMenu.equipCursor < equipMenu.equipScroll) {
                                        equipMenu.equipScroll--;
                                    }
                                }
                                equipMenu.refreshHeroStats();
                                break;
                            }
                            break;
                        case 2:
                            if (equipMenu.equipNames != null) {
                                if (equipMenu.equipCursor < equipMenu.equipNames.length - 1) {
                                    equipMenu.equipCursor++;
                                    if (equipMenu.equipCursor > equipMenu.equipScroll + 3 - 1) {
                                        equipMenu.equipScroll++;
                                    }
                                }
                                equipMenu.refreshHeroStats();
                                break;
                            }
                            break;
                        case 5:
                        case 6:
                        case 53: {
                            int heroIndex = ((BattleUnit) BattleCanvas.actorList.elementAt(equipMenu.partyIndex)).index;
                            // The last row of equipNames is the unequip row, so choosing it passes
                            // -1; any other row passes the candidate at the same index.
                            if (equipMenu.equipCursor == equipMenu.equipNames.length - 1) {
                                equipItem(heroIndex, equipMenu.equipSlot, BattleCanvas.heroEquipment[heroIndex][equipMenu.equipSlot], -1);
                            } else {
                                equipItem(heroIndex, equipMenu.equipSlot, BattleCanvas.heroEquipment[heroIndex][equipMenu.equipSlot], equipMenu.equipCandidates[equipMenu.equipCursor]);
                            }
                            // Equipping changes owned counts, so the candidates are rebuilt, and
                            // focus goes back to slot mode.
                            equipMenu.fillEquipCandidates(equipMenu.equipSlot, heroIndex);
                            equipMenu.detailFocus = !equipMenu.detailFocus;
                            equipMenu.refreshHeroStats();
                            break;
                        }
                        case 7:
                            equipMenu.detailFocus = !equipMenu.detailFocus;
                            equipMenu.equipCursor = 0;
                            equipMenu.refreshHeroStats();
                            break;
                        default:
                            equipMenu.refreshHeroStats();
                            break;
                    }
                    // Runs after every key so equipNames and the detail panel match the new
                    // cursor, slot or hero.
                    menu.updateEquipDetail();
                    break;
                } else {
                    // Slot mode: handleHeroKey changes slot or hero, or switches to the candidate
                    // list.
                    menu.handleHeroKey(pressed);
                    menu.updateEquipDetail();
                    return;
                }
            }
            case 3:
                handleItemMenu(key);
                return;
            case 4: {
                int pressed = key;
                GameMenu menu = this;
                switch (pressed) {
                    case 1:
                        // Scrolling only happens when the text fills at least one page; textScroll
                        // never goes below 0.
                        if (menu.questLines.length >= menu.linesPerPage) {
                            menu.textScroll--;
                        }
                        if (menu.textScroll <= 0) {
                            menu.textScroll = 0;
                        }
                        break;
                    case 2:
                        if (menu.questLines.length >= menu.linesPerPage) {
                            menu.textScroll++;
                            // Clamps at the last full page. Example: 30 lines and 17 per page stop
                            // textScroll at 13.
                            if (menu.textScroll >= menu.questLines.length - menu.linesPerPage) {
                                menu.textScroll = menu.questLines.length - menu.linesPerPage;
                            }
                        }
                        break;
                    case 7:
                        screenId = 0;
                        break;
                    default:
                        break;
                }
                resetIndicesView();
                return;
            }
            case 5:
                handleMainKey(key);
                return;
            case 6: {
                int pressed = key;
                GameMenu menu = this;
                // Step 0 chooses among the three forge options, step 1 browses the list for option
                // 0 or 1.
                switch (forgeStep) {
                    case 0:
                        menu.handleForgeKey(pressed);
                        return;
                    case 1:
                        menu.handleDetailKey(pressed);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 51:
                handleSaveKey(key);
                return;
            case 52:
                handleVolumeKey(key);
                return;
            default:
                break;
        }
    }
    /**
     * Forge option keys: 1 and 2 cycle forgeOption over 0..2, confirm opens a list or asks to
     * forge, and 7 leaves the forge screen.
     */
    private void handleForgeKey(int key) {
        switch (key) {
            case 1:
            case 50:
                forgeOption--;
                if (forgeOption < 0) {
                    forgeOption = 2;
                    return;
                }
                break;
            case 2:
            case 56:
                forgeOption++;
                if (forgeOption > 2) {
                    forgeOption = 0;
                    return;
                }
                break;
            case 5:
            case 6:
            case 53:
                // A list is opened only when it has entries, so step 1 always starts with a valid
                // cursor at 0.
                if (forgeOption < 2) {
                    if (forgeOption == 0 && forgeEquipIds.length <= 0) {
                        GameCore.messageBox.show("物品栏中没有可升级的装备");
                        return;
                    }
                    if (forgeOption == 1 && forgeGemIds.length <= 0) {
                        GameCore.messageBox.show("没有宝石");
                        return;
                    }
                    forgeCursor = 0;
                    forgeScroll = 0;
                    forgeStep = 1;
                    return;
                } else if (forgeOption == 2) {
                    // Dialog id 3 carries the answer to handleItemKey, which performs the forge.
                    GameCore.messageBox.showWithId("锻造将花费500金，是否继续进行锻造？", 3);
                    return;
                }
                break;
            case 7:
                // Leaving clears all four forge slots, closes the menu and sets
                // ScriptRunner.scriptState to 1.
                for (int i = 0; i < forgeSlots.length; i++) {
                    forgeSlots[i] = -1;
                }
                screenId = 0;
                setActive(false);
                ScriptRunner.scriptState = 1;
                break;
            default:
                break;
        }
    }
    /**
     * List keys for forge step 1: forgeOption 0 browses forgeEquipIds, 1 browses forgeGemIds;
     * confirm fills forgeSlots[0] or [1] and, like back, returns to step 0.
     */
    private void handleDetailKey(int key) {
        if (forgeOption == 0) {
            switch (key) {
                case 1:
                case 50:
                    // Moving back stops at 0, and forgeScroll follows so the cursor stays in the
                    // three-row window.
                    forgeCursor--;
                    if (forgeCursor < 0) {
                        forgeCursor = 0;
                    }
                    // Drops the cached detail panel so paint builds one for the new entry.
                    messageBox = null;
                    if (forgeCursor < forgeScroll) {
                        forgeScroll--;
                        return;
                    }
                    return;
                case 2:
                case 56:
                    // Moving forward stops at the last entry. Example: forgeScroll 0 and cursor 2
                    // moved forward give cursor 3 and forgeScroll 1.
                    if (forgeCursor < forgeEquipIds.length - 1) {
                        forgeCursor++;
                        messageBox = null;
                    }
                    if (forgeCursor > forgeScroll + 3 - 1) {
                        forgeScroll++;
                        return;
                    }
                    return;
                case 5:
                case 6:
                case 53:
                    // Stores the highlighted equipment id; an empty list leaves the step
                    // unchanged.
                    if (forgeEquipIds != null && forgeEquipIds.length > 0) {
                        forgeSlots[0] = forgeEquipIds[forgeCursor];
                        break;
                    }
                    return;
                case 7:
                    break;
                default:
                    return;
            }
            // Both confirm and back end here: the step returns to option choice and the panel
            // cache is cleared.
            forgeStep = 0;
            messageBox = null;
            return;
        } else if (forgeOption == 1) {
            switch (key) {
                case 1:
                case 50:
                    forgeCursor--;
                    if (forgeCursor < 0) {
                        forgeCursor = 0;
                    }
                    messageBox = null;
                    if (forgeCursor < forgeScroll) {
                        forgeScroll--;
                        return;
                    }
                    return;
                case 2:
                case 56:
                    if (forgeCursor < forgeGemIds.length - 1) {
                        forgeCursor++;
                        messageBox = null;
                    }
                    if (forgeCursor > forgeScroll + 3 - 1) {
                        forgeScroll++;
                        return;
                    }
                    return;
                case 5:
                case 6:
                case 53:
                    // handleForgeKey only enters this step with a non-empty gem list, which this
                    // read relies on.
                    forgeSlots[1] = forgeGemIds[forgeCursor];
                    break;
                case 7:
                    break;
                default:
                    return;
            }
            messageBox = null;
            forgeStep = 0;
            return;
        }
        return;
    }
    /**
     * Draws the forge screen: a title for the current option, a grid with equipment, gem and
     * result boxes, the forge button, the candidate list and, in step 1, a detail panel.
     */
    private void paintTextDetail(Graphics graphics) {
        graphics.setColor(16777215);
        // The title follows forgeOption: choose equipment, choose gem, or confirm forging.
        GraphicsUtil.drawScrollingText(graphics, forgeTitles[forgeOption], 10, 45 - GameText.fontHeight >> 1, 220);
        graphics.setColor(16708245);
        // Grid lines at y 43, 135 and 180 and at x 120 split the screen into the slot boxes, the
        // forge row and the list area.
        graphics.fillRect(1, 43, 238, 2);
        graphics.fillRect(1, 135, 238, 1);
        graphics.fillRect(1, 180, 238, 1);
        graphics.fillRect(120, 45, 1, 90);
        graphics.fillRect(120, 180, 1, 135);
        if (forgeStep == 0) {
            graphics.setColor(12562834);
            if (forgeOption < 2) {
                // Option frames sit 45 pixels apart. Example: option 0 gives y 47, option 1 y 92;
                // option 2 has a wider frame centred at y 138.
                graphics.drawRect(3, 45 * (1 + forgeOption) + 2, 114, 41);
            } else if (forgeOption == 2) {
                graphics.drawRect(60, 45 * (1 + forgeOption) + 3, 120, 39);
            }
        }
        graphics.setColor(16777215);
        // The placeholder labels are rebuilt on every paint, so only the current forgeSlots decide
        // what shows.
        this.forgeSlotNames = new String[]{"选择装备", "选择宝石", "生成装备", "生成宝石"};
        // Once a forge has produced an item, the two result boxes start blank and slot 2 then
        // shows the produced item's name.
        if (forgeSlots[2] != -1) {
            String[] names = this.forgeSlotNames;
            this.forgeSlotNames[3] = " ";
            names[2] = " ";
        }
        for (int i = 0; i < forgeSlots.length; i++) {
            if (forgeSlots[i] != -1) {
                this.forgeSlotNames[i] = BattleCanvas.armory.names[forgeSlots[i]];
            }
        }
        graphics.drawString(this.forgeSlotNames[0], 60, 45 + (45 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(this.forgeSlotNames[1], 60, 90 + (45 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(this.forgeSlotNames[2], 180, 45 + (45 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(this.forgeSlotNames[3], 180, 90 + (45 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("锻造", 120, 135 + (45 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        // Lists at most three candidates from forgeScroll, 45 pixels apart from y 180; option 2
        // lists none.
        for (int i = 0; i < 3; i++) {
            Object unused = null;
            String[] candidates;
            if (forgeOption == 0) {
                candidates = this.forgeEquipNames;
            } else if (forgeOption == 1) {
                candidates = forgeGemNames;
            } else {
                break;
            }
            if (i + forgeScroll > candidates.length - 1) {
                break;
            }
            graphics.setColor(16777215);
            graphics.drawString(candidates[i + forgeScroll], 60, 180 + (45 - GameText.fontHeight >> 1) + i * 45, Graphics.TOP | Graphics.HCENTER);
            // The cursor frame is drawn only in step 1, on the row equal to forgeCursor.
            if (forgeStep == 1 && i + forgeScroll == forgeCursor) {
                graphics.setColor(12562834);
                graphics.drawRect(3, 45 * (i + 4) + 2, 114, 41);
            }
        }
        // Panel geometry: starts at x 125 in the right half of the list area, 105 wide, down to
        // the screen bottom.
        popupX = 125;
        popupY = 180 + (45 - GameText.fontHeight >> 1);
        popupMaxWidth = 240 - popupX - 10;
        popupMaxHeight = 320 - popupY;
        // The panel is built only when none is cached, so it shows the entry under the cursor at
        // the time it was last cleared.
        if (forgeStep == 1) {
            if (forgeOption == 0) {
                if (messageBox == null && forgeEquipIds.length > 0) {
                    messageBox = new MenuPanel(describeItem(forgeEquipIds[forgeCursor]), popupMaxWidth, popupMaxHeight);
                }
            } else if (forgeOption == 1 && messageBox == null && forgeGemIds.length > 0) {
                messageBox = new MenuPanel(describeItem(forgeGemIds[forgeCursor]), popupMaxWidth, popupMaxHeight);
            }
            if (messageBox != null) {
                messageBox.paint(graphics, popupX, popupY, 16777215);
            }
        }
    }
    /**
     * System list keys: 1 and 2 cycle menuIndex over BattleCanvas.menuLabels, confirm runs the
     * chosen entry, back returns to the main list.
     */
    private void handleMainKey(int key) {
        switch (key) {
            case 1:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = BattleCanvas.menuLabels.length - 1;
                    break;
                }
                break;
            case 2:
                menuIndex++;
                if (menuIndex > BattleCanvas.menuLabels.length - 1) {
                    menuIndex = 0;
                    break;
                }
                break;
            case 5:
            case 6: {
                GameMenu gameMenu = this;
                switch (menuIndex) {
                    case 0:
                        // setActive(false) runs first and stores the current gameState in
                        // returnGameState; gameState is then set to 18 regardless of cursorIndex.
                        gameMenu.setActive(false);
                        screenId = 0;
                        BattleCanvas.gameState = 18;
                        gameMenu.menuIndex = 0;
                        gameMenu.mainCursor = 0;
                        CondorHeroMidlet.gameScreen.repaint();
                        return;
                    case 1:
                    case 2:
                        // Entries 1 and 2 open the same slot list; soundOn decides in
                        // handleSaveKey whether confirming saves (false) or loads (true).
                        if (gameMenu.menuIndex == 1) {
                            gameMenu.soundOn = false;
                        } else if (gameMenu.menuIndex == 2) {
                            gameMenu.soundOn = true;
                        }
                        if (BattleCanvas.adImage == null) {
                            BattleCanvas.adImage = GraphicsUtil.loadImage("/fa.png");
                        }
                        gameMenu.saveSlot = 0;
                        screenId = 51;
                        // Refreshes all ten slot descriptions before the list is drawn, so
                        // saveInfos reflects current data.
                        clearSaveSlots();
                        CondorHeroMidlet.gameScreen.repaint();
                        return;
                    case 3:
                        // Dialog id 7 is handled by handleItemKey, which leaves to game state -1
                        // and changeState(0).
                        GameCore.messageBox.showWithId("是否返回主菜单？", 7);
                        CondorHeroMidlet.gameScreen.repaint();
                        return;
                    case 4:
                        screenId = 52;
                        return;
                    default:
                        CondorHeroMidlet.gameScreen.repaint();
                        return;
                }
            }
            case 7:
                menuIndex = 0;
                screenId = 0;
                break;
            default:
                break;
        }
        CondorHeroMidlet.gameScreen.repaint();
    }
    /**
     * Save list keys: 1 and 2 move saveSlot with wrap-around inside a five-row window, confirm
     * saves or loads depending on soundOn, back returns to the system list.
     */
    private void handleSaveKey(int key) {
        switch (key) {
            case 1:
                // Example with 10 slots: slot 0 moved back becomes 9, and listTop becomes 9 - 5 +
                // 1 = 5, showing slots 5..9.
                saveSlot--;
                if (saveSlot < 0) {
                    saveSlot = BattleCanvas.saveInfos.length - 1;
                }
                if (BattleCanvas.saveInfos.length > 5) {
                    if (saveSlot < listTop) {
                        listTop--;
                    }
                    if (saveSlot == BattleCanvas.saveInfos.length - 1) {
                        listTop = saveSlot - 5 + 1;
                        break;
                    }
                }
                break;
            case 2:
                // Example: listTop 0 and slot 4 moved forward give slot 5, and 5 - 0 > 4 moves
                // listTop to 1; wrapping to 0 puts listTop back at 0.
                saveSlot++;
                if (saveSlot >= BattleCanvas.saveInfos.length) {
                    saveSlot = 0;
                }
                if (BattleCanvas.saveInfos.length > 2) {
                    if (saveSlot - listTop > 4) {
                        listTop++;
                    }
                    if (saveSlot == 0) {
                        listTop = 0;
                        break;
                    }
                }
                break;
            case 5:
            case 6: {
                GameMenu gameMenu = this;
                if (GameCore.messageBox.isVisible()) {
                    GameCore.messageBox.onKey(5);
                    break;
                } else if (gameMenu.soundOn) {
                    // Loading only happens when the slot holds a save; the menu then closes and
                    // its cursors reset. The slot list is refreshed either way.
                    if (BattleCanvas.saveExists(gameMenu.saveSlot)) {
                        CondorHeroMidlet.gameScreen.loadGame(true, gameMenu.saveSlot);
                        gameMenu.setActive(false);
                        screenId = 0;
                        gameMenu.saveSlot = 0;
                        gameMenu.listTop = 0;
                        gameMenu.menuIndex = 0;
                        gameMenu.mainCursor = 0;
                    }
                    clearSaveSlots();
                    break;
                } else if (CondorHeroMidlet.gameScreen.mapIndex == 1) {
                    GameCore.messageBox.showWithId("很遗憾，教学关地图无法存档", 6);
                    break;
                } else if (BattleCanvas.saveInfos[gameMenu.saveSlot].endsWith("没有存档")) {
                    GameCore.messageBox.showWithId("是否存档：" + BattleCanvas.playerName + "？", 1);
                    break;
                } else {
                    GameCore.messageBox.showWithId("是否覆盖存档？", 1);
                    break;
                }
            }
            case 7:
                screenId = 5;
                saveSlot = 0;
                listTop = 0;
                break;
            default:
                break;
        }
        // Restarts the scrolling of the selected slot text after these keys.
        if (key == 1 || key == 2 || key == 6 || key == 5 || key == 7) {
            GraphicsUtil.scrollOffset = 0;
        }
        CondorHeroMidlet.gameScreen.repaint();
    }
    // Handles the answer to a confirmation dialog, identified by its id
    public final void handleItemKey(int key) {
        switch (key) {
            // Id 1 is the save question: the game is written to saveSlot, the slot list refreshed,
            // and a success dialog with id 2 shown.
            case 1:
                CondorHeroMidlet.gameScreen.saveGame(saveSlot);
                clearSaveSlots();
                GameCore.messageBox.showWithId("存档成功：" + BattleCanvas.playerName, 2);
                return;
            case 2:
                return;
            // Id 3 forges: both equipment and gem must be chosen; only gem 82 is accepted, and
            // equipment whose effectValues entry is 99 is refused.
            case 3: {
                GameMenu gameMenu = this;
                // The option cursor goes back to the first box whatever the outcome.
                forgeOption = 0;
                if (gameMenu.forgeSlots[0] != -1 && gameMenu.forgeSlots[1] != -1) {
                    if (gameMenu.forgeSlots[1] == 82 && BattleCanvas.armory.effectValues[gameMenu.forgeSlots[0]] == 99) {
                        GameCore.messageBox.showWithId("该装备不能进行锻造！", 99);
                        break;
                    } else if (gameMenu.forgeSlots[1] == 82) {
                        // Forging costs 500; the check allows money of exactly 500.
                        if (BattleCanvas.money - 500 < 0) {
                            GameCore.messageBox.showWithId("很遗憾，钱不够。", 5);
                            break;
                        } else {
                            // Example: equipment 10 with effectValues[10] = 11 and money 800 leave
                            // money 300, one fewer of items 10 and 82, and one more of item 11.
                            BattleCanvas.addMoney(-500);
                            BattleCanvas.itemCounts[gameMenu.forgeSlots[0]]--;
                            BattleCanvas.itemCounts[gameMenu.forgeSlots[1]]--;
                            BattleCanvas.itemCounts[BattleCanvas.armory.effectValues[gameMenu.forgeSlots[0]]]++;
                            // Counts changed, so both candidate lists and their names are rebuilt
                            // before the next paint.
                            gameMenu.forgeEquipIds = filterEquippable();
                            System.out.println("len = " + gameMenu.forgeEquipIds.length);
                            gameMenu.forgeEquipNames = toNames(gameMenu.forgeEquipIds);
                            gameMenu.forgeGemIds = gameMenu.buildStoneList();
                            gameMenu.forgeGemNames = toNames(gameMenu.forgeGemIds);
                            GameCore.messageBox.showWithId("锻造成功！", 4);
                            // The result id is read while forgeSlots[0] still holds the equipment,
                            // which is why it comes before the slots are cleared.
                            gameMenu.forgeSlots[2] = BattleCanvas.armory.effectValues[gameMenu.forgeSlots[0]];
                            gameMenu.forgeSlots[0] = -1;
                            gameMenu.forgeSlots[1] = -1;
                            break;
                        }
                    } else {
                        // Any gem other than 82 leaves everything as it is and shows no message.
                        return;
                    }
                } else {
                    GameCore.messageBox.showWithId("请先选择要锻造的装备和宝石！", 99);
                    break;
                }
            }
            case 4:
                // Id 4 is the forge success dialog above, so closing it clears all four slots, the
                // result included.
                for (int i = 0; i < forgeSlots.length; i++) {
                    forgeSlots[i] = -1;
                }
                return;
            case 5:
                return;
            case 6:
                return;
            case 7: {
                // Id 7 answers the system list's return question: the menu closes and the game
                // switches to state 0.
                GameMenu gameMenu = this;
                menuIndex = 0;
                gameMenu.mainCursor = 0;
                screenId = 0;
                gameMenu.setActive(false);
                BattleCanvas.gameState = -1;
                CondorHeroMidlet.gameScreen.changeState(0);
                break;
            }
            default:
                break;
        }
    }
    /**
     * Only requests a repaint of the game screen.
     */
    private static void resetIndicesView() {
        CondorHeroMidlet.gameScreen.repaint();
    }
    /**
     * Volume keys: 1 and 4 raise by 25, 2 and 3 lower by 25, confirm keeps the value, back
     * restores the stored one; the player is then restarted so the change is heard.
     */
    private void handleVolumeKey(int key) {
        byte level = GameCore.musicPlayer.volume[0];
        switch (key) {
            case 1:
            case 4:
                // Raising past 100 wraps to 0. Example: 75 becomes 100, and 100 becomes 0.
                GameCore.musicPlayer.setVolumeLevel(level + 25 > 100 ? 0 : level + 25);
                break;
            case 2:
            case 3:
                // Lowering below 0 wraps to 100. Example: 25 becomes 0, and 0 becomes 100.
                GameCore.musicPlayer.setVolumeLevel(level - 25 < 0 ? 100 : level - 25);
                break;
            case 5:
            case 6:
                GameCore.musicPlayer.playDefaultTrack();
                screenId = 5;
                break;
            case 7: {
                MusicPlayer musicPlayer = GameCore.musicPlayer;
                byte[] stored;
                // Back reloads the saved volume bytes; with nothing stored, the volume is set to 0
                // and that value is saved.
                if ((stored = RecordStoreUtil.load("dahua2_music", 1)) != null) {
                    musicPlayer.volume = stored;
                    screenId = 5;
                    break;
                } else {
                    musicPlayer.volume[0] = 0;
                    RecordStoreUtil.save("dahua2_music", musicPlayer.volume);
                    screenId = 5;
                    break;
                }
            }
            default:
                break;
        }
        // Restarting a running player applies the new volume level straight away.
        if (GameCore.musicPlayer.player != null) {
            GameCore.musicPlayer.player.stop();
            GameCore.musicPlayer.player.start();
        }
        CondorHeroMidlet.gameScreen.repaint();
    }
    /**
     * Draws a scroll-like frame. The images load once and are kept. Rows from 1 onward tile the
     * right half of reelBack between the edges. The edges use the whole image, mirrored (TRANS_MIRROR)
     * on the right. The head is drawn along the top, and rotated 180 (TRANS_ROT180) along the
     * bottom.
     */
    private void drawReel(Graphics graphics, int x, int y, int width, int height) {
        if (reelHeadImage == null) {
            reelHeadImage = GraphicsUtil.loadImage("/menu/reelHead.png");
        }
        if (reelBackImage == null) {
            reelBackImage = GraphicsUtil.loadImage("/menu/reelBack.png");
        }
        // Body rows start at 1, under the head. Example: height 32 and an 8-pixel reelBack give
        // rows 1..3; a frame no taller than two image heights gets no body rows.
        for (int row = 1; row < height / reelBackImage.getHeight(); row++) {
            graphics.setClip(x + reelBackImage.getWidth() / 2, y, width - reelBackImage.getWidth(), height);
            // Tiles are half an image wide and start at x + half width. Example: width 120 and a
            // 20-pixel image give columns 1..11 at offsets 10..110; the clip stops the last one at
            // x + 110.
            for (int col = 1; col < width * 2 / reelBackImage.getWidth(); col++) {
                graphics.drawRegion(reelBackImage, reelBackImage.getWidth() / 2, 0, reelBackImage.getWidth() / 2, reelBackImage.getHeight(), Sprite.TRANS_NONE, x + col * reelBackImage.getWidth() / 2, y + row * reelBackImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(x, y, width, height);
            graphics.drawRegion(reelBackImage, 0, 0, reelBackImage.getWidth(), reelBackImage.getHeight(), Sprite.TRANS_NONE, x, y + row * reelBackImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(reelBackImage, 0, 0, reelBackImage.getWidth(), reelBackImage.getHeight(), Sprite.TRANS_MIRROR, x + width, y + row * reelBackImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
        }
        // The head strip is tiled along both the top and bottom edges inside a clip that leaves
        // room for the corner pieces.
        graphics.setClip(x + reelHeadImage.getWidth() / 2, y, width - reelHeadImage.getWidth(), height);
        for (int col = 1; col < width * 2 / reelHeadImage.getWidth(); col++) {
            graphics.drawRegion(reelHeadImage, reelHeadImage.getWidth() / 2, 0, reelHeadImage.getWidth() / 2, reelHeadImage.getHeight(), Sprite.TRANS_NONE, x + col * reelHeadImage.getWidth() / 2, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(reelHeadImage, reelHeadImage.getWidth() / 2, 0, reelHeadImage.getWidth() / 2, reelHeadImage.getHeight(), Sprite.TRANS_ROT180, x + col * reelHeadImage.getWidth() / 2, y + height, Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.setClip(x, y, width, height);
        // The four corners are drawn last, unclipped by the inner strip limits, each one a
        // transformed copy of the whole head image.
        graphics.drawRegion(reelHeadImage, 0, 0, reelHeadImage.getWidth(), reelHeadImage.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(reelHeadImage, 0, 0, reelHeadImage.getWidth(), reelHeadImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawRegion(reelHeadImage, 0, 0, reelHeadImage.getWidth(), reelHeadImage.getHeight(), Sprite.TRANS_MIRROR, x + width, y, Graphics.TOP | Graphics.RIGHT);
        graphics.drawRegion(reelHeadImage, 0, 0, reelHeadImage.getWidth(), reelHeadImage.getHeight(), Sprite.TRANS_ROT180, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        // Restores the full 240 × 320 clip for whatever is drawn next.
        graphics.setClip(0, 0, 240, 320);
    }
    /**
     * Item screen keys; with an empty list only key 7 is handled. A visible message box takes the
     * key first.
     */
    private void handleItemMenu(int key) {
        if (itemList != null && itemList.length != 0 || key == 7) {
            if (GameCore.messageBox.isVisible()) {
                GameCore.messageBox.onKey(key);
                return;
            }
            switch (key) {
                case 1:
                    // The cursor stops at 0, and itemScroll follows it up.
                    if (itemIndex > 0 && --itemIndex < itemScroll) {
                        itemScroll--;
                    }
                    break;
                case 2:
                    // Six rows are shown. Example: itemScroll 0 and itemIndex 5 moved forward give
                    // itemIndex 6 and itemScroll 1.
                    if (itemIndex < itemList.length - 1 && ++itemIndex > itemScroll + 6 - 1) {
                        itemScroll++;
                    }
                    break;
                case 5:
                case 6:
                    if (itemList != null && itemIndex <= itemList.length - 1) {
                        // Ids 0..51 and 79 and above are refused with a message; only 52..78 reach
                        // the target picker.
                        if (itemList[itemIndex] <= 51) {
                            GameCore.messageBox.showWithId("武器装备无法在此使用！", 99);
                            break;
                        }
                        if (itemList[itemIndex] >= 79) {
                            GameCore.messageBox.showWithId("任务物品无法使用！", 99);
                            break;
                        }
                        // Let the player pick which party member receives the item
                        recordNames = new String[BattleCanvas.actorList.size()];
                        for (int i = 0; i < BattleCanvas.actorList.size(); i++) {
                            BattleUnit actor = (BattleUnit) BattleCanvas.actorList.elementAt(i);
                            recordNames[i] = actor.imageName;
                        }
                        // Opens the party picker; handleKey then routes keys to it and, on confirm
                        // while screenId is 3, calls useItem.
                        GameCore.optionMenu.visible = true;
                        GameCore.optionMenu.selectedOption = 0;
                        GameCore.optionMenu.options = recordNames;
                        break;
                    }
                    return;
                case 7:
                    // With cursorIndex 0 back returns to the main list; otherwise the menu closes
                    // to game state 15.
                    if (BattleCanvas.cursorIndex == 0) {
                        System.out.println("article right");
                        screenId = 0;
                        break;
                    }
                    // gameState is set before setActive(false), so the returnGameState stored
                    // there is 15 as well.
                    BattleCanvas.gameState = 15;
                    Menu.current = BattleCanvas.mainMenu;
                    setActive(false);
                    screenId = 0;
                    break;
                default:
                    break;
            }
            // Any handled key drops the cached detail panel so it is rebuilt for the current item.
            messageBox = null;
        }
    }
    /**
     * Slot mode on screen 2: 1 and 2 cycle equipSlot over 0..4, 3 and 4 change party member,
     * confirm enters the candidate list, 7 returns to the main list.
     */
    private void handleHeroKey(int key) {
        int heroIndex = ((BattleUnit) BattleCanvas.actorList.elementAt(partyIndex)).index;
        switch (key) {
            case 1:
                equipSlot--;
                if (equipSlot < 0) {
                    equipSlot = 4;
                }
                // Refills the candidates for the new slot; updateEquipDetail, called by handleKey
                // afterwards, rebuilds the names from them.
                fillEquipCandidates(equipSlot, heroIndex);
                return;
            case 2:
                equipSlot++;
                if (equipSlot > 4) {
                    equipSlot = 0;
                }
                fillEquipCandidates(equipSlot, heroIndex);
                return;
            case 3: {
                // partyIndex wraps over actorList; the candidates are refilled for the new hero in
                // the same slot.
                partyIndex--;
                if (partyIndex < 0) {
                    partyIndex = BattleCanvas.actorList.size() - 1;
                }
                int newHeroIndex = ((BattleUnit) BattleCanvas.actorList.elementAt(partyIndex)).index;
                fillEquipCandidates(equipSlot, newHeroIndex);
                refreshHeroStats();
                return;
            }
            case 4: {
                partyIndex++;
                if (partyIndex > BattleCanvas.actorList.size() - 1) {
                    partyIndex = 0;
                }
                int newHeroIndex = ((BattleUnit) BattleCanvas.actorList.elementAt(partyIndex)).index;
                fillEquipCandidates(equipSlot, newHeroIndex);
                refreshHeroStats();
                return;
            }
            case 5:
            case 6:
            case 53:
                // Entering the list always starts at its first row.
                detailFocus = !detailFocus;
                equipCursor = 0;
                break;
            case 7:
                screenId = 0;
                return;
            default:
                break;
        }
    }
    /**
     * Draws the five slot rows with the equipped item's name beside each, and highlights
     * equipSlot.
     */
    private void drawHeroHeader(Graphics graphics) {
        graphics.setColor(16708245);
        graphics.fillRect(1, 28, 238, 2);
        String[] headers = {"头", "身", "武", "饰", "脚"};
        // Rows are rowHeight apart and the 23-pixel button is centred in each. Example: 30 + (36 -
        // 23) / 2 = 36 for the first row, 72 for the second.
        int headerY = 30 + (rowHeight - 23 >> 1);
        for (int i = 0; i < headers.length; i++) {
            int heroIndex = ((BattleUnit) BattleCanvas.actorList.elementAt(partyIndex)).index;
            drawSlotButton(graphics, headers[i], 5, headerY + rowHeight * i, 23, 23, 4991015, 16577434);
            // An empty slot (-1) shows only its button.
            if (BattleCanvas.heroEquipment[heroIndex][i] != -1) {
                String name = BattleCanvas.armory.names[BattleCanvas.heroEquipment[heroIndex][i]];
                graphics.setColor(16777215);
                graphics.drawString(name, 120, headerY + rowHeight * i, Graphics.TOP | Graphics.HCENTER);
            }
            // The selected slot's button is drawn again over the first one with a different
            // background.
            if (i == equipSlot) {
                graphics.drawRect(5, headerY + rowHeight * i, 23, 23);
                drawSlotButton(graphics, headers[i], 5, headerY + rowHeight * i, 23, 23, 8680023, 16577434);
            }
        }
        graphics.setColor(16708245);
        // Divider under the fifth row, at 30 + 5 × 36 = 210, where the candidate list starts.
        graphics.fillRect(1, 30 + 5 * rowHeight, 238, 1);
    }
    /**
     * Draws a 23 × 23 box at x 5 with the label centred at x 16; the x, width and height passed in
     * are not read.
     */
    private static void drawSlotButton(Graphics graphics, String s, int x, int y, int width, int height, int bgColor, int textColor) {
        BoxDrawer.drawBox(graphics, 5, y, 23, 23, bgColor);
        graphics.setColor(textColor);
        graphics.drawString(s, 16, y + 2, Graphics.TOP | Graphics.HCENTER);
    }
    /**
     * Collects owned equipment ids 0..51 for one slot, keeping those whose category equals the
     * given value or is 9. The result is never shorter than seven entries and always ends with a
     * -1. refreshItemCounts runs first so displayCounts is current when it is tested.
     */
    private void fillEquipCandidates(int slot, int category) {
        // Room for all 52 ids and the closing -1, all -1 until filled. Any entry still -1 marks an
        // empty position.
        byte[] candidates = new byte[53];
        for (int i = 0; i < candidates.length; i++) {
            candidates[i] = -1;
        }
        int count = 0;
        BattleCanvas.refreshItemCounts();
        // Only equipment ids 0..51 are examined, each at most once, so the list keeps id order.
        for (int i = 0; i <= 51; i++) {
            if (BattleCanvas.displayCounts[i] > 0) {
                // An item fits the slot when its typeValues entry equals the slot number.
                if (BattleCanvas.armory.typeValues[i] == slot) {
                    if (BattleCanvas.armory.rareValues[i] == category || BattleCanvas.armory.rareValues[i] == 9) {
                        candidates[count] = (byte) i;
                        count++;
                    }
                }
            }
        }
        // Padding to at least seven entries, and one past the last item, keeps a trailing -1.
        // updateEquipDetail treats the first -1 as the end of the list and puts the unequip row
        // there.
        count = Math.max(count + 1, 7);
        // Example: 2 matches give max(3, 7) = 7 entries, the last five -1; 9 matches give 10
        // entries.
        equipCandidates = new byte[count];
        for (int i = 0; i < count; i++) {
            equipCandidates[i] = candidates[i];
        }
    }
    /**
     * Draws equipNames in rows of rowHeight from y 210 in the left half, and frames equipCursor
     * only while focused.
     */
    private void drawEquipList(Graphics graphics, boolean focused) {
        int listY = 30 + 5 * rowHeight;
        graphics.setColor(16708245);
        // Vertical divider at x 120 from the list top down to the screen bottom.
        graphics.fillRect(120, listY, 1, 320 - (30 + 5 * rowHeight));
        if (equipNames == null) {
            return;
        }
        for (int i = 0; i < equipNames.length; i++) {
            graphics.setColor(16777215);
            graphics.drawString(equipNames[i], 60, listY + i * rowHeight + (rowHeight - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
            if (focused && i == equipCursor) {
                graphics.setColor(16318415);
                graphics.drawRect(5, listY + i * rowHeight + 2, 110, rowHeight - 4);
            }
        }
    }
    /**
     * Copies five stat values of the current hero into heroStats, in the same array order as the
     * screen-1 stat rows after 生命's first value.
     */
    private void refreshHeroStats() {
        int heroIndex = ((BattleUnit) BattleCanvas.actorList.elementAt(partyIndex)).index;
        heroStats[0] = BattleCanvas.allyMaxHp[heroIndex];
        heroStats[1] = BattleCanvas.defense[heroIndex];
        heroStats[2] = BattleCanvas.baseHp[heroIndex];
        heroStats[3] = BattleCanvas.heroLuck[heroIndex];
        heroStats[4] = BattleCanvas.attack[heroIndex];
    }
    /**
     * Rebuilds equipNames from equipCandidates and then the detail panel for screen 2.
     */
    private void updateEquipDetail() {
        if (equipCandidates[0] != -1) {
            Vector vector = new Vector();
            // Names are copied up to the first -1, where the unequip row is added. Example:
            // candidates {12, 30, -1, ...} give three rows, the last being 卸载装备.
            for (int i = 0; i < equipCandidates.length; i++) {
                if (equipCandidates[i] == -1) {
                    vector.addElement("卸载装备");
                    break;
                }
                vector.addElement(BattleCanvas.armory.names[equipCandidates[i]]);
            }
            equipNames = new String[vector.size()];
            for (int i = 0; i < equipNames.length; i++) {
                equipNames[i] = (String) vector.elementAt(i);
            }
        } else {
            // With no candidates the list has just the unequip row.
            equipNames = new String[]{"卸载装备"};
        }
        Object unused = null;
        String text;
        // In list mode the panel describes the candidate under the cursor; on the unequip row that
        // is -1, which describeItem turns into a blank. In slot mode it describes the item now in
        // the slot.
        if (detailFocus) {
            // A cursor past the candidates leaves the previous panel in place.
            if (equipCursor > equipCandidates.length - 1) {
                return;
            }
            text = describeItem(equipCandidates[equipCursor]);
        } else {
            int heroIndex = ((BattleUnit) BattleCanvas.actorList.elementAt(partyIndex)).index;
            text = describeItem(BattleCanvas.heroEquipment[heroIndex][equipSlot]);
        }
        if (text == null) {
            return;
        }
        detailText = text;
        // The panel is sized to the space right of and below the list, as computed in the
        // constructor.
        detailBox = new MenuPanel(detailText, boxX, boxY);
    }
    /**
     * Changes one equipment slot and the hero's stats: itemId -1 unequips, any other id equips
     * after a level check.
     */
    private static void equipItem(int heroIndex, int slotIndex, int equippedId, int itemId) {
        if (itemId == -1) {
            // Unequipping removes the old item's stats and stores -1 without any check.
            BattleCanvas.addStats(heroIndex, equippedId, -1);
            BattleCanvas.heroEquipment[heroIndex][slotIndex] = (byte) itemId;
            return;
        }
        short requirement = BattleCanvas.armory.levelValues[itemId];
        // heroBaseStat is the value drawn after 等级 on screen 1 and 2; an item above it is refused
        // with a message and nothing changes.
        if (BattleCanvas.heroBaseStat[heroIndex] < requirement) {
            GameCore.messageBox.showWithId("等级不足无法装备", 99);
            return;
        }
        // The old item's stats are removed before the new one's are added, so the totals never
        // count both.
        BattleCanvas.addStats(heroIndex, equippedId, -1);
        BattleCanvas.heroEquipment[heroIndex][slotIndex] = (byte) itemId;
        BattleCanvas.addStats(heroIndex, itemId, 1);
        BattleCanvas.getActiveIndices();
    }
    /**
     * Validates the selected skill and prepares its targets; applySkillEffect does the work when
     * the popup is confirmed.
     */
    private void useSkill() {
        // Remembered for applySkillEffect, which runs later after the popup is confirmed.
        skillOwner = ((BattleUnit) BattleCanvas.actorList.elementAt(partyIndex)).index;
        // A finished (dead) caster cannot use skills.
        if (((BattleUnit) BattleCanvas.actorList.elementAt(partyIndex)).finished) {
            GameCore.messageBox.showWithId("角色死亡，无法使用技能！", 99);
            return;
        }
        // Kind 0 skills are refused here with a message that they work only in battle.
        if (BattleCanvas.skills.kinds[BattleCanvas.heroSkills[skillOwner][menuIndex]] == 0) {
            GameCore.messageBox.showWithId("该技能只能在战斗场景中使用!", 99);
            return;
        }
        // The cost is paid from baseDefense, the 内力 value on screen 1; less than the cost is
        // refused.
        if (BattleCanvas.baseDefense[skillOwner] < BattleCanvas.skills.costs[BattleCanvas.heroSkills[skillOwner][menuIndex]]) {
            GameCore.messageBox.showWithId("魔法不足！", 99);
            return;
        }
        // Kind 1: target 2 offers a single 使用 entry and affects the whole living party; other
        // targets list each living member by imageName.
        if (BattleCanvas.skills.kinds[BattleCanvas.heroSkills[skillOwner][menuIndex]] == 1) {
            if (BattleCanvas.skills.targets[BattleCanvas.heroSkills[skillOwner][menuIndex]] != 2) {
                Vector vector = new Vector();
                for (int i = 0; i < BattleCanvas.actorList.size(); i++) {
                    if (!((BattleUnit) BattleCanvas.actorList.elementAt(i)).finished) {
                        vector.addElement(((BattleUnit) BattleCanvas.actorList.elementAt(i)).imageName);
                    }
                }
                popupItems = new String[vector.size()];
                for (int i = 0; i < vector.size(); i++) {
                    popupItems[i] = (String) vector.elementAt(i);
                }
            } else {
                popupItems = new String[]{"使用"};
            }
            popupOpen = true;
            return;
        } else if (BattleCanvas.skills.kinds[BattleCanvas.heroSkills[skillOwner][menuIndex]] == 2) {
            Vector vector = new Vector();
            for (int i = 0; i < BattleCanvas.actorList.size(); i++) {
                if (((BattleUnit) BattleCanvas.actorList.elementAt(i)).finished) {
                    vector.addElement(((BattleUnit) BattleCanvas.actorList.elementAt(i)).imageName);
                }
            }
            if (vector.size() <= 0) {
                GameCore.messageBox.showWithId("当前无需使用复活技能", 99);
                return;
            } else {
                popupItems = new String[vector.size()];
                for (int i = 0; i < vector.size(); i++) {
                    popupItems[i] = (String) vector.elementAt(i);
                }
                popupOpen = true;
                return;
            }
        }
        return;
    }
    /**
     * Draws the hero's name and 等级 value at the top of screens 1 and 2, then resets the clip.
     */
    private void drawHeroStatsBlock(Graphics graphics) {
        int heroIndex = ((BattleUnit) BattleCanvas.actorList.elementAt(partyIndex)).index;
        graphics.drawString("<" + heroNames[heroIndex] + ">", 60, 5, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("等级：" + BattleCanvas.heroBaseStat[heroIndex], 120, 5, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
    }
    /**
     * Applies the selected skill to the target chosen in the popup, pays its cost and closes the
     * popup. Targets are matched by imageName, and the first actor with that name is taken.
     */
    private void applySkillEffect() {
        if (BattleCanvas.skills.kinds[BattleCanvas.heroSkills[skillOwner][menuIndex]] == 2) {
            for (int i = 0; i < BattleCanvas.actorList.size(); i++) {
                if (popupItems[popupIndex].equals(((BattleUnit) BattleCanvas.actorList.elementAt(i)).imageName)) {
                    int heroIndex = ((BattleUnit) BattleCanvas.actorList.elementAt(i)).index;
                    // Revival sets HP to 15 percent of max, rounded down. Example: max 230 gives
                    // 34.
                    BattleCanvas.allyHp[heroIndex] = (BattleCanvas.allyMaxHp[heroIndex] * 15) / 100;
                    ((BattleUnit) BattleCanvas.actorList.elementAt(i)).finished = false;
                    break;
                }
            }
        } else if (BattleCanvas.skills.kinds[BattleCanvas.heroSkills[skillOwner][menuIndex]] == 1) {
            // Target 2 heals every living member by the skill value, capped at max HP. Example: HP
            // 80, value 50, max 100 give 100.
            if (BattleCanvas.skills.targets[BattleCanvas.heroSkills[skillOwner][menuIndex]] == 2) {
                for (int i = 0; i < BattleCanvas.actorList.size(); i++) {
                    int heroIndex = ((BattleUnit) BattleCanvas.actorList.elementAt(i)).index;
                    if (!((BattleUnit) BattleCanvas.actorList.elementAt(i)).finished) {
                        BattleCanvas.allyHp[heroIndex] += BattleCanvas.skills.values[BattleCanvas.heroSkills[skillOwner][menuIndex]];
                        if (BattleCanvas.allyHp[heroIndex] > BattleCanvas.allyMaxHp[heroIndex]) {
                            BattleCanvas.allyHp[heroIndex] = BattleCanvas.allyMaxHp[heroIndex];
                        }
                    }
                }
            } else {
                // Other targets heal only the named member, and only while it is still alive.
                for (int i = 0; i < BattleCanvas.actorList.size(); i++) {
                    if (popupItems[popupIndex].equals(((BattleUnit) BattleCanvas.actorList.elementAt(i)).imageName)) {
                        int heroIndex = ((BattleUnit) BattleCanvas.actorList.elementAt(i)).index;
                        if (!((BattleUnit) BattleCanvas.actorList.elementAt(i)).finished) {
                            BattleCanvas.allyHp[heroIndex] += BattleCanvas.skills.values[BattleCanvas.heroSkills[skillOwner][menuIndex]];
                            if (BattleCanvas.allyHp[heroIndex] > BattleCanvas.allyMaxHp[heroIndex]) {
                                BattleCanvas.allyHp[heroIndex] = BattleCanvas.allyMaxHp[heroIndex];
                            }
                        }
                        break;
                    }
                }
            }
        }
        // The cost is paid whichever branch ran, including kinds with no effect here.
        BattleCanvas.baseDefense[skillOwner] -= BattleCanvas.skills.costs[BattleCanvas.heroSkills[skillOwner][menuIndex]];
        popupOpen = false;
        popupIndex = 0;
        popupItems = null;
        GameCore.messageBox.showWithId("使用技能：" + BattleCanvas.skills.names[BattleCanvas.heroSkills[skillOwner][menuIndex]], 99);
    }
    /**
     * Lists BattleCanvas.menuLabels centred, fontHeight + 5 apart from saveListTop, framing the
     * row at menuIndex.
     */
    private void drawMainMenu(Graphics graphics) {
        for (int i = 0; i < BattleCanvas.menuLabels.length; i++) {
            graphics.setColor(16777215);
            graphics.drawString(BattleCanvas.menuLabels[i], BattleCanvas.screenWidth >> 1, saveListTop + i * (5 + GameText.fontHeight), Graphics.TOP | Graphics.HCENTER);
            if (i == menuIndex) {
                graphics.setColor(16318415);
                graphics.drawRect(BattleCanvas.screenWidth >> 2, saveListTop + i * (5 + GameText.fontHeight) - 2, BattleCanvas.screenWidth >> 1, GameText.fontHeight + 4);
            }
        }
    }
    /**
     * Draws the wrapped quest lines from textScroll inside a 192 × 272 clip at (24, 24), with a
     * scroll bar when the text is too long. questLines must be built before this screen is
     * painted; handleKey does it when the screen opens.
     */
    private void drawQuest(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.setClip(24, 24, 192, 272);
        // The bar appears when the text would pass y 300. Example: fontHeight 16 needs 18 lines,
        // since 14 + 17 × 16 = 286.
        if (14 + questLines.length * GameText.fontHeight > 300) {
            int lines = this.linesPerPage, scroll = this.textScroll, totalLines = questLines == null ? 0 : questLines.length;
            int scrollPos = scroll, visible = lines, trackHeight = 272;
            int trackTop = 24, trackRight = 216;
            GameMenu gameMenu = this;
            if (gameMenu.scrollBlockImage == null) {
                gameMenu.scrollBlockImage = GraphicsUtil.loadImage("/scrollBlock.png");
            }
            // scrollBlockImage holds three equal strips: top cap, thumb and bottom cap.
            int width = gameMenu.scrollBlockImage.getWidth(), blockHeight = gameMenu.scrollBlockImage.getHeight() / 3;
            GraphicsUtil.drawImageClipped(graphics, gameMenu.scrollBlockImage, 0, 0, width, blockHeight, 216 - width, 24);
            GraphicsUtil.drawImageClipped(graphics, gameMenu.scrollBlockImage, 0, blockHeight * 2, width, blockHeight, 216 - width, 296 - blockHeight);
            // The thumb sits at the top when the text is shorter than a page and at the bottom on
            // the last page; otherwise it moves in proportion to textScroll.
            if (totalLines < visible) {
                GraphicsUtil.drawImageClipped(graphics, gameMenu.scrollBlockImage, 0, blockHeight, width, blockHeight, 216 - width, blockHeight + 24);
            } else if (scrollPos == totalLines - visible) {
                GraphicsUtil.drawImageClipped(graphics, gameMenu.scrollBlockImage, 0, blockHeight, width, blockHeight, 216 - width, 296 - blockHeight * 2);
            } else {
                int thumbY;
                // Example: strips of 10, 30 lines, 17 per page and textScroll 6 give 24 + 10 + 6 ×
                // 242 / 13 = 145, clamped to at most 276.
                if ((thumbY = 24 + gameMenu.scrollBlockImage.getHeight() / 3 + scrollPos * (272 - gameMenu.scrollBlockImage.getHeight()) / (totalLines - visible)) > 296 - 2 * gameMenu.scrollBlockImage.getHeight() / 3) {
                    thumbY = 296 - 2 * gameMenu.scrollBlockImage.getHeight() / 3;
                }
                GraphicsUtil.drawImageClipped(graphics, gameMenu.scrollBlockImage, 0, blockHeight, width, blockHeight, 216 - width, thumbY);
            }
        }
        if (questLines != null) {
            for (int i = 0; i < this.linesPerPage; i++) {
                if (this.textScroll + i < questLines.length) {
                    graphics.drawString(questLines[this.textScroll + i], 24, 24 + i * GameText.fontHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }
    }
    /**
     * Asks the game screen to refresh the descriptions of slots 0 to 9.
     */
    private static void clearSaveSlots() {
        for (int i = 0; i < 10; i++) {
            CondorHeroMidlet.gameScreen.refreshSaveSlot(i);
        }
    }
    /**
     * Draws five save rows from listTop; the selected row scrolls its text and gets a frame, the
     * others are clipped to a column half the screen wide.
     */
    private void drawSaveList(Graphics graphics) {
        int color = 16777215;
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 5; i++) {
            if (i + listTop == saveSlot) {
                graphics.setColor(color);
                GraphicsUtil.drawScrollingText(graphics, BattleCanvas.saveInfos[saveSlot], BattleCanvas.screenWidth / 4, menuTop + i * (5 + GameText.fontHeight), BattleCanvas.screenWidth / 2);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16318415);
                graphics.drawRect(40, menuTop + i * (5 + GameText.fontHeight) - 2, 158, GameText.fontHeight + 4);
            } else {
                graphics.setColor(color);
                graphics.setClip(BattleCanvas.screenWidth / 4, menuTop + i * (5 + GameText.fontHeight), BattleCanvas.screenWidth / 2, GameText.fontHeight);
                graphics.drawString(BattleCanvas.saveInfos[i + listTop], BattleCanvas.screenWidth / 4, menuTop + i * (5 + GameText.fontHeight), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(40, 71, 159, 200);
            }
        }
    }
    /**
     * Builds the detail text for an item: name, owned count when non-zero, description and level
     * requirement. -1 gives a single space.
     */
    private static String describeItem(int itemId) {
        if (itemId == -1) {
            return " ";
        }
        StringBuffer buffer = new StringBuffer();
        int count;
        // Example: three owned give "name×3" on its own line; none give "name：" with the
        // description following on the same line.
        if ((count = BattleCanvas.displayCounts[itemId]) == 0) {
            buffer.append(BattleCanvas.armory.names[itemId] + "：");
        } else {
            buffer.append(BattleCanvas.armory.names[itemId] + "×" + count + "\n");
        }
        buffer.append(BattleCanvas.armory.descriptions[itemId] + "\n");
        buffer.append("等级需求：" + BattleCanvas.armory.levelValues[itemId]);
        String text;
        return text = buffer.toString();
    }
    /**
     * Draws money, up to six item rows and the detail panel for itemIndex on screen 3; the detail
     * panel geometry is set here on every paint.
     */
    private void drawGoldAndItems(Graphics graphics) {
        System.out.println("drawArticle..");
        String moneyText = "金钱：" + BattleCanvas.money;
        popupX = 20;
        this.popupY = 224 + (32 - GameText.fontHeight >> 1);
        popupMaxWidth = 240 - 2 * popupX;
        popupMaxHeight = 320 - this.popupY;
        graphics.setColor(16777215);
        graphics.drawString(moneyText, 120, 32 - GameText.fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16708245);
        graphics.fillRect(0, 31, 240, 1);
        graphics.setColor(16708245);
        graphics.fillRect(0, 225, 240, 1);
        if (itemList == null || itemList.length == 0) {
            return;
        }
        // Rows are 32 pixels tall from y 32; the list stops at six rows or at its end.
        for (int i = 0; i < 6 && itemScroll + i <= itemList.length - 1; i++) {
            if (itemScroll + i == itemIndex) {
                graphics.setColor(12562834);
                graphics.drawRect(20, 32 * (i + 1) + 1, 200, 30);
            }
            graphics.setColor(16777215);
            byte itemId;
            String itemText;
            // An id of -1 shows as a blank row.
            if ((itemId = itemList[itemScroll + i]) == -1) {
                itemText = " ";
            } else {
                StringBuffer buffer = new StringBuffer();
                int count;
                if ((count = BattleCanvas.displayCounts[itemId]) == 0) {
                    buffer.append(BattleCanvas.armory.names[itemId]);
                } else {
                    buffer.append(BattleCanvas.armory.names[itemId] + "×" + count);
                }
                String built;
                itemText = built = buffer.toString();
            }
            String label = itemText;
            graphics.drawString(label, 120, 32 * (i + 1) + (32 - GameText.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        }
        // The panel is built only when none is cached; handleItemMenu and the option menu clear it
        // so it follows the cursor.
        if (messageBox == null) {
            System.out.println("nowIndex = " + itemIndex);
            System.out.println("itemsIndex.len = " + itemList.length);
            messageBox = new MenuPanel(describeItem(itemList[itemIndex]), popupMaxWidth, popupMaxHeight);
        }
        messageBox.paint(graphics, popupX, this.popupY, 16777215);
    }
    /**
     * Draws the skill target popup centred vertically, one row per entry, framing popupIndex.
     */
    private void drawPopupItems(Graphics graphics) {
        // Example: 3 entries and fontHeight 16 give rows of 21 starting at (320 - 63) >> 1 = 128,
        // in a box from y 118 and 83 high.
        int startY = 320 - popupItems.length * (5 + GameText.fontHeight) >> 1;
        int popupWidth = BattleCanvas.screenWidth - 80;
        int popupHeight = popupItems.length * (5 + GameText.fontHeight) + 20;
        int boxColor = 4670517;
        BoxDrawer.drawBox(graphics, 40, startY - 10, popupWidth, popupHeight, boxColor);
        for (int i = 0; i < popupItems.length; i++) {
            graphics.setColor(16777215);
            graphics.drawString(popupItems[i], BattleCanvas.screenWidth >>> 1, startY + i * (5 + GameText.fontHeight), Graphics.TOP | Graphics.HCENTER);
            if (popupIndex == i) {
                graphics.setColor(16318415);
                graphics.drawRect(50, startY + i * (5 + GameText.fontHeight) - 2, BattleCanvas.screenWidth - 102, GameText.fontHeight + 2);
            }
        }
    }
    /**
     * lastSkillIndex holds the last skill index, so the count is that value plus one. Example: 2 gives
     * three names. A negative value gives null.
     */
    private static String[] skillNamesOf(int partyIdx) {
        int heroIndex = ((BattleUnit) BattleCanvas.actorList.elementAt(partyIdx)).index;
        byte skillCount = BattleCanvas.lastSkillIndex[heroIndex];
        String[] names = null;
        if (skillCount >= 0) {
            names = new String[skillCount + 1];
            for (int i = 0; i < skillCount + 1; i++) {
                // heroSkills gives the hero's skill ids in list order, so index i here is the same
                // menuIndex later used for descriptions, costs and kinds.
                names[i] = BattleCanvas.skills.names[BattleCanvas.heroSkills[heroIndex][i]];
            }
            return names;
        }
        return names;
    }
    /**
     * Builds the equipment and gem lists for the forge screen and shows it; the forge key handlers
     * read these lists, so this must run before screen 6 is used.
     */
    public final void initForge() {
        forgeEquipIds = filterEquippable();
        forgeEquipNames = toNames(forgeEquipIds);
        forgeGemIds = buildStoneList();
        forgeGemNames = toNames(forgeGemIds);
        screenId = 6;
    }
    /**
     * Opens or closes the menu. Opening resets the main cursor, rebuilds the item list and drops
     * the cached panel; closing drops the menu images and saves gameState before switching it.
     */
    public final void setActive(boolean active) {
        this.active = active;
        if (this.active) {
            GameMenu gameMenu = this;
            mainCursor = 0;
            gameMenu.refreshItems();
            gameMenu.messageBox = null;
            return;
        }
        GameMenu gameMenu = this;
        // Closing releases the menu and icon images; screen 52 and others reload them on demand.
        for (int i = 0; i < gameMenu.menuImages.length; i++) {
            gameMenu.menuImages[i] = null;
        }
        BattleCanvas.iconImages[0] = null;
        BattleCanvas.iconImages[1] = null;
        BattleCanvas.iconImages[2] = null;
        BattleCanvas.iconImages[3] = null;
        BattleCanvas.iconImages[4] = null;
        BattleCanvas.iconImages[5] = null;
        gameMenu.bgImage = null;
        gameMenu.altBgImage = null;
        // The current state is kept in returnGameState; the new state is 18 when cursorIndex is 0
        // and 15 otherwise.
        if (BattleCanvas.cursorIndex == 0) {
            BattleCanvas.returnGameState = BattleCanvas.gameState;
            BattleCanvas.gameState = 18;
            return;
        } else {
            BattleCanvas.returnGameState = BattleCanvas.gameState;
            BattleCanvas.gameState = 15;
            return;
        }
    }
    public final boolean isActive() {
        return active;
    }
    /**
     * Puts the item cursor and its scroll back at the first row; called when the items screen
     * opens.
     */
    public static void resetIndices() {
        itemIndex = 0;
        itemScroll = 0;
    }
}
