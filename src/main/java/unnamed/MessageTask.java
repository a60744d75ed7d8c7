/*
 * A Thread subclass whose showMessage puts the canvas into message state 10: it saves the state to
 * return to, copies its settings into BattleCanvas statics, wraps the text into a new Menu that
 * becomes current, and sets ScriptRunner.scriptState to 2.
 */
package unnamed;

public final class MessageTask extends Thread
{
	private String text;
	private int duration;
	private boolean keepOpen;
	private boolean visibleFlag;

	public MessageTask(String text, int duration, boolean keepOpen, boolean visibleFlag)
	{
		this.text = text;
		this.duration = duration;
		this.keepOpen = keepOpen;
		this.visibleFlag = visibleFlag;
	}

	public final void showMessage()
	{
		// Skipped when already in state 10, so a second message keeps the first return state.
		if (BattleCanvas.gameState != 10)
		{
			BattleCanvas.returnGameState = BattleCanvas.gameState;
		}

		BattleCanvas.messageTime = duration;
		BattleCanvas.cursorX = 0;
		BattleCanvas.clearBackground = keepOpen;
		BattleCanvas.battleEnded = visibleFlag;
		GameCore.log("ShowMsg: " + text);
		BattleCanvas.messageLines = GraphicsUtil.wrapText(text, BattleCanvas.viewWidth - 50 - 10);
		// The menu is placed at y (320 - lines * 17) / 2 before being centred below.
		BattleCanvas.messageMenu = new Menu(BattleCanvas.messageLines, 8, (320 - BattleCanvas.messageLines.length * 17) / 2, BattleCanvas.messageLines.length, 1, BattleCanvas.viewWidth - 50);
		if (duration <= 0)
		{
			// A duration of zero or less shows the down arrow.
			BattleCanvas.messageMenu.showDownArrow = true;
		}

		BattleCanvas.messageMenu.enabled = false;
		BattleCanvas.messageMenu.compact = true;
		Menu.current = BattleCanvas.messageMenu;
		BattleCanvas.messageMenu.centerY();
		BattleCanvas.messageMenu.centerX();
		BattleCanvas.gameState = 10;
		ScriptRunner.scriptState = 2;
	}
}
