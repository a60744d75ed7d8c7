/*
 * Checks a new game from the title to the first map, walking with camera scrolling and a wall
 * stop, and a talk whose choice sets a script variable that changes the next talk. Two small
 * checks cover unsigned 16-bit reading and text wrapping.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest
{
	@Test
	public void newGameShowsTheOpeningThenTheLeaderOnTheMap()
	{
		Player.toTitle();
		Player.press(Player.FIRE);
		Player.await("the opening message", () -> BattleCanvas.gameState == 10);
		assertTrue(BattleCanvas.messageLines[0].startsWith("很久很久以前"));
		Player.press(Player.FIRE);
		Player.await("the first map", () -> BattleCanvas.gameState == 18 && ScriptRunner.scriptState == 0);
		assertNotNull(GameCore.map);
		assertEquals(GameCore.leader, ScriptRunner.units.elementAt(0));
		// The leader starts at tile (3, 4) on 16-pixel tiles, so drawX is 48 and drawY is 64.
		assertEquals(3 * 16, GameCore.leader.drawX);
		assertEquals(4 * 16, GameCore.leader.drawY);
		assertEquals(1, Player.screen().mapIndex);
		// Sprite data's 16-bit values are unsigned
		assertEquals(32768, new ByteReader(null, new byte[] { 0, (byte)0x80 }).readUShort());
	}

	@Test
	public void walkingMovesLeaderAndCameraAndStopsAtAWall()
	{
		Player.newGame();
		BattleUnit leader = GameCore.leader;
		Player.press(Player.RIGHT);
		// A single press moves the leader four pixels, from 48 to 52.
		assertEquals(3 * 16 + 4, leader.drawX);
		Player.hold(Player.RIGHT, 2500);
		// The wall in column 12 stops the leader; the camera followed once past the middle
		int stopped = leader.drawX;
		// Column 12 begins at pixel 192, and 120 is the middle of the 240-pixel-wide screen. This
		// is where the camera starts to follow.
		assertTrue(stopped > 120 && stopped < 12 * 16);
		assertTrue(GameCore.cameraX < 0);
		// offsetX is the on-screen position: the map position plus the negative camera offset.
		assertEquals(stopped + GameCore.cameraX, leader.offsetX);
		Player.hold(Player.RIGHT, 500);
		assertEquals(stopped, leader.drawX);

		// The passer-by, spawned with a speed, has wandered meanwhile
		BattleUnit walker = (BattleUnit)ScriptRunner.units.lastElement();
		assertEquals("路人", walker.imageName);
		assertTrue(walker.moveCount > 0);
	}

	@Test
	public void talkingShowsPagesAndAChoiceThatChangesWhatIsSaidNext()
	{
		Player.newGame();
		talkToElder();
		Player.await("the elder's page", () -> BattleCanvas.gameState == 8);
		assertEquals("村长", BattleCanvas.footerText);
		Player.readPages();
		// A two-item menu with scriptState 2 on the map is the choice. FIRE takes the first
		// option, which sets the variable nh to 1.
		Player.await("the choice", () -> BattleCanvas.menuItemCount == 2 && ScriptRunner.scriptState == 2 && BattleCanvas.gameState == 18);
		assertEquals("你愿意帮忙吗？", BattleCanvas.currentFile);
		Player.press(Player.FIRE);
		Player.await("the thanks", () -> BattleCanvas.gameState == 8);
		assertEquals(1, ScriptRunner.getVariable("nh"));
		Player.readPages();
		Player.await("the gift message", () -> BattleCanvas.gameState == 10);
		Player.await("the end of the talk", () -> BattleCanvas.gameState == 18 && ScriptRunner.scriptState == 0);
		assertEquals(500, BattleCanvas.money);
		assertEquals(1, BattleCanvas.itemCounts[52]);
		assertEquals("到黑风山找回村长的玄铁", GameText.messages[0]);

		// Talking again with nh set gives a different page.
		Player.press(Player.FIRE);
		Player.await("the elder's reminder", () -> BattleCanvas.gameState == 8);
		assertTrue(BattleCanvas.pageTexts[0].startsWith("你答应过"));
		// A text that opens with a line break keeps a blank first line
		assertArrayEquals(new String[] { "", "ab", "cd" }, GraphicsUtil.wrapText("\nab\ncd", 190));
	}

	// The elder stands at tile (6, 3), above the path the leader starts on
	static void talkToElder()
	{
		// Twelve four-pixel steps take the leader from pixel 48 to 96, which is column 6. Holding
		// UP then turns the leader toward the elder in row 3.
		for (int i = 0; i < 12; i++)
		{
			Player.press(Player.RIGHT);
		}
		Player.hold(Player.UP, 500);
		Player.press(Player.FIRE);
	}
}
