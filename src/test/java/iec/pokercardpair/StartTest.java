/*
 * Checks that the MIDlet starts full screen at 240 by 320 on the main menu, with only level 1
 * open.
 */
package iec.pokercardpair;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{

	@Test
	public void theMidletStartsFullScreenOnTheMainMenu()
	{
		GameView view = Phone.start();
		Phone.waitFor(() -> view.isShown());
		assertEquals(240, ScreenSize.width);
		assertEquals(320, ScreenSize.height);
		assertEquals(0, view.screen);
		assertEquals(MenuScreen.MAIN, GameCanvas.menu.currentScreen);
		assertEquals(1, GameCanvas.menu.progress.unlockedLevels);
	}
}
