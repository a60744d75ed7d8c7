/*
 * Checks scripted scenes after a new game: throughTheGate walks down to the guard, talks and reads
 * his pages, then each test waits on static game state for a map change, a scripted walk or
 * scrolling text to finish.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SceneTest
{
	// The guard below the start leads to the second map
	static void throughTheGate()
	{
		Player.newGame();
		Player.hold(Player.DOWN, 800);
		Player.press(Player.FIRE);
		Player.await("the guard's page", () -> BattleCanvas.gameState == 8);
		Player.readPages();
	}

	@Test
	public void mapChangePutsTheLeaderOnTheNewMap()
	{
		throughTheGate();
		Player.await("the stripes", () -> BattleCanvas.gameState == 16 && BattleCanvas.endingText != null);
		// The map change must pass a state-16 step with endingText set before reaching map 2, and
		// scriptIndex past 1 shows that the new map's script has moved on.
		Player.await("the second map", () -> BattleCanvas.gameState == 18 && Player.screen().mapIndex == 2 && ScriptRunner.scriptIndex > 1);
		assertEquals("/2.pak", BattleCanvas.packPath);
		assertEquals("黑风山", BattleCanvas.mapName);
		assertEquals(GameCore.leader, ScriptRunner.units.elementAt(0));
		assertEquals(3 * 16, GameCore.leader.drawX);
		assertEquals(3 * 16, GameCore.leader.drawY);
		assertEquals(20 * 16, GameCore.map.pixelWidth);
	}

	@Test
	public void scriptedWalkArrivesAndTheScriptGoesOn()
	{
		throughTheGate();
		Player.await("the scripted walk", () -> BattleCanvas.autoBattle);
		BattleUnit guard = GameCore.scriptRunner.getUnitById(ScriptRunner.actorSlots[0].x);
		assertEquals("守卫", guard.imageName);
		Player.await("the guard's arrival", () -> !BattleCanvas.autoBattle);
		assertEquals(8 * 16, guard.drawX);
		// After arrival the script must continue, either activating the guard or reaching state
		// 11.
		Player.await("the next line", () -> guard.active || BattleCanvas.gameState == 11);
	}

	@Test
	public void scrollingTextEndsAndTheScriptGoesOn()
	{
		throughTheGate();
		// Waits for the script to pause in state 2 on a line starting with character 87, while the
		// second message is still empty.
		Player.await("the scrolling text", () -> BattleCanvas.scriptWaiting && ScriptRunner.scriptState == 2 && ((String)ScriptRunner.scriptLines.elementAt(ScriptRunner.scriptIndex - 1)).charAt(0) == 87);
		assertNull(GameText.messages[1]);
		Player.await("the end of the map script", () -> ScriptRunner.scriptState == 0 && !BattleCanvas.scriptWaiting);
		assertEquals("击败黑风山的妖怪", GameText.messages[1]);
	}
}
