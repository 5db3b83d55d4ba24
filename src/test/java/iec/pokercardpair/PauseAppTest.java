/*
 * Checks that hiding the app pauses a running level, and that hiding or showing it again leaves
 * the level paused.
 */
package iec.pokercardpair;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseAppTest
{

	@Test
	public void pausingTheAppPausesTheLevelAndKeepsItPaused() throws InterruptedException
	{
		PairBoard board = Phone.play(1);
		GameMID.view.hideNotify();
		Phone.waitFor(() -> board.state == 3);
		GameMID.view.hideNotify();
		GameMID.view.showNotify();
		Thread.sleep(200);
		assertEquals(3, board.state);
	}
}
