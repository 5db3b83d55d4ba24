/*
 * Runs the game on a full-screen canvas: the constructor records the screen size, loads the sprite
 * sheets shared by LevelPiece, creates the menu and starts one frame thread. Each frame of 50 ms,
 * run either advances the board, tears a level down or loads a level's images, according to
 * screen, and then repaints outside the lock. Painting, key presses, pointer presses and drags are
 * passed to the board on screen 1 or to the menu on screen 0. They hold the same lock as the frame
 * step, so none of them runs in the middle of a screen switch.
 */
package iec.pokercardpair;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 全屏的游戏画布：帧循环，按界面分发绘制、按键和触摸，加载图片。
 * screen 的取值：0 菜单，1 关卡，10 回到菜单，12 加载 nextScreen 所需的图片后进入它
 */
public class GameView extends GameCanvas implements Runnable
{

	// 与 PairBoard 的帧率一致，每秒20帧
	private static final int FRAME_TIME = 1000 / 20;

	// 关卡发牌所用的随机数来源
	static GameView randomSource;

	PairBoard board;
	// 触摸按下后拖动才移动光标，抬起时结束
	boolean dragging;
	int screen;
	int nextScreen;

	private Random random = new Random();

	public GameView(boolean suppressKeyEvents)
	{
		super(suppressKeyEvents);
		setFullScreenMode(true);
		ScreenSize.width = getWidth();
		ScreenSize.height = getHeight();
		// Makes this view, and through it getRandom, reachable from code that deals a level.
		randomSource = this;
		LevelPiece.spriteSheet = loadImage("column");
		// The column sheet holds 6 frames side by side and the bomb sheet 6 frames stacked, so
		// each frame size is the sheet size divided by 6: a sheet 60 pixels wide gives frames 10
		// pixels wide.
		LevelPiece.spriteWidth = LevelPiece.spriteSheet.getWidth() / 6;
		LevelPiece.spriteHeight = LevelPiece.spriteSheet.getHeight();
		LevelPiece.fullImage = loadImage("beam");
		LevelPiece.bombImage = loadImage("bomb");
		LevelPiece.bombWidth = LevelPiece.bombImage.getWidth();
		LevelPiece.bombHeight = LevelPiece.bombImage.getHeight() / 6;
		menu = new MenuScreen();
		// 帧循环只在这里启动一次
		new Thread(this).start();
	}

	final Random getRandom()
	{
		return random;
	}

	static Image loadImage(String name)
	{
		try
		{
			return Image.createImage("/img/" + name + ".png");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Reached only when the image fails to load, in which case the caller gets null.
		return null;
	}

	/**
	 * 新关卡第一次绘制前加载它的图片，帧的宽高由图片大小和帧数算出
	 */
	private static void loadBoardImages(PairBoard b)
	{
		b.background = loadImage("board");
		b.topBar = loadImage("pause");
		b.scoreIcon = loadImage("score");
		// [0] 横线，两帧上下排列；[1] 竖线，两帧左右排列
		b.lineImages = new Image[] { loadImage("line_h"), loadImage("line_v") };
		// The horizontal line image stacks its two frames, so one frame is half its height.
		b.lineHeight = b.lineImages[0].getWidth();
		b.lineWidth = b.lineImages[0].getHeight() / 2;
		b.highlightImage = loadImage("cursor");
		b.cellSheet = loadImage("cards");
		// Twelve card frames lie side by side, so a sheet 384 pixels wide gives cells 32 pixels
		// wide.
		b.cellSpriteWidth = b.cellSheet.getWidth() / 12;
		b.cellSpriteHeight = b.cellSheet.getHeight();
		b.explosionImage = loadImage("explosion");
		b.explosionWidth = b.explosionImage.getWidth();
		b.explosionHeight = b.explosionImage.getHeight() / 2;
		// 0-9，'+'，':'
		b.digitImage = loadImage("digits");
		b.digitWidth = b.digitImage.getWidth() / 12;
		b.digitHeight = b.digitImage.getHeight();
		b.effectImage = loadImage("effect");
		b.effectWidth = b.effectImage.getWidth();
		b.effectHeight = b.effectImage.getHeight() / 4;
		b.comboLeftIcon = loadImage("combo_left");
		b.comboMidIcon = loadImage("combo_mid");
		b.comboRightIcon = loadImage("combo_right");
		b.comboDigitFont = loadImage("combo_digits");
		b.comboDigitWidth = b.comboDigitFont.getWidth() / 10;
		b.comboDigitHeight = b.comboDigitFont.getHeight();
		b.bonusFlash = loadImage("bonus");
		b.panelImage = loadImage("stats");
		b.statsRowImage = loadImage("stats_rows");
		b.levelIcon = loadImage("level");
		b.levelFont = loadImage("level_digits");
		b.levelCharWidth = b.levelFont.getWidth() / 10;
		b.levelCharHeight = b.levelFont.getHeight();
		b.timeoutPanel = loadImage("timeout");
		b.bestIcon = loadImage("best");
		b.starImage = loadImage("stars");
		b.menuRowImage = loadImage("pause_rows");
		b.menuCursorImage = loadImage("pause_cursor");
		b.burstImage = loadImage("burst");
		b.burstWidth = b.burstImage.getWidth();
		b.burstHeight = b.burstImage.getHeight() / 4;
	}

	public void run()
	{
		while (true)
		{
			long start = System.currentTimeMillis();
			synchronized (this)
			{
				// Any other screen value does nothing in the frame step.
				switch (screen)
				{
					case 1:
						board.update();
						break;
					case 10:
						// 离开关卡，回到选关
						board = null;
						menu.openScreen(MenuScreen.LEVELS);
						screen = 0;
						break;
					case 12:
						if (nextScreen == 1)
						{
							// The images load on the frame thread before screen becomes 1, so the
							// board's first paint finds them ready.
							loadBoardImages(board);
						}
						screen = nextScreen;
						break;
				}
			}
			// These calls stay outside the lock because paint takes that lock on the event thread,
			// and serviceRepaints waits for paint to finish.
			repaint();
			serviceRepaints();
			// A frame that took 20 ms sleeps for 30 ms. A frame that took more than 50 ms starts
			// the next one at once.
			long rest = FRAME_TIME - (System.currentTimeMillis() - start);
			if (rest > 0)
			{
				try
				{
					Thread.sleep(rest);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}

	public synchronized void paint(Graphics g)
	{
		resetClip(g);
		if (screen == 1)
		{
			board.paint(g);
		}
		else if (screen == 0)
		{
			menu.paint(g);
		}
	}

	protected synchronized void keyPressed(int keyCode)
	{
		if (screen == 1)
		{
			board.onKey(keyCode);
		}
		else if (screen == 0)
		{
			menu.onKey(keyCode);
		}
	}

	protected synchronized void pointerPressed(int x, int y)
	{
		if (screen == 1)
		{
			board.onPress(x, y);
		}
		else if (screen == 0)
		{
			menu.onPress(x, y);
		}
	}

	protected synchronized void pointerDragged(int x, int y)
	{
		if (screen == 1)
		{
			board.onDrag(x, y);
		}
	}

	protected void pointerReleased(int x, int y)
	{
		dragging = false;
	}

	/**
	 * 程序暂停或画布被遮挡：像暂停键一样暂停进行中的关卡，音乐随之关闭
	 */
	protected synchronized void hideNotify()
	{
		// Only a running board, in state 0, is paused, by sending code -6 as the pause key does.
		// Once the board is paused, further calls do nothing.
		if (screen == 1 && board.state == 0)
		{
			board.onKey(-6);
		}
	}

	/**
	 * 画布重新显示时立即重画，之后由帧循环继续绘制
	 */
	protected void showNotify()
	{
		// Nothing is resumed here, so a paused level stays paused.
		repaint();
	}
}
