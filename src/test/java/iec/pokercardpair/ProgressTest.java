/*
 * Saves a record for all 20 levels and checks that a new LevelProgress reads it back. It also
 * checks that a closed store reopens, and that Next after level 20 returns to the level select.
 */
package iec.pokercardpair;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class ProgressTest
{

	// every level open, level n with n stars and a best of n * 1000
	private static LevelProgress allOpen()
	{
		Vector records = new Vector();
		for (int level = 1; level <= 20; level++)
		{
			records.addElement(Integer.valueOf(level));
			// The stars are level % 4, so level 7 stores {3, 7000}.
			records.addElement(new int[] { level % 4, level * 1000 });
		}
		Phone.start();
		new LevelProgress().save(records);
		return new LevelProgress();
	}

	@Test
	public void recordsSavedByOneProgressAreReadByTheNext()
	{
		LevelProgress progress = allOpen();
		assertEquals(20, progress.unlockedLevels);
		assertEquals("20", progress.labels[1][9]);
		// Level 7 is index 6: its best is 7 * 1000 and its stars are 7 % 4 = 3.
		assertEquals(7000, ((int[]) progress.records.elementAt(6))[1]);
		assertEquals(3, ((int[]) progress.records.elementAt(6))[0]);
		// a store closed and then asked for again opens anew
		RecordStorage store = new RecordStorage();
		store.saveRecord("closed", 1, new int[] { 1, 1000 });
		store.closeStore();
		// Saving after closeStore opens the store again.
		store.saveRecord("closed", 1, new int[] { 2, 2000 });
		assertEquals(2000, store.loadRecord("closed", 1, 2)[1]);
	}

	@Test
	public void afterTheLastLevelNextReturnsToTheMenu()
	{
		LevelProgress progress = allOpen();
		GameCanvas.menu.progress = progress;
		PairBoard board = Phone.play(20);
		Phone.clear(board);
		// Level 20 is the last one, so clearing it opens no further level.
		assertEquals(20, progress.unlockedLevels);
		Phone.press(-7);
		Phone.waitFor(() -> GameMID.view.screen == 0);
		assertEquals(MenuScreen.LEVELS, GameCanvas.menu.currentScreen);
	}
}
