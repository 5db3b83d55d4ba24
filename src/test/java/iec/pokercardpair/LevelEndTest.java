/*
 * Plays level 1 to its two endings: clearing the last pair, and letting the cards reach the top.
 */
package iec.pokercardpair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest
{

	@Test
	public void clearingALevelStoresItsRecordAndOpensTheNext()
	{
		PairBoard board = Phone.play(1);
		LevelProgress progress = GameCanvas.menu.progress;
		Phone.pickLastPair(board);
		// once the points of the last pair have counted up, the score shown is the score made
		Phone.waitFor(() -> board.state == 4 && ((Integer) Phone.get(board, "scoreBuffer")).intValue() == 0);
		synchronized (GameMID.view)
		{
			// The lock keeps a frame from changing the score between the two reads.
			assertEquals(String.valueOf(Phone.get(board, "roundScore")), Phone.get(board, "scoreText"));
		}
		// State 5 is the stats panel.
		Phone.waitFor(() -> board.state == 5);
		assertEquals(2, progress.unlockedLevels);
		assertEquals("2", progress.labels[0][1]);
		// Reads back what the level end stored, to compare it with the record held in memory.
		int[][] stored = new RecordStorage().loadAll(Config.recordName, progress.levelCount);
		assertEquals(2, stored.length);
		assertTrue(stored[0][1] > 0);
		assertEquals(((int[]) progress.records.elementAt(0))[1], stored[0][1]);
		// the right soft key plays the next level
		Phone.press(-7);
		assertEquals(1, board.state);
		assertEquals(2, ((Integer) Phone.get(board, "level")).intValue());
	}

	@Test
	public void cardsReachingTheTopTimeTheLevelOutAndRetryStartsItAgain()
	{
		PairBoard board = Phone.play(1);
		// Six full rows of card 9 leave no empty cell.
		int[][] grid = new int[6][7];
		for (int r = 0; r < grid.length; r++)
		{
			for (int c = 0; c < 7; c++)
			{
				grid[r][c] = 9;
			}
		}
		Phone.deal(board, grid);
		Phone.waitFor(() -> {
			// Resetting lastMoveTime on every poll makes the scroll timer due each frame, until
			// the cards reach the top and the level times out in state 6.
			Phone.set(board, "lastMoveTime", Long.valueOf(0));
			return board.state == 6;
		});
		assertEquals(0, board.scrollOffset);
		Phone.press(-7);
		assertEquals(1, board.state);
		// Retry starts the level again, so the scroll offset returns to its starting -4.
		assertEquals(-4, board.scrollOffset);
	}
}
