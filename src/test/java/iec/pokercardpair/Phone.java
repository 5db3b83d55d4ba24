package iec.pokercardpair;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in headless MicroEmulator, the phone, and drives it.
 */
final class Phone
{

	static GameView start()
	{
		// One MIDlet per test JVM; view stays null until its canvas is built.
		if (GameMID.view == null)
		{
			// The 240 x 320 screen matches the 9 rows of 32 px plus top bar that the layout
			// assumes; records live only in memory.
			Thread phone = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
					"--resizableDevice", "240", "320", "iec.pokercardpair.GameMID" }));
			// Daemon, so the JVM can exit when the tests end.
			phone.setDaemon(true);
			phone.start();
			waitFor(() -> GameMID.view != null);
		}
		return GameMID.view;
	}

	static void waitFor(BooleanSupplier condition)
	{
		// A 20 s limit fails the test with "timed out" instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** The main menu, as the MIDlet shows it first. */
	static GameView mainMenu()
	{
		GameView view = start();
		// Locked so the frame loop is not mid-frame while its state is reset.
		synchronized (view)
		{
			view.board = null;
			view.screen = 0;
			GameCanvas.menu.openScreen(MenuScreen.MAIN);
			GameCanvas.menu.subScreen = 0;
			set(GameCanvas.menu, "cursor", Integer.valueOf(0));
		}
		return view;
	}

	/** Starts a level as the level select does, and waits until its START banner has gone. */
	static PairBoard play(int level)
	{
		GameView view = start();
		PairBoard board = new PairBoard(GameCanvas.menu.progress, level);
		synchronized (view)
		{
			view.board = board;
			view.nextScreen = 1;
			// Screen 12 with nextScreen 1 makes the frame loop load the level images and then
			// switch to the level.
			view.screen = 12;
		}
		waitFor(() -> board.state == 0);
		return board;
	}

	/** Lays out the visible part of the map: row 0 of the map first, 7 cards a row. */
	static void deal(PairBoard board, int[][] grid)
	{
		synchronized (GameMID.view)
		{
			// rows follows the grid so the map ends where the given grid ends.
			board.grid = grid;
			set(board, "rows", Integer.valueOf(grid.length));
		}
	}

	/** Leaves one pair on a map of 4 rows, whose end is on screen, and picks it: the last cards go. */
	static void pickLastPair(PairBoard board)
	{
		deal(board, new int[][] { new int[7], new int[7], new int[7], { 1, 1, 0, 0, 0, 0, 0 } });
		click(board, 3, 0);
		click(board, 3, 1);
	}

	/** Picks the last pair and waits for the stats panel: the level is won. */
	static void clear(PairBoard board)
	{
		pickLastPair(board);
		waitFor(() -> board.state == 5);
	}

	/** A key from the phone; on a running board, waits for the frame that handles it. */
	static void press(int keyCode)
	{
		GameView view = GameMID.view;
		view.keyPressed(keyCode);
		// Only a running board buffers keys; pendingKey reads 1000 again once the frame has taken
		// the key.
		if (view.screen == 1 && view.board.state == 0)
		{
			waitFor(() -> ((Integer) get(view.board, "pendingKey")).intValue() == 1000);
		}
	}

	/** A click on the card at a row and column of the map. */
	static void click(PairBoard board, int row, int col)
	{
		GameMID.view.pointerPressed(x(board, col), y(board, row));
		// The release clears dragging, so each click stands alone.
		GameMID.view.pointerReleased(x(board, col), y(board, row));
	}

	static int x(PairBoard board, int col)
	{
		return board.boardX + col * board.cellPixelWidth + board.cellPixelWidth / 2;
	}

	static int y(PairBoard board, int row)
	{
		// Rows count from the scroll offset: with offset -4, row 1 is 5 cells below boardY.
		return board.boardY + (row - board.scrollOffset) * board.cellPixelHeight + board.cellPixelHeight / 2;
	}

	static Object get(Object target, String name)
	{
		try
		{
			return field(target, name).get(target);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value)
	{
		try
		{
			field(target, name).set(target, value);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name)
	{
		try
		{
			// Only fields declared on the object's own class are found, not inherited ones.
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field;
		}
		catch (NoSuchFieldException e)
		{
			throw new AssertionError(e);
		}
	}
}
