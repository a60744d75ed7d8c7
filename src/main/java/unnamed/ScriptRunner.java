/*
 * Runs event scripts. loadScript reads a resource of strings into scriptLines. Each advanceScript
 * call in state 1 runs one line through executeCommand: the first character is the opcode and the
 * rest is a comma-separated list read by extractArgument, readIntArg and readBoolArg, where
 * integer fields may name entries of a fixed variable table. Commands change static state in
 * BattleCanvas, GameCore and the shared units list. Many set scriptState to 2, which stops
 * advanceScript until the state is 1 again. Skip opcodes move scriptIndex to marker lines, and
 * helper methods handle camera scrolling, the follower trail and collision tests.
 */
package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * All script state is static, so every instance shares one script, one unit list and one variable
 * table.
 */
public final class ScriptRunner {

	/**
	 * Lines of the loaded script in file order; scriptIndex indexes it, and it is emptied when the
	 * script ends or a battle starts.
	 */
	public static Vector scriptLines = new Vector();
	/**
	 * Every unit on the current map; startNewGame puts the leader at index 0 and switchRole keeps
	 * the active leader there. clearUnits replaces this Vector, so a reference kept across that
	 * call points to the old, emptied one.
	 */
	public static Vector units = new Vector(30);
	/**
	 * 1 lets advanceScript run one line per call, 0 means no script is active, and 2 is set while
	 * loading or while a command hands control to a screen, camera move or unit action.
	 * advanceScript does nothing for any value but 1.
	 */
	public static int scriptState;

	/**
	 * Resource name of the last script loaded; startNewGame copies it into BattleCanvas.saveName.
	 */
	private static String scriptName;

	/**
	 * Index of the next line for advanceScript. Commands may move it: skip commands advance it to
	 * a marker, and the command that chains another script sets -1 so the increment after it lands
	 * on 0.
	 */
	public static int scriptIndex;
	/**
	 * One-based position of the first line whose opcode is 4 or 25, or the line count when there
	 * is none; it is reset to 0 at the start of each load and when a script ends.
	 */
	public static int scriptPauseIndex;

	/**
	 * Names of the script variables, all lower case, one per slot of variableValues. Lookups
	 * lower-case the name asked for and stop at the first equal entry, so where a name appears
	 * twice, as skill1 and skill2 do, only the earlier slot is reached by name.
	 */
	private static String variableNames[] = {
		// 0
		"s", "gs", "level", "money", "role", "r0", "r1", "r2", "r3", "r4",
		// 10
		"lr", "hight", "choice", "js", "mini", "bao1", "bao2", "tishi", "noalpha", "sc1",
		// 20
		"sc2", "simen1", "simen2", "simen3", "simen4", "zongmen", "jg11", "jg12", "jg13", "jg21",
		// 30
		"jg22", "jg23", "jg24", "jg31", "jg32", "jg33", "jg41", "jg42", "jg43", "lgj",
		// 40
		"xr", "xc", "olds", "oldpak", "nh", "nz", "lz", "sw", "shanz", "sc3",
		// 50
		"turkdisguise", "yuwenletter", "drug", "flesh", "qidan1", "qidan2", "qidan3", "qidan4", "qidan5", "yebao16",
		// 60
		"yebao17", "yebao18", "yebao19", "yebao20", "seed","longxiancao", "skill1", "skill2", "skill3", "skill4",
		// 70
		"skill5", "greed1", "greed2", "greed3", "greed4", "greed5", "fuse11", "fuse12", "fuse13", "fuse14",
		// 80
		"fuse15", "fuse16", "fuse17", "fuse18", "fuse19", "fuse20", "fuse21", "skill0", "skill1", "skill2",
		// 90
		"yebao1", "yebao2", "yebao3", "yebao4", "yebao5", "yebao6", "yebao7", "yebao8", "yebao9", "yebao10",
		// 100
		"yebao11", "yebao12", "yebao13", "yebao14", "yebao15", "mission1", "xuantie",
		// 107
		"qingshe", "qingshecount", "yezhu", "shetishi", "xuantietishi", "yezhutishi"
	};

	/**
	 * Values parallel to variableNames, all starting at 0. getVariable also returns 0 for unknown
	 * names, so a caller cannot tell an unknown name from a zero value.
	 */
	static int variableValues[] = new int[variableNames.length];
	/**
	 * Number of searchable names; the static block sets it to the full table length.
	 */
	public static int variableCount;

	/**
	 * Scripted movement slots built by opcodes 43 and 105: x holds a unit id, kind that unit's
	 * index, y a direction and height a step count computed by setActorSlot.
	 */
	public static ActionSlot actorSlots[];

	/**
	 * Compared by opcode 96 with each argument; the static block sets it to the text null.
	 */
	private static String nullLabel;
	/**
	 * Counter table written by opcode 79 and tested by opcodes 80, 89 and 90; the index comes from
	 * parseCounterKey and must be below the 100 entries the static block allocates.
	 */
	public static int counters[];

	/**
	 * Boss setup filled by opcode 83; startBattleWithTeam and resetBattle rewrite its three boss
	 * ids.
	 */
	public static BossConfig sceneData;

	/**
	 * Runs at most one line per call, and only in state 1. Once scriptIndex passes the last line
	 * the script is torn down: state 0, lines cleared and the pause index reset.
	 */
	public final void advanceScript() {
		if (scriptState != 1) {
			return;
		}
		if (scriptIndex < scriptLines.size()) {
			String command = (String) scriptLines.elementAt(scriptIndex);
			String prev = "nothing";
			// For the first line prev is a fixed word whose first character is not opcode 24, so
			// it never holds that line back.
			if (scriptIndex != 0) {
				prev = (String) scriptLines.elementAt(scriptIndex - 1);
			}
			// A line that follows an opcode-24 line waits, without advancing, until
			// BattleCanvas.introFrames reaches the first entry of splashScreen.columnWidths;
			// restoreAfterBattle sets introFrames back to 0.
			if (prev.charAt(0) != '\030' || BattleCanvas.introFrames >= BattleCanvas.splashScreen.columnWidths[0]) {
				executeCommand(command);
				// The increment comes after the command, so a command that set scriptIndex to a
				// marker's position resumes on the line after the marker.
				scriptIndex++;
			}
		} else {
			scriptState = 0;
			scriptLines.removeAllElements();
			scriptPauseIndex = 0;
			System.gc();
		}
	}

	/**
	 * Replaces the loaded script with the lines of resource body, read from context when it holds
	 * that resource and from BattleCanvas.coPack otherwise. A blank name returns false with
	 * scriptState left at 2 and the old lines kept, so advanceScript stays stopped; on success the
	 * state ends at 1 and the first line runs on the next advanceScript call.
	 */
	public static boolean loadScript(GameContext context, String body) {
		scriptPauseIndex = 0;
		if (!context.hasResource(body)) {
			context = BattleCanvas.coPack;
		}
		scriptState = 2;
		if (body == null) {
			return false;
		}
		if (body.trim().length() <= 0) {
			return false;
		}
		scriptName = body;
		// The whole resource is read into memory and parsed as consecutive DataOutput strings,
		// each a two-byte length followed by modified UTF-8.
		ByteArrayInputStream byteStream = new ByteArrayInputStream(context.readResource(body));
		DataInputStream stream = new DataInputStream(byteStream);
		scriptLines.removeAllElements();
		scriptIndex = 0;
		try {
			// reads lines until the end of the stream
			while (true) {
				String line = stream.readUTF();
				scriptLines.addElement(line);
				// Only the first line starting with opcode 4 or 25 sets the pause index, to the
				// size after adding, which is that line's index plus one. Example: if the third
				// line is the first such line, scriptPauseIndex is 3.
				if ((line.charAt(0) == '\004' || line.charAt(0) == '\031') && scriptPauseIndex == 0) {
					scriptPauseIndex = scriptLines.size();
				}
			}
		} catch (EOFException exception) {
		} catch (IOException exception) {
			// Any other read error keeps the lines read so far and still starts the script.
			exception.printStackTrace();
		}
		if (scriptPauseIndex == 0) {
			scriptPauseIndex = scriptLines.size();
		}
		scriptState = 1;
		return true;
	}

	private void executeCommand(String command) {
		// lines ending with ':' are labels
		if (command.charAt(command.length() - 1) == ':') {
			return;
		}
		System.out.println("//----" + (int)command.charAt(0) + command);
		switch (command.charAt(0)) {
			case 0: {
				placeLeaderAt(readIntArg(command, 1), readIntArg(command, 2));
				return;
			}
			case 1: {
				// Picks one of several talk variants at random. Variant r has its text at argument
				// 2+3r, its step at 3+3r and, at 4+3r, a flag saying another variant follows.
				// Example: npc,hi,5,true,bye,6,false ends the loop with index 2, so r is 0 or 1.
				int index = 1;
				int random = 0;
				do {
					if (!readBoolArg(command, 1 + index * 3)) {
						break;
					}
					index++;
				} while (true);
				if (index != 0) {
					// The unsigned shift clears the sign bit, so the remainder lies in 0 to
					// index-1.
					random = (GameCore.random.nextInt() >>> 1) % index;
				}
				showTalkPageOf(extractArgument(command, 1), extractArgument(command, 2 + random * 3), readIntArg(command, 3 + random * 3));
				// The speaker must name an existing unit, since its index is read straight from
				// the lookup result.
				BattleCanvas.encounterUnitId = findUnitIdByName(extractArgument(command, 1));
				BattleCanvas.encounterIndex = getUnitById(BattleCanvas.encounterUnitId).index;
				BattleCanvas.encounterStep = readIntArg(command, 3 + random * 3);
				return;
			}
			case 2: {
				CondorHeroMidlet.gameScreen.runEvent(readIntArg(command, 1));
				return;
			}
			case 3: {
				Assets.loaded = true;
				// Argument 1 is given to Assets together with the map pack, and argument 2 becomes
				// BattleCanvas.mapName.
				startNewGame(extractArgument(command, 1), extractArgument(command, 2));
				return;
			}
			case 4: {
				// Queues a message: argument 1 is the text, 2 the duration, and 3 and 4 the two
				// flags of MessageTask.
				int count = readIntArg(command, 2);
				queueDialog(extractArgument(command, 1), count, readBoolArg(command, 3), readBoolArg(command, 4));
				return;
			}
			case 6: {
				// Chains to another script from BattleCanvas.mapPack; the word olds loads /<value
				// of olds>.s instead. Example: olds holding 12 loads /12.s.
				BattleCanvas.heroName = BattleCanvas.mapPath;
				scriptState = 0;
				String file = extractArgument(command, 1);
				if (file.equals("olds")) {
					loadScript(BattleCanvas.mapPack, "/" + getVariable("olds") + ".s");
				} else {
					loadScript(BattleCanvas.mapPack, file);
				}
				// loadScript left scriptIndex at 0; -1 makes advanceScript's increment after this
				// command land on the new script's first line.
				scriptIndex = -1;
				return;
			}
			case 8: {
				// Assignment: the text after the opcode is name = operand, or name = a op b with
				// one of + - * / %. The operator used is the first one in this list that appears
				// anywhere in the statement.
				String operators[] = {
					"+", "-", "*", "/", "%"
				};
				String stmt = command.substring(1, command.length());
				// The target must be a known variable name; an unknown one gives -1, and indexing
				// variableNames with it below throws.
				int index = findVariableIndex(splitField(stmt, 1, "=").trim());
				int equalPos = stmt.indexOf('=');
				int op = -1;
				int operatorPos = 0;
				for (int i = 0; i < operators.length; i++) {
					operatorPos = stmt.indexOf(operators[i]);
					if (operatorPos < 0) {
						continue;
					}
					op = i;
					break;
				}

				if (op >= 0) {
					// Operand a lies between = and the operator, b after it. Example: gs = money +
					// 5 with money 30 sets gs to 35; the literal 5 is not a variable, getVariable
					// gives 0, and parseIntSafe then reads 5.
					String a = stmt.substring(equalPos + 1, operatorPos).trim();
					String b = stmt.substring(operatorPos + 1, stmt.length()).trim();
					int valueA = 0;
					int valueB = 0;
					// A variable holding 0 falls through to parseIntSafe, which gives 0 for a
					// name, so the result is the same.
					if ((valueA = getVariable(a)) == 0) {
						valueA = parseIntSafe(a);
					}
					if ((valueB = getVariable(b)) == 0) {
						valueB = parseIntSafe(b);
					}
					int result = 0;
					switch (op) {
						case 0: {
							result = valueA + valueB;
							break;
						}
						case 1: {
							result = valueA - valueB;
							break;
						}
						case 2: {
							result = valueA * valueB;
							break;
						}
						case 3: {
							// A zero divisor leaves result at 0, for / and %.
							if (valueB != 0) {
								result = valueA / valueB;
							}
							break;
						}
						case 4: {
							if (valueB != 0) {
								result = valueA % valueB;
							}
							break;
						}
					}
					setVariable(variableNames[index], result);
				} else {
					// Without an operator, the right side is copied from a variable when the name
					// is known, else parsed as an integer, with 0 for text that is neither.
					String s = stmt.substring(equalPos + 1, stmt.length()).trim();
					if (findVariableIndex(s) >= 0) {
						setVariable(variableNames[index], getVariable(s));
					} else {
						setVariable(variableNames[index], parseIntSafe(s));
					}
				}
				return;
			}
			case 9: {
				// Conditional skip: when the condition in argument 1 is false, scriptIndex moves
				// to a marker line, 1 when argument 2 is 0 or 1 followed by k for k above 0.
				// Example: k = 2 stops at a line reading 12, and advanceScript then steps past it.
				// A negative k matches no marker.
				int k = readIntArg(command, 2);
				if (evaluateCondition(extractArgument(command, 1))) {
					return;
				}
				// The scan starts at this command's own line, which never equals a marker, so
				// scriptIndex moves at least once. Without a marker it reaches the line count and
				// the script ends on the next call.
				for (int i = scriptIndex; i < scriptLines.size(); i++) {
					String line = (String) scriptLines.elementAt(i);
					if (k != 0 || !line.equals("1")) {
						if (k > 0 && line.equals("1" + k)) {
							break;
						}
						scriptIndex++;
					} else {
						break;
					}
				}
				return;
			}
			case 11: {
				// Stops the script at once with state 0 and scriptIndex at the end; the lines stay
				// in scriptLines until the next load clears them.
				scriptState = 0;
				scriptIndex = scriptLines.size();
				return;
			}
			case 12: {
				// Arguments: unit type, facing letter, tile column and row, in-party flag, movable
				// flag, label, and pixel offsets x and y.
				int id = readIntArg(command, 1);
				int face = directionFromName(extractArgument(command, 2).toLowerCase());
				createUnit(id, face, readIntArg(command, 3), readIntArg(command, 4), readBoolArg(command, 5), readBoolArg(command, 6), extractArgument(command, 7), readIntArg(command, 8), readIntArg(command, 9), false);
				return;
			}

			case 13: {
				moveCameraTo(readIntArg(command, 1), readIntArg(command, 2), readIntArg(command, 3));
				return;
			}
			case 14: {
				// Turns the leader and copies the new facing into every trail row, so followers
				// face the same way.
				GameCore.leader.setFacing(directionFromName(extractArgument(command, 1).toLowerCase()));
				GameCore.trail[0][2] = GameCore.leader.dirY;
				for (int i = GameCore.trail.length - 1; i > 0; i--) {
					GameCore.trail[i][2] = GameCore.trail[0][2];
				}
				return;
			}
			case 15: {
				GameCore.map.updateTiles(readIntArg(command, 1), readIntArg(command, 2), readIntArg(command, 3), readIntArg(command, 4), readIntArg(command, 5));
				return;
			}
			case 16: {// '\020'
				int i = readIntArg(command, 1);
				// Adds argument 1 to the money total, negative to spend, and mirrors the total
				// into the money variable.
				BattleCanvas.money += i;
				setVariable("money", BattleCanvas.money);
				return;
			}
			case 17: {
				int j = findUnitIdByName(extractArgument(command, 1));
				int k = directionFromName(extractArgument(command, 2).toLowerCase());
				// Sets the named unit's facing field directly, without setFacing.
				getUnitById(j).dirY = (byte) k;
				return;
			}
			case 23: {
				int i = findUnitIdByName(extractArgument(command, 1));
				boolean flag2 = readBoolArg(command, 2);
				getUnitById(i).paused = flag2;
				return;
			}
			case 24: {
				showEndingText(extractArgument(command, 1));
				return;
			}
			case 25: {
				restoreAfterBattle();
				return;
			}
			case 27: {
				// Builds a choice menu from argument 1 and two to five labels. The first two
				// always count; each of arguments 4 to 6 adds one when present and not empty, and
				// a missing argument yields null and leaves the count.
				BattleCanvas.menuItemCount = 2;
				BattleCanvas.currentFile = extractArgument(command, 1);
				BattleCanvas.menuLabels[0] = extractArgument(command, 2);
				BattleCanvas.menuLabels[1] = extractArgument(command, 3);
				if (((BattleCanvas.menuLabels[2] = extractArgument(command, 4)) != null) && !BattleCanvas.menuLabels[2].equals("")) {
					BattleCanvas.menuItemCount++;
				}
				if (((BattleCanvas.menuLabels[3] = extractArgument(command, 5)) != null) && !BattleCanvas.menuLabels[3].equals("")) {
					BattleCanvas.menuItemCount++;
				}
				if (((BattleCanvas.menuLabels[4] = extractArgument(command, 6)) != null) && !BattleCanvas.menuLabels[4].equals("")) {
					BattleCanvas.menuItemCount++;
				}
				CondorHeroMidlet.gameScreen.showChoiceMenu();
				return;
			}
			case 28: {
				GameCore.map.setTileFlag(readIntArg(command, 1), readIntArg(command, 2), readBoolArg(command, 3));
				return;
			}
			case 29: {
				// Switches the map pack; the word oldpak loads /<value of oldpak>.pak. loadMap
				// does no more than record the path when it equals the current pack.
				BattleCanvas.gameState = 16;
				String s = extractArgument(command, 1);
				if (s.equals("oldpak")) {
					loadMap("/" + getVariable("oldpak") + ".pak");
				} else {
					loadMap(s);
				}
				return;
			}
			case 30: {
				// Role and skill ids are narrowed to byte before learnSkill uses them as indexes.
				byte roleId = (byte) readIntArg(command, 1);
				byte skillId = (byte) readIntArg(command, 2);
				boolean flag3 = readBoolArg(command, 3);
				learnSkill(roleId, skillId, flag3);
				return;
			}
			case 31: {
				// The item id is narrowed to byte, so ids above 127 wrap negative and addItem
				// ignores them. Example: 200 becomes -56.
				int itemId = (byte) readIntArg(command, 1);
				boolean flag4 = readBoolArg(command, 2);
				addItem(itemId, flag4);
				return;
			}
			case 34: {
				// Argument 1 is the number of scores, followed by that many values.
				BattleCanvas.bestScores = new int[readIntArg(command, 1)];
				for (int i = 0; i < BattleCanvas.bestScores.length; i++) {
					BattleCanvas.bestScores[i] = readIntArg(command, i + 2);
				}

				CondorHeroMidlet.gameScreen.showScores();
				return;
			}
			case 36: {// '$'
				String s1 = extractArgument(command, 1);
				GameCore.musicPlayer.playTrack(s1);
				return;
			}
			case 37: {// '%'
				// Sets each party member's experience to exactly the next threshold and levels it
				// up while heroBaseStat, which levelUpUnit raises, is below 50. Example: threshold
				// 100 and cost 40 set both threshold and progress to 140 before the level up.
				for (int i = 0; i < BattleCanvas.actorList.size(); i++) {
					int heroId = ((BattleUnit) BattleCanvas.actorList.elementAt(i)).index;
					BattleCanvas.expThreshold[heroId] = BattleCanvas.expProgress[heroId] = BattleCanvas.expThreshold[heroId] + BattleCanvas.calcUpgradeCost(heroId);
					if (BattleCanvas.heroBaseStat[heroId] < 50) {
						levelUpUnit(heroId, true);
					}
				}

				return;
			}
			case 38: {// '&'
				System.out.println("fullAll");
				boolean flag5;
				// True refills HP and sets baseDefense from defense for party members not marked
				// finished; false refills the first five hero slots and clears finished on every
				// party member.
				if (flag5 = readBoolArg(command, 1)) {
					for (int i = 0; i < BattleCanvas.actorList.size(); i++) {
						if (((BattleUnit) BattleCanvas.actorList.elementAt(i)).finished) {
							continue;
						}
						int heroId = ((BattleUnit) BattleCanvas.actorList.elementAt(i)).index;
						BattleCanvas.allyHp[heroId] = BattleCanvas.allyMaxHp[heroId];
						BattleCanvas.baseDefense[heroId] = BattleCanvas.defense[heroId];
					}

				} else {
					// The five slots are hero indexes, so these arrays must have at least five
					// entries.
					for (int i = 0; i < 5; i++) {
						BattleCanvas.allyHp[i] = BattleCanvas.allyMaxHp[i];
						BattleCanvas.baseDefense[i] = BattleCanvas.defense[i];
						System.out.println("Game.m_anMaxHP[i] = " + BattleCanvas.allyMaxHp[i]);
						System.out.println("Game.m_anMaxMP[i] = " + BattleCanvas.defense[i]);
					}

					for (int i = 0; i < BattleCanvas.actorList.size(); i++) {
						((BattleUnit) BattleCanvas.actorList.elementAt(i)).finished = false;
					}
				}
				return;
			}
			case 39: {// '\''
				int duration = readIntArg(command, 1);
				// A duration of 0 or less, or a missing argument, becomes 1000.
				if (duration <= 0) {
					duration = 1000;
				}
				showMessage("", duration, false);
				return;
			}
			case 40: {// '('
				// Removes the unit with the given image name; when no unit matches, removeUnit
				// only clears bossTypeId and returns.
				int id = findUnitIdByName(extractArgument(command, 1));
				removeUnit(id);
				return;
			}
			case 43: {// '+'
				// Leaves the switch to run the slot setup that follows it.
				break;
			}
			case 44: {// ','
				// Each party member loses a tenth of max HP, rounded down, but never drops below
				// 1. Example: max 95 and HP 5 lose 9, and -4 is raised to 1.
				for (int i = 0; i < BattleCanvas.actorList.size(); i++) {
					int heroId = ((BattleUnit) BattleCanvas.actorList.elementAt(i)).index;
					BattleCanvas.allyHp[heroId] -= BattleCanvas.allyMaxHp[heroId] / 10;
					if (BattleCanvas.allyHp[heroId] < 1) {
						BattleCanvas.allyHp[heroId] = 1;
					}
				}

				return;
			}
			case 47: {// '/'
				GameCore.musicPlayer.stopTrack();
				return;
			}
			case 52: {// '4'
				int id = readIntArg(command, 1);
				boolean flag6 = readBoolArg(command, 2);
				setUnitInParty(id, flag6);
				return;
			}
			case 53: {// '5'
				// Argument 1 is the count v of level ids that follow; argument v+2 is the stage
				// count, followed by pairs. Example: v = 2 reads ids at 2 and 3, the count at 4
				// and pairs from 5 and 6 onward.
				int v = readIntArg(command, 1);
				GameData.levelIds = new int[v];
				for (int i = 0; i < v; i++) {
					GameData.levelIds[i] = readIntArg(command, i + 2);
				}

				GameData.stageMap = new int[GameData.stageCount = readIntArg(command, v + 2)][2];
				for (int i = 0; i < GameData.stageCount; i++) {
					GameData.stageMap[i][0] = readIntArg(command, v + 2 + (i << 1) + 1);
					GameData.stageMap[i][1] = readIntArg(command, v + 2 + (i << 1) + 2);
				}

				return;
			}
			case 54: {// '6'
				// Argument 1 sets battleInProgress and dialogDone together; arguments 2 and 3 set
				// roundStart and randomRange.
				boolean flag7 = readBoolArg(command, 1);
				BattleCanvas.roundStart = readIntArg(command, 2);
				BattleCanvas.randomRange = readIntArg(command, 3);
				if (flag7) {
					BattleCanvas.battleInProgress = true;
					BattleCanvas.dialogDone = true;
				} else {
					BattleCanvas.battleInProgress = false;
					BattleCanvas.dialogDone = false;
				}
				return;
			}
			case 62: {// '>'
				BattleCanvas.sceneFlag = readBoolArg(command, 1);
				BattleCanvas.sceneValue = readIntArg(command, 2);
				return;
			}
			case 64: {// '@'
				readIntArg(command, 1);
				readIntArg(command, 2);
				readIntArg(command, 3);
				readIntArg(command, 4);
				readBoolArg(command, 5);
				return;
			}
			case 65: {
				setAutoFlag(readBoolArg(command, 1));
				return;
			}
			case 66: {// 'B'
				// Stores the text in GameText.messages at the given index.
				setTextSlot(readIntArg(command, 1), extractArgument(command, 2));
				return;
			}
			case 68: {// 'D'
				// Argument 1 is counted from the last party position: with 3 party members, 2
				// selects units index 4. That unit gets the facing in argument 2 and the speed in
				// argument 3.
				int i = readIntArg(command, 1) + BattleCanvas.actorList.size() - 1;
				int k = directionFromName(extractArgument(command, 2).toLowerCase());
				((BattleUnit) units.elementAt(i)).dirY = (byte) k;
				((BattleUnit) units.elementAt(i)).speed = readIntArg(command, 3);
				units.elementAt(i);
				readBoolArg(command, 4);
				return;
			}
			case 69: {// 'E'
				// Applies the same offset to both ends of an inclusive range and sets speed to 1
				// when argument 3 is true, else 0. Example: 1 to 2 with 3 party members covers
				// units 3 and 4.
				int i = readIntArg(command, 1);
				int k = readIntArg(command, 2);
				boolean flag8 = readBoolArg(command, 3);
				i = i + BattleCanvas.actorList.size() - 1;
				k = k + BattleCanvas.actorList.size() - 1;
				for (int n = i; n <= k; n++) {
					((BattleUnit) units.elementAt(n)).speed = flag8 ? 1 : 0;
				}

				return;
			}
			case 77: {// 'M'
				// Adds or removes a sprite entry. The integers go by position: argument 3 into
				// spriteCellX, 4 spriteCellY, 5 spriteOffsetX, 6 spriteOffsetY and 7 spriteFrames.
				boolean add = readBoolArg(command, 1);
				String path = extractArgument(command, 2);
				int type = readIntArg(command, 3);
				int index = readIntArg(command, 4);
				int cellX = readIntArg(command, 5);
				int cellY = readIntArg(command, 6);
				int offset = readIntArg(command, 7);
				updateResourceEntry(add, path, type, index, cellX, cellY, offset);
				return;
			}
			case 78: {// 'N'
				// Shares the experience in argument 1 with each active party member; see
				// addExperience.
				int exp = readIntArg(command, 1);
				GameCore.log("//---587----获得经验值 ---------" + exp + "--------");
				addExperience(exp);
				return;
			}
			case 79: {// 'O'
				// Writes one counter; parseCounterKey describes the line format.
				setCounter(command);
				return;
			}
			case 80: {// 'P'
				// Skips to the next Q line unless the counter equals the value. The argument test
				// strips two leading characters, one here and one in extractArgument, and a line
				// with nothing there runs the block.
				boolean holds = true;
				String stmt = command.substring(1);
				if (extractArgument(stmt, 1) != null) {
					holds = isCounterEqual(command);
				}
				if (!holds) {
					// scriptIndex stops on the Q line itself and advanceScript's increment steps
					// past it; without a Q the script runs to its end.
					for (int i = scriptIndex; i < scriptLines.size(); i++) {
						String str = (String) scriptLines.elementAt(i);
						if (str.equals("Q")) {
							return;
						}
						scriptIndex++;
					}

				}
				return;
			}
			case 83: {// 'S'
				// Three-boss battle. Boss i has its id at argument 1+3i, its pair count at 2+3i
				// and its pairs at 3+3i, written key|value|key|value. Arguments 13 to 18 alternate
				// first and second parameters for bosses 0, 1 and 2.
				System.out.println("三个BOSS");
				BattleCanvas.canEscape = false;
				BattleCanvas.randomEncounter = true;
				sceneData.bossIds[0] = readIntArg(command, 1);
				sceneData.bossIds[1] = readIntArg(command, 4);
				sceneData.bossIds[2] = readIntArg(command, 7);
				for (int i = 0; i < 3; i++) {
					int len;
					// A count of 0 or less keeps that boss's previous pair arrays.
					if ((len = readIntArg(command, i * 3 + 2)) > 0) {
						sceneData.pairKeys[i] = new int[len];
						sceneData.pairValues[i] = new int[len];
						String content = extractArgument(command, i * 3 + 3);
						for (int j = 0; j < len; j++) {
							// Pair j reads fields 2j+1 and 2j+2. Example: 4|10|7|20 with count 2
							// gives keys 4 and 7 and values 10 and 20.
							sceneData.pairKeys[i][j] = parseIntSafe(splitField(content, j * 2 + 1, "|"));
							sceneData.pairValues[i][j] = parseIntSafe(splitField(content, j * 2 + 2, "|"));
						}
					}
				}

				BattleCanvas.levelName = extractArgument(command, 10);
				BattleCanvas.scriptName = extractArgument(command, 11);
				BattleCanvas.coinCount2 = readIntArg(command, 12);
				sceneData.firstParams[0] = readIntArg(command, 13);
				sceneData.firstParams[1] = readIntArg(command, 15);
				sceneData.firstParams[2] = readIntArg(command, 17);
				sceneData.secondParams[0] = readIntArg(command, 14);
				sceneData.secondParams[1] = readIntArg(command, 16);
				sceneData.secondParams[2] = readIntArg(command, 18);
				// Starting the battle clears the script and sets state 0, so this is the last line
				// run. bossIds itself is passed as the team, so bossStage and sceneData.bossIds
				// become one array.
				startBattleWithTeam(sceneData.bossIds);
				return;
			}
			case 84: {// 'T'
				// Adds the three arguments to the first enemy's spawn position and dirX.
				BattleCanvas.enemies[0].spawnX += readIntArg(command, 1);
				BattleCanvas.enemies[0].spawnY += readIntArg(command, 2);
				BattleCanvas.enemies[0].dirX += readIntArg(command, 3);
				return;
			}
			case 85: {// 'U'
				// Battle against the ids in arguments 1 to 3. The later fields are read from
				// command, held locally, so clearing scriptLines first does not lose them.
				BattleCanvas.canEscape = false;
				BattleCanvas.randomEncounter = true;
				startBattleWithTeam(new int[] {
					readIntArg(command, 1), readIntArg(command, 2), readIntArg(command, 3)
				});
				readIntArg(command, 4);
				BattleCanvas.levelName = extractArgument(command, 5);
				BattleCanvas.enemyText = extractArgument(command, 6);
				BattleCanvas.scriptName = extractArgument(command, 7);
				readIntArg(command, 8);
				BattleCanvas.coinCount2 = readIntArg(command, 9);
				BattleCanvas.endTurn = readIntArg(command, 10);
				return;
			}
			case 86: {// 'V'
				int roleIndex = readIntArg(command, 1);
				int skillIndex = readIntArg(command, 2);
				removeSkillValue(roleIndex, skillIndex);
				return;
			}
			case 87: {// 'W'
				GameCore.log("//---------滚屏---------------");
				// Shows scrolling text from argument 1 and pauses the script; argument 2 sets
				// CreditsScroller.blackBackground.
				showDialogScreen(extractArgument(command, 1), readBoolArg(command, 2));
				return;
			}
			case 88: {// 'X'
				boolean flag9 = readBoolArg(command, 1);
				setBattleFlag(flag9);
				return;
			}
			case 89: {// 'Y'
				// Skips to the next Q line unless the counter is at least the value; unlike opcode
				// 80, the counter test always runs.
				boolean holds = isCounterAtLeast(command);
				if (!holds) {
					for (int i = scriptIndex; i < scriptLines.size(); i++) {
						String str = (String) scriptLines.elementAt(i);
						if (str.equals("Q")) {
							return;
						}
						scriptIndex++;
					}

				}
				return;
			}
			case 90: {
				// Skips to the next Q line when the counter is not below the value; a line with no
				// arguments runs the block.
				boolean holds = true;
				if (extractArgument(command, 1) != null) {
					holds = isCounterBelow(command);
				}
				if (!holds) {
					do {
						if (scriptIndex >= scriptLines.size()) {
							break;
						}
						String str = (String) scriptLines.elementAt(scriptIndex);
						if (str.equals("Q")) {
							break;
						}
						scriptIndex++;
					} while (true);
				}
				return;
			}
			case 91: {// '['
				System.out.println("m_nBattlefieldID = " + BattleCanvas.comboCount);
				BattleCanvas.comboCount = readIntArg(command, 1);
				return;
			}
			case 92: {// '\\'
				// Crafting: argument 1 names the variable that receives 1 on success or 0 on
				// failure, 2 is the product item and 3 the ingredient count, with ingredient ids
				// from argument 4 onward.
				String varName = extractArgument(command, 1);
				int consumeItem = readIntArg(command, 2);
				int consumeCount = readIntArg(command, 3);
				craftItem(varName, consumeItem, consumeCount, command);
				return;
			}

			case 93: {// ']'
				decrementItem(readIntArg(command, 1));
				return;
			}
			case 94: {// '^'
				int unitIndex = readIntArg(command, 1);
				int count = readIntArg(command, 2);
				boolean showMsg = readBoolArg(command, 3);
				levelUpRepeated(unitIndex, count, showMsg);
				return;
			}
			case 95: {// '_'
				// Puts the role back to level 1 stats; see initUnitStats.
				int unitId = readIntArg(command, 1);
				initUnitStats(unitId);
				return;
			}
			case 96: {// '`'
				// Skips to the next Q line when any argument is the text null. countCommas counts
				// the commas of the whole line plus one, so the loop covers every argument;
				// missing ones come back as null and never match.
				boolean matched = false;
				int count = countCommas(command);
				for (int i = 0; i < count; i++) {
					if (nullLabel.equals(extractArgument(command, i + 1))) {
						matched = true;
						break;
					}
				}

				if (matched) {
					for (int i = scriptIndex; i < scriptLines.size(); i++) {
						String str = (String) scriptLines.elementAt(i);
						if (str.equals("Q")) {
							return;
						}
						scriptIndex++;
					}

				}
				return;
			}
			case 97: {// 'a'
				clearGodMode(false);
				return;
			}
			case 98: {// 'b'
				// Finds the first unit whose image name is argument 1, falling back to index 0
				// when none matches. A true argument 2 clears that unit's action; otherwise
				// argument 2 is read as the action mode and argument 3 as the loop flag, and the
				// script pauses.
				int i = 0;
				String s2 = extractArgument(command, 1);
				for (int m = 0; m < units.size(); m++) {
					if (((BattleUnit) units.elementAt(m)).imageName.equals(s2)) {
						i = m;
						break;
					}
				}

				boolean quit;
				if (quit = readBoolArg(command, 2)) {
					clearUnitAction(i);
				} else {
					int type = readIntArg(command, 2);
					boolean loop = readBoolArg(command, 3);
					setActiveUnit(i, type, loop);
				}
				return;
			}

			case 99: {
				BattleCanvas.bonusA = readIntArg(command, 1);
				BattleCanvas.bonusB = readIntArg(command, 2);
				BattleCanvas.bonusC = readIntArg(command, 3);
				BattleCanvas.bonusD = readIntArg(command, 4);
				return;
			}

			case 103: {
				readBoolArg(command, 1);
				return;
			}
			case 104: {// 'h'
				// Unlike opcode 1, the speaker here is not looked up among units.
				String speaker = extractArgument(command, 1);
				int state = readIntArg(command, 2);
				String pageText = extractArgument(command, 3);
				int step = readIntArg(command, 4);
				showTalkPage(speaker, state, pageText, step);
				return;
			}
			case 105: {// 'i'
				// Same slot count rule as opcode 43, but only slot 0 looks up its unit by name;
				// each later slot takes the previous slot's id plus one and the same kind.
				int i = 0;
				do {
					i++;
					if (!readBoolArg(command, i * 5)) {
						break;
					}
				} while (true);
				actorSlots = new ActionSlot[i];
				for (int j = 0; j < i; j++) {
					if (j == 0) {
						actorSlots[j] = new ActionSlot();
						actorSlots[j].x = findUnitIdByName(extractArgument(command, j * 5 + 1));
						actorSlots[j].kind = getUnitById(actorSlots[j].x).index;
						setActorSlot(j, directionFromName(extractArgument(command, j * 5 + 2).toLowerCase()), readIntArg(command, j * 5 + 3), readBoolArg(command, j * 5 + 4));
						continue;
					}
					actorSlots[j] = new ActionSlot();
					// Slot j therefore moves unit id x0 + j. Example: slot 0 on id 5 makes slots 1
					// and 2 move ids 6 and 7.
					actorSlots[j].x = actorSlots[j - 1].x + 1;
					actorSlots[j].kind = actorSlots[j - 1].kind;
					setActorSlot(j, directionFromName(extractArgument(command, j * 5 + 2).toLowerCase()), readIntArg(command, j * 5 + 3), readBoolArg(command, j * 5 + 4));
				}
				return;
			}
			case 106: {// 'j'
				int itemId = readIntArg(command, 1);
				int amount = readIntArg(command, 2);
				consumeItemCount(itemId, amount);
				return;
			}
			case 107: {// 'k'
				showForgeScreen();
				return;
			}
			case 108: {// 'l'
				int i = readIntArg(command, 1);
				CondorHeroMidlet.gameScreen.pendingValue = i;
				return;
			}
			case 109: {// 'm'
				int i = readIntArg(command, 1);
				// Makes the role in argument 1 the leader; a true argument 2 also rebuilds its
				// stats up to the old role's level.
				boolean reset = readBoolArg(command, 2);
				switchRole(i, reset);
				return;
			}
			case 110: {// 'n'
				// Arguments map one to one, in order, onto spawnUnit's parameters.
				int id = readIntArg(command, 1);
				int face = directionFromName(extractArgument(command, 2).toLowerCase());
				int col = readIntArg(command, 3);
				int row = readIntArg(command, 4);
				int offsetX = readIntArg(command, 5);
				int offsetY = readIntArg(command, 6);
				int stepPx = readIntArg(command, 7);
				int minDelay = readIntArg(command, 8);
				int delayRange = readIntArg(command, 9);
				int moveSpeed = readIntArg(command, 10);
				int state = readIntArg(command, 11);
				String label = extractArgument(command, 12);
				int typeId = readIntArg(command, 13);
				spawnUnit(id, face, col, row, offsetX, offsetY, stepPx, minDelay, delayRange, moveSpeed, state, label, typeId);
				return;
			}
			case 5: // '\005'
			case 10: // '\n'
			case 20: // '\024'
			case 21: // '\025'
			case 26: // '\032'
			case 32: // ' '
			case 33: // '!'
			case 35: // '#'
			case 41: // ')'
			case 45: // '-'
			case 46: // '.'
			case 48: // '0'
			case 49: // '1'
			case 51: // '3'
			case 55: // '7'
			case 56: // '8'
			case 57: // '9'
			case 58: // ':'
			case 59: // ';'
			case 60: // '<'
			case 61: // '='
			case 63: // '?'
			case 70: // 'F'
			case 71: // 'G'
			case 74: // 'J'
			case 81: // 'Q'
			case 82: // 'R'
			case 100: // 'd'
			case 102: // 'f'
			default: {
				return;
			}
		}
		// Reached only by opcode 43, which breaks out of the switch. Every slot's unit is
		// looked up here by its own name, and actorSlots is rebuilt from scratch.
		int i = 0;
		// Slots are groups of five arguments whose fifth says another slot follows. Example:
		// argument 5 true and argument 10 false give two slots.
		do {
			i++;
			if (!readBoolArg(command, i * 5)) {
				break;
			}
		} while (true);
		actorSlots = new ActionSlot[i];
		for (int j = 0; j < actorSlots.length; j++) {
			actorSlots[j] = new ActionSlot();
			// Every slot's name must match a unit, because the index is read from the lookup
			// result.
			actorSlots[j].x = findUnitIdByName(extractArgument(command, j * 5 + 1));
			actorSlots[j].kind = getUnitById(actorSlots[j].x).index;
			setActorSlot(j, directionFromName(extractArgument(command, j * 5 + 2).toLowerCase()), readIntArg(command, j * 5 + 3), readBoolArg(command, j * 5 + 4));
		}

		return;
	}

	/**
	 * Adds a wandering unit at a tile plus pixel offset. minDelay goes into defense and delayRange
	 * into dir; the starting speed is minDelay plus a random term that can be negative, since
	 * nextInt may be. Example: minDelay 10 and delayRange 5 give 5 to 15. scriptState ends at 1
	 * whatever it was before.
	 */
	private static void spawnUnit(int roleIndex, int facing, int col, int row, int offsetX, int offsetY, int stepPx, int minDelay, int delayRange, int moveSpeed, int state, String label, int typeId) {
		// Ids come from one counter shared with createUnit; startNewGame resets it to 0, and the
		// leader keeps id 0.
		BattleCanvas.nextUnitId++;
		scriptState = 2;

		BattleUnit actor = new BattleUnit(roleIndex, BattleCanvas.nextUnitId);
		actor.visible = true;
		actor.canMove = true;
		actor.label = label;
		actor.drawX = col * GameCore.map.tileWidth + offsetX;
		actor.drawY = row * GameCore.map.tileHeight + offsetY;
		actor.setFacing(facing);
		actor.moveStepPx = stepPx;
		actor.defense = minDelay;
		actor.dir = delayRange;
		actor.moveSpeed = moveSpeed;
		actor.state = state;
		actor.speed = minDelay + GameCore.random.nextInt() % (delayRange + 1);
		actor.dead = true;
		actor.typeId = typeId;
		units.addElement(actor);
		scriptState = 1;
	}

	/**
	 * Makes the unit whose role index is roleIndex the leader. If it is in units, it swaps places
	 * and unit ids with units[0]: the new leader takes id 0 and the old one the other's id.
	 * Otherwise a new unit replaces the old leader at the same position. reset rebuilds the new
	 * role's stats up to the level of the role named by the role variable, read before that
	 * variable is updated.
	 */
	private void switchRole(int roleIndex, boolean reset) {
		int found = -1;
		BattleUnit sprite = null;
		for (int i = 0; i < units.size(); i++) {
			if ((sprite = (BattleUnit) units.elementAt(i)).index == roleIndex) {
				found = i;
				break;
			}
		}
		if (found >= 0) {
			BattleUnit leader = (BattleUnit) units.elementAt(0);
			leader.flipped = sprite.flipped;
			leader.unitId = sprite.unitId;
			sprite.unitId = 0;
			sprite.flipped = true;
			// The old leader goes into the party list only when it inherited party membership.
			// found is a units index used in actorList too, so both lists must hold party members
			// at the same positions.
			if (leader.flipped) {
				BattleCanvas.actorList.setElementAt(leader, found);
			}
			BattleCanvas.actorList.setElementAt(sprite, 0);
			units.setElementAt(leader, found);
			units.setElementAt(sprite, 0);
			GameCore.leader = sprite;
			byte facing = sprite.dirY;
			// The new leader stays where the chosen unit stood; true marks the coordinates as
			// pixels, and the facing is saved and put back around the move.
			moveUnitTo(GameCore.leader.drawX, GameCore.leader.drawY, true);
			GameCore.leader.dirY = facing;
		} else {
			BattleUnit leader = (BattleUnit) units.elementAt(0);
			GameCore.leader = new BattleUnit(roleIndex, 0);
			GameCore.leader.drawX = leader.drawX;
			GameCore.leader.drawY = leader.drawY;
			GameCore.leader.offsetX = leader.offsetX;
			GameCore.leader.offsetY = leader.offsetY;
			GameCore.leader.dirY = leader.dirY;
			GameCore.leader.flipped = true;
			units.setElementAt(GameCore.leader, 0);
			BattleCanvas.actorList.setElementAt(GameCore.leader, 0);
		}
		if (reset) {
			initUnitStats(roleIndex);
			// Example: the old role at level 12 puts the new role through 11 level ups, from 1 to
			// 12.
			levelUpRepeated(roleIndex, BattleCanvas.heroBaseStat[getVariable("role")] - 1, false);
		}
		setVariable("role", roleIndex);
	}

	/**
	 * Logs a line and opens panel 6 of the game screen.
	 */
	private static void showForgeScreen() {
		GameCore.log("\u663e\u793a\u953b\u9020\u754c\u9762");
		CondorHeroMidlet.gameScreen.openPanel(6);
	}

	/**
	 * Each party member not marked finished gains exp and levels up as often as its progress
	 * covers, the threshold rising by the cost before each next check. Example with a constant
	 * cost of 50: threshold 100 and progress 90 plus 120 give 210, which passes 150 and 200 but
	 * not 250, so two levels. Members who gained levels are listed in one message.
	 */
	void addExperience(int exp) {
		String text = "";
		for (int i = 0; i < BattleCanvas.actorList.size(); i++) {
			BattleUnit member;
			if (!(member = (BattleUnit) BattleCanvas.actorList.elementAt(i)).finished) {
				int heroId = member.index;
				int oldLevel = BattleCanvas.heroBaseStat[heroId];
				BattleCanvas.expProgress[heroId] += exp;
				while (BattleCanvas.expProgress[heroId] >= BattleCanvas.expThreshold[heroId] + BattleCanvas.calcUpgradeCost(heroId)) {
					BattleCanvas.expThreshold[heroId] += BattleCanvas.calcUpgradeCost(heroId);
					levelUpUnit(heroId, true);
				}
				if (oldLevel < BattleCanvas.heroBaseStat[heroId]) {
					text = text + member.imageName + "\u5347\u7ea7\u81f3\uff1a" + BattleCanvas.heroBaseStat[heroId];
				}
			}
			// Once text is non-empty, every member but the last appends a line break, including
			// members who did not level.
			if (i < BattleCanvas.actorList.size() - 1 && !text.equals("")) {
				text = text + "\n";
			}
		}
		GameCore.log("//----------824----------text----" + text);
		if (!text.equals("")) {
			queueDialog(text, 1000, false, false);
		}
	}

	/**
	 * Takes amount of an item, stopping at 0; a negative index is ignored. refreshItemCounts runs
	 * afterwards.
	 */
	private static void consumeItemCount(int index, int amount) {
		if (index < 0) {
			return;
		}
		if (BattleCanvas.itemCounts[index] < amount) {
			BattleCanvas.itemCounts[index] = 0;
		} else {
			BattleCanvas.itemCounts[index] -= amount;
		}
		BattleCanvas.refreshItemCounts();
	}

	private static void setTextSlot(int index, String text) {
		GameText.messages[index] = text;
	}

	/**
	 * Sets counters[index] to value, both read by parseCounterKey.
	 */
	private void setCounter(String stmt) {
		int data[] = parseCounterKey(stmt);
		counters[data[1]] = data[0];
	}

	private boolean isCounterBelow(String stmt) {
		int data[] = parseCounterKey(stmt);
		if (counters[data[1]] < data[0]) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isCounterAtLeast(String stmt) {
		int data[] = parseCounterKey(stmt);
		if (counters[data[1]] >= data[0]) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isCounterEqual(String stmt) {
		int data[] = parseCounterKey(stmt);
		if (data[0] == counters[data[1]]) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads value and index from a line shaped as opcode, value, underscore, any text, comma,
	 * index, underscore. Example: opcode 79 followed by 5_x,3_y gives value 5 and index 3, so
	 * counters[3] becomes 5. Non-numeric fields throw NumberFormatException, which is not caught
	 * here.
	 */
	private static int[] parseCounterKey(String command) {
		int counterKey[] = new int[2];
		String str = command.substring(1);
		int delim = str.indexOf("_");
		int startState = Integer.parseInt(str.substring(0, delim));
		str = str.substring(delim + 1);
		delim = str.indexOf(",");
		// The index ends at the first underscore left after the first one, which must come after
		// the comma.
		int counterIndex = Integer.parseInt(str.substring(delim + 1, str.indexOf("_")));
		counterKey[0] = startState;
		counterKey[1] = counterIndex;
		return counterKey;
	}

	/**
	 * Shows a talk page for speaker with text wrapped at width 190, then pauses the script. A
	 * non-negative chainValue selects game state 8; a negative one turns the flash off and selects
	 * state 9.
	 */
	private static void showTalkPage(String speaker, int stateValue, String text, int chainValue) {
		GameCore.debugEnabled = false;
		BattleCanvas.pageFlipState = 0;
		BattleCanvas.charIndex = 0;
		BattleCanvas.lineIndex = 0;
		BattleCanvas.cameraFollow = false;
		BattleCanvas.footerText = speaker;
		BattleCanvas.pageTexts = GraphicsUtil.wrapText(text, 190);
		if (chainValue >= 0) {
			BattleCanvas.gameState = 8;
		} else {
			BattleCanvas.flashOn = false;
			BattleCanvas.gameState = 9;
		}
		scriptState = 2;
	}

	private void placeLeaderAt(int mapX, int mapY) {
		moveUnitTo(mapX, mapY, false);
	}

	/**
	 * Places the leader at a tile, or at pixel coordinates when flag is true, and rebuilds the
	 * camera from zero. After reset, the two loops scroll right and then down one moveStepPx per
	 * pass, pushing each step into the trail. Finally every trail row takes the leader's position
	 * so followers start on the leader, and the map is marked dirty.
	 */
	void moveUnitTo(int mapX, int mapY, boolean flag) {
		int px = mapX * GameCore.map.tileWidth;
		int py = mapY * GameCore.map.tileHeight;
		if (flag) {
			px = mapX;
			py = mapY;
		}
		// trail must have at least 16 rows.
		for (int i = 0; i < 16; i++) {
			GameCore.trail[i][0] = px;
			GameCore.trail[i][1] = py;
			GameCore.trail[i][2] = GameCore.leader.dirY;
		}

		GameCore.leader.drawX = px;
		GameCore.leader.drawY = py;
		// The camera restarts at 0 so the scroll passes below start from the top-left view.
		GameCore.cameraY = 0;
		GameCore.cameraX = 0;
		GameCore.leader.reset();
		for (int k = GameCore.leader.drawX; k < px; k += GameCore.leader.moveStepPx) {
			scrollCamera(2);
			pushTrailPosition();
		}

		for (int k = GameCore.leader.drawY; k < py; k += GameCore.leader.moveStepPx) {
			scrollCamera(1);
			pushTrailPosition();
		}

		GameCore.trail[0][0] = GameCore.leader.drawX;
		GameCore.trail[0][1] = GameCore.leader.drawY;
		GameCore.trail[0][2] = GameCore.leader.dirY;
		for (int k = GameCore.trail.length - 1; k > 0; k--) {
			GameCore.trail[k][0] = GameCore.trail[0][0];
			GameCore.trail[k][1] = GameCore.trail[0][1];
			GameCore.trail[k][2] = GameCore.trail[0][2];
		}

		GameCore.map.dirty = true;
	}

	/**
	 * Moves the leader one step in dir: 2 right, -2 left, 1 down, -1 up, as directionFromName
	 * assigns them. The camera scrolls only when the leader's centre is at or past the screen
	 * middle, 120 or 160, in that direction, and then the leader's moveStep runs; otherwise the
	 * leader slides inside the 240 by 320 screen. Offsets are zero or negative, between 240 -
	 * pixelWidth and 0 horizontally and 320 - pixelHeight and 0 vertically.
	 */
	public final void scrollCamera(int dir) {
		int screenCenterX = GameCore.leader.offsetX + GameCore.leader.rangeX / 2;
		int screenCenterY = GameCore.leader.offsetY + GameCore.leader.rangeY / 2;
		boolean canScroll = true;
		switch (dir) {
			case 2: {
				canScroll = screenCenterX >= 120;
				break;
			}

			case -2: {
				canScroll = screenCenterX <= 120;
				break;
			}

			case 1: {
				canScroll = screenCenterY >= 160;
				break;
			}

			case -1: {
				canScroll = screenCenterY <= 160;
				break;
			}
		}
		if (canScroll) {
			boolean move = true;
			int speed = GameCore.leader.moveStepPx;
			switch (dir) {
				case -2: {
					// Near 0 the offset snaps to 0 instead: -10 plus speed 16 would be 6, so
					// cameraX becomes 0.
					if (GameCore.cameraX + speed <= 0) {
						GameCore.cameraX += speed;
					} else if (GameCore.map.pixelWidth > 240 && GameCore.cameraX != 0) {
						GameCore.cameraX -= GameCore.cameraX;
					} else {
						move = false;
					}
					break;
				}
				case -1: {
					// Same snap as the left case: near 0 the vertical offset becomes exactly 0.
					if (GameCore.cameraY + speed <= 0) {
						GameCore.cameraY += speed;
					} else if (GameCore.map.pixelHeight > 320 && GameCore.cameraY != 0) {
						GameCore.cameraY -= GameCore.cameraY;
					} else {
						move = false;
					}
					break;
				}
				case 1: {
					// Example: pixelHeight 480 allows offsets down to -160; from -150 with speed
					// 16 the step would pass it, so the else branch subtracts 480 - 320 - 150 = 10
					// to reach -160.
					if (GameCore.cameraY - speed > 320 - GameCore.map.pixelHeight) {
						GameCore.cameraY -= speed;
					} else if (GameCore.map.pixelHeight > 320 && 320 - GameCore.cameraY != GameCore.map.pixelHeight) {
						GameCore.cameraY -= (GameCore.map.pixelHeight - 320 + GameCore.cameraY);
					} else {
						move = false;
					}
					break;
				}
				case 2: {
					// Offsets stay between 240 - pixelWidth and 0. With pixelWidth 400,
					// cameraX -150 and speed 16, the step would pass -160, so cameraX is
					// clamped to exactly -160.
					if (GameCore.cameraX - speed > 240 - GameCore.map.pixelWidth) {
						GameCore.cameraX -= speed;
					} else if (GameCore.map.pixelWidth > 240 && 240 - GameCore.cameraX != GameCore.map.pixelWidth) {
						GameCore.cameraX -= (GameCore.map.pixelWidth - 240 + GameCore.cameraX);
					} else {
						move = false;
					}
					break;
				}
			}
			if (move) {
				GameCore.leader.moveStep(dir);
			} else {
				GameCore.leader.slide(dir, 0, 0, 240, 320);
			}
		} else {
			GameCore.leader.slide(dir, 0, 0, 240, 320);
		}
	}

	/**
	 * Shifts every trail row one place toward the end, dropping the oldest, and writes the
	 * leader's position and facing into row 0.
	 */
	public static void pushTrailPosition() {
		for (int i = GameCore.trail.length - 1; i > 0; i--) {
			GameCore.trail[i][0] = GameCore.trail[i - 1][0];
			GameCore.trail[i][1] = GameCore.trail[i - 1][1];
			GameCore.trail[i][2] = GameCore.trail[i - 1][2];
		}

		GameCore.trail[0][0] = GameCore.leader.drawX;
		GameCore.trail[0][1] = GameCore.leader.drawY;
		GameCore.trail[0][2] = GameCore.leader.dirY;
	}

	/**
	 * Same page setup as showTalkPage; the unit lookup for speaker has no effect on the result.
	 */
	private void showTalkPageOf(String speaker, String text, int step) {
		GameCore.debugEnabled = false;
		BattleCanvas.pageFlipState = 0;
		BattleCanvas.charIndex = 0;
		BattleCanvas.lineIndex = 0;
		BattleCanvas.cameraFollow = false;
		BattleCanvas.footerText = speaker;
		getUnitById(findUnitIdByName(speaker));
		BattleCanvas.pageTexts = GraphicsUtil.wrapText(text, 190);
		if (step >= 0) {
			BattleCanvas.gameState = 8;
		} else {
			BattleCanvas.flashOn = false;
			BattleCanvas.gameState = 9;
		}
		scriptState = 2;
	}

	/**
	 * Queues text for duration with both MessageTask flags false; loop is not passed on.
	 */
	public final void showMessage(String text, int duration, boolean loop) {
		queueDialog(text, duration, false, false);
	}

	/**
	 * Messages show at once when no message menu is open, and are otherwise queued on eventQueue.
	 */
	private static void queueDialog(String text, int duration, boolean keepOpen, boolean visibleFlag) {
		MessageTask task = new MessageTask(text, duration, keepOpen, visibleFlag);
		if (BattleCanvas.messageMenu == null) {
			task.showMessage();
		} else {
			BattleCanvas.eventQueue.addElement(task);
		}
	}

	/**
	 * Creates a scripted unit at a tile plus pixel offset and appends it to units, and also to the
	 * party list when inParty is true. Party units set their role variable to 1 if it was 0 and
	 * receive the skill for their current level. scriptState ends at 1.
	 */
	private BattleUnit createUnit(int unitType, int facing, int col, int row, boolean inParty, boolean movable, String targetVar, int offsetX, int offsetY, boolean findGateway) {
		BattleCanvas.nextUnitId++;
		scriptState = 2;

		BattleUnit target = new BattleUnit(unitType, BattleCanvas.nextUnitId);
		target.setFacing(facing);
		target.visible = true;
		target.flipped = inParty;
		target.canMove = movable;
		target.label = targetVar;
		target.drawX = col * GameCore.map.tileWidth + offsetX;
		target.drawY = row * GameCore.map.tileHeight + offsetY;
		// When the new unit overlaps a corner of the hero's saved hitbox, it is moved down one
		// tile. If canMoveTo fails there, it goes one tile above its original spot instead.
		// Further failures shift it right one tile, then left two.
		if (BattleCanvas.showOptions && (target.hitTest(BattleCanvas.heroX + GameCore.leader.hitX, BattleCanvas.heroY + GameCore.leader.hitY) || target.hitTest(BattleCanvas.heroX + GameCore.leader.hitX, BattleCanvas.heroY + GameCore.leader.hitY + GameCore.leader.hitH) || target.hitTest(BattleCanvas.heroX + GameCore.leader.hitX + GameCore.leader.hitW, BattleCanvas.heroY + GameCore.leader.hitY + GameCore.leader.hitH) || target.hitTest(BattleCanvas.heroX + GameCore.leader.hitX + GameCore.leader.hitW, BattleCanvas.heroY + GameCore.leader.hitY))) {
			target.drawY += GameCore.map.tileHeight;
			boolean cond = canMoveTo(target);
			if (!cond) {
				target.drawY -= GameCore.map.tileHeight << 1;
				cond = canMoveTo(target);
				if (!cond) {
					target.drawX += GameCore.map.tileWidth;
					cond = canMoveTo(target);
					if (!cond) {
						target.drawX -= GameCore.map.tileWidth << 1;
					}
				}
			}
		}
		// The role names are upper case here but match the table entries r0 to r4, because lookups
		// lower-case the name. Only a 0 becomes 1; other values stay.
		if (inParty) {
			if (unitType == 0) {
				if (getVariable("R0") == 0) {
					setVariable("R0", 1);
				}
			} else if (unitType == 1) {
				if (getVariable("R1") == 0) {
					setVariable("R1", 1);
				}
			} else if (unitType == 2) {
				if (getVariable("R2") == 0) {
					setVariable("R2", 1);
				}
			} else if (unitType == 3) {
				if (getVariable("R3") == 0) {
					setVariable("R3", 1);
				}
			} else if (unitType == 4) {
				if (getVariable("R4") == 0) {
					setVariable("R4", 1);
				}
			}
		}
		target.setFacing(facing);
		units.addElement(target);
		if (target.flipped) {
			BattleCanvas.actorList.addElement(target);
			// Only party units get their level skill here; updateSkillLevel returns at once when
			// that skill is already listed.
			updateSkillLevel(unitType, false);
		}
		scriptState = 1;
		return target;
	}

	/**
	 * Hands control to game state 11 with the target tile and speed, and pauses the script with
	 * scriptWaiting set.
	 */
	private static void moveCameraTo(int tileX, int tileY, int speed) {
		GameCore.debugEnabled = false;
		BattleCanvas.scriptWaiting = true;
		BattleCanvas.moveX = tileX;
		BattleCanvas.moveY = tileY;
		BattleCanvas.moveStep = speed;
		BattleCanvas.gameState = 11;
		scriptState = 2;
	}

	private static void showEndingText(String text) {
		BattleCanvas.gameState = 16;
		BattleCanvas.scriptWaiting = false;
		if (GameCore.leader != null) {
			GameCore.leader.pathIndex = -1;
		}
		BattleCanvas.endingText = text;
		BattleCanvas.endingLine = 0;
	}

	/**
	 * When showOptions is set, puts the camera and leader back to the position saved in
	 * BattleCanvas. Role flags at 1 become 2, which startNewGame uses to recreate those members.
	 * If the role variable differs from the leader's role, switchRole restores it. Members with HP
	 * at or below 0 are marked finished, then game state 18 starts with introFrames at 0, the
	 * value advanceScript compares for lines after opcode 24.
	 */
	void restoreAfterBattle() {
		if (BattleCanvas.showOptions) {
			BattleCanvas.showOptions = false;
			GameCore.cameraX = BattleCanvas.savedX;
			GameCore.cameraY = BattleCanvas.savedY;
			GameCore.leader.drawX = BattleCanvas.heroX;
			GameCore.leader.drawY = BattleCanvas.heroY;
			GameCore.leader.offsetX = BattleCanvas.heroW;
			GameCore.leader.offsetY = BattleCanvas.heroH;
			GameCore.leader.dirY = BattleCanvas.heroDir;
		}
		if (getVariable("R0") == 1) {
			setVariable("R0", 2);
		}
		if (getVariable("R1") == 1) {
			setVariable("R1", 2);
		}
		if (getVariable("R2") == 1) {
			setVariable("R2", 2);
		}
		if (getVariable("R3") == 1) {
			setVariable("R3", 2);
		}
		if (getVariable("R4") == 1) {
			setVariable("R4", 2);
		}
		if (getVariable("role") != GameCore.leader.index) {
			switchRole(getVariable("role"), false);
		}
		for (int i = 0; i < BattleCanvas.actorList.size(); i++) {
			System.out.println("HP: " + BattleCanvas.allyHp[((BattleUnit) BattleCanvas.actorList.elementAt(i)).index]);
			if (BattleCanvas.allyHp[((BattleUnit) BattleCanvas.actorList.elementAt(i)).index] <= 0) {
				((BattleUnit) BattleCanvas.actorList.elementAt(i)).finished = true;
			}
		}
		BattleCanvas.gameState = 18;
		BattleCanvas.introFrames = 0;
	}

	/**
	 * Records mapPath; when it differs from the current pack, clears all units and caches and
	 * opens the new pack. Returns true either way, and sets scriptState to 1 only when the pack
	 * changes.
	 */
	private static boolean loadMap(String mapPath) {
		BattleCanvas.mapPath = mapPath;
		if (BattleCanvas.packPath.equals(mapPath)) {
			return true;
		}
		clearUnits();
		// Dropping the old pack before System.gc lets the collector reclaim it before the new pack
		// is read.
		BattleCanvas.mapPack = null;
		System.gc();
		BattleCanvas.packPath = mapPath;
		BattleCanvas.mapPack = new GameContext(mapPath);
		scriptState = 1;
		return true;
	}

	private void learnSkill(byte roleId, byte skillId, boolean notify) {
		int slot = BattleCanvas.lastSkillIndex[roleId] + 1;
		// lastSkillIndex holds the index of the last filled skill slot, or -1 when there is none. When
		// the slots are full the skill is not added, but the notice is still shown.
		if (slot < BattleCanvas.heroSkills[roleId].length) {
			BattleCanvas.heroSkills[roleId][slot] = skillId;
			BattleCanvas.lastSkillIndex[roleId]++;
		}
		if (notify) {
			// The notice joins the role's name and the skill's name and is queued for 500.
			String s = BattleCanvas.spriteTable.names[roleId] + "领悟了" + "[" + BattleCanvas.skills.names[skillId] + "]。";
			queueDialog(s, 500, false, false);
		}
	}

	/**
	 * Adds one of an item, capped at 99; indexes outside itemCounts are ignored, and a notice with
	 * the item name is queued for 2000 when notify is true.
	 */
	public final void addItem(int index, boolean notify) {
		if (index < 0 || index >= BattleCanvas.itemCounts.length) {
			return;
		}
		if (BattleCanvas.itemCounts[index] < 99) {
			BattleCanvas.itemCounts[index]++;
		}
		if (notify) {
			String s = "得到：" + BattleCanvas.armory.names[index];
			queueDialog(s, 2000, false, false);
		}
	}

	/**
	 * Checks the ingredients against displayCounts, refreshed first, decrementing once per listed
	 * ingredient, so a repeated id needs that many copies. Example: item 5 listed twice with one
	 * held goes 1, 0, -1 and fails. On success the product is added with the 99 cap and the real
	 * counts drop by one per ingredient. varName must be a known variable.
	 */
	private void craftItem(String varName, int itemIndex, int count, String command) {
		int items[] = new int[count];
		boolean canCraft = true;
		for (int i = 0; i < count; i++) {
			items[i] = readIntArg(command, i + 4);
		}

		BattleCanvas.refreshItemCounts();
		for (int j = 0; j < count; j++) {
			BattleCanvas.displayCounts[items[j]]--;
			if (BattleCanvas.displayCounts[items[j]] < 0) {
				canCraft = false;
			}
		}

		if (canCraft) {
			addItem(itemIndex, false);
			for (int k = 0; k < count; k++) {
				BattleCanvas.itemCounts[items[k]]--;
			}

			setVariable(varName, 1);
		} else {
			setVariable(varName, 0);
		}
	}

	/**
	 * Removes one of an item, never going below 0.
	 */
	private static void decrementItem(int index) {
		BattleCanvas.itemCounts[index]--;
		if (BattleCanvas.itemCounts[index] < 0) {
			BattleCanvas.itemCounts[index] = 0;
		}
	}

	/**
	 * Runs levelUpUnit repeat times; 0 or less does nothing.
	 */
	private void levelUpRepeated(int roleIndex, int repeat, boolean animate) {
		for (int i = 0; i < repeat; i++) {
			levelUpUnit(roleIndex, animate);
		}

	}

	/**
	 * Puts a role back to level 1: experience values to 0; HP, the defense pair, attack, speed,
	 * baseHp and luck from spriteTable; all skill slots and lastSkillIndex to -1. updateSkillLevel
	 * then grants the level-1 skill. baseHp takes its value from attackValues.
	 */
	private void initUnitStats(int roleIndex) {
		BattleCanvas.expProgress[roleIndex] = BattleCanvas.expThreshold[roleIndex] = BattleCanvas.heroExpCap[roleIndex] = 0L;
		BattleCanvas.heroBaseStat[roleIndex] = 1;
		BattleCanvas.allyHp[roleIndex] = BattleCanvas.spriteTable.hpValues[roleIndex];
		BattleCanvas.allyMaxHp[roleIndex] = BattleCanvas.allyHp[roleIndex];
		BattleCanvas.baseDefense[roleIndex] = BattleCanvas.spriteTable.mpValues[roleIndex];
		BattleCanvas.defense[roleIndex] = BattleCanvas.baseDefense[roleIndex];
		BattleCanvas.attack[roleIndex] = BattleCanvas.spriteTable.attackValues[roleIndex];
		BattleCanvas.heroSpd[roleIndex] = BattleCanvas.spriteTable.speedValues[roleIndex];
		BattleCanvas.baseHp[roleIndex] = BattleCanvas.spriteTable.attackValues[roleIndex];
		BattleCanvas.heroLuck[roleIndex] = BattleCanvas.spriteTable.defenseValues[roleIndex];
		// Twenty slots are cleared, the same count removeSkillValue shifts, so each heroSkills row
		// must have at least 20 entries.
		for (int i = 0; i < 20; i++) {
			BattleCanvas.heroSkills[roleIndex][i] = -1;
		}

		BattleCanvas.lastSkillIndex[roleIndex] = -1;
		updateSkillLevel(roleIndex, false);
	}

	/**
	 * Raises a role one level: records the upgrade cost in heroExpCap, grants any skill tied to
	 * the new level and grows four stats. The level variable always mirrors role 0, whichever role
	 * levels.
	 */
	public final void levelUpUnit(int unitIndex, boolean showEffect) {
		BattleCanvas.heroExpCap[unitIndex] = BattleCanvas.calcUpgradeCost(unitIndex);
		BattleCanvas.heroBaseStat[unitIndex]++;
		setVariable("level", BattleCanvas.heroBaseStat[0]);
		updateSkillLevel(unitIndex, showEffect);
		// Percent multipliers for max HP, defense, baseHp and luck. Roles 0 to 4 share 108, 108,
		// 110 and 108, and any other index keeps 0, which sets those four stats to 0.
		int growthTable[] = new int[4];
		switch (unitIndex) {
			case 0: {
				growthTable[0] = 108;
				growthTable[1] = 108;
				growthTable[2] = 110;
				growthTable[3] = 108;
				break;
			}

			case 1: {
				growthTable[0] = 108;
				growthTable[1] = 108;
				growthTable[2] = 110;
				growthTable[3] = 108;
				break;
			}

			case 2: {
				growthTable[0] = 108;
				growthTable[1] = 108;
				growthTable[2] = 110;
				growthTable[3] = 108;
				break;
			}

			case 3: {
				growthTable[0] = 108;
				growthTable[1] = 108;
				growthTable[2] = 110;
				growthTable[3] = 108;
				break;
			}

			case 4: {
				growthTable[0] = 108;
				growthTable[1] = 108;
				growthTable[2] = 110;
				growthTable[3] = 108;
				break;
			}

			default: {
				break;
			}
		}
		// Equipment bonuses are removed before scaling and added back after, so only the base
		// value grows. Example: max HP 200 with 20 from gear gives 180 * 108 / 100 = 194, then
		// 214.
		for (int i = 0; i < 5; i++) {
			BattleCanvas.addStats(unitIndex, BattleCanvas.heroEquipment[unitIndex][i], -1);
		}

		BattleCanvas.allyMaxHp[unitIndex] = BattleCanvas.allyMaxHp[unitIndex] * growthTable[0] / 100;
		BattleCanvas.defense[unitIndex] = BattleCanvas.defense[unitIndex] * growthTable[1] / 100;
		BattleCanvas.baseHp[unitIndex] = BattleCanvas.baseHp[unitIndex] * growthTable[2] / 100;
		BattleCanvas.heroLuck[unitIndex] = BattleCanvas.heroLuck[unitIndex] * growthTable[3] / 100;
		for (int i = 0; i < 5; i++) {
			BattleCanvas.addStats(unitIndex, BattleCanvas.heroEquipment[unitIndex][i], 1);
		}

		// A party member not marked finished is refilled to its new maxima; only the first entry
		// for the role is checked.
		for (int i = 0; i < BattleCanvas.actorList.size(); i++) {
			if (((BattleUnit) BattleCanvas.actorList.elementAt(i)).index != unitIndex) {
				continue;
			}
			if (!((BattleUnit) BattleCanvas.actorList.elementAt(i)).finished) {
				BattleCanvas.allyHp[unitIndex] = BattleCanvas.allyMaxHp[unitIndex];
				BattleCanvas.baseDefense[unitIndex] = BattleCanvas.defense[unitIndex];
			}
			break;
		}

	}

	/**
	 * Clears bossTypeId in every case. When a unit has that id, it unloads the unit's animation
	 * and removes the unit from units; actorList is not touched.
	 */
	private void removeUnit(int id) {
		BattleCanvas.bossTypeId = -1;
		int index;
		if ((index = findUnitIndex(id)) < 0) {
			return;
		}
		BattleCanvas.unloadAnimation(((BattleUnit) units.elementAt(index)).animName);
		((BattleUnit) units.elementAt(index)).animation.release();
		((BattleUnit) units.elementAt(index)).animation = null;
		units.removeElementAt(index);
	}

	/**
	 * Sets a slot's direction and active flag and turns a distance in tiles into a step count,
	 * distance * tileWidth / moveStepPx - 1. Example: 3 tiles of 16 px at 4 px per step give 11.
	 * The unit's facing changes unless its id is 0, the leader; autoBattle is set and the script
	 * pauses.
	 */
	private void setActorSlot(int slot, int direction, int distance, boolean active) {
		actorSlots[slot].active = active;
		actorSlots[slot].y = direction;
		actorSlots[slot].width = 0;
		int speed = getUnitById(actorSlots[slot].x).moveStepPx;
		if (actorSlots[slot].x != 0) {
			getUnitById(actorSlots[slot].x).dirY = (byte) direction;
		}
		actorSlots[slot].height = distance * GameCore.map.tileWidth / speed - 1;
		BattleCanvas.autoBattle = true;
		scriptState = 2;
	}

	/**
	 * Adding marks the first unit with that role index as a party member and appends it to
	 * actorList, except that when the last member has a higher role index the new one goes just
	 * before it. Example: members 0 and 3 plus role 2 give 0, 2, 3. Only the last member is
	 * compared. The role variable becomes 2 on add and 0 on remove.
	 */
	private void setUnitInParty(int unitType, boolean add) {
		if (add) {
			int index;
			if ((index = findUnitIndexIn(unitType, 1)) < 0) {
				return;
			}
			BattleUnit sprite1 = (BattleUnit) units.elementAt(index);
			sprite1.flipped = true;
			int size;
			// With one member or none, the new member is simply appended.
			if ((size = BattleCanvas.actorList.size()) > 1) {
				if (((BattleUnit) BattleCanvas.actorList.elementAt(size - 1)).index > sprite1.index) {
					BattleUnit sprite2 = (BattleUnit) BattleCanvas.actorList.elementAt(size - 1);
					BattleCanvas.actorList.removeElementAt(size - 1);
					BattleCanvas.actorList.addElement(sprite1);
					BattleCanvas.actorList.addElement(sprite2);
				} else {
					BattleCanvas.actorList.addElement((BattleUnit) units.elementAt(index));
				}
			} else {
				BattleCanvas.actorList.addElement((BattleUnit) units.elementAt(index));
			}
			if (unitType == 0) {
				setVariable("R0", 2);
			} else if (unitType == 1) {
				setVariable("R1", 2);
			} else if (unitType == 2) {
				setVariable("R2", 2);
			} else if (unitType == 3) {
				setVariable("R3", 2);
			} else if (unitType == 4) {
				setVariable("R4", 2);
			}
		} else {
			int index;
			if ((index = findUnitIndexIn(unitType, 0)) < 0) {
				return;
			}
			// Removal takes the unit out of actorList and clears its party and move flags in
			// units, so the role must also be present in units.
			BattleCanvas.actorList.removeElementAt(index);
			int q;
			q = findUnitIndexIn(unitType, 1);
			((BattleUnit) units.elementAt(q)).flipped = false;
			((BattleUnit) units.elementAt(q)).canMove = false;
			if (unitType == 0) {
				setVariable("R0", 0);
			} else if (unitType == 1) {
				setVariable("R1", 0);
			} else if (unitType == 2) {
				setVariable("R2", 0);
			} else if (unitType == 3) {
				setVariable("R3", 0);
			} else if (unitType == 4) {
				setVariable("R4", 0);
			}
		}
	}

	/**
	 * Keeps the sprite tables as a packed list of spriteCount entries. Loading writes at position
	 * spriteCount, taking the image from the map pack when it has the resource and through
	 * GraphicsUtil otherwise. Removing with a null name clears every image and the count; removing
	 * by name drops the first entry whose name, spriteCellX and spriteCellY match and shifts the
	 * later ones down one.
	 */
	private static void updateResourceEntry(boolean isLoad, String resName, int setType, int setId, int subType, int cellX, int cellY) {
		if (isLoad) {
			BattleCanvas.spriteNames[BattleCanvas.spriteCount] = resName;
			BattleCanvas.spriteCellX[BattleCanvas.spriteCount] = setType;
			BattleCanvas.spriteCellY[BattleCanvas.spriteCount] = setId;
			BattleCanvas.spriteOffsetX[BattleCanvas.spriteCount] = subType;
			BattleCanvas.spriteOffsetY[BattleCanvas.spriteCount] = cellX;
			BattleCanvas.spriteFrames[BattleCanvas.spriteCount] = cellY;
			if (BattleCanvas.mapPack.hasResource(resName)) {
				BattleCanvas.spriteImages[BattleCanvas.spriteCount] = BattleCanvas.mapPack.readImage(resName);
			} else {
				BattleCanvas.spriteImages[BattleCanvas.spriteCount] = GraphicsUtil.loadImage(resName);
			}
			// The tables must have room at index spriteCount; nothing here checks it.
			BattleCanvas.spriteCount++;
		} else {
			if (resName == null) {
				for (int i = 0; i < BattleCanvas.spriteCapacity; i++) {
					BattleCanvas.spriteImages[i] = null;
				}

				BattleCanvas.spriteCount = 0;
				return;
			}
			boolean flag1 = false;
			for (int i = 0; i < BattleCanvas.spriteCapacity; i++) {
				// After the match, every later pass only shifts, so a second equal entry stays.
				if (flag1) {
					BattleCanvas.spriteImages[i - 1] = BattleCanvas.spriteImages[i];
					BattleCanvas.spriteNames[i - 1] = BattleCanvas.spriteNames[i];
					BattleCanvas.spriteCellX[i - 1] = BattleCanvas.spriteCellX[i];
					BattleCanvas.spriteCellY[i - 1] = BattleCanvas.spriteCellY[i];
					BattleCanvas.spriteOffsetX[i - 1] = BattleCanvas.spriteOffsetX[i];
					BattleCanvas.spriteOffsetY[i - 1] = BattleCanvas.spriteOffsetY[i];
					BattleCanvas.spriteFrames[i - 1] = BattleCanvas.spriteFrames[i];
					continue;
				}
				if (resName.equals(BattleCanvas.spriteNames[i]) && setType == BattleCanvas.spriteCellX[i] && setId == BattleCanvas.spriteCellY[i]) {
					BattleCanvas.spriteImages[i] = null;
					BattleCanvas.spriteCount--;
					flag1 = true;
				}
			}

			// The shift leaves the last row copied into the one before it; only the last image is
			// cleared.
			if (flag1) {
				BattleCanvas.spriteImages[BattleCanvas.spriteCapacity - 1] = null;
			}
		}
	}

	/**
	 * Enters game state 24 with cleared battle counters, stops and clears the script, and resets
	 * the boss ids to 0, -1, -1 with bossStage[0] at 0.
	 */
	public static void resetBattle(int gameStateArg) {
		BattleCanvas.gameState = 24;
		CondorHeroMidlet.gameScreen.setScreenState(24);
		BattleCanvas.actionCount = 0;
		BattleCanvas.cursorIndex = -1;
		BattleCanvas.rewardAccumulator = 0;
		scriptState = 0;
		scriptLines.removeAllElements();
		BattleCanvas.bossStage[0] = 0;
		sceneData.bossIds[0] = 0;
		sceneData.bossIds[1] = -1;
		sceneData.bossIds[2] = -1;
	}

	/**
	 * Same entry into state 24 as resetBattle, but takes the boss ids from team, which must hold
	 * at least three, and keeps team itself as bossStage.
	 */
	private static void startBattleWithTeam(int team[]) {
		BattleCanvas.gameState = 24;
		CondorHeroMidlet.gameScreen.setScreenState(24);
		BattleCanvas.actionCount = 0;
		BattleCanvas.cursorIndex = -1;
		BattleCanvas.rewardAccumulator = 0;
		scriptState = 0;
		scriptLines.removeAllElements();
		sceneData.bossIds[0] = team[0];
		sceneData.bossIds[1] = team[1];
		sceneData.bossIds[2] = team[2];
		BattleCanvas.bossStage = team;
	}

	/**
	 * Removes the first occurrence of param from the role's 20 skill slots, shifting later ones
	 * left and putting -1 in the last. Example: 3, 7, 9, -1 without 7 becomes 3, 9, -1, -1, and
	 * lastSkillIndex drops by one.
	 */
	private static void removeSkillValue(int roleIndex, int param) {
		boolean found = false;
		for (int i = 0; i < 20; i++) {
			if (found) {
				BattleCanvas.heroSkills[roleIndex][i - 1] = BattleCanvas.heroSkills[roleIndex][i];
				continue;
			}
			if (BattleCanvas.heroSkills[roleIndex][i] == param) {
				found = true;
				BattleCanvas.lastSkillIndex[roleIndex]--;
			}
		}

		if (found) {
			BattleCanvas.heroSkills[roleIndex][19] = -1;
		}
	}

	/**
	 * Starts scrolling text in mode 3 and pauses the script with scriptWaiting set.
	 */
	private static void showDialogScreen(String text, boolean soft) {
		BattleCanvas.scriptWaiting = true;
		CreditsScroller.blackBackground = soft;
		CondorHeroMidlet.gameScreen.showScrollText(text, 3);
		scriptState = 2;
	}

	private static void setBattleFlag(boolean saveFlag) {
		BattleCanvas.hasSave = saveFlag;
	}

	private static void setAutoFlag(boolean autoFlag) {
		BattleCanvas.cheatEnabled = autoFlag;
	}

	private static void clearGodMode(boolean flag) {
		BattleCanvas.godMode = false;
	}

	/**
	 * Setting scriptWaiting and state 2 holds the script while the unit acts.
	 */
	private static void setActiveUnit(int index, int mode, boolean flag3) {
		BattleCanvas.scriptWaiting = true;
		// The mode goes into hp and the loop flag into alive; maxHp restarts at 0.
		scriptState = 2;
		((BattleUnit) units.elementAt(index)).active = true;
		((BattleUnit) units.elementAt(index)).hp = mode;
		((BattleUnit) units.elementAt(index)).alive = flag3;
		((BattleUnit) units.elementAt(index)).maxHp = 0;
	}

	/**
	 * Ends the unit's scripted action: active and alive false, maxHp 0.
	 */
	private static void clearUnitAction(int index) {
		((BattleUnit) units.elementAt(index)).active = false;
		((BattleUnit) units.elementAt(index)).alive = false;
		((BattleUnit) units.elementAt(index)).maxHp = 0;
	}

	/**
	 * Looks up the skill tied to a role's current level, such as skill 2 for role 0 at level 5,
	 * and learns it unless it is already listed. A level without an entry gives -1: the list check
	 * then returns early when a slot still holds -1, and otherwise the final test skips it, so
	 * nothing is learned.
	 */
	private void updateSkillLevel(int roleId, boolean notify) {
		int skillId = -1;
		if (roleId == 0) {
			if (BattleCanvas.heroBaseStat[roleId] == 1) {
				skillId = 0;
			} else if (BattleCanvas.heroBaseStat[roleId] == 5) {
				skillId = 2;
			} else if (BattleCanvas.heroBaseStat[roleId] == 10) {
				skillId = 1;
			} else if (BattleCanvas.heroBaseStat[roleId] == 16) {
				skillId = 3;
			}
		} else if (roleId == 1) {
			if (BattleCanvas.heroBaseStat[roleId] == 1) {
				skillId = 4;
			} else if (BattleCanvas.heroBaseStat[roleId] == 6) {
				skillId = 5;
			} else if (BattleCanvas.heroBaseStat[roleId] == 12) {
				skillId = 6;
			} else if (BattleCanvas.heroBaseStat[roleId] == 18) {
				skillId = 7;
			}
		} else if (roleId == 2) {
			if (BattleCanvas.heroBaseStat[roleId] == 1) {
				skillId = 8;
			} else if (BattleCanvas.heroBaseStat[roleId] == 7) {
				skillId = 9;
			} else if (BattleCanvas.heroBaseStat[roleId] == 15) {
				skillId = 10;
			}
		} else if (roleId == 3) {
			if (BattleCanvas.heroBaseStat[roleId] == 1) {
				skillId = 11;
			} else if (BattleCanvas.heroBaseStat[roleId] == 7) {
				skillId = 12;
			} else if (BattleCanvas.heroBaseStat[roleId] == 15) {
				skillId = 13;
			}
		} else if (roleId == 4) {
			if (BattleCanvas.heroBaseStat[roleId] == 1) {
				skillId = 14;
			} else if (BattleCanvas.heroBaseStat[roleId] == 10) {
				skillId = 15;
			} else if (BattleCanvas.heroBaseStat[roleId] == 18) {
				skillId = 16;
			}
		}
		for (int i = 0; i < BattleCanvas.heroSkills[roleId].length; i++) {
			if (BattleCanvas.heroSkills[roleId][i] == skillId) {
				return;
			}
		}

		if (skillId >= 0) {
			learnSkill((byte) roleId, (byte) skillId, notify);
		}
	}

	/**
	 * Tests whether the sprite can take one moveStepPx step in the direction held in dirY. The
	 * shifted draw rectangle must lie inside the map, nine points of the shifted hitbox (centre,
	 * corners and edge middles) must be on walkable tiles, and five of them must miss every other
	 * visible unit that is at index 0 or not a party member. For the leader it also records the
	 * tile tested and the unit hit, and may start that unit's script.
	 */
	public final boolean canMoveTo(BattleUnit sprite) {
		// For the leader, lastTileIndex ends as the blocking tile on a tile failure, -1 on a
		// map-edge failure, and the ninth tile when all pass.
		if (sprite.unitId == 0) {
			BattleCanvas.lastTileIndex = -1;
		}
		BattleCanvas.tileBlocked = false;
		int px = sprite.drawX + sprite.hitX;
		int py = sprite.drawY + sprite.hitY;
		int nextX = sprite.drawX;
		int nextY = sprite.drawY;
		switch (sprite.dirY) {
			case -2: {
				px += sprite.moveStepPx;
				nextX += sprite.moveStepPx;
				break;
			}

			case -1: {
				py += sprite.moveStepPx;
				nextY += sprite.moveStepPx;
				break;
			}

			case 1: {
				py -= sprite.moveStepPx;
				nextY -= sprite.moveStepPx;
				break;
			}

			case 2: {
				px -= sprite.moveStepPx;
				nextX -= sprite.moveStepPx;
				break;
			}
		}
		int rx = sprite.rangeX;
		int ry = sprite.rangeY;
		// Touching the far edge counts as outside: with pixelWidth 320, rangeX 32 and nextX 288
		// the sum 320 fails.
		if (nextX < 0 || nextY < 0 || nextX + rx >= GameCore.map.pixelWidth || nextY + ry >= GameCore.map.pixelHeight) {
			if (sprite.unitId == 0) {
				BattleCanvas.bossTypeId = -1;
			}
			return false;
		}
		int t1 = tileIndex(px + sprite.hitW / 2, py);
		if (sprite.unitId == 0) {
			BattleCanvas.lastTileIndex = t1;
		}
		if (!GameCore.map.isWalkable(t1)) {
			BattleCanvas.tileBlocked = true;
			return false;
		}

		int t2 = tileIndex(px + sprite.hitW / 2, py + sprite.hitH);
		if (sprite.unitId == 0) {
			BattleCanvas.lastTileIndex = t2;
		}
		if (!GameCore.map.isWalkable(t2)) {
			BattleCanvas.tileBlocked = true;
			return false;
		}

		int t3 = tileIndex(px, py + sprite.hitH / 2);
		if (sprite.unitId == 0) {
			BattleCanvas.lastTileIndex = t3;
		}
		if (!GameCore.map.isWalkable(t3)) {
			BattleCanvas.tileBlocked = true;
			return false;
		}

		int t4 = tileIndex(px + sprite.hitW, py + sprite.hitH / 2);
		if (sprite.unitId == 0) {
			BattleCanvas.lastTileIndex = t4;
		}
		if (!GameCore.map.isWalkable(t4)) {
			BattleCanvas.tileBlocked = true;
			return false;
		}

		int t5 = tileIndex(px, py);
		if (sprite.unitId == 0) {
			BattleCanvas.lastTileIndex = t5;
		}
		if (!GameCore.map.isWalkable(t5)) {
			BattleCanvas.tileBlocked = true;
			return false;
		}

		int t6 = tileIndex(px + sprite.hitW, py);
		if (sprite.unitId == 0) {
			BattleCanvas.lastTileIndex = t6;
		}
		if (!GameCore.map.isWalkable(t6)) {
			BattleCanvas.tileBlocked = true;
			return false;
		}

		int t7 = tileIndex(px + sprite.hitW, py + sprite.hitH);
		if (sprite.unitId == 0) {
			BattleCanvas.lastTileIndex = t7;
		}
		if (!GameCore.map.isWalkable(t7)) {
			BattleCanvas.tileBlocked = true;
			return false;
		}
		int t8 = tileIndex(px, py + sprite.hitH);
		if (sprite.unitId == 0) {
			BattleCanvas.lastTileIndex = t8;
		}
		if (!GameCore.map.isWalkable(t8)) {
			BattleCanvas.tileBlocked = true;
			return false;
		}
		int t9 = tileIndex(px + sprite.hitW / 2, py + sprite.hitH / 2);
		if (sprite.unitId == 0) {
			BattleCanvas.lastTileIndex = t9;
		}
		if (!GameCore.map.isWalkable(t9)) {
			BattleCanvas.tileBlocked = true;
			return false;
		}

		boolean flag2 = true;

		for (int i = 0; i < units.size(); i++) {
			BattleUnit sprite1;
			// The unit at index 0 is always tested and other party members never, so followers do
			// not block; the sprite itself is skipped.
			if ((!(sprite1 = (BattleUnit) units.elementAt(i)).flipped || (i <= 0)) && !sprite1.equals(sprite)) {
				// Units outside the 240 by 320 view are ignored.
				if (!overlapsView((BattleUnit) units.elementAt(i))) {
					continue;
				}
				if (sprite1.hitTest(px, py)) {
					flag2 = false;
				} else if (sprite1.hitTest(px + sprite.hitW, py)) {
					flag2 = false;
				} else if (sprite1.hitTest(px, py + sprite.hitH)) {
					flag2 = false;
				} else if (sprite1.hitTest(px + sprite.hitW, py + sprite.hitH)) {
					flag2 = false;
				} else if (sprite1.hitTest(px + sprite.hitW / 2, py + sprite.hitH / 2)) {
					flag2 = false;
				}
				if (!flag2) {
					// When the leader is blocked, the other unit's id goes into bossTypeId. With
					// no script running, no active message and a label on that unit, the unit
					// turns to the leader's facing, its label script loads when triggerCount is
					// above 0, and scriptState becomes 1. targetAmount takes the unit's dirY only
					// when its speed is 0 or less.
					if (sprite.equals(GameCore.leader)) {
						BattleCanvas.bossTypeId = sprite1.unitId;
						BattleCanvas.targetAmount = 0;
						if (getUnitById(BattleCanvas.bossTypeId) != null && scriptState == 0 && BattleCanvas.activeMessage == null && getUnitById(BattleCanvas.bossTypeId).label != null) {
							if (getUnitById(BattleCanvas.bossTypeId).speed <= 0) {
								BattleCanvas.targetAmount = getUnitById(BattleCanvas.bossTypeId).dirY;
							}
							getUnitById(BattleCanvas.bossTypeId).setFacing(GameCore.leader.dirY);
							if (GameCore.leader.triggerCount > 0) {
								loadScript(BattleCanvas.mapPack, getUnitById(BattleCanvas.bossTypeId).label);
							}
							scriptState = 1;
						}
					}
					BattleCanvas.blocked = true;
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Row-major tile number. Example: 16 by 16 tiles and 20 columns put (40, 35) at row 2, column
	 * 2, index 42.
	 */
	public static int tileIndex(int x, int y) {
		return (y / GameCore.map.tileHeight) * GameCore.map.columns + (x / GameCore.map.tileWidth);
	}

	/**
	 * Camera offsets are zero or negative, so their absolute values give the view's top-left; the
	 * unit counts when its rectangle overlaps the 240 by 320 view.
	 */
	public static boolean overlapsView(BattleUnit sprite) {
		return sprite.drawX + sprite.rangeX > Math.abs(GameCore.cameraX) && sprite.drawY + sprite.rangeY > Math.abs(GameCore.cameraY) && sprite.drawX < Math.abs(GameCore.cameraX) + 240 && sprite.drawY < Math.abs(GameCore.cameraY) + 320;
	}

	/**
	 * Matches imageName exactly and returns the first matching unit's id, or -1.
	 */
	private static int findUnitIdByName(String name) {
		for (int k = 0; k < units.size(); k++) {
			if (name.equals(((BattleUnit) units.elementAt(k)).imageName)) {
				return ((BattleUnit) units.elementAt(k)).unitId;
			}
		}
		return -1;
	}

	/**
	 * Returns null when no unit has the id or when the lookup throws.
	 */
	public final BattleUnit getUnitById(int id) {
		try {
			int index;
			if ((index = findUnitIndex(id)) < 0) {
				return null;
			}
			return (BattleUnit) units.elementAt(index);
		} catch (Exception e) {
			return null;
		}
	}

	private static int findUnitIndex(int id) {
		for (int i = 0; i < units.size(); i++) {
			if (((BattleUnit) units.elementAt(i)).unitId == id) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Matches role index, not unit id; type 0 searches actorList and any other value searches
	 * units.
	 */
	private static int findUnitIndexIn(int id, int type) {
		Vector list = units;
		if (type == 0) {
			list = BattleCanvas.actorList;
		}
		for (int i = 0; i < list.size(); i++) {
			if (id == ((BattleUnit) list.elementAt(i)).index) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Splits on a single && or || that is not at position 0 and joins the two comparisons. When
	 * both appear, the halves come from the || split and are joined with &&. Example:
	 * level]5&&money>100 is true for level 5 and money 150.
	 */
	private boolean evaluateCondition(String expr) {
		int andPos = expr.indexOf("&&");
		int orPos = expr.indexOf("||");
		String cond1 = "";
		String cond2 = "";
		if (andPos > 0) {
			cond1 = expr.substring(0, andPos).trim();
			cond2 = expr.substring(andPos + 2, expr.length()).trim();
		}
		if (orPos > 0) {
			cond1 = expr.substring(0, orPos).trim();
			cond2 = expr.substring(orPos + 2, expr.length()).trim();
		}
		if (andPos > 0) {
			return evaluateComparison(cond1) && evaluateComparison(cond2);
		}
		if (orPos > 0) {
			return evaluateComparison(cond1) || evaluateComparison(cond2);
		} else {
			return evaluateComparison(expr);
		}
	}

	/**
	 * Operators are tried in the order < = > ! ] [ and the first present wins; ] means at least
	 * and [ at most. Inequality is written a!3, since in a!=3 the = is found first and the left
	 * name becomes a!, which reads 0. The left side is always a variable, the right a variable or,
	 * when that reads 0, an integer. Nothing is trimmed, so spaces make names unknown. No operator
	 * gives false.
	 */
	private static boolean evaluateComparison(String str) {
		int compareOp = 0;
		int operatorPos = 0;
		String operators[] = {
			"<", "=", ">", "!", "]", "["
		};
		for (int i = 0; i < operators.length; i++) {
			operatorPos = str.indexOf(operators[i]);
			if (operatorPos < 0) {
				continue;
			}
			compareOp = i;
			break;
		}
		if (operatorPos < 0) {
			return false;
		}

		int valueA = getVariable(str.substring(0, operatorPos));

		int valueB = getVariable(str.substring(operatorPos + 1, str.length()));
		// A right-hand variable holding 0 falls back to parsing its name, which also gives 0.
		if (getVariable(str.substring(operatorPos + 1, str.length())) == 0) {
			valueB = parseIntSafe(str.substring(operatorPos + 1, str.length()));
		}
		switch (compareOp) {
			case 0: {
				return valueA < valueB;
			}
			case 1: {
				return valueA == valueB;
			}
			case 2: {
				return valueA > valueB;
			}
			case 3: {
				return valueA != valueB;
			}
			case 4: {
				return valueA >= valueB;
			}
			case 5: {
				return valueA <= valueB;
			}
		}
		return true;
	}

	/**
	 * Maps u, r, l and d to -1, 2, -2 and 1; any other text gives 0.
	 */
	private static int directionFromName(String name) {
		int direction = 0;
		if (name.equals("u")) {
			direction = -1;
		} else if (name.equals("r")) {
			direction = 2;
		} else if (name.equals("l")) {
			direction = -2;
		} else if (name.equals("d")) {
			direction = 1;
		}
		return direction;
	}

	/**
	 * Starts play on a fresh map: clears flags, sprites, units and caches, puts the leader back as
	 * the first entry of both lists, loads the map from mapPack into a 240 by 320 Assets and
	 * records mapName. Every role whose variable is 2 is then recreated as a party member on the
	 * leader's tile, facing down. Unit ids restart, so those members get ids from 1 in role order.
	 */
	private boolean startNewGame(String saveName, String mapName) {
		BattleCanvas.hasSave = false;
		BattleCanvas.cheatEnabled = false;
		BattleCanvas.godMode = false;
		scriptState = 2;
		GameCore.cameraY = 0;
		GameCore.cameraX = 0;
		for (int i = 0; i < BattleCanvas.spriteImages.length; i++) {
			BattleCanvas.spriteImages[i] = null;
		}

		BattleCanvas.canEscape = true;
		clearUnits();
		BattleCanvas.battleEnded = false;
		BattleCanvas.allyOrder = false;
		BattleCanvas.enemyOrder = false;
		BattleCanvas.dialogOpen = false;
		BattleCanvas.autoBattle = false;
		BattleCanvas.dialogDone = false;
		BattleCanvas.battleInProgress = false;
		GameCore.cameraY = GameCore.cameraX = BattleCanvas.rewardAccumulator = 0;
		BattleCanvas.fadeOffset = true;
		GameCore.debugEnabled = false;
		setVariable("money", BattleCanvas.money);
		System.gc();
		// saveName becomes the name of the script that holds this command.
		BattleCanvas.saveName = scriptName;
		BattleCanvas.nextUnitId = 0;
		GameCore.leader.reset();
		units.addElement(GameCore.leader);
		BattleCanvas.actorList.addElement(GameCore.leader);
		GameCore.map = null;
		GameCore.map = new Assets(BattleCanvas.mapPack, saveName, 240, 320, true);
		BattleCanvas.mapName = mapName;
		BattleCanvas.spriteCount = 0;
		scriptState = 1;
		if (getVariable("R0") == 2) {
			createUnit(0, 1, GameCore.leader.drawX / GameCore.map.tileWidth, GameCore.leader.drawY / GameCore.map.tileHeight, true, true, null, 0, 0, false);
		}
		if (getVariable("R1") == 2) {
			createUnit(1, 1, GameCore.leader.drawX / GameCore.map.tileWidth, GameCore.leader.drawY / GameCore.map.tileHeight, true, true, null, 0, 0, false);
		}
		if (getVariable("R2") == 2) {
			createUnit(2, 1, GameCore.leader.drawX / GameCore.map.tileWidth, GameCore.leader.drawY / GameCore.map.tileHeight, true, true, null, 0, 0, false);
		}
		if (getVariable("R3") == 2) {
			createUnit(3, 1, GameCore.leader.drawX / GameCore.map.tileWidth, GameCore.leader.drawY / GameCore.map.tileHeight, true, true, null, 0, 0, false);
		}
		if (getVariable("R4") == 2) {
			createUnit(4, 1, GameCore.leader.drawX / GameCore.map.tileWidth, GameCore.leader.drawY / GameCore.map.tileHeight, true, true, null, 0, 0, false);
		}
		return true;
	}

	/**
	 * Empties units and the party list, replaces units with a new Vector, and reallocates both
	 * caches at cacheSize with the count back to 0.
	 */
	public static void clearUnits() {
		units.removeAllElements();
		units = new Vector();
		BattleCanvas.actorList.removeAllElements();
		BattleCanvas.stringCache = null;
		BattleCanvas.imageCache = null;
		System.gc();

		BattleCanvas.stringCache = new String[BattleCanvas.cacheSize];
		BattleCanvas.imageCache = new Image[BattleCanvas.cacheSize];
		BattleCanvas.cacheCount = 0;
	}

	/**
	 * Returns field index, counted from 1, of the text after the opcode, trimmed as a whole but
	 * not field by field. A trailing comma makes the last field end like the others, so any index
	 * past it gives null. Example: opcode 12 followed by hero,d,3 gives d for index 2 and null for
	 * index 4. Blank text or any exception also gives null.
	 */
	private String extractArgument(String command, int index) {
		try {
			String str;
			if ((str = command.substring(1, command.length()).trim()).length() <= 0) {
				return null;
			}
			String str1 = str + ",";
			return splitField(str1, index, ",");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True only for the text true in any letter case; a missing argument gives false.
	 */
	private boolean readBoolArg(String command, int index) {
		try {
			if (extractArgument(command, index).toLowerCase().equals("true")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A field naming a variable gives that variable's value; otherwise the untrimmed field is
	 * parsed, so spaces around a number make it read 0. Missing fields give 0.
	 */
	private int readIntArg(String command, int index) {
		try {
			String s = extractArgument(command, index).trim();
			if (findVariableIndex(s) >= 0) {
				return getVariable(s);
			} else {
				return parseIntSafe(extractArgument(command, index));
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The name must be in the table; an unknown name gives index -1 and the write throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void setVariable(String name, int value) {
		variableValues[findVariableIndex(name)] = value;
	}

	/**
	 * Returns field index, counted from 1, between separators, or null for index 0 or below or
	 * when the field would start at or past the end. Example: a|b|c with index 2 finds separators
	 * at 1 and 3 and returns b. Without a trailing separator, an index past the last field
	 * restarts the search from the start; extractArgument appends one, so its overshoots give
	 * null.
	 */
	private static String splitField(String input, int index, String separator) {
		if (index <= 0) {
			return null;
		}
		int start = 0;
		int pos = 0;
		for (int i = 0; i < index; i++) {
			if (i == 0) {
				start = pos;
			} else {
				start = pos + separator.length();
			}
			if (start >= input.length()) {
				return null;
			}
			pos = input.indexOf(separator, start);
		}

		if (pos == -1) {
			return input.substring(start);
		} else {
			return input.substring(start, pos);
		}
	}

	/**
	 * Returns the number of commas plus one, so a string without commas gives 1.
	 */
	private static int countCommas(String input) {
		int count = 1;
		int pos = input.indexOf(",", 0);
		while (pos >= 0) {
			count++;
			pos = input.indexOf(",", pos + 1);
		}
		return count;
	}

	/**
	 * Any parse failure, null included, gives 0.
	 */
	private static int parseIntSafe(String value) {
		try {
			return Integer.valueOf(value).intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Lower-cases the name before comparing; -1 when no entry matches.
	 */
	private static int findVariableIndex(String name) {
		String lower = name.toLowerCase();
		for (int i = 0; i < variableCount; i++) {
			if (!variableNames[i].equals(lower)) {
				continue;
			}
			return i;
		}

		return -1;
	}

	/**
	 * Returns the value of the first entry equal to the lower-cased name, or 0 when there is none.
	 */
	public static int getVariable(String name) {
		String lower = name.toLowerCase();
		for (int i = 0; i < variableCount; i++) {
			if (!variableNames[i].equals(lower)) {
				continue;
			}
			return variableValues[i];
		}

		return 0;
	}

	static {
		// nullLabel becomes the text null for opcode 96, every table name becomes searchable, and
		// counters gets 100 entries.
		nullLabel = "null";
		variableCount = variableNames.length;
		counters = new int[100];
		sceneData = new BossConfig();
	}

}
