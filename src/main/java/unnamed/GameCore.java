package unnamed;

import java.util.Random;

public final class GameCore
{
	public static MusicPlayer musicPlayer;
	public static BoxDrawer uiState;
	public static Assets sceneA;
	public static BattleUnit spriteManager;
	public static ScriptRunner inputState;
	public static MessageBox messageBox;
	public static OptionMenu resourceCache;
	public static Random random;
	public static int tickCounter;
	public static int frameCounter;
	public static int[][] levelTable;
	public static boolean debugEnabled;

	/**
	 * MessageBox.getInstance reads BattleCanvas.screenWidth, so that value must be set before this
	 * class loads. An existing OptionMenu.current is reused.
	 */
	static
	{
		levelTable = new int[16][5];
		debugEnabled = false;
		random = new Random();
		musicPlayer = new MusicPlayer();
		inputState = new ScriptRunner();
		messageBox = MessageBox.getInstance();
		if (OptionMenu.current == null)
		{
			OptionMenu.current = new OptionMenu();
		}

		resourceCache = OptionMenu.current;
		uiState = new BoxDrawer();
	}

	public static void log(String message)
	{
		System.out.println(message);
	}
}
