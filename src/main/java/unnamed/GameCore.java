/*
 * Static holder of shared game services, created in the static initializer when the class is first
 * used; an existing OptionMenu.current is reused rather than replaced, and log prints to standard
 * output.
 */
package unnamed;

import java.util.Random;

public final class GameCore
{
	public static MusicPlayer musicPlayer;
	public static BoxDrawer boxDrawer;
	public static Assets map;
	public static BattleUnit leader;
	public static ScriptRunner scriptRunner;
	public static MessageBox messageBox;
	public static OptionMenu optionMenu;
	public static Random random;
	public static int cameraY;
	public static int cameraX;
	public static int[][] trail;
	public static boolean debugEnabled;

	static
	{
		// trail is 16 rows of 5 ints.
		trail = new int[16][5];
		debugEnabled = false;
		random = new Random();
		musicPlayer = new MusicPlayer();
		scriptRunner = new ScriptRunner();
		messageBox = MessageBox.getInstance();
		if (OptionMenu.current == null)
		{
			OptionMenu.current = new OptionMenu();
		}

		optionMenu = OptionMenu.current;
		boxDrawer = new BoxDrawer();
	}

	public static void log(String message)
	{
		System.out.println(message);
	}
}
