/*
 * Runs a box-pushing puzzle on a 19 by 16 grid of integer cell codes, drawn as 10-pixel tiles.
 * keyPressed turns each move into grid rewrites and updates the keeper position. The run loop runs
 * on its own thread and draws the current state into an off-screen image, which paint only copies
 * to the screen. A state field drives the loop through the cover (10), play (0), level cleared (8)
 * and load next level (4). keyPressed and the state switch in run both lock this canvas, so a move
 * cannot change the grid while a frame is being drawn.
 */
package worker;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main game canvas.
 */
public class GameCanvas extends Canvas implements Runnable {

  // 游戏逻辑

  // 屏幕宽高
  int width = getWidth();
  int height = getHeight();
  /**
   * centerX is set in the constructor and centerY here; both anchor the scroll offset, the cover
   * and the centered banners.
   */
  int centerX;
  int centerY = height / 2;

  // 人物图片
  private Image[] manFrames = new Image[8];

  // 砖
  private Image[] brickTiles = new Image[2];

  // 箱子
  private Image[] boxTiles = new Image[2];
  private Image wallTile;

  Display display;

  /**
   * Keeper column and row in grid. Each move updates them, loadLevel sets them from the cell
   * holding code 6, and the play-state draw also refreshes them.
   */
  private int playerCol = 0;
  private int playerRow = 0;
  private int level = 1;


  /**
   * Cell codes, as the drawing switch in run shows: 0 empty (not drawn), 1 wall, 2 floor, 3
   * target, 4 box, 5 box on target, 6 keeper, 7 keeper on target. ROWS and COLS are compile-time
   * constants, so using them above their declaration is legal.
   */
  private int[][] grid = new int[ROWS][COLS];
  /**
   * Index into manFrames. Keys set 0 for down, 2 for up, 4 for left and 6 for right, and keep the
   * current value when it is already that even value or the odd one after it.
   */
  private int direction = 0;
  // 状态
  int state;

  // 行列
  static final int COLS = 19;
  static final int ROWS = 16;
  static final int MAX_ROWS = 16;

  // 游戏提示文字
  static final String[] MESSAGES = { "好样的!过了第一关",
      "不错不错!",
      "加油!继续努力!",
      "嗨,你真不赖!",
    "我就说嘛,初级很easy吧",
    "开始有点难度了哦,不过我相信你一定行!",
    "又过了?!,我突然发觉你长得很帅!",
    "又过了?!你酷闭了!",
    "你是不是掌握了诀窍???",
    "无语……看来中级难不倒你",
    "你测过智商没有,多少,mail给我,呵呵",
    "如果我信基督,我一定管你叫耶酥",
    "你不要用你聪明的头脑去骗mm哦!",
    "mm骗一个就是了,不要骗太多个了,拜托了,老大",
    "打穿了!我...我早知道编一个无解的关卡在里面让你打,衷心感谢您的使用!"
  };


  // 图片
  private Image placeholderImage;
  /**
   * All game drawing goes into screenImage; paint only copies it to the screen.
   */
  Image screenImage; // 屏幕画面
  Image backBuffer; // 关卡画面
  Image coverImage; // 封面
  Image spareImage;
  
  // 画笔
  Graphics screenGraphics; // 屏幕画板
  Graphics backGraphics; // level画板

  // 时间
  int frameCounter;
  long frameTime;
  long nextFrameTime;
  long startTime;

  /**
   * Loads every image, builds the off-screen images, starts on the cover (state 10) and loads map
   * index 0 for level 1. An exception from any image load is swallowed and skips the rest of the
   * try block, including storing the display reference.
   */
  public GameCanvas(final Display display) {
    centerX = width / 2;
    try {
      for (int i = 0; i < 8; ++i) {
        manFrames[i] = Image.createImage("/images/man" + i + ".png");
      }

      brickTiles[0] = Image.createImage("/images/brick0.png");
      brickTiles[1] = Image.createImage("/images/brick1.png");

      boxTiles[0] = Image.createImage("/images/box0.png");
      boxTiles[1] = Image.createImage("/images/box1.png");

      wallTile = Image.createImage("/images/wall.png");


      // 封面
      coverImage = Image.createImage("/images/conver1.png");
      // 初始化屏幕画面
      screenImage = Image.createImage(width, height);

      // 画笔
      screenGraphics = screenImage.getGraphics();  

      // 字体
      screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,
          Font.STYLE_PLAIN, Font.SIZE_SMALL));
      // 190 by 160 is COLS*10 by ROWS*10, the whole map at 10 pixels per tile; run scrolls it to
      // keep the keeper near the center.
      backBuffer = Image.createImage(190, 160);
      backGraphics = backBuffer.getGraphics();
      this.display = display;

    } catch (Exception e) {
    }

    // 设置初始状态
    state = 10;

   // 创建整个level
    loadLevel(getLevel() - 1);

 // 计时器
    startTime = System.currentTimeMillis();
  }

  // 入力按键
  public synchronized void keyPressed(final int keyCode) {
    // Each arrow action first turns the keeper. It then either steps into a floor or target cell,
    // or pushes a box when the cell beyond is floor or target; anything else, such as a wall,
    // leaves the grid unchanged. Cells one and two away are read without range checks, so each map
    // is expected to enclose the keeper in walls.
    boolean placedOnTarget = false;
    // getGameAction maps the device key code to UP, DOWN, LEFT or RIGHT; other keys match no
    // branch.
    final int gameAction = this.getGameAction(keyCode);
    // 上
    if (gameAction == Canvas.UP) {
      // The keeper is turned only if not already facing up, that is, frame 2 or 3.
      if (direction != 2 && direction != 3) {
        setDirection(2);
      }
      // Plain step. The current cell is vacated first, restoring a target (3) if the keeper stood
      // on one (7) and floor (2) otherwise; then the next cell becomes 7 or 6.
      if (grid[playerRow - 1][playerCol] == 2 || grid[playerRow - 1][playerCol] == 3) {
        if (grid[playerRow][playerCol] == 7) {
          setCell(playerRow, playerCol, 3);
        } else {
          setCell(playerRow, playerCol, 2);
        }
        if (grid[playerRow - 1][playerCol] == 3) {
          setCell(playerRow - 1, playerCol, 7);
        } else {
          setCell(playerRow - 1, playerCol, 6);
        }
        --playerRow;
      } else if((grid[playerRow - 1][playerCol] == 4 || grid[playerRow - 1][playerCol] == 5) 
          && (grid[playerRow - 2][playerCol] == 2|| grid[playerRow - 2][playerCol] == 3)) {

        // Push, reached only when the next cell holds a box (4 or 5) and the cell beyond is free
        // (2 or 3). The vacated cell is restored the same way as in a step.
        if (grid[playerRow][playerCol] == 7) {
          setCell(playerRow, playerCol, 3);
        } else {
          setCell(playerRow, playerCol, 2);
        }
        // The box lands first. Landing on a target turns 3 into 5 and arms the solved check.
        if (grid[playerRow - 2][playerCol] == 3) {
          setCell(playerRow - 2, playerCol, 5);
          placedOnTarget = true;
        } else {
          setCell(playerRow - 2, playerCol, 4);
        }
        // The keeper takes the box's old cell. If that box had been on a target (5), the flag is
        // cleared again, so moving a box from one target to another does not run the check.
        if (grid[playerRow - 1][playerCol] == 5) {
          setCell(playerRow - 1, playerCol, 7);
          placedOnTarget = false;
        } else {
          setCell(playerRow - 1, playerCol, 6);
        }
        --playerRow;
      }
    } else if (gameAction == Canvas.DOWN) { // 下
      // Mirror of the up case using row + 1 and row + 2; facing down is frame 0 or 1.
      if (direction != 0 && direction != 1) {
        setDirection(0);
      }
      if (grid[playerRow + 1][playerCol] == 2 || grid[playerRow + 1][playerCol] == 3) {
        if (grid[playerRow][playerCol] == 7) {
          setCell(playerRow, playerCol, 3);
        } else {
          setCell(playerRow, playerCol, 2);
        } 
        if (grid[playerRow + 1][playerCol] == 3) {
          setCell(playerRow + 1, playerCol, 7);
        } else {
          setCell(playerRow + 1, playerCol, 6);
        }
        ++playerRow;
      } else if((grid[playerRow + 1][playerCol] == 4 || grid[playerRow + 1][playerCol] == 5)
          && (grid[playerRow + 2][playerCol] == 2 || grid[playerRow + 2][playerCol] == 3)) {
        if (grid[playerRow][playerCol] == 7) {
          setCell(playerRow, playerCol, 3);
        } else {
          setCell(playerRow, playerCol, 2);
        }
        if (grid[playerRow + 2][playerCol] == 3) {
          setCell(playerRow + 2, playerCol, 5);
          placedOnTarget = true;
        } else {
          setCell(playerRow + 2, playerCol, 4);
        }
        if (grid[playerRow + 1][playerCol] == 5) {
          setCell(playerRow + 1, playerCol, 7);
          placedOnTarget = false;
        } else {
          setCell(playerRow + 1, playerCol, 6);
        }
        ++playerRow;
      }
    } else if (gameAction == Canvas.LEFT) { // 左
      // Mirror of the up case on columns, using col - 1 and col - 2; facing left is frame 4 or 5.
      if (direction != 4 && direction != 5) {
        setDirection(4);
      }
      if (grid[playerRow][playerCol - 1] == 2 || grid[playerRow][playerCol - 1] == 3) {
        if (grid[playerRow][playerCol] == 7) {
          setCell(playerRow, playerCol, 3);
        } else {
          setCell(playerRow, playerCol, 2);
        }
        if (grid[playerRow][playerCol - 1] == 3) {
          setCell(playerRow, playerCol - 1, 7);
        } else {
          setCell(playerRow, playerCol - 1, 6);
        }
        --playerCol;
      } else if((grid[playerRow][playerCol - 1] == 4 || grid[playerRow][playerCol - 1] == 5)
          && (grid[playerRow][playerCol - 2] == 2 || grid[playerRow][playerCol - 2] == 3)) {
        if (grid[playerRow][playerCol] == 7) {
          setCell(playerRow, playerCol, 3);
        } else {
          setCell(playerRow, playerCol, 2);
        }
        if (grid[playerRow][playerCol - 2] == 3) {
          setCell(playerRow, playerCol - 2, 5);
          placedOnTarget = true;
        } else {
          setCell(playerRow, playerCol - 2, 4);
        }
        if (grid[playerRow][playerCol - 1] == 5) {
          setCell(playerRow, playerCol - 1, 7);
          placedOnTarget = false;
        } else {
          setCell(playerRow, playerCol - 1, 6);
        }
        --playerCol;
      }
    } else if (gameAction == Canvas.RIGHT) { // 右
      // Same again using col + 1 and col + 2; facing right is frame 6 or 7.
      if (direction != 6 && direction != 7) {
        setDirection(6);
      }
      if (grid[playerRow][playerCol + 1] == 2 || grid[playerRow][playerCol + 1] == 3) {
        if (grid[playerRow][playerCol] == 7) {
          setCell(playerRow, playerCol, 3);
        } else {
          setCell(playerRow, playerCol, 2);
        }
        if (grid[playerRow][playerCol + 1] == 3) {
          setCell(playerRow, playerCol + 1, 7);
        } else {
          setCell(playerRow, playerCol + 1, 6);
        }
        ++playerCol;
      } else if((grid[playerRow][playerCol + 1] == 4 || grid[playerRow][playerCol + 1] == 5) 
          && (grid[playerRow][playerCol + 2] == 2 || grid[playerRow][playerCol + 2] == 3)) {
        if (grid[playerRow][playerCol] == 7) {
          setCell(playerRow, playerCol, 3);
        } else {
          setCell(playerRow, playerCol, 2);
        }
        if (grid[playerRow][playerCol + 2] == 3) {
          setCell(playerRow, playerCol + 2, 5);
          placedOnTarget = true;
        } else {
          setCell(playerRow, playerCol + 2, 4);
        }
        if (grid[playerRow][playerCol + 1] == 5) {
          setCell(playerRow, playerCol + 1, 7);
          placedOnTarget = false;
        } else {
          setCell(playerRow, playerCol + 1, 6);
        }
        ++playerCol;
      }
    }

    // 检验clear
    if (placedOnTarget && isSolved()) {
      // The check runs only after a box newly lands on a target. For example, with one box left
      // off target, pushing it onto a 3 turns the last 4 into 5, isSolved finds no 4, and the
      // level ends. Resetting frameCounter starts the 40-frame cleared message.
      state = 8; // 通过状态
      frameCounter = 0; // 初始化计时器
    }
  }


  /**
   * Check if level is solved.
   *
   * @return true if solved, false if not
   */
  boolean isSolved() {
    // Solved means no plain box (code 4) remains anywhere; boxes on targets are 5 and do not
    // count. A map with no 4 at all counts as solved.
    for (int i = 0; i < ROWS; i++) {
      for (int j = 0; j < COLS; j++) {
        if (grid[i][j] == 4) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Stores one less than the current level because state 4 adds one before loading. For example,
   * level 5 becomes 4, then the next frame raises it back to 5 and reloads map index 4, discarding
   * all moves.
   */
  public void restartLevel() {
    // 设置level
    setLevel(getLevel() - 1);

    // 刷新
    state = 4;
  }

  boolean isBusy() {
    return false;
  }

  /**
   * Makes this canvas current and asks for a first paint; the run loop keeps repainting after
   * that.
   */
  void show() {
    display.setCurrent(this);
    repaint();
  }

	void onDestroy() {
	}

	void onPause() {
	}

	public void paint(final Graphics g) {
    
    // 通过图像作成画面
    g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);

  }

  /**
   * Loops forever on the thread MainGame starts. Each pass sleeps, advances frameCounter, does the
   * current state's work while holding the canvas lock, then repaints.
   */
  public void run() {

    // 与屏幕相连,更新画面的间隔(这里是15ms)
    while (true) {

      //更新时间
      frameTime = System.currentTimeMillis();
      Thread.yield();
      // nextFrameTime holds the clock reading taken after the previous sleep, so it is normally at
      // or before frameTime, and the pause comes out at 15 ms after each frame's work. For
      // example, nextFrameTime 1000 and frameTime 1005 give nextFrameTime 1020 and a 15 ms sleep.
      if (nextFrameTime < frameTime + 15) {
        nextFrameTime = frameTime + 15;
      }
      System.gc();
      try {
        Thread.sleep(nextFrameTime - frameTime);
      } catch (Exception e) {
      }

      // 更新其现在时间
      nextFrameTime = System.currentTimeMillis();
      frameCounter++;

      // 根据状态将运行的操作分割
      synchronized (this) {
      switch (state) {
      // 正常状态
      case 0:
        // 背景的着色
        screenGraphics.setColor(0x00ff00);
        screenGraphics.fillRect(0, 0, width, height);

        // 依据grid顺序描画，每个图案由10*10像素组成
        for (int i = 0; i < ROWS; i++){
          for (int j = 0; j < COLS; j++) {
            switch (grid[i][j]) {
            // 无（0）状态不做任何处理
            // 墙壁
            case 1:
              backGraphics.drawImage(wallTile, j * 10, i * 10, Graphics.TOP
                  | Graphics.LEFT);
              break;
            // 砖
            case 2:
              backGraphics.drawImage(brickTiles[0], j*10, i*10,  Graphics.TOP
                  | Graphics.LEFT);
              break;
            // 目标位置
            case 3:
              backGraphics.drawImage(brickTiles[1], j * 10, i * 10, Graphics.TOP
                  | Graphics.LEFT);
              break;

            // 箱子
            case 4:
              backGraphics.drawImage(boxTiles[0], j*10, i*10,  Graphics.TOP
                  | Graphics.LEFT);
              break;

            // 放在目标上的箱子
            case 5:
              backGraphics.drawImage(boxTiles[1], j*10, i*10,  Graphics.TOP
                  | Graphics.LEFT);
              break;
            // 人
            case 6:
              // The keeper position is refreshed from the drawn cell: the row every time, the
              // column only when both values are zero, as after resetPlayer.
              if (playerCol == 0 && playerRow == 0) {
                playerCol = j;
              }
              playerRow = i;
              // manFrames has 8 entries and is indexed by direction, so direction has to stay
              // within 0 to 7.
              backGraphics.drawImage(manFrames[direction], j * 10, i * 10, Graphics.TOP
                  | Graphics.LEFT);
              break;

            // 站在目标上的人
            case 7:
              backGraphics.drawImage(manFrames[direction], j*10, i*10, Graphics.TOP
                  | Graphics.LEFT);
            }
          }
        }

        // The offset puts the keeper's tile at the screen center. It is clamped so it is not
        // positive, then, if the rest of the map fits, shifted so the map's far edge meets the
        // screen edge. For example, on a 176-wide screen (centerX 88), column 3 gives 58, clamped
        // to 0; column 15 gives -62, whose remaining 128 pixels fit, so it becomes -(190-176) =
        // -14.
        int bx = centerX - playerCol * 10;
        int by = centerY - playerRow * 10;
        if (bx > 0) {
          bx = 0;
        }
        if (by > 0) {
          by = 0;
        }
        if (190 - Math.abs(bx) <= width) {
          bx = -(190 - width);
        }
        if (160 - Math.abs(by) < height) {
          by = -(160 - height);
        }
        screenGraphics.drawImage(backBuffer, bx, by, Graphics.LEFT | Graphics.TOP);

        // 显示当前stage
        screenGraphics.setColor(0x0);

        // 画文字的颜色
        screenGraphics.setColor(0xffffff);
        // Stage label plus level number in the top-left corner, drawn over the map.
        screenGraphics.drawString(UiStrings.labels[0][7] + Integer.toString(getLevel()), 10,0,0);

        
      // 只显示40帧就是了
      if (frameCounter < 40) {
        
        // 背景的着色
        screenGraphics.setColor(0x0000ff);
        // For the first 40 frames of a level, a centered box is filled with 5 pixels of margin per
        // side, sized to that level's message. The index is the level minus one, capped at the
        // last message: level 3 picks entry 2, level 20 picks entry 14, and level 0 is raised to
        // entry 0.
        screenGraphics
          .fillRect(centerX - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
              Font.SIZE_SMALL).stringWidth(MESSAGES[Math.max(0, Math.min(getLevel(), MESSAGES.length) - 1)])
              / 2 - 5,
              centerY - 5,
              Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                  Font.SIZE_SMALL).stringWidth(MESSAGES[Math.max(0, Math.min(getLevel(), MESSAGES.length) - 1)]) + 10, Font
                  .getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                      Font.SIZE_SMALL).getHeight() + 10);
        // 文字的颜色
        screenGraphics.setColor(0xffffff);
        // The text inside the box is the stage label and number, centered by its own width.
        screenGraphics
          .drawString(UiStrings.labels[0][7] + Integer.toString(getLevel()), centerX
              - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                  Font.SIZE_SMALL).stringWidth(UiStrings.labels[0][7] + Integer.toString(getLevel())) / 2,
                  centerY, Graphics.TOP | Graphics.LEFT);

        }
      break;

      // 载入关卡
      case 4:
        //复位
        resetDirection();
        // loadLevel below sets the keeper again from the new map's code 6 cell.
        resetPlayer();

        // 下一关
        setLevel(getLevel() + 1);
        // The map index is the level minus one, so level 1 loads index 0.
        loadLevel(getLevel() - 1);
        // Cells with code 0 are not drawn, so the previous map is cleared first.
        backGraphics.setColor(0xffffff);
        backGraphics.fillRect(0, 0, 190, 160);

        // 恢复状态
        state = 0;
        // frameCounter restarts so the stage banner shows for 40 frames.
        frameCounter = 0;
      break;

      // 通关状态 只显示40帧就是了
      case 8:
        // The cleared message is drawn over the last play frame for 40 frames, counted from the
        // winning move that reset frameCounter. Then state 4 advances to the next level.
        if (frameCounter < 40) {
        
            // 背景的着色
            screenGraphics.setColor(0xff00ff);
            screenGraphics
              .fillRect(
                  centerX
                    - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                        Font.SIZE_SMALL).stringWidth(MESSAGES[Math.max(0, Math.min(getLevel(), MESSAGES.length) - 1)]) / 2 - 5,
                  centerY - 5,
                  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                      Font.SIZE_SMALL).stringWidth(MESSAGES[Math.max(0, Math.min(getLevel(), MESSAGES.length) - 1)]) + 10,
                  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                      Font.SIZE_SMALL).getHeight() + 10);

            // 文字的颜色
            screenGraphics.setColor(0xffffff);
            screenGraphics
              .drawString("Level Up！", centerX
                  - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                      Font.SIZE_SMALL).stringWidth("Level up！") / 2,
                  centerY, Graphics.TOP | Graphics.LEFT);
        }
        else {
          // 恢复状态
          state = 4;
        }
        break;
      // 封面
      case 10:

        // 背景的着色
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, width, height);
        // 图案的描画
        screenGraphics.drawImage(coverImage, centerX - 64, centerY - 40, Graphics.TOP | Graphics.LEFT);

        // 显示30帧就是了
        if (frameCounter > 30) {
          // frameCounter is not reset when leaving the cover. The switch happens at frame 31, so
          // on level 1 the banner test (frameCounter < 40) holds only for frames 32 to 39.
          state = 0;
        }
        break;
      }
      }

      // 画面的更新
      repaint();
      // serviceRepaints waits until paint has run, so the next pass does not start drawing into
      // screenImage while it is being copied.
      serviceRepaints();
    }
  }

  // 重制角色参数
  public void resetDirection() {
    direction = 0;
  }

  // 重制角色参数
  public void resetPlayer() {
    playerCol = 0;
    playerRow = 0;
  }

  // 设置角色朝向
  public void setDirection(final int dir) {
    this.direction = dir;
  }
  /**
   * Also sets state 4, whose handler adds one to the level before loading it; callers therefore
   * pass the wanted level minus one.
   */
  public void setLevel(final int level) {
    this.level = level;
    state = 4;
  }
  public int getLevel() {
    return this.level;
  }
  
  /**
   * No range check: row must be below ROWS and col below COLS.
   */
  public void setCell(final int row, final int col, final int value) {
    grid[row][col] = value;
  }

  /**
   * Copies one map into grid cell by cell and records the keeper at the last cell holding code 6.
   */
  public void loadLevel(final int level) {
    // 建立level
    int l = level;
    // Indices above 23 or below 0 are clamped. For example, a typed stage of 30 is stored as 29,
    // raised to 30 by state 4, and loads index 23.
    if(l > 23) {
      l = 23;
    }
    if (l < 0) {
      l = 0;
    }
    for(int i = 0; i < ROWS; ++i) {
      for (int j = 0; j < COLS; ++j) {
        // Indices below 9 read FirstLevels; indices from 9 on read LaterLevels shifted by 9, so
        // index 9 reads entry 0.
        if (l < 9) {
          grid[i][j] = FirstLevels.maps[l][i][j];
        }
        if (l > 8) {
          grid[i][j] = LaterLevels.maps[l-9][i][j];
        }
        // The keeper is placed on load, so keys work before the first frame is drawn.
        if (grid[i][j] == 6) {
          playerRow = i;
          playerCol = j;
        }
      }
    }
  }

}
