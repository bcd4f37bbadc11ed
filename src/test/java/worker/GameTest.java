/*
 * Plays the whole game inside a headless MicroEmulator, with one MIDlet started once for every
 * test. Each test drives the shared canvas by pressing keys through getKeyCode and firing soft-key
 * commands by their labels, and reads the private board and counters by reflection. Because the
 * game loop and the display work on their own threads, tests wait with await rather than checking
 * right after an input. Tests run in name order, so game state carries from one test to the next,
 * and a test that needs a known board reloads it with load first.
 */
package worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * Plays the game as MicroEmulator's phone runs it, with no window: one MIDlet for all tests, keys
 * sent to the canvas, menu commands fired as the soft keys fire them. Exit ends the MIDlet, so it
 * comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

  /**
   * Set only in startPhone and shared by all tests, so a test that leaves the game on another
   * screen affects the tests after it.
   */
  static MainGame game;

  static GameCanvas canvas;

  @BeforeClass
  public static void startPhone() {
    Headless.main(new String[] {"--usesystemclassloader", "worker.MainGame"});
    // The bridge's current MIDlet is taken to be the game just launched; the cast fails if any
    // other MIDlet is current.
    game = (MainGame) MIDletBridge.getCurrentMIDlet();
    canvas = game.gameCanvas;
  }

  @Test
  public void test01StartShowsTheCoverThenStageOne() throws Exception {
    // State 10 is the cover the game opens on; the key presses that follow must not crash the game
    // before its first frame is drawn.
    assertEquals(10, canvas.state);
    press(Canvas.UP); // on the cover, before the first frame is drawn
    press(Canvas.DOWN);
    final int cover = colour("conver1");
    // The centre pixel must show the cover image's colour while the corner stays white, so the
    // cover sits centred on a white screen.
    await(() -> screenPixel(canvas.centerX, canvas.centerY) == cover && screenPixel(0, 0) == 0xffffff);
    waitBoard(1, FirstLevels.maps[0]);
    // The labels are compared as sets, so the order in which the emulator lists the soft-key
    // commands does not matter.
    assertEquals(new HashSet<>(Arrays.asList("ReStart", "Stage", "Help", "About", "Exit")),
        new HashSet<>(commandLabels()));
  }

  @Test
  public void test02WalkStopsAtWallsAndFacesTheWayTried() throws Exception {
    load(1, FirstLevels.maps[0]);
    // {key, then the keeper's row, column, cell code and frame}: walls stop it, a target is
    // walked over and stays a target.
    int[][] steps = {{Canvas.UP, 6, 8, 6, 2}, {Canvas.UP, 6, 8, 6, 2}, {Canvas.LEFT, 6, 7, 6, 4},
        {Canvas.LEFT, 6, 7, 6, 4}, {Canvas.RIGHT, 6, 8, 6, 6}, {Canvas.RIGHT, 6, 9, 6, 6},
        {Canvas.RIGHT, 6, 10, 6, 6}, {Canvas.DOWN, 7, 10, 7, 0}, {Canvas.DOWN, 8, 10, 6, 0}};
    for (int[] step : steps) {
      press(step[0]);
      assertArrayEquals(new int[] {step[1], step[2]}, keeper());
      assertEquals(step[3], grid()[step[1]][step[2]]);
      assertEquals(step[4], field("direction"));
    }
    // After the keeper steps down off (7,10), that cell shows code 3 again.
    assertEquals(3, grid()[7][10]);
  }

  @Test
  public void test03PushMovesOneBoxIntoFreeCellsOnly() throws Exception {
    load(1, FirstLevels.maps[0]);
    press(Canvas.DOWN);
    press(Canvas.RIGHT);
    press(Canvas.UP);
    // Down, right and up bring the keeper below the box in column 9, so the push moves the box
    // from row 7 to row 6 and the keeper into the box's old cell.
    assertEquals(4, grid()[6][9]);
    assertArrayEquals(new int[] {7, 9}, keeper());
    press(Canvas.UP); // the box is against the wall
    assertEquals(4, grid()[6][9]);
    assertArrayEquals(new int[] {7, 9}, keeper());

    load(1, FirstLevels.maps[0]);
    canvas.setCell(7, 9, 5); // the box on a target: no box is left off target
    press(Canvas.RIGHT);
    assertEquals(5, grid()[7][10]);
    // The keeper now stands on the target the box left, so that cell reads 7.
    assertEquals(7, grid()[7][9]);
    assertEquals(0, canvas.state); // target to target is no solve
    final int frame = canvas.frameCounter;
    final int boxOnTarget = colour("box1");
    // Waiting a few frames lets the redraw after the push happen before the screen is searched for
    // the box-on-target colour.
    await(() -> canvas.frameCounter > frame + 2 && onScreen(boxOnTarget));

    load(6, FirstLevels.maps[5]);
    press(Canvas.UP);
    press(Canvas.LEFT); // two boxes in a row
    // The keeper stays put and neither box moves, because a push moves one box only.
    assertArrayEquals(new int[] {7, 9}, keeper());
    assertEquals(4, grid()[7][8]);
    assertEquals(4, grid()[7][7]);
  }

  @Test
  public void test04SolveShowsLevelUpThenLoadsTheNextStage() throws Exception {
    load(1, FirstLevels.maps[0]);
    // Stage 2's shared map is changed in place, so the pixel check below can prove the board is
    // drawn from this map; the finally block restores it because waitBoard and later tests compare
    // against the same array.
    FirstLevels.maps[1][0][0] = 0; // an empty cell where stage 1 has a wall
    try {
      press(Canvas.RIGHT);
      // State 8 is read at once after the solving push, before the game thread goes on to load
      // stage 2.
      assertEquals(8, canvas.state);
      waitBoard(2, FirstLevels.maps[1]);
      final int wall = colour("wall");
      await(() -> {
        int[] rgb = new int[1];
        canvas.backBuffer.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        return (rgb[0] & 0xffffff) != wall;
      });
    } finally {
      FirstLevels.maps[1][0][0] = 1;
    }
  }

  @Test
  public void test05ViewFollowsTheKeeperToTheRightEdge() throws Exception {
    load(22, LaterLevels.maps[12]);
    // One step right brings the keeper to column 17, and the facing-right image (frame 6 in
    // test02) must still appear on screen.
    press(Canvas.RIGHT);
    assertArrayEquals(new int[] {8, 17}, keeper());
    final int frame = canvas.frameCounter;
    final int keeperColour = colour("man6");
    await(() -> canvas.frameCounter > frame + 2 && onScreen(keeperColour));
  }

  @Test
  public void test06ReStartReloadsTheStageEvenDuringItsBanner() throws Exception {
    load(1, FirstLevels.maps[0]);
    press(Canvas.UP);
    // Twenty restarts in a row, the first during stage 1's banner, must each return to the
    // unplayed stage 1 board with the keeper placed.
    for (int i = 0; i < 20; i++) {
      command("ReStart");
      await(() -> canvas.state == 0 && canvas.getLevel() == 1 && field("playerRow") > 0
          && Arrays.deepEquals(grid(), FirstLevels.maps[0]));
    }
    waitBoard(1, FirstLevels.maps[0]);
    // The up press had set frame 2, so this shows that restarting also resets the keeper's facing.
    assertEquals(0, field("direction"));
  }

  @Test
  public void test07StageFormLoadsTheTypedStage() throws Exception {
    command("Stage");
    Form form = awaitForm("Chose :");
    TextField stage = (TextField) form.get(1);
    // The form's text field starts out holding the current stage number.
    assertEquals(Integer.toString(canvas.getLevel()), stage.getString());
    stage.setString("3");
    command("OK");
    waitBoard(3, FirstLevels.maps[2]);
    chooseStage("10");
    waitBoard(10, LaterLevels.maps[0]);
    chooseStage("99"); // past the last map, and past the last level-up text
    waitBoard(99, LaterLevels.maps[14]);
    press(Canvas.RIGHT);
    // A step right changes the board, so stage 99 can be played and not just drawn.
    assertFalse(Arrays.deepEquals(grid(), LaterLevels.maps[14]));

    // With empty text, chooseStage sends no OK; the OK sent here must leave the same form showing.
    chooseStage("");
    command("OK");
    assertSame(form, current());
    stage.setString("0"); // below the first map
    command("OK");
    // Stage 0 shows the first map while the level still reads 0.
    waitBoard(0, FirstLevels.maps[0]);
    chooseStage("1");
    waitBoard(1, FirstLevels.maps[0]);
  }

  @Test
  public void test08HelpShowsTheHelpTexts() throws Exception {
    showsForm("Help", 9, 2);
  }

  @Test
  public void test09AboutShowsTheAboutTexts() throws Exception {
    showsForm("About", 12, 3);
  }

  @Test
  public void test10PauseAndResumeKeepTheGame() throws Exception {
    load(2, FirstLevels.maps[1]);
    press(Canvas.LEFT);
    int[][] board = grid();
    int[][] played = new int[board.length][];
    for (int i = 0; i < board.length; i++) {
      played[i] = board[i].clone();
    }
    command("Help");
    awaitForm("Help");
    // The game is paused and started again as the phone would do it, while the Help form is
    // showing.
    MIDletBridge.getMIDletAccess(game).pauseApp();
    MIDletBridge.getMIDletAccess(game).startApp();
    await(() -> current() == canvas);
    assertEquals(2, canvas.getLevel());
    assertTrue(Arrays.deepEquals(played, grid()));
    final int frame = canvas.frameCounter;
    // A frame counter that moves again shows that the game loop resumed after startApp.
    await(() -> canvas.frameCounter > frame);
  }

  @Test
  public void test11ExitEndsTheGame() throws Exception {
    command("Exit");
    await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  /** Waits for something the game loop or the display does on its own thread. */
  static void await(Condition condition) throws Exception {
    // The wait is ten seconds in all, polling every 5 ms; fail throws, which ends the loop on a
    // timeout.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out");
      }
      Thread.sleep(5);
    }
  }

  /** Waits for the stage loaded, drawn and past its 40-frame banner. */
  static void waitBoard(int stage, int[][] map) throws Exception {
    // A frame count above 40 marks the end of the banner, and a playerRow above 0 shows that the
    // keeper has been placed after loading.
    await(() -> canvas.state == 0 && canvas.getLevel() == stage && canvas.frameCounter > 40
        && field("playerRow") > 0 && Arrays.deepEquals(grid(), map));
  }

  /** The Stage form's OK path: the level one lower, which state 4 raises and loads. */
  static void load(int stage, int[][] map) throws Exception {
    canvas.setLevel(stage - 1);
    waitBoard(stage, map);
  }

  static void chooseStage(String typed) throws Exception {
    command("Stage");
    ((TextField) awaitForm("Chose :").get(1)).setString(typed);
    // With empty text the OK is left to the caller, so test07 can check that the form stays.
    if (typed.length() > 0) {
      command("OK");
    }
  }

  static void showsForm(String label, int firstText, int texts) throws Exception {
    command(label);
    // The form's title is the label just before its first text; for Help that is labels[0][8],
    // with the texts at labels[0][9] and labels[0][10].
    Form form = awaitForm(UiStrings.labels[0][firstText - 1]);
    assertEquals(texts, form.size());
    for (int i = 0; i < texts; i++) {
      assertEquals(UiStrings.labels[0][firstText + i], ((StringItem) form.get(i)).getText());
    }
    command("OK");
    await(() -> current() == canvas);
  }

  static Form awaitForm(String title) throws Exception {
    await(() -> current() instanceof Form && title.equals(current().getTitle()));
    return (Form) current();
  }

  static void press(int action) {
    // Keys go through getKeyCode, so the tests do not depend on the emulated device's raw key
    // codes.
    canvas.keyPressed(canvas.getKeyCode(action));
  }

  static DisplayAccess displayAccess() {
    return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
  }

  static Displayable current() {
    return displayAccess().getCurrent();
  }

  static Vector<String> commandLabels() {
    Vector<String> labels = new Vector<>();
    for (Object ui : displayAccess().getCurrentUI().getCommandsUI()) {
      labels.add(((CommandUI) ui).getCommand().getLabel());
    }
    return labels;
  }

  static void command(String label) {
    for (Object ui : displayAccess().getCurrentUI().getCommandsUI()) {
      Command command = ((CommandUI) ui).getCommand();
      if (command.getLabel().equals(label)) {
        // The command is fired against the current displayable, as a soft-key press would fire it.
        displayAccess().commandAction(command, current());
        return;
      }
    }
    // This also fails when the command exists but is not on the current screen.
    fail("no command " + label);
  }

  static int[][] grid() throws Exception {
    // Each call returns the live private array, not a copy, so a caller that needs a snapshot must
    // clone the rows itself, as test10 does.
    java.lang.reflect.Field grid = GameCanvas.class.getDeclaredField("grid");
    grid.setAccessible(true);
    return (int[][]) grid.get(canvas);
  }

  static int field(String name) throws Exception {
    java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.getInt(canvas);
  }

  /** Row and column of the keeper, on floor (6) or on a target (7). */
  static int[] keeper() throws Exception {
    int[][] grid = grid();
    for (int i = 0; i < grid.length; i++) {
      for (int j = 0; j < grid[i].length; j++) {
        // The first matching cell in row order is returned; with no keeper cell the result is
        // null, and assertArrayEquals then fails.
        if (grid[i][j] == 6 || grid[i][j] == 7) {
          return new int[] {i, j};
        }
      }
    }
    return null;
  }

  /** The flat colour of a placeholder image. */
  static int colour(String image) throws Exception {
    int[] rgb = new int[1];
    // Only pixel (0,0) of the image is read, and alpha is masked off so the value compares with
    // screen pixels read the same way.
    Image.createImage("/images/" + image + ".png").getRGB(rgb, 0, 1, 0, 0, 1, 1);
    return rgb[0] & 0xffffff;
  }

  static int screenPixel(int x, int y) {
    int[] rgb = new int[1];
    canvas.screenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  static boolean onScreen(int colour) {
    // The whole screen image is scanned, stopping at the first pixel that matches.
    int[] rgb = new int[canvas.width * canvas.height];
    canvas.screenImage.getRGB(rgb, 0, canvas.width, 0, 0, canvas.width, canvas.height);
    for (int pixel : rgb) {
      if ((pixel & 0xffffff) == colour) {
        return true;
      }
    }
    return false;
  }
}
