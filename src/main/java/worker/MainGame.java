/*
 * Starts the game. The constructor creates the canvas, attaches the restart, stage, help, about
 * and exit commands, and starts the canvas run loop on a new thread; startApp then shows the
 * canvas. commandAction routes every command. The help, about and stage forms are built on first
 * use and reused, and they share one OK command that returns to the canvas. pauseApp and
 * destroyApp only forward to the canvas hooks.
 */
package worker;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The main MIDlet class.
 */
public class MainGame extends MIDlet implements CommandListener {

  Display display;

  GameCanvas gameCanvas;

  private Command restartCommand;

  private Command stageCommand;

  private Command exitCommand;

  private Command helpCommand;

  private Command okCommand;

  private Command aboutCommand;

  private Form helpForm;

  private Form aboutForm;

  private Form stageForm;

  private TextField stageField;
  Thread gameThread;


  public MainGame() {

    // Lower priority numbers mark more important commands: exit gets 99 and the screen commands
    // get 0 to 3.
    exitCommand = new Command(UiStrings.labels[0][4], Command.EXIT, 99);

    restartCommand = new Command(UiStrings.labels[0][0], Command.SCREEN, 0);
    stageCommand = new Command(UiStrings.labels[0][1], Command.SCREEN, 1);
    helpCommand = new Command(UiStrings.labels[0][2], Command.SCREEN, 2);
    aboutCommand = new Command(UiStrings.labels[0][3], Command.SCREEN, 3);

    okCommand = new Command(UiStrings.labels[0][5], Command.SCREEN, 1);
    display = Display.getDisplay(this);
    gameCanvas = new GameCanvas(display);
    gameCanvas.addCommand(restartCommand);
    gameCanvas.addCommand(stageCommand);
    gameCanvas.addCommand(exitCommand);
    gameCanvas.addCommand(aboutCommand);
    gameCanvas.addCommand(helpCommand);
    gameCanvas.setCommandListener(this);
    // The loop starts before startApp shows the canvas, so the cover is already being drawn
    // off-screen.
    gameThread = new Thread(gameCanvas);
    gameThread.start();
  }

    public void commandAction(final Command cmd, Displayable d) {
  // okCommand is shared by all three forms. The stage form's OK is told apart by the displayable,
  // so that branch has to come before the general OK branch.
  if (cmd == restartCommand) {
      gameCanvas.restartLevel();
    } else if(cmd == stageCommand) {
      showStageSelect();
    } else if (cmd == okCommand && d == stageForm) {
      // The field shows a 1-based stage. Typing 3 stores level 2; state 4 then raises it to 3 and
      // loads map index 2. An empty field makes parseInt throw, and the form stays.
      try {
        gameCanvas.setLevel(Integer.parseInt(stageField.getString()) - 1);
        display.setCurrent(gameCanvas);
      } catch (NumberFormatException e) {
      }
    } else if (cmd == okCommand) {
      display.setCurrent(gameCanvas);
    } else if(cmd == helpCommand) {
      gameCanvas.onPause();
      showHelp();
    } else if(cmd == aboutCommand) {
      gameCanvas.onPause();
      showAbout();
    } else if (cmd == exitCommand) {
      try {
        // A MIDletStateChangeException from destroyApp is swallowed, and it also skips
        // notifyDestroyed.
        destroyApp(false);
        notifyDestroyed();
      } catch (MIDletStateChangeException e) {
      }
    }
    }

	public void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
	gameCanvas.onDestroy();
	}

	public void pauseApp() {
	gameCanvas.onPause();
	}

  void showStageSelect() {
    // Built once; later calls only refresh the field with the current level. The numeric field
    // holds at most 3 characters.
    if (null == stageForm) {
      stageForm = new Form(UiStrings.labels[0][6]);
      stageField = new TextField(UiStrings.labels[0][7], Integer.toString(gameCanvas.getLevel()), 3, TextField.NUMERIC);
      stageForm.append("");
      stageForm.append(stageField);
    }
    stageField.setString(Integer.toString(gameCanvas.getLevel()));
    // Adding a command that is already on a screen has no effect, so repeating this on each visit
    // adds no duplicates.
    stageForm.addCommand(okCommand);

    stageForm.setCommandListener(this);
    display.setCurrent(stageForm);
  }
  
  void showHelp() {
    if (null == helpForm) {
      helpForm = new Form(UiStrings.labels[0][8]);
      helpForm.append(UiStrings.labels[0][9]);
      helpForm.append(UiStrings.labels[0][10]);
    }
    helpForm.addCommand(okCommand);
    helpForm.setCommandListener(this);
    display.setCurrent(helpForm);
  }
  
  void showAbout() {
    if (null == aboutForm) {
      aboutForm = new Form(UiStrings.labels[0][11]);
      aboutForm.append(UiStrings.labels[0][12]);
      aboutForm.append(UiStrings.labels[0][13]);
      aboutForm.append(UiStrings.labels[0][14]);
    }
    aboutForm.addCommand(okCommand);
    aboutForm.setCommandListener(this);
    display.setCurrent(aboutForm);
  }
  
    public void startApp() throws MIDletStateChangeException {
    gameCanvas.show();
    }




}
