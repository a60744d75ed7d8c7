/*
 * Drives the game's system menu to save to and load from slot 0, then asserts that the loaded
 * state matches what was saved. onTheSecondMap plays from a new game to map 2, and saveInSlotZero
 * uses saveList to save and then back out to the map; results are read straight from static game
 * fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest
{
	// From the system screen: save (1) or load (2), in slot 0
	static void saveList(int entry)
	{
		MenuTest.openMenu(4);
		for (int i = 0; i < entry; i++)
		{
			Player.press(Player.DOWN);
		}
		Player.press(Player.FIRE);
		// Screen 51 must be showing before the second FIRE picks the slot.
		assertEquals(51, GameMenu.screenId);
		Player.press(Player.FIRE);
	}

	// On the second map after its scenes, having helped the elder
	static void onTheSecondMap()
	{
		Player.newGame();
		Player.helpTheElder();
		Player.walkTo(48, 64);
		Player.talk(Player.DOWN);
		Player.await("the second map", () -> Player.screen().mapIndex == 2);
		Player.awaitScriptEnd();
	}

	static void saveInSlotZero()
	{
		saveList(1);
		// Saving raises a message box, which the next two FIRE presses confirm.
		assertTrue(GameCore.messageBox.isVisible());
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		assertTrue(BattleCanvas.saveExists(0));
		Player.press(Player.RIGHT_SOFT);
		Player.press(Player.RIGHT_SOFT);
		Player.press(Player.RIGHT_SOFT);
		assertFalse(Player.screen().sceneManager.isActive());
	}

	@Test
	public void loadAfterChangesBringsTheSavedStateBack()
	{
		onTheSecondMap();
		Player.press(Player.DOWN);
		int x = GameCore.leader.drawX;
		int y = GameCore.leader.drawY;
		int attack = BattleCanvas.baseHp[0];
		saveInSlotZero();

		MenuTest.openMenu(1);
		Player.press(Player.DOWN);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		// Menu 1, two steps down and two confirms set equipment slot 2 of the first hero to 0,
		// while the saved value is -1.
		assertEquals(0, BattleCanvas.heroEquipment[0][2]);
		Player.press(Player.RIGHT_SOFT);
		Player.press(Player.RIGHT_SOFT);
		Player.press(Player.RIGHT);
		Player.press(Player.RIGHT);
		assertTrue(GameCore.leader.drawX != x);

		saveList(2);
		// The load passes through scenes, so the test waits for game state 18 with none active
		// before comparing.
		Player.await("the map", () -> BattleCanvas.gameState == 18 && !Player.screen().sceneManager.isActive());
		assertEquals(x, GameCore.leader.drawX);
		assertEquals(y, GameCore.leader.drawY);
		assertEquals(-1, BattleCanvas.heroEquipment[0][2]);
		assertEquals(attack, BattleCanvas.baseHp[0]);
		// The remaining checks cover money, a script variable, a message, the map and the save
		// name, beyond position and equipment.
		assertEquals(500, BattleCanvas.money);
		assertEquals(1, ScriptRunner.getVariable("nh"));
		assertEquals("到黑风山找回村长的玄铁", GameText.messages[0]);
		assertEquals(2, Player.screen().mapIndex);
		assertEquals("/2.s", BattleCanvas.saveName);
	}

	@Test
	public void saveIsRefusedOnTheTutorialMap()
	{
		Player.newGame();
		// Record 1 of the save store is read before the attempt, so the test can show that the
		// refused save wrote nothing.
		byte[] kept = RecordStoreUtil.load("dahua2_save", 1);
		saveList(1);
		MenuTest.refused();
		assertTrue(java.util.Arrays.equals(kept, RecordStoreUtil.load("dahua2_save", 1)));
	}

	@Test
	public void continueFromTheTitleLoadsASlot()
	{
		onTheSecondMap();
		int x = GameCore.leader.drawX;
		saveInSlotZero();
		MenuTest.openMenu(4);
		Player.press(Player.UP);
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		Player.await("the title", () -> BattleCanvas.gameState == 0);

		// Whatever these presses choose, the game must still be at state 0 afterwards.
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		assertEquals(0, BattleCanvas.gameState);
		Player.press(Player.RIGHT_SOFT);
		assertEquals("继续游戏", Menu.current.items[1]);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		Player.await("the saved map", () -> BattleCanvas.gameState == 18);
		assertEquals(2, Player.screen().mapIndex);
		assertEquals(x, GameCore.leader.drawX);
		assertEquals(GameCore.leader, BattleCanvas.actorList.elementAt(0));
	}
}
