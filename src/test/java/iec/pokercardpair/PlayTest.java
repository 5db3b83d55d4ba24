/*
 * Deals small maps of filler card F and picks pairs by keys, clicks and drags, checking what is
 * removed, the lines drawn, combos, bombs, scrolling and the idle pause.
 */
package iec.pokercardpair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class PlayTest
{

	/**
	 * F is a filler card with no partner close enough to matter in these maps.
	 */
	private static final int F = 9;

	private static int score(PairBoard board)
	{
		return ((Integer) Phone.get(board, "roundScore")).intValue();
	}

	// points in the line drawn for the last pair: turns + 2
	private static int pathPoints(PairBoard board)
	{
		Vector lines = (Vector) Phone.get(board, "lineSegments");
		return ((int[][]) lines.lastElement()).length;
	}

	private static boolean shows(PairBoard board, int value)
	{
		for (int r = 0; r < board.grid.length; r++)
		{
			for (int c = 0; c < 7; c++)
			{
				if (board.grid[r][c] == value)
				{
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void aPairPickedByKeysVanishesAndScores()
	{
		PairBoard board = Phone.play(1);
		Phone.deal(board, new int[][] {
				{ F, F, F, F, F, F, F },
				{ 1, F, F, F, F, F, F },
				{ 1, F, F, F, F, F, F },
				{ F, F, F, F, F, F, F },
				{ F, F, F, F, F, F, F } });
		// the cursor starts on row 2, column 0
		Phone.press(-5);
		Phone.press(-1);
		Phone.press(-5);
		assertTrue(score(board) > 0);
		Phone.waitFor(() -> board.grid[1][0] == 0 && board.grid[2][0] == 0);
	}

	@Test
	public void cardsJoinWithAtMostTwoTurnsByClickAndDrag()
	{
		PairBoard board = Phone.play(1);
		Phone.deal(board, new int[][] {
				{ F, F, F, F, F, F, F },
				{ F, 1, 0, 1, F, F, F },
				{ F, 2, 0, F, 0, 0, 0 },
				{ F, F, 2, F, 3, F, 3 },
				{ F, F, 4, F, 4, F, F },
				// the map goes on below the screen
				{ F, F, F, F, F, F, F } });
		// The lock stops frames between the clicks, so a picked pair is still marked negative when
		// it is checked.
		synchronized (GameMID.view)
		{
			// boxed in: no line joins them
			Phone.click(board, 4, 2);
			Phone.click(board, 4, 4);
			assertEquals(4, board.grid[4][2]);
			assertEquals(4, board.grid[4][4]);
			// straight, by a drag from one card to the other
			GameMID.view.pointerPressed(Phone.x(board, 1), Phone.y(board, 1));
			GameMID.view.pointerDragged(Phone.x(board, 3), Phone.y(board, 1));
			GameMID.view.pointerReleased(Phone.x(board, 3), Phone.y(board, 1));
			assertTrue(board.grid[1][1] < 0 && board.grid[1][3] < 0);
			assertEquals(2, pathPoints(board));
			// one turn at the empty corner
			Phone.click(board, 2, 1);
			Phone.click(board, 3, 2);
			assertTrue(board.grid[2][1] < 0 && board.grid[3][2] < 0);
			assertEquals(3, pathPoints(board));
			// two turns round the card between them
			Phone.click(board, 3, 4);
			Phone.click(board, 3, 6);
			assertTrue(board.grid[3][4] < 0 && board.grid[3][6] < 0);
			assertEquals(4, pathPoints(board));
		}
	}

	@Test
	public void aBigBlockOfTheTwelfthCardPickedAtACornerGoesWhole()
	{
		PairBoard board = Phone.play(1);
		Phone.deal(board, new int[][] {
				{ F, F, F, F, F, F, F },
				{ F, 62, 162, 0, 12, F, F },
				{ F, 262, 362, F, F, F, F },
				{ F, F, F, F, F, F, F },
				{ F, F, F, F, F, F, F } });
		synchronized (GameMID.view)
		{
			Phone.click(board, 1, 2);
			Phone.click(board, 1, 4);
			assertTrue(board.grid[1][1] < 0 && board.grid[1][4] < 0);
			// Cell [2][2] was not clicked, but it belongs to the same block and goes with it.
			assertEquals(0, board.grid[2][2]);
		}
	}

	@Test
	public void quickPairsMakeCombosAndComboTwoBringsAColumnClear()
	{
		PairBoard board = Phone.play(1);
		Phone.deal(board, new int[][] {
				{ F, F, F, F, F, F, F },
				{ F, 1, 0, 1, F, F, F },
				{ F, 1, 0, 1, F, F, F },
				{ F, F, F, F, F, F, F },
				{ F, F, F, F, F, F, F } });
		synchronized (GameMID.view)
		{
			Phone.click(board, 1, 1);
			Phone.click(board, 1, 3);
			// each card joined to a card just cleared goes as a combo
			Phone.click(board, 2, 3);
			Phone.click(board, 2, 1);
			assertTrue(board.grid[2][3] < 0 && board.grid[2][1] < 0);
			assertEquals(2, ((Short) Phone.get(board, "comboCount")).intValue());
			assertTrue(shows(board, 99));
		}
		// a restart counts its combos from nothing
		Phone.press(-6);
		Phone.press(-5);
		assertEquals(1, board.state);
		assertEquals(0, ((Short) Phone.get(board, "comboCount")).intValue());
		assertEquals(0, ((Integer) Phone.get(board, "totalCombo")).intValue());
	}

	@Test
	public void bombsComeOnTheTimerAndBlastTheEightCellsAround()
	{
		PairBoard board = Phone.play(1);
		Phone.deal(board, new int[][] {
				{ F, 99, F, 98, F, F, F },
				{ F, 1, 0, 1, F, F, F },
				{ F, F, F, F, F, F, F },
				{ F, F, F, F, F, F, F },
				{ F, F, F, F, F, F, F } });
		Phone.click(board, 1, 1);
		Phone.click(board, 1, 3);
		// the bomb beside a cleared card clears its neighbours, the column-clear its column
		Phone.waitFor(() -> board.grid[0][3] == 0 && board.grid[0][2] == 0 && board.grid[0][4] == 0 && board.grid[1][4] == 0);
		assertEquals(F, board.grid[0][5]);
		Phone.waitFor(() -> board.grid[4][1] == 0 && board.grid[2][1] == 0);
		assertEquals(F, board.grid[4][0]);
		// A lastBombTime of 0 makes the bomb timer due, so a new bomb, 98, appears.
		Phone.set(board, "lastBombTime", Long.valueOf(0));
		Phone.waitFor(() -> shows(board, 98));
	}

	@Test
	public void rowsScrollUpOnTheTimerAndCutOffCardsFall()
	{
		PairBoard board = Phone.play(1);
		Phone.deal(board, new int[][] {
				{ 0, F, 0, F, F, F, F },
				{ F, 1, 0, 1, F, F, F },
				{ F, F, F, F, F, F, F },
				{ F, F, F, F, F, F, F },
				{ F, F, F, F, F, F, F } });
		assertEquals(-4, board.scrollOffset);
		// A lastMoveTime of 0 makes the scroll timer due, and the map moves up one row, from -4 to
		// -3.
		Phone.set(board, "lastMoveTime", Long.valueOf(0));
		Phone.waitFor(() -> board.scrollOffset == -3);
		Phone.click(board, 1, 1);
		Phone.click(board, 1, 3);
		// the card above the pair hangs on nothing once the pair has gone
		Phone.waitFor(() -> board.grid[0][1] == 0);
		assertEquals(F, board.grid[0][3]);
		assertEquals(-3, board.scrollOffset);
	}

	@Test
	public void aClickOnTheTopBarOrTenSecondsIdlePause()
	{
		PairBoard board = Phone.play(1);
		GameMID.view.pointerPressed(ScreenSize.width - 5, 5);
		Phone.waitFor(() -> board.state == 3);
		Phone.press(-6);
		assertEquals(0, board.state);
		// The last activity was more than 10 seconds ago, so the idle pause fires.
		Phone.set(board, "lastActivityTime", Long.valueOf(System.currentTimeMillis() - 10001));
		Phone.waitFor(() -> board.state == 3);
	}
}
