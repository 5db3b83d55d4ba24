/*
 * Drives the main menu, the level select, settings, help and the pause menu with soft keys, arrow
 * keys and clicks, and checks which screen each step opens.
 */
package iec.pokercardpair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MenuTest
{

	private final MenuScreen menu;

	/**
	 * JUnit makes a new instance for each test, so every test starts from a reset main menu.
	 */
	public MenuTest()
	{
		Phone.mainMenu();
		menu = GameCanvas.menu;
	}

	@Test
	public void startOpensTheLevelSelectAndBackReturns()
	{
		Phone.press(-5);
		assertEquals(MenuScreen.LEVELS, menu.currentScreen);
		Phone.press(-6);
		assertEquals(MenuScreen.MAIN, menu.currentScreen);
	}

	@Test
	public void aLockedLevelStaysShutAndFireStartsAnOpenOne()
	{
		GameView view = GameMID.view;
		Phone.press(-5);
		// -4 moves to level 2, which is still locked, so firing there starts nothing.
		Phone.press(-4);
		Phone.press(-5);
		assertEquals(0, view.screen);
		assertNull(view.board);
		// -3 moves back to level 1, which is open.
		Phone.press(-3);
		Phone.press(-5);
		Phone.waitFor(() -> view.screen == 1);
		assertEquals(1, ((Integer) Phone.get(view.board, "level")).intValue());
		Phone.waitFor(() -> view.board.state == 0);
	}

	@Test
	public void settingsSwitchTheMusicAndBackReturns()
	{
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(2, menu.subScreen);
		Phone.press(-5);
		// Each fire toggles the volume between 0 and 100.
		assertEquals(0, ((Integer) Phone.get(menu, "volume")).intValue());
		Phone.press(-5);
		assertEquals(100, ((Integer) Phone.get(menu, "volume")).intValue());
		Phone.press(-6);
		assertEquals(0, menu.subScreen);
		assertEquals(MenuScreen.MAIN, menu.currentScreen);
		// music that cannot be played stays silent
		Settings.useMidi = false;
		// The MP3 player must fail quietly, and useMidi is restored afterwards for the other
		// tests.
		new MusicPlayer("/music/bgm.mp3").setVolume(100);
		Settings.useMidi = true;
	}

	@Test
	public void helpScrollsAndBackReturns()
	{
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(3, menu.subScreen);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-1);
		assertEquals(1, ((Integer) Phone.get(menu.textBox, "top")).intValue());
		Phone.press(-6);
		assertEquals(0, menu.subScreen);
		assertEquals(MenuScreen.MAIN, menu.currentScreen);
	}

	@Test
	public void thePauseMenuResumesRestartsOpensSettingsAndHelpAndLeaves()
	{
		GameView view = GameMID.view;
		PairBoard board = Phone.play(1);
		Phone.press(-6);
		Phone.waitFor(() -> board.state == 3);
		Phone.press(-6);
		assertEquals(0, board.state);
		Phone.press(-6);
		Phone.waitFor(() -> board.state == 3);
		// restart
		Phone.press(-5);
		assertEquals(1, board.state);
		Phone.waitFor(() -> board.state == 0);
		Phone.press(-6);
		Phone.waitFor(() -> board.state == 3);
		// settings, and back to the paused level
		Phone.press(-2);
		Phone.press(-5);
		// Settings opens on the menu screen, and back returns to the paused board, which keeps
		// state 3.
		assertEquals(0, view.screen);
		assertEquals(2, menu.subScreen);
		Phone.press(-6);
		assertEquals(1, view.screen);
		assertEquals(3, board.state);
		// help, and back to the paused level
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(3, menu.subScreen);
		Phone.press(-6);
		assertEquals(1, view.screen);
		assertEquals(3, board.state);
		// back to the menu, where a level starts again
		Phone.press(-2);
		Phone.press(-5);
		Phone.waitFor(() -> view.screen == 0);
		assertNull(view.board);
		assertEquals(MenuScreen.LEVELS, menu.currentScreen);
		Phone.press(-5);
		Phone.waitFor(() -> view.screen == 1);
	}

	@Test
	public void softKeysAnswerClicks()
	{
		GameView view = GameMID.view;
		Phone.press(-5);
		view.pointerPressed(ScreenSize.width - 5, ScreenSize.height - 5);
		assertEquals(10, ((Integer) Phone.get(menu, "cursor")).intValue());
		view.pointerPressed(5, ScreenSize.height - 5);
		assertEquals(MenuScreen.MAIN, menu.currentScreen);
		PairBoard board = Phone.play(1);
		Phone.press(-6);
		Phone.waitFor(() -> board.state == 3);
		// A click on the left soft key while paused resumes the same board.
		view.pointerPressed(5, ScreenSize.height - 5);
		assertEquals(0, board.state);
		assertSame(board, view.board);
	}
}
