/*
 * Drives the menus from key codes and touch points: onKey and onPress change currentScreen,
 * subScreen, the main selection and the level cursor, and paint draws whatever those fields
 * select. Help and settings are checked before the screen beneath them. Choosing a level builds a
 * PairBoard and hands it to GameMID.view. back closes a sub screen and, if the board asks for a
 * reload, sets the view's screen back to 1. The music volume kept here reaches the player only
 * through setActive.
 */
package iec.pokercardpair;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 菜单界面：主菜单、选关、设置和帮助，以及关卡中暂停、结算面板的软键。
 * currentScreen：1 主菜单，2 选关，4 设置，7 关卡暂停中
 * subScreen：2 设置，3 帮助，0 没有打开
 */
public final class MenuScreen
{

	static final int MAIN = 1;
	static final int LEVELS = 2;
	static final int OPTIONS = 4;

	// 选关每行的关数
	private static final int LEVEL_COLUMNS = 2;
	// 软键的触摸区域
	private static final int SOFT_KEY_WIDTH = 60;
	private static final int SOFT_KEY_HEIGHT = 30;
	private static final String[] MAIN_ITEMS = { "Start", "Settings", "Help", "Exit" };
	// 软键文字：1 返回，2 下一关，3 重玩
	private static final String[] SOFT_KEYS = { "", "Back", "Next", "Retry" };

	// 文字的字体，帮助文字框也用它
	static Font textStyle = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	Image background;
	Image panel;
	int panelX;
	int panelY;
	LevelProgress progress;
	TextBox textBox;
	int subScreen;
	// 关闭设置后回到的界面
	int returnScreen;
	int currentScreen = MAIN;

	private MusicPlayer music;
	// 设置里的音乐音量，0为关
	private int volume = 100;
	// 主菜单选中的项
	private int selected;
	// 选关光标所在的关，从0开始
	private int cursor;

	public MenuScreen()
	{
		background = GameView.loadImage("menu");
		panel = GameView.loadImage("panel");
		// Centres the panel by halving the leftover space: a screen 240 wide and a panel 200 wide
		// give panelX 20.
		panelX = (ScreenSize.width - panel.getWidth()) >> 1;
		panelY = (ScreenSize.height - panel.getHeight()) >> 1;
		progress = new LevelProgress();
		music = new MusicPlayer("/music/bgm.mid");
	}

	final Random random()
	{
		return GameView.randomSource.getRandom();
	}

	/**
	 * 关卡进行时按设置的音量播放音乐，暂停或回到菜单时关闭
	 */
	final void setActive(boolean active)
	{
		music.setVolume(active ? volume : 0);
	}

	/**
	 * 记录当前所处的界面（7为关卡暂停），选中的项不变
	 */
	final void setMode(int mode)
	{
		currentScreen = mode;
	}

	/**
	 * 打开一个界面，选中第一项
	 */
	final void openScreen(int screen)
	{
		setMode(screen);
		selected = 0;
	}

	/**
	 * @param side 0 左软键，1 右软键
	 * @param label 1 返回，2 下一关，3 重玩
	 */
	final void drawSoftKey(Graphics g, int side, int label)
	{
		// The clip is reset first so that a clip left by earlier drawing cannot cut off the label.
		GameCanvas.resetClip(g);
		g.setFont(textStyle);
		g.setColor(0xFFFFFF);
		if (side == 0)
		{
			g.drawString(SOFT_KEYS[label], 4, ScreenSize.height - 4, Graphics.LEFT | Graphics.BOTTOM);
		}
		else
		{
			g.drawString(SOFT_KEYS[label], ScreenSize.width - 4, ScreenSize.height - 4, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	final boolean hitFirstSoftKey(int px, int py)
	{
		// A 60 by 30 touch area in the bottom left corner, where drawSoftKey writes the left
		// label.
		return Geometry.contains(px, py, 0, ScreenSize.height - SOFT_KEY_HEIGHT, SOFT_KEY_WIDTH, SOFT_KEY_HEIGHT);
	}

	final boolean hitSecondSoftKey(int px, int py)
	{
		return Geometry.contains(px, py, ScreenSize.width - SOFT_KEY_WIDTH, ScreenSize.height - SOFT_KEY_HEIGHT, SOFT_KEY_WIDTH, SOFT_KEY_HEIGHT);
	}

	// 面板上每行的高度，与暂停菜单相同
	private int rowStep()
	{
		// Row r is drawn at panelY + (r + 1) * step, so the first sixth of the panel stays free
		// for the level title.
		return panel.getHeight() / 6;
	}

	final void paint(Graphics g)
	{
		g.drawImage(background, 0, 0, 0);
		g.drawImage(panel, panelX, panelY, 0);
		g.setFont(textStyle);
		if (subScreen == 3)
		{
			textBox.paint(g);
		}
		else if (subScreen == 2)
		{
			// Settings has a single row, row 0, which onPress also tests for.
			drawRow(g, 0, 0, volume == 0 ? "Music: Off" : "Music: On", true);
		}
		else if (currentScreen == LEVELS)
		{
			// The page follows the cursor: cursor 13 with 10 per page is page 1, titled Levels
			// 11-20.
			int page = cursor / progress.perPage;
			g.setColor(0xFFFFFF);
			g.drawString("Levels " + (page * progress.perPage + 1) + "-" + (page + 1) * progress.perPage, ScreenSize.width >> 1, panelY + 4, Graphics.HCENTER | Graphics.TOP);
			for (int i = 0; i < progress.perPage; i++)
			{
				String label = progress.labels[page][i];
				// Ten labels fill five rows of two, so index 7 is row 3, column 1; null labels,
				// the levels not unlocked, show as Locked.
				drawRow(g, i / LEVEL_COLUMNS, i % LEVEL_COLUMNS, label == null ? "Locked" : "Level " + label, page * progress.perPage + i == cursor);
			}
			// The right label reads Next; key -7 or a tap on the right soft key turns the page.
			drawSoftKey(g, 1, 2);
		}
		else
		{
			for (int i = 0; i < MAIN_ITEMS.length; i++)
			{
				drawRow(g, i, 0, MAIN_ITEMS[i], i == selected);
			}
		}
		// Every screen except the bare main menu gets a Back label on the left.
		if (currentScreen != MAIN || subScreen != 0)
		{
			drawSoftKey(g, 0, 1);
		}
	}

	// 在面板的第row行、第column列写一项，选关时每行两列，否则一列
	private void drawRow(Graphics g, int row, int column, String text, boolean chosen)
	{
		int columns = currentScreen == LEVELS && subScreen == 0 ? LEVEL_COLUMNS : 1;
		int w = panel.getWidth() / columns;
		int x = panelX + column * w;
		int y = panelY + (row + 1) * rowStep();
		g.setColor(chosen ? 0xFFFF00 : 0xFFFFFF);
		if (chosen)
		{
			g.drawRect(x + 4, y, w - 9, textStyle.getHeight() + 3);
		}
		g.drawString(text, x + (w >> 1), y + 2, Graphics.HCENTER | Graphics.TOP);
	}

	final void onKey(int keyCode)
	{
		// -6 is checked before anything else, so it calls back on every screen, even the plain
		// main menu, where touch ignores the soft key area.
		if (keyCode == -6)
		{
			back();
			return;
		}
		// Digit keys count as well: 50, 56 and 53 are the characters 2, 8 and 5, as the help text
		// lists.
		boolean up = keyCode == -1 || keyCode == 50;
		boolean down = keyCode == -2 || keyCode == 56;
		boolean fire = keyCode == -5 || keyCode == 53;
		if (subScreen == 3)
		{
			if (up || down)
			{
				textBox.scroll(up ? -1 : 1);
			}
		}
		else if (subScreen == 2)
		{
			if (fire)
			{
				switchMusic();
			}
		}
		else if (currentScreen == LEVELS)
		{
			if (keyCode == -7)
			{
				nextPage();
			}
			else if (fire)
			{
				chooseLevel();
			}
			else
			{
				// Up and down move a whole row of two; -3 or 52 (the 4 key) gives -1 and -4 or 54
				// (the 6 key) gives +1. A move leaving 0..levelCount-1 is dropped, so at cursor 19
				// a +1 does nothing; locked levels can be reached, but chooseLevel refuses them.
				int move = up ? -LEVEL_COLUMNS : down ? LEVEL_COLUMNS : keyCode == -3 || keyCode == 52 ? -1 : keyCode == -4 || keyCode == 54 ? 1 : 0;
				if (cursor + move >= 0 && cursor + move < progress.levelCount)
				{
					cursor += move;
				}
			}
		}
		else if (up || down)
		{
			// Adding length - 1 instead of subtracting 1 keeps the remainder non-negative: from 0,
			// up gives (0 + 3) % 4 = 3, wrapping to Exit.
			selected = (selected + (up ? MAIN_ITEMS.length - 1 : 1)) % MAIN_ITEMS.length;
		}
		else if (fire)
		{
			chooseMain();
		}
	}

	final void onPress(int px, int py)
	{
		if (currentScreen != MAIN || subScreen != 0)
		{
			if (hitFirstSoftKey(px, py))
			{
				back();
				return;
			}
		}
		// Integer division truncates toward zero, so a tap from just above the panel down to
		// panelY + rowStep - 1 gives row -1; row 0 starts one step down, as in drawRow.
		int row = (py - panelY) / rowStep() - 1;
		if (subScreen == 3)
		{
			// 点文字框的上半部分向上滚动，下半部分向下滚动
			textBox.scroll(py < panelY + (panel.getHeight() >> 1) ? -1 : 1);
		}
		else if (subScreen == 2)
		{
			if (row == 0)
			{
				switchMusic();
			}
		}
		else if (currentScreen == LEVELS)
		{
			if (hitSecondSoftKey(px, py))
			{
				nextPage();
			}
			else if (row >= 0 && row < progress.perPage / LEVEL_COLUMNS && px >= panelX && px < panelX + panel.getWidth())
			{
				// Keeps the current page and picks the cell: with a panel 200 wide, a tap on row 2
				// at px - panelX = 150 gives column 150 * 2 / 200 = 1, so cursor = page * 10 + 5.
				cursor = cursor / progress.perPage * progress.perPage + row * LEVEL_COLUMNS + (px - panelX) * LEVEL_COLUMNS / panel.getWidth();
				chooseLevel();
			}
		}
		else if (row >= 0 && row < MAIN_ITEMS.length)
		{
			selected = row;
			chooseMain();
		}
	}

	private void chooseMain()
	{
		switch (selected)
		{
			case 0:
				openScreen(LEVELS);
				break;
			case 1:
				// Stores whichever screen is current, so when the menu is shown over a paused
				// level, closing settings returns to that mode instead of the main menu.
				returnScreen = currentScreen;
				openScreen(OPTIONS);
				subScreen = 2;
				break;
			case 2:
				// The box is inset by half of Config.boxMargin on each side, so its size is the
				// panel less the whole margin; it is rebuilt each time help opens, starting at the
				// first line.
				textBox = new TextBox(new HelpText().content, panelX + (Config.boxMargin >> 1), panelY + (Config.boxMargin >> 1),
						panel.getWidth() - Config.boxMargin, panel.getHeight() - Config.boxMargin, textStyle);
				// currentScreen is left unchanged, so back from help only clears subScreen and
				// shows the screen underneath again.
				subScreen = 3;
				break;
			case 3:
				GameMID.instance.notifyDestroyed();
				break;
		}
	}

	// 开始光标所在的关，未解锁的关不能开始
	private void chooseLevel()
	{
		// The cursor counts from zero and unlockedLevels is a count, so cursor 2 (level 3) starts
		// only when at least three records exist.
		int level = cursor + 1;
		if (level > progress.unlockedLevels)
		{
			return;
		}
		GameMID.view.board = new PairBoard(progress, level);
		GameMID.view.nextScreen = 1;
		GameMID.view.screen = 12;
		// Music starts at the set volume as the level begins.
		setActive(true);
	}

	private void nextPage()
	{
		// Jumps to the first level of the next page and wraps: cursor 13 goes to 20, which is not
		// below 20 levels, so it becomes 0.
		cursor = (cursor / progress.perPage + 1) * progress.perPage;
		if (cursor >= progress.levelCount)
		{
			cursor = 0;
		}
	}

	private void switchMusic()
	{
		// Only the stored value flips; the player hears it the next time setActive(true) runs.
		volume = volume == 0 ? 100 : 0;
	}

	/**
	 * 返回：关闭设置或帮助，回到打开它的地方（暂停中的关卡或主菜单）；从选关回到主菜单
	 */
	private void back()
	{
		if (subScreen == 2)
		{
			// Settings closes to the screen saved in chooseMain; with no sub screen open, back
			// goes to the main menu; help falls through and keeps currentScreen.
			openScreen(returnScreen);
		}
		else if (subScreen == 0)
		{
			openScreen(MAIN);
		}
		subScreen = 0;
		PairBoard board = GameMID.view.board;
		// Clearing the flag means only the first back after it is set moves the view to screen 1.
		if (board != null && board.needsReload)
		{
			board.needsReload = false;
			GameMID.view.screen = 1;
		}
	}
}
