/*
 * Opens the field menu with the right soft key and checks each entry: skills, equipment, items,
 * quests and the system screen, plus the forge reached by talking. openMenu relies on entry n
 * opening GameMenu.screenId n + 1. refused checks that a message box shows the answer and that one
 * confirm closes it. Player's scripted helpers set up the party state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
	static void openMenu(int entry)
	{
		Player.press(Player.RIGHT_SOFT);
		assertTrue(Player.screen().sceneManager.isActive());
		for (int i = 0; i < entry; i++)
		{
			Player.press(Player.DOWN);
		}
		Player.press(Player.FIRE);
		assertEquals(entry + 1, GameMenu.screenId);
	}

	// A message box shows the answer; confirm closes it
	static void refused()
	{
		assertTrue(GameCore.messageBox.isVisible());
		Player.press(Player.FIRE);
		assertFalse(GameCore.messageBox.isVisible());
	}

	@Test
	public void fieldSkillHealsThePartyAndBattleSkillIsRefused()
	{
		Player.newGame();
		Player.meetZixia();
		int hurt = BattleCanvas.allyHp[0];
		int mp = BattleCanvas.baseDefense[1];
		assertTrue(hurt < BattleCanvas.allyMaxHp[0]);
		openMenu(0);
		// The first skill is refused outside battle. RIGHT moves to the next skill, which heals
		// member 0 by 40, capped at the maximum, and takes 10 MP from member 1.
		Player.press(Player.FIRE);
		refused();
		Player.press(Player.RIGHT);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		assertEquals(Math.min(BattleCanvas.allyMaxHp[0], hurt + 40), BattleCanvas.allyHp[0]);
		assertEquals(mp - 10, BattleCanvas.baseDefense[1]);
		// A successful skill is also reported in a message box.
		refused();
	}

	@Test
	public void equipAddsStatsAndTooHighLevelIsRefused()
	{
		Player.newGame();
		Player.helpTheElder();
		int attack = BattleCanvas.baseHp[0];
		openMenu(1);
		// Two DOWN presses reach slot 2. The first FIRE opens its list, and the second puts on the
		// first item, which adds 5 attack.
		Player.press(Player.DOWN);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		assertEquals(0, BattleCanvas.heroEquipment[0][2]);
		assertEquals(attack + 5, BattleCanvas.baseHp[0]);
		// The next item's level is too high, so the slot keeps item 0.
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		refused();
		assertEquals(0, BattleCanvas.heroEquipment[0][2]);

		// Eight more swords make nine to choose from; the ninth is put on
		for (int id = 7; id <= 42; id += 5)
		{
			BattleCanvas.itemCounts[id] = 1;
		}
		Player.press(Player.UP);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		// Eight DOWN presses move from the first entry to the ninth, which the assert shows is
		// item 42.
		for (int i = 0; i < 8; i++)
		{
			Player.press(Player.DOWN);
		}
		Player.press(Player.FIRE);
		assertEquals(42, BattleCanvas.heroEquipment[0][2]);
	}

	@Test
	public void medicineRestoresTheChosenMemberAndEquipmentIsRefused()
	{
		Player.newGame();
		Player.helpTheElder();
		Player.meetZixia();
		int hurt = BattleCanvas.allyHp[1];
		openMenu(2);
		// The first item is equipment and is refused. Two DOWN presses reach the medicine, whose
		// option menu picks the member, and DOWN selects member 1.
		Player.press(Player.FIRE);
		refused();
		Player.press(Player.DOWN);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		assertTrue(GameCore.optionMenu.visible);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		assertEquals(Math.min(BattleCanvas.allyMaxHp[1], hurt + 50), BattleCanvas.allyHp[1]);
		assertEquals(0, BattleCanvas.itemCounts[52]);
	}

	@Test
	public void questsListTheQuestTexts() throws Exception
	{
		Player.newGame();
		Player.helpTheElder();
		openMenu(3);
		// questLines is private, so reflection reads the lines that the quest screen built.
		java.lang.reflect.Field lines = GameMenu.class.getDeclaredField("questLines");
		lines.setAccessible(true);
		String text = String.join("", (String[])lines.get(Player.screen().sceneManager));
		assertTrue(text.contains("到黑风山找回村长的玄铁"));
		Player.press(Player.RIGHT_SOFT);
		assertEquals(0, GameMenu.screenId);
	}

	@Test
	public void systemSetsTheVolumeAndReturnsToTitle()
	{
		Player.newGame();
		openMenu(4);
		int before = GameCore.musicPlayer.volume[0];
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		// Screen 52 sets the volume. Changing it returns to screen 5 and saves the new level as
		// byte 0 of record 1 in the music store.
		assertEquals(52, GameMenu.screenId);
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		assertEquals(5, GameMenu.screenId);
		assertNotEquals(before, GameCore.musicPlayer.volume[0]);
		assertEquals(GameCore.musicPlayer.volume[0], RecordStoreUtil.load("dahua2_music", 1)[0]);
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		assertTrue(GameCore.messageBox.isVisible());
		Player.press(Player.FIRE);
		Player.await("the title", () -> BattleCanvas.gameState == 0);
		assertFalse(Player.screen().sceneManager.isActive());
	}

	@Test
	public void forgeUpgradesWithTheStoneForMoney()
	{
		Player.newGame();
		Player.helpTheElder();
		Player.talk(Player.DOWN);
		Player.await("the forge", () -> Player.screen().sceneManager.isActive() && GameMenu.screenId == 6);
		// This key sequence spends all 500 money from the elder and item 82, uses up item 0 and
		// leaves two of item 1.
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		assertEquals(0, BattleCanvas.money);
		assertEquals(0, BattleCanvas.itemCounts[0]);
		assertEquals(0, BattleCanvas.itemCounts[82]);
		assertEquals(2, BattleCanvas.itemCounts[1]);
		Player.press(Player.FIRE);
		Player.press(Player.RIGHT_SOFT);
		Player.awaitScriptEnd();
	}
}
