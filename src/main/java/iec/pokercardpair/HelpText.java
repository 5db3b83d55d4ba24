/*
 * Holds the help screen's rules and key text as one string, which the menu's help entry wraps in a
 * scrolling text box.
 */
package iec.pokercardpair;

/**
 * 帮助界面的文字：游戏规则与操作
 */
public final class HelpText
{

	/**
	 * The newline characters are hard breaks for the text box, which otherwise wraps at spaces to
	 * fit its width, so each paragraph below starts on its own line.
	 */
	final String content = "Pick two equal cards. If a line with at most two turns joins them through empty cells "
			+ "(it may run just outside the edge of the cards), both vanish. The faster you pair, the more points.\n"
			+ "Combo: right after a pair, pick another card of the same face that such a line joins to a card just "
			+ "cleared. At combo 2 a column-clear appears; at combo 4 all cards turn into one face for a few seconds.\n"
			+ "Every 16 seconds a bomb appears beside the cards for 10 seconds. Clearing a card next to a bomb sets "
			+ "it off and clears the eight cells around it; a column-clear clears its column downwards.\n"
			+ "Cards cut off from the bottom row fall away.\n"
			+ "The rows rise on a timer, and at once when few cards are left. When the cards reach the top, time is up.\n"
			+ "Clear all cards to finish the level: combos and speed add a bonus, and the total earns up to three stars "
			+ "(2000, 8000, 15000).\n"
			+ "Keys: arrows or 2 4 6 8 move, fire or 5 picks, the left soft key pauses. "
			+ "Touch: tap or drag onto a card, tap the top right corner to pause. "
			+ "After 10 seconds without input the game pauses.";
}
