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

	/**
	 * Runs on the calling thread. The prior state is saved unless it is already 10, so a nested
	 * message returns to the state before the first one. The box is centred on a height of 320 at
	 * 17 px per line.
	 */
	public final void showMessage()
	{
		if (BattleCanvas.gameState != 10)
		{
			BattleCanvas.returnGameState = BattleCanvas.gameState;
		}

		BattleCanvas.animStep = duration;
		BattleCanvas.cursorX = 0;
		BattleCanvas.clearBackground = keepOpen;
		BattleCanvas.battleEnded = visibleFlag;
		GameCore.log("ShowMsg: " + text);
		BattleCanvas.introLines = GraphicsUtil.wrapText(text, BattleCanvas.transitionWidth - 50 - 10);
		BattleCanvas.battleMenu = new Menu(BattleCanvas.introLines, 8, (320 - BattleCanvas.introLines.length * 17) / 2, BattleCanvas.introLines.length, 1, BattleCanvas.transitionWidth - 50);
		// A duration of 0 or less shows the down arrow.
		if (duration <= 0)
		{
			BattleCanvas.battleMenu.showDownArrow = true;
		}

		BattleCanvas.battleMenu.enabled = false;
		BattleCanvas.battleMenu.compact = true;
		Menu.current = BattleCanvas.battleMenu;
		BattleCanvas.battleMenu.centerY();
		BattleCanvas.battleMenu.centerX();
		BattleCanvas.gameState = 10;
		ScriptRunner.scriptState = 2;
	}
}
