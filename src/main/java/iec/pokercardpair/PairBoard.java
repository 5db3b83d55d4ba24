/*
 * Runs one level of a card-pairing board on a MIDP canvas. Cards and 2x2 blocks sit in a grid that
 * scrolls upward over time, and the player pairs equal faces joined by a path with at most two
 * turns. Chained pairs earn combos, and the round ends in a results tally or a game-over panel.
 * update() advances one frame of logic and paint() draws the current state; keys and touches
 * arrive through onKey, onPress and onDrag, and board keys wait in pendingKey until the next
 * update. Most members share the grid, scrollOffset, the cursor and a set of millisecond
 * timestamps that resuming from pause shifts forward. Clearing is split across calls: a pick
 * negates a cell, drawCell advances its vanish animation on every draw, and updateTimers later
 * removes cells that no longer connect to the bottom row.
 */
package iec.pokercardpair;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PairBoard {

    /**
     * Values of the state field; paint, update, onKey and onPress each switch on it to choose what
     * to draw, advance or accept.
     */
    private static final byte STATE_BOARD = 0;
    private static final byte STATE_START = 1;
    private static final byte STATE_PAUSE = 3;
    private static final byte STATE_SETTLE = 4;
    private static final byte STATE_STATS = 5;
    private static final byte STATE_DEAD = 6;

    /**
     * Marks pendingKey as holding no key; it lies outside every code handleKey acts on (the
     * negative soft and arrow codes and 50, 52, 53, 54, 56).
     */
    private static final int NO_KEY = 1000;

    Image background;
    Image topBar;
    Image scoreIcon;
    /**
     * Index 0 is the horizontal tile and index 1 the vertical tile used by drawLineSegments; each
     * holds two frames offset by lineWidth across the line, selected by lineFrame.
     */
    Image[] lineImages;
    int lineHeight;
    int lineWidth;
    Image highlightImage;
    /**
     * Horizontal strip of card faces: face v (1 to 12) is frame v - 1, cellSpriteWidth wide, drawn
     * centred inside a cellPixelWidth by cellPixelHeight board cell.
     */
    Image cellSheet;
    int cellSpriteWidth;
    int cellSpriteHeight;
    int cellPixelWidth = 32;
    int cellPixelHeight = 32;
    Image explosionImage;
    int explosionWidth;
    int explosionHeight;
    /**
     * Glyph strip for numbers: frames 0 to 9 are the digits, frame 10 is '+' and frame 11 is ':',
     * as drawText and the clock in drawHud index it.
     */
    Image digitImage;
    int digitWidth;
    int digitHeight;
    Image effectImage;
    int effectWidth;
    int effectHeight;
    /**
     * ScoreParticle objects flying toward the score icon; drawHud moves, animates and removes
     * them, and the settle step waits until none remain.
     */
    private Vector particles;
    /**
     * Flat list of pairs: an int[]{x, y, rise} followed by its "+amount" string. drawHud walks it
     * two entries at a time and removes both entries of a pair together.
     */
    private Vector scorePopups;
    /**
     * Points of the last pair, kept as the base that each combo step raises by a tenth (a fiftieth
     * for a block) up to 1000.
     */
    private int pendingScore = 0;
    /**
     * Points earned this round; at settle it also takes the combo bonus, and the stats tally
     * counts it down into totalText.
     */
    private int roundScore = 0;
    /**
     * Points credited but not yet shown; flushScore moves one step of them into scoreText per
     * frame, and the settle step waits for it to reach 0.
     */
    private int scoreBuffer = 0;
    private String scoreText = "0";
    private String totalText = "0";
    private String bestText = "";
    /**
     * Cells indexed [data row][column] from the top of the level: 0 empty, 1 to 12 a card face,
     * 51-62, 151-162, 251-262 and 351-362 the four corners of a 2x2 block (value % 50 gives the
     * face), 98 a bomb, 99 a column sweeper. A negative value is a vanishing cell whose -v % 100
     * is its old value and -v / 100 the animation frames already drawn.
     */
    int[][] grid;
    private int columns = Config.columns;
    private int rows = 15;
    private int visibleRows = Config.visibleRows;
    private int level;
    private String levelText;
    /**
     * Data row shown on screen row 0; the negative start leaves the upper half of the screen blank
     * above the level. Scrolling raises it, and bottomRow() clamps the visible bottom to the last
     * data row.
     */
    int scrollOffset = -visibleRows / 2;
    /**
     * Screen row of the cursor, so its data row is scrollOffset + cursorRow; cursorCol is a plain
     * grid column.
     */
    private int cursorRow;
    private int cursorCol;
    /**
     * Data cell of the first pick, -1 when none. After a pair it keeps pointing at the
     * now-vanishing cell, which with a non-empty selectedPath lets each cursor move offer a combo.
     */
    private int selectedRow = -1;
    private int selectedCol = -1;
    /**
     * Cells cleared in the current chain as int[]{row, column, age}, blocks stored by their
     * top-left corner. Combo picks must connect to one of them, and updateEffects drops each once
     * its age passes comboTime * frameRate / 10 frames.
     */
    private Vector selectedPath;
    /**
     * Paths to draw, each an int[][] of {row, column} waypoints whose first point carries an age
     * in [2]; a path is removed after frameRate frames.
     */
    private Vector lineSegments;
    /**
     * Combos made since the last plain pair; it is folded into totalCombo when a new pair starts
     * or the board empties.
     */
    private short comboCount = 0;
    /**
     * Waypoints of the most recent successful canConnect; canConnect must set it before recordPath
     * stores the reference in lineSegments.
     */
    private int[][] pendingPath;
    /**
     * Combo window in tenths of a second, read from the level: 20 gives 2000 ms for a follow-up
     * pick and 20 * 20 / 10 = 40 frames before a chain cell ages out.
     */
    private byte comboTime = 20;
    private long lastSelectTime = 0L;
    /**
     * Rows per scroll unit; a scroll moves shift * scrollStep rows.
     */
    private byte scrollStep = 1;
    /**
     * Pixels per frame by which scrollAnim returns toward 0 after a scroll.
     */
    int scrollSpeed = 5;
    /**
     * Seconds without a scroll before updateTimers scrolls the board on its own; read from the
     * level.
     */
    private int timeLimitSec = 10;
    /**
     * Pixel offset added to every drawn row. A scroll sets it to the distance moved so the rows
     * slide up into place, and a blocked scroll sets it negative for a short bounce.
     */
    private int scrollAnim = 0;
    private long lastMoveTime = 0L;
    /**
     * Requests the sweep in updateTimers that clears cells no longer connected to the bottom row.
     */
    private boolean dirty = false;
    /**
     * Set when a pair or combo is made; one second later updateTimers marks the board dirty.
     */
    private long lastPickTime = 0L;
    /**
     * Scratch map over the visible window only (visibleRows by columns), set to 1 for cells
     * markConnected reaches from the bottom row.
     */
    private byte[][] occupied;
    /**
     * LevelPiece animations: type 2 column sweeps and type 3 bomb blasts, advanced by
     * updateEffects and drawn by drawHud.
     */
    private Vector effects;
    Image comboLeftIcon;
    Image comboMidIcon;
    Image comboRightIcon;
    Image comboDigitFont;
    Image bonusFlash;
    int comboDigitWidth;
    int comboDigitHeight;
    /**
     * Text of the bouncing combo label, the current comboCount.
     */
    private String bonusLabel = "";
    /**
     * Combos accumulated over the round; at settle each is worth 100 points.
     */
    private int totalCombo = 0;
    private String bonusPointsText = "";
    /**
     * Time bonus computed when the board is emptied, counted into the total during the stats
     * tally.
     */
    private int bonusPoints = 0;
    /**
     * Doubled before use, so a bomb spawns every (8 << 1) * 1000 = 16000 ms of play.
     */
    private byte bombIntervalSec = 8;
    private long lastBombTime = 0L;
    /**
     * Frame counter reused by the settle, stats and start sequences; each state that uses it
     * resets or counts it from 0.
     */
    private int stateTimer;
    /**
     * Vertical slide distance of the start banner and of the settle banner.
     */
    private int slideOffset;
    /**
     * Flat pairs per live bomb: a Long spawn time, then its int[]{row, column}. updateTimers
     * clears a bomb bombLifetime * 100 ms after it spawned, and resuming from pause replaces each
     * time with a shifted one.
     */
    private Vector bombCells;
    /**
     * Bomb lifetime in tenths of a second: 100 gives 10000 ms.
     */
    private byte bombLifetime = 100;
    /**
     * Snapshot of the visible rows while the same-face bonus runs, its row 0 being data row
     * savedTopRow; saveGrid(false) restores from it and drops it.
     */
    private int[][] savedGrid;
    /**
     * Same-face bonus lifetime in tenths of a second: 60 gives 6000 ms.
     */
    private byte bonusLifetime = 60;
    private long bonusStartTime = 0L;
    private int savedTopRow = 0;
    byte state = STATE_START;
    byte prevState;
    /**
     * Scoring time base in frames; a pair made after idleCount frames scores (maxTimeBase -
     * idleCount) * 100 / maxTimeBase.
     */
    private int maxTimeBase;
    /**
     * Frames since the last pair or combo; the longer the wait, the lower the next pair's score.
     */
    private int idleCount = 0;
    /**
     * Wall-clock start of play, from which elapsedSeconds is derived; resuming from pause moves it
     * forward by the pause length.
     */
    private long startTime;
    private int elapsedSeconds;
    Image panelImage;
    Image statsRowImage;
    Image levelIcon;
    Image levelFont;
    int levelCharWidth;
    int levelCharHeight;
    Image timeoutPanel;
    Image bestIcon;
    Image starImage;
    private byte starCount = 0;
    private Vector burstEffects;
    /**
     * Half of the danger blink cycle in frames: the top two rows are hidden for 6 frames, then
     * shown for 6.
     */
    private byte dangerBlink = 6;
    private byte dangerTimer = 0;
    /**
     * Set by a non-soft key or touch on the result screens; the next stats update moves both
     * remaining scores into the total at once.
     */
    private boolean pendingRefresh = false;
    /**
     * Set when the pause menu opens the options or help screens.
     */
    boolean needsReload = false;
    long pauseStart = 0L;
    /**
     * Time of the last key or touch; 10 seconds without one pauses the game.
     */
    private long lastActivityTime;
    /**
     * Frame count used to scale the frame-based timers, e.g. the start banner holds frameRate * 3
     * / 2 = 30 frames and a vanishing card lasts frameRate draws.
     */
    private int frameRate;
    /**
     * Top-left of the board in pixels, latched by the first drawHud; touch mapping, score
     * positions and effects are measured from it.
     */
    int boardX;
    int boardY;
    /**
     * Centre of the score icon, latched by the first drawHud; particles are removed once they rise
     * above it.
     */
    int scoreIconX;
    int scoreIconY;
    private LevelProgress owner;
    /**
     * Highlighted pause-menu row, 0 to 3, wrapping in both directions.
     */
    private int selectedButton;
    Image menuRowImage;
    Image menuCursorImage;
    /**
     * Line tile frame, flipped between 0 and 1 by each paint that has path lines.
     */
    private int lineFrame;
    /**
     * Frames the combo label has bounced, 0 when the label is hidden; byte-sized, and it resets
     * after 2 * frameRate.
     */
    private byte bounceState;
    private int bonusX;
    private int bonusY;
    /**
     * Vertical offset of the combo label from bonusY, in pixels, negative upward.
     */
    private int bonusVelocity;
    /**
     * Current upward step of the label; it shrinks by bonusGravity each paint and is clamped at 0.
     */
    private int bonusDecay;
    private byte bonusGravity;
    /**
     * Board key waiting for the next update, or NO_KEY; a later onKey overwrites an unprocessed
     * one.
     */
    private int pendingKey;
    Image burstImage;
    int burstWidth;
    int burstHeight;
    /**
     * Sparks spawned per draw of each vanishing card.
     */
    private byte burstCount;

    public PairBoard(LevelProgress owner, int level) {
        // frameRate must be set before loadLevel, which scales maxTimeBase by it; the effect
        // vectors are created afterwards because loadLevel does not touch them.
        frameRate = 20;
        boardX = 0;
        boardY = 0;
        scoreIconX = 0;
        scoreIconY = 0;
        selectedButton = 0;
        lineFrame = 0;
        bounceState = 0;
        bonusVelocity = 0;
        bonusGravity = 2;
        pendingKey = NO_KEY;
        burstCount = 1;
        this.owner = owner;
        this.level = level;
        levelText = String.valueOf(level);
        loadLevel(level);
        cursorRow = visibleRows + scrollOffset + 1;
        cursorCol = 0;
        // Sized to the visible window rather than the level, since the connectivity sweep only
        // looks at on-screen rows.
        occupied = new byte[visibleRows][columns];
        effects = new Vector();
        lineSegments = new Vector();
        selectedPath = new Vector();
        bombCells = new Vector();
        scorePopups = new Vector();
        particles = new Vector();
        burstEffects = new Vector();
    }

    /**
     * Restarts the current level from its start banner: empties every effect list, zeroes the
     * timers and scores, and reloads the grid. The level number is left as is, so onKey raises it
     * first when moving to the next level.
     */
    private void resetBoard() {
        effects.removeAllElements();
        lineSegments.removeAllElements();
        selectedPath.removeAllElements();
        bombCells.removeAllElements();
        scorePopups.removeAllElements();
        particles.removeAllElements();
        burstEffects.removeAllElements();
        dirty = false;
        lastSelectTime = 0;
        lastMoveTime = 0;
        lastActivityTime = 0;
        lastPickTime = 0;
        lastBombTime = 0;
        bonusStartTime = 0;
        elapsedSeconds = 0;
        scoreBuffer = 0;
        roundScore = 0;
        scoreText = "0";
        totalText = "0";
        selectedRow = -1;
        selectedCol = -1;
        stateTimer = 0;
        slideOffset = 0;
        loadLevel(level);
        idleCount = 0;
        pendingRefresh = false;
        starCount = 0;
        comboCount = 0;
        totalCombo = 0;
        state = STATE_START;
        GameCanvas.menu.setActive(true);
    }

    /**
     * Replaces the grid with levelData[1] and reads the settings row levelData[0][1]: index 1 the
     * combo window in tenths of a second, index 2 the auto-scroll interval in seconds, and index 4
     * the scoring base in seconds, converted to frames.
     */
    private void loadLevel(int level) {
        int[][][] levelData = LevelPiece.loadLevel(level);
        grid = levelData[1];
        rows = levelData[1].length;
        comboTime = (byte) levelData[0][1][1];
        timeLimitSec = levelData[0][1][2];
        maxTimeBase = levelData[0][1][4] * frameRate;
        scrollOffset = -visibleRows / 2;
        // A block whose top-left sits on the bottom visible row would show only its upper half, so
        // fillBlock splits it into four plain cards; the loop stops one column short because a
        // top-left corner needs column col + 1.
        int bottom = bottomRow();
        for (int i = 0; i < columns - 1; i++) {
            if (cellAt(bottom, i) == 1) {
                fillBlock(bottom, i);
            }
        }
        // Places the cursor relative to the new offset: with 10 visible rows the offset is -5,
        // cursorRow becomes 6, and that is data row 1.
        cursorRow = visibleRows + scrollOffset + 1;
        cursorCol = 0;
    }

    /**
     * Returns the block-corner kind (0 to 4) of a cell, not its face; coordinates off the grid
     * give 0, so callers can probe neighbours past the edges without checks.
     */
    public final int cellAt(int row, int col) {
        if (row < 0 || row >= grid.length || col < 0 || col >= columns) {
            return 0;
        }
        return cellKind(grid[row][col]);
    }

    // 大块的四个角: 1左上 2右上 3左下 4右下, 0为普通格子
    public static int cellKind(int field) {
        // Only the exact ranges count: 57 gives 1, 157 gives 2, 7, 98 and negative values give 0.
        if (field > 50 && field <= 62) {
            return 1;
        }
        if (field > 150 && field <= 162) {
            return 2;
        }
        if (field > 250 && field <= 262) {
            return 3;
        }
        if (field > 350 && field <= 362) {
            return 4;
        }
        return 0;
    }

    /**
     * Writes the anchor value minus 50 into the anchor and its three partners. For a corner
     * holding 51 to 62 this makes four plain cards of that face (57 becomes four 7s); callers that
     * first store 50 in the anchor use it to zero all four cells.
     */
    private void fillBlock(int row, int col) {
        grid[row][col] = grid[row][col] - 50;
        grid[row][col + 1] = grid[row][col];
        grid[row + 1][col] = grid[row][col];
        grid[row + 1][col + 1] = grid[row][col];
    }

    public final void paint(Graphics g) {
        switch (state) {
            case STATE_BOARD:
                drawHud(g);
                return;
            case STATE_START: {
                drawHud(g);
                // Centres the level icon plus room for three level digits; slideOffset lifts the
                // banner once update starts the slide.
                int startX = ScreenSize.width - levelIcon.getWidth() - levelCharWidth * 3 >> 1;
                int startY = (ScreenSize.height << 1) / 5 - levelCharHeight - slideOffset;
                g.drawImage(levelIcon, startX, startY, 0);
                drawText(g, startX + (levelIcon.getWidth() + levelCharWidth), startY + (levelIcon.getHeight() - levelCharHeight >> 1), levelText, 1, levelCharWidth, levelCharHeight, levelFont);
                return;
            }
            case STATE_PAUSE: {
                int pauseItemW = menuRowImage.getWidth();
                // menuRowImage stacks the four labels vertically; each row is clipped to one
                // quarter and the image shifted up by idx quarters so label idx shows.
                int pauseItemH = menuRowImage.getHeight() / 4;
                int pauseX = ScreenSize.width - pauseItemW >> 1;
                int pauseY = GameCanvas.menu.panelY;
                // Rows sit at one-sixth steps of the panel height, starting one step below its
                // top; onPress maps touches with the same step.
                int pauseStep = GameCanvas.menu.panel.getHeight() / 6;
                g.drawImage(GameCanvas.menu.background, 0, 0, 0);
                g.drawImage(GameCanvas.menu.panel, GameCanvas.menu.panelX, pauseY, 0);
                for (int pauseIdx = 0; pauseIdx < 4; pauseIdx++) {
                    g.setClip(pauseX, pauseY + (pauseIdx + 1) * pauseStep, pauseItemW, pauseItemH);
                    g.drawImage(menuRowImage, pauseX, (pauseY + (pauseIdx + 1) * pauseStep) - (pauseIdx * pauseItemH), 0);
                    if (selectedButton == pauseIdx) {
                        int cursorX = pauseX - menuCursorImage.getWidth();
                        int cursorY = pauseY + (pauseIdx + 1) * pauseStep;
                        g.setClip(cursorX, cursorY, menuCursorImage.getWidth(), menuCursorImage.getHeight());
                        g.drawImage(menuCursorImage, cursorX, cursorY, 0);
                    }
                }
                GameCanvas.menu.drawSoftKey(g, 0, 1);
                return;
            }
            case STATE_SETTLE: {
                drawHud(g);
                // The combo banner shows only until stateTimer passes 20, the tick at which update
                // pays out the combo bonus.
                if (stateTimer <= 20) {
                    GameCanvas.resetClip(g);
                    String comboStr = String.valueOf(totalCombo);
                    // Centres the left cap, middle, right cap and digits as one row; each later
                    // piece is centred vertically on the one before it.
                    int comboW = (ScreenSize.width - comboLeftIcon.getWidth() - comboMidIcon.getWidth() - comboRightIcon.getWidth() - comboStr.length() * comboDigitWidth) >> 1;
                    int comboY = boardY + visibleRows * cellPixelHeight / 2 + slideOffset;
                    g.drawImage(comboLeftIcon, comboW, comboY, 0);
                    comboW += comboLeftIcon.getWidth();
                    comboY += comboLeftIcon.getHeight() - comboMidIcon.getHeight() >> 1;
                    g.drawImage(comboMidIcon, comboW, comboY, 0);
                    comboW += comboMidIcon.getWidth();
                    comboY += comboMidIcon.getHeight() - comboRightIcon.getHeight() >> 1;
                    g.drawImage(comboRightIcon, comboW, comboY, 0);
                    drawText(g, comboW + comboRightIcon.getWidth(), comboY + (comboRightIcon.getHeight() - comboDigitHeight >> 1), comboStr, 1, comboDigitWidth, comboDigitHeight, comboDigitFont);
                }
                return;
            }
            case STATE_STATS:
                drawHud(g);
                GameCanvas.resetClip(g);
                drawPanel(g, true);
                GameCanvas.resetClip(g);
                GameCanvas.menu.drawSoftKey(g, 0, 1);
                GameCanvas.menu.drawSoftKey(g, 1, 2);
                break;
            case STATE_DEAD:
                drawHud(g);
                GameCanvas.resetClip(g);
                drawPanel(g, false);
                GameCanvas.menu.drawSoftKey(g, 0, 1);
                GameCanvas.menu.drawSoftKey(g, 1, 3);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the play screen: background, clock and score, visible rows, cursor, path lines,
     * effects, particles, popups, bouncing label and sparks. It also advances particle, popup and
     * bounce animation, so these move once per paint rather than once per update.
     */
    private void drawHud(Graphics g) {
        GameCanvas.resetClip(g);
        g.drawImage(background, 0, 0, 0);
        int barW = topBar.getWidth();
        int winX = ScreenSize.width - barW;
        int barH = topBar.getHeight();
        // The stats screen hides the top bar, which in play is also the touch area for pausing.
        if (state != STATE_STATS) {
            g.drawImage(topBar, winX, 0, 0);
        }
        int timeLeft = winX - digitWidth * 5;
        int timeTop = barH - digitHeight;
        int digitW = digitWidth;
        int h = digitHeight;
        // 用时 mm:ss
        int elapsed10min = elapsedSeconds % 6000 / 600;
        // The clock shows elapsedSeconds as mm:ss with minutes kept to two digits by % 6000; e.g.
        // 754 s gives 1, 2, ':', 3, 4. Each glyph is drawn by clipping one cell and shifting the
        // strip left by digit * digitWidth.
        g.setClip(timeLeft, timeTop, digitW, h);
        g.drawImage(digitImage, timeLeft - elapsed10min * digitW, timeTop, 0);
        int minPos = timeLeft + digitW;
        int elapsed1min = elapsedSeconds % 600 / 60;
        g.setClip(minPos, timeTop, digitW, h);
        g.drawImage(digitImage, minPos - elapsed1min * digitW, timeTop, 0);
        int colonPos = minPos + digitW;
        g.setClip(colonPos, timeTop, digitW, h);
        g.drawImage(digitImage, colonPos - digitW * 11, timeTop, 0);
        int secPos = colonPos + digitW;
        int elapsed10sec = elapsedSeconds % 60 / 10;
        g.setClip(secPos, timeTop, digitW, h);
        g.drawImage(digitImage, secPos - elapsed10sec * digitW, timeTop, 0);
        int secRightPos = secPos + digitW;
        int elapsed1sec = elapsedSeconds % 10;
        g.setClip(secRightPos, timeTop, digitW, h);
        g.drawImage(digitImage, secRightPos - elapsed1sec * digitW, timeTop, 0);
        GameCanvas.resetClip(g);
        int iconX = Config.hudMargin;
        g.drawImage(scoreIcon, iconX, timeTop + digitHeight - scoreIcon.getHeight(), 0);
        // Latches the centre of the score icon once, as the target height for flying particles.
        if (scoreIconX == 0 && scoreIconY == 0) {
            scoreIconX = iconX + scoreIcon.getWidth() / 2;
            scoreIconY = timeTop + digitHeight - scoreIcon.getHeight() / 2;
        }
        drawText(g, iconX + scoreIcon.getWidth() * 3 / 2, timeTop, scoreText, 1, digitWidth, digitHeight, digitImage);
        int hudBottom = timeTop + digitHeight;
        int boardW = columns * cellPixelWidth;
        int boardH = visibleRows * cellPixelHeight;
        int centerX = ScreenSize.width - boardW >> 1;
        // Centres the board horizontally and centres it vertically in the space under the HUD; the
        // first values are latched into boardX and boardY.
        int firstRowY0 = hudBottom + (ScreenSize.height - boardH - hudBottom >> 1);
        if (boardX == 0 && boardY == 0) {
            boardX = centerX;
            boardY = firstRowY0;
            System.out.println(new StringBuffer("\u753b\u5143\u7d20\u7684\u4f4d\u7f6ex:").append(boardX).append(" y:").append(boardY).toString());
        }
        int startDrawY = firstRowY0 + scrollAnim;
        // Screen row i shows data row scrollOffset + i, and rows outside the level stay blank.
        // During play the top two screen rows are skipped while dangerTimer is 1 to dangerBlink,
        // the first half of its blink cycle.
        for (int screenRow = 0; screenRow < visibleRows; screenRow++) {
            int realRow;
            // 危险警告时前两行闪烁
            if ((screenRow < 0 || screenRow > 1 || dangerTimer <= 0 || dangerTimer > dangerBlink || state != STATE_BOARD) && (realRow = scrollOffset + screenRow) >= 0 && realRow < rows) {
                for (int col = 0; col < columns; col++) {
                    if (realRow == selectedRow && col == selectedCol) {
                        drawCell(g, centerX + col * cellPixelWidth, startDrawY + screenRow * cellPixelHeight, realRow, col, 1);
                    } else {
                        drawCell(g, centerX + col * cellPixelWidth, startDrawY + screenRow * cellPixelHeight, realRow, col, 0);
                    }
                }
            }
        }
        // The cursor highlight is drawn only during play and only when the cursor is inside the
        // visible window.
        if (cursorRow >= 0 && cursorRow < visibleRows && cursorCol >= 0 && cursorCol < columns && state == STATE_BOARD) {
            int cellX = centerX + cursorCol * cellPixelWidth;
            int cellY = startDrawY + cursorRow * cellPixelHeight;
            g.setColor(65280);
            int highlightX = cellX + (cellPixelWidth - cellSpriteWidth >> 1);
            int highlightY = cellY + (cellPixelHeight - cellSpriteHeight >> 1);
            g.setClip(highlightX, highlightY, highlightImage.getWidth(), highlightImage.getHeight());
            g.drawImage(highlightImage, highlightX, highlightY, 0);
        }
        drawSelectionLines(g, centerX, startDrawY);
        for (int i = 0; i < effects.size(); i++) {
            ((LevelPiece) effects.elementAt(i)).draw(g);
        }
        // The delay is incremented before it is tested, so a particle made with delay 0 moves on
        // its first paint and one made with -3 on its fourth. It then moves by (dx, dy) until it
        // rises past the score icon centre; frames cycle 0 to 3 while it lives.
        for (int i = 0; i < particles.size(); i++) {
            ScoreParticle particle = (ScoreParticle) particles.elementAt(i);
            g.setClip(particle.x, particle.y, effectWidth, effectHeight);
            g.drawImage(effectImage, particle.x, particle.y - effectHeight * particle.frame, 0);
            particle.delay++;
            boolean removeIt = false;
            if (particle.delay > 0) {
                particle.x += particle.dx;
                particle.y += particle.dy;
                if (particle.y < scoreIconY - effectHeight / 2) {
                    removeIt = true;
                }
            }
            if (!removeIt) {
                particle.frame++;
                if (particle.frame >= 4) {
                    particle.frame = 0;
                }
            }
            if (removeIt) {
                particles.removeElementAt(i);
                i--;
            }
        }
        // Each popup rises one pixel per paint. Past cellPixelHeight / 3 (10 with 32-pixel cells)
        // its string and position array are both removed, and i steps back so the next pair is not
        // skipped.
        for (int i = 0; i < scorePopups.size() / 2; i++) {
            int[] popPos = (int[]) scorePopups.elementAt(i << 1);
            drawText(g, popPos[0], popPos[1] - popPos[2], (String) scorePopups.elementAt((i << 1) + 1), 2, digitWidth, digitHeight, digitImage);
            popPos[2]++;
            if (popPos[2] > cellPixelHeight / 3) {
                scorePopups.removeElementAt((i << 1) + 1);
                scorePopups.removeElement(popPos);
                i--;
            }
        }
        // The label's rise slows each paint: velocity drops by decay - gravity / 2 and decay by
        // gravity. With gravity 2 and 32-pixel cells, selectCell starts decay at 22, giving steps
        // of 21, 19, ..., 1 and then -1, a 120-pixel rise, after which both freeze at 0. The label
        // is kept on screen, not above boardY, and hidden after 2 * frameRate paints.
        if (bounceState != 0 && bonusLabel != null) {
            GameCanvas.resetClip(g);
            bounceState++;
            bonusVelocity -= bonusDecay - bonusGravity / 2;
            bonusDecay -= bonusGravity;
            int labelX = bonusX + (cellPixelWidth - comboMidIcon.getWidth() - comboRightIcon.getWidth() - comboDigitWidth * bonusLabel.length() >> 1);
            int labelY = bonusY + bonusVelocity;
            if (ScreenSize.width - labelX < comboMidIcon.getWidth() + comboRightIcon.getWidth() + comboDigitWidth * bonusLabel.length()) {
                labelX = ScreenSize.width - (comboMidIcon.getWidth() + comboRightIcon.getWidth() + comboDigitWidth * bonusLabel.length());
            } else if (labelX < 0) {
                labelX = 0;
            }
            if (bonusDecay < 0) {
                bonusDecay = 0;
                bonusGravity = 0;
            }
            if (labelY < boardY) {
                labelY = boardY;
            }
            if (bounceState > frameRate << 1) {
                bounceState = 0;
            }
            // While the same-face bonus runs, a flash image rides above the label, moved to stay
            // on screen.
            if (bonusStartTime > 0L) {
                int flashOffset = comboMidIcon.getWidth() + comboRightIcon.getWidth() + comboDigitWidth * bonusLabel.length() - bonusFlash.getWidth() >> 1;
                if (labelX + flashOffset < 0) {
                    labelX = -flashOffset;
                } else if (labelX + flashOffset + bonusFlash.getWidth() > ScreenSize.width) {
                    labelX = ScreenSize.width - flashOffset - bonusFlash.getWidth();
                }
                // The flash blinks once the bonus has run (bonusLifetime - 20) * 100 = 4000 ms. In
                // its last 2000 ms it shows only from 0-300, 600-900, 1200-1500 and 1800-2000 ms.
                if (System.currentTimeMillis() - bonusStartTime > (bonusLifetime - 20) * 100) {
                    // 快结束时闪烁
                    long elapsed = System.currentTimeMillis() - bonusStartTime - (bonusLifetime - 20) * 100;
                    if (elapsed > 1800L && elapsed < 2000L || elapsed > 1200L && elapsed < 1500L || elapsed > 600L && elapsed < 900L || elapsed > 0L && elapsed < 300L) {
                        g.drawImage(bonusFlash, labelX + flashOffset, labelY - bonusFlash.getHeight(), 0);
                    }
                } else {
                    g.drawImage(bonusFlash, labelX + flashOffset, labelY - bonusFlash.getHeight(), 0);
                }
            }
            g.drawImage(comboMidIcon, labelX, labelY, 0);
            labelX += comboMidIcon.getWidth();
            labelY += comboMidIcon.getHeight() - comboRightIcon.getHeight() >> 1;
            g.drawImage(comboRightIcon, labelX, labelY, 0);
            drawText(g, labelX + comboRightIcon.getWidth(), labelY + (comboRightIcon.getHeight() - comboDigitHeight >> 1), bonusLabel, 1, comboDigitWidth, comboDigitHeight, comboDigitFont);
        }
        // Sparks are drawn here but advanced and removed in updateEffects.
        for (int i = 0; i < burstEffects.size(); i++) {
            Spark spark = (Spark) burstEffects.elementAt(i);
            g.setClip(spark.x, spark.y, spark.board.burstWidth, spark.board.burstHeight);
            g.drawImage(spark.board.burstImage, spark.x, spark.y - spark.frame * spark.board.burstHeight, 0);
        }
    }

    /**
     * Converts each path's {row, column} waypoints to cell centres relative to scrollOffset and
     * draws each straight leg as tiles. Waypoints at row -1, column -1 or column = columns fall
     * just outside the board, so lines can run around it. lineFrame flips after every paint that
     * draws lines.
     */
    private void drawSelectionLines(Graphics g, int originX, int originY) {
        int lineCount = lineSegments.size();
        if (lineCount > 0) {
            g.setColor(16711680);
            for (int i = 0; i < lineCount; i++) {
                int[][] segments = (int[][]) lineSegments.elementAt(i);
                for (int j = 1; j < segments.length; j++) {
                    int drawX1 = originX + segments[j - 1][1] * cellPixelWidth + cellPixelWidth / 2;
                    int drawY1 = originY + (segments[j - 1][0] - scrollOffset) * cellPixelHeight + cellPixelHeight / 2;
                    int drawX2 = originX + segments[j][1] * cellPixelWidth + cellPixelWidth / 2;
                    int drawY2 = originY + (segments[j][0] - scrollOffset) * cellPixelHeight + cellPixelHeight / 2;
                    // Only axis-aligned legs are drawn. Tiles start at the upper or left end, and
                    // the count is the leg length in cells; e.g. rows 3 to 6 in one column give 3
                    // tiles from row 3's centre.
                    if (drawX1 == drawX2 && drawY1 != drawY2) {
                        if (drawY2 > drawY1) {
                            drawLineSegments(g, drawX1, drawY1, segments[j][0] - segments[j - 1][0], true);
                        } else {
                            drawLineSegments(g, drawX2, drawY2, segments[j - 1][0] - segments[j][0], true);
                        }
                    } else if (drawX1 != drawX2 && drawY1 == drawY2) {
                        if (drawX2 > drawX1) {
                            drawLineSegments(g, drawX1, drawY1, segments[j][1] - segments[j - 1][1], false);
                        } else {
                            drawLineSegments(g, drawX2, drawY2, segments[j - 1][1] - segments[j][1], false);
                        }
                    }
                }
            }
            if (lineFrame == 0) {
                lineFrame = 1;
                return;
            }
            lineFrame = 0;
        }
    }

    /**
     * Draws count tiles one cell apart, down or right from (x, y), offset by lineWidth / 2 to
     * centre them across the line.
     */
    private void drawLineSegments(Graphics g, int x, int y, int count, boolean isVertical) {
        if (isVertical) {
            int offsetX = x - (lineWidth >> 1);
            for (int i = 0; i < count; i++) {
                g.setClip(offsetX, y + i * cellPixelHeight, lineWidth, lineHeight);
                g.drawImage(lineImages[1], offsetX - lineFrame * lineWidth, y + i * cellPixelHeight, 0);
            }
            return;
        }
        int offsetY = y - (lineWidth >> 1);
        for (int i = 0; i < count; i++) {
            // Horizontal tiles are the vertical tile's shape turned, so lineHeight is the length
            // along the line and lineWidth the thickness.
            g.setClip(x + i * cellPixelWidth, offsetY, lineHeight, lineWidth);
            g.drawImage(lineImages[0], x + i * cellPixelWidth, offsetY - lineFrame * lineWidth, 0);
        }
    }

    /**
     * When cleared is false only the timeout panel is drawn. Otherwise six sevenths of the panel
     * height is split into bands of labY: the level badge, two bands holding four label rows at
     * half-band steps, and the stars.
     */
    private void drawPanel(Graphics g, boolean cleared) {
        if (!cleared) {
            int panelX = ScreenSize.width - timeoutPanel.getWidth() >> 1;
            int panelY = ScreenSize.height - timeoutPanel.getHeight() >> 1;
            g.drawImage(timeoutPanel, panelX, panelY, 0);
            return;
        }
        int panelW = panelImage.getWidth();
        int panelH = panelImage.getHeight();
        int panelX = ScreenSize.width - panelW >> 1;
        int panelY = ScreenSize.height - panelH >> 1;
        g.drawImage(panelImage, panelX, panelY, 0);
        int valY = panelY + (panelH / 7 >> 1);
        int sepStep = panelH * 6 / 7;
        int labY = sepStep >> 2;
        // On the last level a best icon replaces the level badge.
        if (level == GameCanvas.menu.progress.levelCount) {
            int iconX = panelX + (panelW - bestIcon.getWidth() >> 1);
            int iconY = valY + (labY - bestIcon.getHeight() >> 1);
            g.drawImage(bestIcon, iconX, iconY, 0);
        } else {
            int badgeX = panelX + (panelW - levelIcon.getWidth() - levelCharWidth * 3 >> 1);
            int badgeY = valY + (labY - levelIcon.getHeight() >> 1);
            g.drawImage(levelIcon, badgeX, badgeY, 0);
            drawText(g, badgeX + (levelIcon.getWidth() + levelCharWidth), badgeY + (levelIcon.getHeight() - levelCharHeight >> 1), levelText, 1, levelCharWidth, levelCharHeight, levelFont);
        }
        int sepX = panelX + Config.panelInset;
        int rowW = statsRowImage.getWidth();
        int rowH = statsRowImage.getHeight() / 4;
        int rowsTop = valY + labY;
        int rowX = sepX + panelW / 10;
        // 分数
        int rowY = rowsTop + (labY / 2 - rowH >> 1);
        g.setClip(rowX, rowY, rowW, rowH);
        g.drawImage(statsRowImage, rowX, rowY, 0);
        // Each value is drawn only when its text is set; bestText stays null during a first
        // clear's tally until update fills it.
        if (scoreText != null) {
            drawText(g, rowX + (rowW << 1) / 3, rowY + (rowH - digitHeight >> 1), scoreText, 1, digitWidth, digitHeight, digitImage);
        }
        // 时间奖励
        int labelY = rowY + (labY >> 1);
        g.setClip(rowX, labelY, rowW, rowH);
        g.drawImage(statsRowImage, rowX, labelY - rowH, 0);
        if (bonusPointsText != null) {
            drawText(g, rowX + (rowW >> 1), labelY + (rowH - digitHeight >> 1), bonusPointsText, 1, digitWidth, digitHeight, digitImage);
        }
        // 总分
        labelY += labY >> 1;
        g.setClip(rowX, labelY, rowW, rowH);
        g.drawImage(statsRowImage, rowX, labelY - rowH * 2, 0);
        if (totalText != null) {
            drawText(g, rowX + (rowW << 1) / 3, labelY + (rowH - digitHeight >> 1), totalText, 1, digitWidth, digitHeight, digitImage);
        }
        // 最高分
        labelY += labY >> 1;
        g.setClip(rowX, labelY, rowW, rowH);
        g.drawImage(statsRowImage, rowX, labelY - rowH * 3, 0);
        if (bestText != null) {
            drawText(g, rowX + rowW, labelY + (rowH - digitHeight >> 1), bestText, 1, digitWidth, digitHeight, digitImage);
        }
        // 星星
        int starsTop = rowsTop + labY * 2;
        // starImage stacks a lit frame over an unlit one; the first starCount of three are lit,
        // spaced a quarter of the panel width apart.
        int starW = starImage.getWidth();
        int starH = starImage.getHeight() / 2;
        int starStep = panelW >> 2;
        int starX = sepX + (starStep >> 1) + (starStep - starW >> 1);
        int starY = starsTop + (labY - starH >> 1);
        for (int star = 0; star < 3; star++) {
            if (star < starCount) {
                g.setClip(starX + star * starStep + (starStep - starW >> 1), starY, starW, starH);
                g.drawImage(starImage, starX + star * starStep + (starStep - starW >> 1), starY, 0);
            } else {
                g.setClip(starX + star * starStep + (starStep - starW >> 1), starY, starW, starH);
                g.drawImage(starImage, starX + star * starStep + (starStep - starW >> 1), starY - starH, 0);
            }
        }
    }

    /**
     * Draws text from the glyph strip: anchor 1 puts the top-left at (x, y), 2 centres the text on
     * it, and 3 ends it at x. A digit uses frame ch - '0'.
     */
    private static void drawText(Graphics g, int x, int y, String text, int anchor, int charWidth, int charHeight, Image img) {
        if (text == null) {
            return;
        }
        if (anchor == 2) {
            x -= charWidth * text.length() >> 1;
            y -= charHeight >> 1;
        } else if (anchor == 3) {
            x -= charWidth * text.length();
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            g.setClip(x + i * charWidth, y, charWidth, charHeight);
            // '+' and ':' use frames 10 and 11 offset from the text's start x, which lines up for
            // a leading sign as in the "+50" popups.
            if (ch == '+') {
                g.drawImage(img, x - charWidth * 10, y, 0);
            } else if (ch == ':') {
                g.drawImage(img, x - charWidth * 11, y, 0);
            } else {
                g.drawImage(img, (x + i * charWidth) - ((ch - 48) * charWidth), y, 0);
            }
        }
        GameCanvas.resetClip(g);
    }

    /**
     * Credits amount to roundScore and scoreBuffer, then spawns amount / 100 + 1 particles and a
     * "+amount" popup at the cell centre; e.g. 250 points gives 3 particles.
     */
    public final void addScore(int x, int y, int amount, byte mode) {
        // A point both left of the board and above it is ignored entirely, points included.
        if (x < boardX && y < boardY) {
            return;
        }
        roundScore += amount;
        scoreBuffer += amount;
        int count = amount / 100 + 1;
        for (int i = 0; i < count; i++) {
            ScoreParticle starParticle;
            // Mode 0 staggers delays 0, -3, -6, ... and scatters every particle after the first
            // within one card sprite around the centre; any other mode is used as the delay of all
            // of them.
            if (mode == 0) {
                if (i > 0) {
                    starParticle = new ScoreParticle(x + (cellPixelWidth >> 1) + (GameCanvas.menu.random().nextInt(cellSpriteWidth) - cellSpriteWidth / 2),
                            y + (cellPixelHeight >> 1) + (GameCanvas.menu.random().nextInt(cellSpriteHeight) - cellSpriteHeight / 2), (byte) (-i * 3));
                } else {
                    starParticle = new ScoreParticle(x + (cellPixelWidth >> 1), y + (cellPixelHeight >> 1), (byte) (-i * 3));
                }
            } else {
                starParticle = new ScoreParticle(x + (cellPixelWidth >> 1), y + (cellPixelHeight >> 1), mode);
            }
            particles.addElement(starParticle);
        }
        scorePopups.addElement(new int[]{x + (cellPixelWidth >> 1), y + (cellPixelHeight >> 1), 0});
        scorePopups.addElement(new StringBuffer("+").append(amount).toString());
    }

    /**
     * Advances one frame of the current state: play timers and effects, the start banner slide,
     * the settle bonus and save, and the results tally. Pause does nothing here.
     */
    public final void update() {
        switch (state) {
            case STATE_BOARD:
                // idleCount counts frames since the last pair, while elapsedSeconds is wall-clock
                // time since play began, with pauses removed through startTime.
                idleCount++;
                elapsedSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000L);
                updateTimers();
                updateEffects();
                flushScore();
                // A key queued by onKey is applied once per frame, after the timers and effects;
                // handleKey resets pendingKey to NO_KEY.
                if (pendingKey != NO_KEY) {
                    handleKey(pendingKey);
                }
                break;
            case STATE_START:
                // The banner holds frameRate * 3 / 2 = 30 frames and then slides 10 pixels per
                // frame. Past two fifths of the screen height play begins, every clock is stamped
                // now, and the first bomb comes 2000 ms later than the usual 16000 ms interval.
                stateTimer++;
                if (stateTimer > frameRate * 3 / 2) {
                    slideOffset += 10;
                }
                if (slideOffset > (ScreenSize.height << 1) / 5) {
                    stateTimer = 0;
                    slideOffset = 0;
                    state = STATE_BOARD;
                    lastMoveTime = System.currentTimeMillis();
                    startTime = lastMoveTime;
                    lastActivityTime = lastMoveTime;
                    lastBombTime = System.currentTimeMillis() + 2000L;
                }
                return;
            case STATE_PAUSE:
                return;
            case STATE_SETTLE:
                flushScore();
                updateEffects();
                // Settle first eases the banner back: a tenth per frame while slideOffset is 10 or
                // more, then 1 per frame; e.g. 160 goes to 144, then 130.
                if (slideOffset > 0) {
                    if (slideOffset < 10) {
                        slideOffset--;
                        return;
                    }
                    slideOffset -= slideOffset / 10;
                    return;
                }
                // Moves to the results only after the combo bonus tick and once every effect,
                // spark, particle and unshown point is gone.
                if (stateTimer > 20 && effects.size() == 0 && burstEffects.size() == 0 && scoreBuffer == 0 && particles.size() == 0) {
                    stateTimer = 0;
                    state = STATE_STATS;
                    bonusPointsText = String.valueOf(bonusPoints);
                    Vector vStats = new Vector();
                    // The record store is created on first use.
                    if (owner.store == null) {
                        owner.store = new RecordStorage();
                    }
                    // record[1] is the stored best for this level. Only a better round updates the
                    // progress entry (stars in [0], score in [1]) and queues it for saving.
                    int[] record = owner.store.loadRecord(Config.recordName, level, 2);
                    if (roundScore + bonusPoints > record[1]) {
                        vStats.addElement(new Integer(level));
                        int[] entry = (int[]) owner.records.elementAt(level - 1);
                        entry[0] = starsForScore(roundScore + bonusPoints);
                        // A stored score of 0 marks a first clear; bestText stays null so the
                        // tally later shows the final total there.
                        if (entry[1] == 0) {
                            bestText = null;
                        } else {
                            bestText = String.valueOf(roundScore + bonusPoints);
                        }
                        entry[1] = roundScore + bonusPoints;
                        vStats.addElement(entry);
                    } else {
                        bestText = String.valueOf(record[1]);
                    }
                    // Clearing the highest unlocked level unlocks the next one unless this is the
                    // last level. The 1-based level is also the 0-based index of the next level,
                    // so level / perPage and level % perPage locate its label.
                    if (level >= owner.unlockedLevels && level != owner.levelCount) {
                        owner.unlockedLevels++;
                        int[] nextEntry = new int[2];
                        vStats.addElement(new Integer(level + 1));
                        vStats.addElement(nextEntry);
                        owner.records.addElement(nextEntry);
                        int page = level / owner.perPage;
                        int col = level % owner.perPage;
                        owner.labels[page][col] = String.valueOf(owner.unlockedLevels);
                    }
                    // Progress is saved only when a best score or an unlock changed it.
                    if (vStats.size() > 0) {
                        owner.save(vStats);
                    }
                    return;
                }
                stateTimer++;
                // At tick 20 the round's combos pay 100 each, with particles scattered over a
                // two-row band at the board's middle and one popup; e.g. totalCombo 7 adds 700
                // points and 8 particles.
                if (stateTimer == 20) {
                    // 连击奖励
                    int bonus = totalCombo * 100;
                    roundScore += bonus;
                    scoreBuffer += bonus;
                    int count = bonus / 100 + 1;
                    int ew = (columns - 2) * cellPixelWidth;
                    int eh = 2 * cellPixelHeight;
                    int ex = boardX + cellPixelWidth + ew / 2;
                    int ey = boardY + visibleRows * cellPixelHeight / 2 + eh / 2;
                    for (int n = 0; n < count; n++) {
                        ScoreParticle sp = new ScoreParticle(ex + (GameCanvas.menu.random().nextInt(ew) - ew / 2), ey + (GameCanvas.menu.random().nextInt(eh) - eh / 2), (byte) -10);
                        particles.addElement(sp);
                    }
                    scorePopups.addElement(new int[]{ex, ey, 0});
                    scorePopups.addElement(new StringBuffer("+").append(bonus).toString());
                    return;
                }
                break;
            case STATE_STATS: {
                int pool = 0;
                Random r = new Random();
                // After a key or touch, whatever remains of both scores goes straight into
                // totalText and both shown values drop to 0.
                if (pendingRefresh) {
                    if (roundScore <= 0 && bonusPoints <= 0) {
                        pendingRefresh = false;
                        break;
                    }
                    totalText = String.valueOf(Integer.parseInt(totalText) + roundScore + bonusPoints);
                    roundScore = 0;
                    bonusPoints = 0;
                    scoreText = String.valueOf(0);
                    bonusPointsText = String.valueOf(0);
                } else if (roundScore > 0) {
                    pool = powerOfTen(scoreText.length());
                    roundScore -= pool;
                    int shown;
                    if (pool >= 10) {
                        shown = roundScore - r.nextInt(pool / 10);
                    } else {
                        shown = roundScore;
                    }
                    if (shown < 0) {
                        shown = 0;
                    }
                    scoreText = String.valueOf(shown);
                } else {
                    // Once both scores are spent, a first clear takes the total as its best, and
                    // then the stars appear.
                    if (bonusPoints <= 0) {
                        if (bestText == null) {
                            bestText = totalText;
                        }
                        // Stars appear one at a time at stateTimer 16, 32 and 48 (steps of
                        // frameRate * 4 / 5), up to the count starsForScore gives for the total.
                        int starTarget = starsForScore(Integer.parseInt(totalText));
                        if (starCount < starTarget) {
                            stateTimer++;
                            if (stateTimer >= (frameRate << 2) / 5 && stateTimer < (2 * frameRate << 2) / 5) {
                                if (starTarget >= 1) {
                                    starCount = 1;
                                    return;
                                }
                                break;
                            }
                            if (stateTimer >= (2 * frameRate << 2) / 5 && stateTimer < (3 * frameRate << 2) / 5) {
                                if (starTarget >= 2) {
                                    starCount = 2;
                                    return;
                                }
                                break;
                            }
                            if (stateTimer >= (3 * frameRate << 2) / 5 && starTarget >= 3) {
                                starCount = 3;
                            }
                            break;
                        }
                        return;
                    }
                    // The time bonus counts down in the same way, after the round score is spent.
                    pool = powerOfTen(bonusPointsText.length());
                    bonusPoints -= pool;
                    int shown;
                    if (pool >= 10) {
                        shown = bonusPoints - r.nextInt(pool / 10);
                    } else {
                        shown = bonusPoints;
                    }
                    if (shown < 0) {
                        shown = 0;
                    }
                    bonusPointsText = String.valueOf(shown);
                }
                // Every frame that counts down adds the same amount to the total, so the total
                // ends equal to the sum of everything counted.
                totalText = String.valueOf(Integer.parseInt(totalText) + pool);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Ages chain cells and path lines, runs the sweep and blast effects, and moves sparks, once
     * per play or settle frame.
     */
    private void updateEffects() {
        // A chain cell lasts comboTime * frameRate / 10 frames, matching the comboTime * 100 ms
        // window used for combo picks when frameRate frames take a second.
        for (int i = 0; i < selectedPath.size(); i++) {
            int[] pc = (int[]) selectedPath.elementAt(i);
            pc[2]++;
            if (pc[2] > comboTime * frameRate / 10) {
                selectedPath.removeElementAt(i);
                i--;
            }
        }
        // Path lines keep an age in their first waypoint and vanish after frameRate frames.
        for (int n = 0; n < lineSegments.size(); n++) {
            int[][] segment = (int[][]) lineSegments.elementAt(n);
            segment[0][2]++;
            if (segment[0][2] > frameRate) {
                lineSegments.removeElementAt(n);
                n--;
            }
        }
        for (int n = 0; n < effects.size(); n++) {
            LevelPiece effect = (LevelPiece) effects.elementAt(n);
            boolean remove = false;
            // Type 1: each positive value's point rises by step until it reaches boardY, then pays
            // 5 points and turns negative. Negatives fall by 100 per frame and are zeroed past
            // -500, and each zeroing lowers count until the effect ends.
            switch (effect.type) {
                case 1:
                    for (int i = 0; i < effect.values.length; i++) {
                        if (effect.values[i] > 0) {
                            effect.positions[i][1] -= effect.step;
                            if (effect.positions[i][1] <= boardY) {
                                addScore(effect.positions[i][0], effect.positions[i][1], 5, (byte) 0);
                                effect.values[i] = -effect.values[i];
                            }
                        } else if (effect.values[i] < 0) {
                            effect.values[i] -= 100;
                            if (effect.values[i] < -500) {
                                effect.values[i] = 0;
                                effect.count--;
                                if (effect.count == 0) {
                                    remove = true;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                // Type 2 sweeps one column downward: values[0] and values[1] are the current row
                // and column, positions[0][1] the sweeper's y and values[2] the y of the last row
                // stepped. items holds cleared cells {x, y, -value}, whose [2] drops 100 per frame
                // until it passes -600.
                case 2:
                    for (int i = 0; i < effect.items.size(); i++) {
                        int[] item = (int[]) effect.items.elementAt(i);
                        item[2] -= 100;
                        if (item[2] < -600) {
                            effect.items.removeElementAt(i);
                        }
                    }
                    if (effect.items.size() == 0 && effect.count == 0) {
                        remove = true;
                        break;
                    }
                    if (effect.count > 0) {
                        // The sweeper waits while values[3] climbs to 18 and starts moving at 15;
                        // after that it moves step pixels every frame.
                        if (effect.values[3] < 18) {
                            effect.values[3]++;
                            if (effect.values[3] >= 15) {
                                effect.positions[0][1] += effect.step;
                            }
                            break;
                        }
                        effect.positions[0][1] += effect.step;
                    }
                    // Each time the sweeper passes a full cell beyond values[2] it steps one row
                    // and spends one of count. A block met at a top corner is zeroed whole for 20
                    // points, any other filled cell alone for 5, and the sweeper's y snaps to that
                    // row.
                    if ((effect.positions[0][1] - effect.values[2]) / cellPixelHeight >= 1) {
                        effect.values[2] += cellPixelHeight;
                        effect.values[0]++;
                        if (isFilled(effect.values[0], effect.values[1]) && effect.count > 0) {
                            int[] b;
                            if (cellAt(effect.values[0], effect.values[1]) == 1) {
                                b = new int[]{boardX + effect.values[1] * cellPixelWidth,
                                        effect.positions[0][1] = boardY + (effect.values[0] - scrollOffset) * cellPixelHeight,
                                        -grid[effect.values[0]][effect.values[1]]};
                                addScore(b[0], b[1], 20, (byte) -5);
                                grid[effect.values[0]][effect.values[1] + 1] = 0;
                                grid[effect.values[0] + 1][effect.values[1]] = 0;
                                grid[effect.values[0] + 1][effect.values[1] + 1] = 0;
                            } else if (cellAt(effect.values[0], effect.values[1]) == 2) {
                                b = new int[]{boardX + (effect.values[1] - 1) * cellPixelWidth,
                                        effect.positions[0][1] = boardY + (effect.values[0] - scrollOffset) * cellPixelHeight,
                                        -grid[effect.values[0]][effect.values[1] - 1]};
                                addScore(b[0], b[1], 20, (byte) -5);
                                grid[effect.values[0]][effect.values[1] - 1] = 0;
                                grid[effect.values[0] + 1][effect.values[1]] = 0;
                                grid[effect.values[0] + 1][effect.values[1] - 1] = 0;
                            } else {
                                b = new int[]{boardX + effect.values[1] * cellPixelWidth,
                                        effect.positions[0][1] = boardY + (effect.values[0] - scrollOffset) * cellPixelHeight,
                                        -grid[effect.values[0]][effect.values[1]]};
                                addScore(b[0], b[1], 5, (byte) -5);
                            }
                            effect.items.addElement(b);
                            grid[effect.values[0]][effect.values[1]] = 0;
                        }
                        effect.count--;
                    }
                    break;
                // Type 3, the bomb blast, lowers every value after the first by 100 per frame and
                // ends once step exceeds 5.
                case 3:
                    for (int i = 1; i < effect.values.length; i++) {
                        effect.values[i] -= 100;
                    }
                    effect.step++;
                    if (effect.step > 5) {
                        remove = true;
                    }
                    break;
                default:
                    break;
            }
            // Ending any effect marks the board dirty, so cells it left hanging are swept next
            // update.
            if (remove) {
                effects.removeElementAt(n);
                n--;
                dirty = true;
            }
        }
        // Each spark cycles frames 0 to 3. On each wrap it jumps a random distance right and down,
        // and it is dropped once it sits more than a cell below where it started.
        for (int n = 0; n < burstEffects.size(); n++) {
            Spark spark = (Spark) burstEffects.elementAt(n);
            boolean remove = false;
            spark.frame++;
            if (spark.frame >= 4) {
                spark.frame = 0;
                spark.x += GameCanvas.menu.random().nextInt(spark.board.burstWidth >> 1);
                spark.y += GameCanvas.menu.random().nextInt(spark.board.burstHeight);
                if (spark.y - spark.startY > spark.board.cellPixelHeight) {
                    remove = true;
                }
            }
            if (remove) {
                burstEffects.removeElementAt(n);
                n--;
            }
        }
    }

    /**
     * Moves the largest step (1000, 100, 10 or 1) that fits from scoreBuffer into scoreText per
     * call, so the score rolls up; e.g. a buffer of 250 shows +100, +100, then +10 five times.
     */
    private void flushScore() {
        if (scoreBuffer >= 1000) {
            scoreBuffer -= 1000;
            scoreText = String.valueOf(Integer.parseInt(scoreText) + 1000);
        } else if (scoreBuffer < 1000 && scoreBuffer >= 100) {
            scoreBuffer -= 100;
            scoreText = String.valueOf(Integer.parseInt(scoreText) + 100);
        } else if (scoreBuffer < 100 && scoreBuffer >= 10) {
            scoreBuffer -= 10;
            scoreText = String.valueOf(Integer.parseInt(scoreText) + 10);
        } else if (scoreBuffer < 10 && scoreBuffer > 0) {
            scoreBuffer--;
            scoreText = String.valueOf(Integer.parseInt(scoreText) + 1);
        }
    }

    /**
     * Star thresholds on the final total: 2000 for one, 8000 for two, 15000 for three; e.g. 9000
     * earns 2.
     */
    private static int starsForScore(int total) {
        if (total >= 2000 && total < 8000) {
            return 1;
        } else if (total >= 8000 && total < 15000) {
            return 2;
        } else if (total >= 15000) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Returns 10 to the power len - 1, the place value of an len-digit number's leading digit: 4
     * gives 1000, and 0 or 1 give 1.
     */
    private static int powerOfTen(int len) {
        int ret = 1;
        for (int i = 1; i < len; i++) {
            ret *= 10;
        }
        return ret;
    }

    /**
     * Runs every play frame in a fixed order: timed sweeps, bonus expiry, bomb spawn, idle pause,
     * auto-scroll, scroll easing, bomb expiry, the connectivity sweep, cursor recovery and the
     * danger blink.
     */
    private void updateTimers() {
        // One second after a pick the board is swept once for loose cells.
        if (lastPickTime != 0 && System.currentTimeMillis() - lastPickTime > 1000) {
            dirty = true;
            lastPickTime = 0;
        }
        // When the combo window closes the board is swept again, so cells freed by the last combo
        // drop.
        if (lastSelectTime != 0 && System.currentTimeMillis() - lastSelectTime > comboTime * 100) {
            dirty = true;
            lastSelectTime = 0;
        }
        // When the same-face bonus expires, the snapshot is restored into cells that are still
        // cards.
        if (bonusStartTime != 0 && System.currentTimeMillis() - bonusStartTime > bonusLifetime * 100) {
            bonusStartTime = 0;
            saveGrid(false, 0);
        }
        // Bombs spawn every 16000 ms; the stamp is taken after spawning even when no spot was
        // free.
        if (System.currentTimeMillis() - lastBombTime > (bombIntervalSec << 1) * 1000) {
            spawnSpecial(98);
            lastBombTime = System.currentTimeMillis();
        }
        // 长时间无操作自动暂停
        if (System.currentTimeMillis() - lastActivityTime > 10000) {
            handleKey(-6);
            lastActivityTime = System.currentTimeMillis();
            return;
        }
        // The board scrolls on its own after timeLimitSec seconds; scrollUp restamps lastMoveTime,
        // so this repeats at that interval.
        if (System.currentTimeMillis() - lastMoveTime > timeLimitSec * 1000) {
            scrollUp();
        }
        // scrollAnim returns to 0 by scrollSpeed pixels per frame: a one-row scroll of 32 pixels
        // settles in 7 frames at 5 pixels.
        if (scrollAnim > 0) {
            scrollAnim -= scrollSpeed;
            if (scrollAnim < 0) {
                scrollAnim = 0;
            }
        } else if (scrollAnim < 0) {
            scrollAnim += scrollSpeed;
            if (scrollAnim > 0) {
                scrollAnim = 0;
            }
        }
        // Bombs expire bombLifetime * 100 ms after spawning and just vanish; i steps back because
        // a pair of entries was removed.
        for (int i = 0; i < bombCells.size() / 2; i++) {
            Long created = (Long) bombCells.elementAt(i << 1);
            if (System.currentTimeMillis() - created.longValue() > bombLifetime * 100) {
                int[] bc = (int[]) bombCells.elementAt((i << 1) + 1);
                grid[bc[0]][bc[1]] = 0;
                bombCells.removeElement(created);
                bombCells.removeElement(bc);
                i--;
                dirty = true;
            }
        }
        if (dirty) {
            // 与底行不相连的格子掉落消除
            int bottom = bottomRow();
            for (int j = 0; j < occupied.length; j++) {
                for (int k = 0; k < occupied[j].length; k++) {
                    occupied[j][k] = 0;
                }
            }
            // Seeds the flood fill from every filled cell on the window's last row. occupied row j
            // stands for data row bottom - (visibleRows - 1 - j), so the last window row is data
            // row bottom.
            for (int j = 0; j < columns; j++) {
                if (isFilled(bottom, j) && occupied[visibleRows - 1][j] != 1) {
                    occupied[visibleRows - 1][j] = 1;
                    markConnected((byte) (visibleRows - 1), (byte) j, (byte) bottom, (byte) j, (byte) bottom);
                }
            }
            // Every filled visible cell the fill did not reach is cleared for 50 points, then
            // resolveCleared decides whether the level is won or more rows are needed.
            for (int j = visibleRows - 1; j >= 0; j--) {
                for (int k = 0; k < columns; k++) {
                    int row;
                    if ((row = bottom - (visibleRows - 1 - j)) >= 0 && isFilled(row, k) && occupied[j][k] == 0) {
                        addScore(boardX + k * cellPixelWidth, boardY + (row - scrollOffset) * cellPixelHeight, 50, (byte) -5);
                        grid[row][k] = 0;
                    }
                }
            }
            resolveCleared();
            dirty = false;
        }
        if (lineSegments.size() == 0 && cursorRow + scrollOffset >= 0 && cursorRow + scrollOffset < rows && cursorCol >= 0 && cursorCol < columns && grid[cursorRow + scrollOffset][cursorCol] == 0) {
            // 光标所在格子已空，找附近的格子
            // 自动移动不能吞掉玩家这一帧的按键
            int key = pendingKey;
            // The tries run up, left, down, then right, stopping at the first move that lands on a
            // cell above 0.
            if (grid[cursorRow + scrollOffset][cursorCol] <= 0) {
                handleKey(-1);
                if (grid[cursorRow + scrollOffset][cursorCol] <= 0) {
                    handleKey(-3);
                    if (grid[cursorRow + scrollOffset][cursorCol] <= 0) {
                        handleKey(-2);
                        if (grid[cursorRow + scrollOffset][cursorCol] <= 0) {
                            handleKey(-4);
                        }
                    }
                }
            }
            pendingKey = key;
        }
        // dangerTimer cycles 1 to 2 * dangerBlink; on each wrap the blink stops if the top two
        // rows have emptied.
        if (dangerTimer > 0) {
            dangerTimer++;
            if (dangerTimer > dangerBlink << 1) {
                if (!hasCellsAhead()) {
                    dangerTimer = 0;
                    return;
                }
                dangerTimer = 1;
            }
        }
    }

    /**
     * @param kind 生成的物品(98:炸弹,99:炸列)
     */
    private void spawnSpecial(int kind) {
        // Candidates are empty cells of the visible window that touch a filled cell up, down, left
        // or right; one is picked at random. Only bombs (98) are recorded for expiry, and nothing
        // is placed when there is no candidate.
        int bottom = bottomRow();
        Vector candidates = new Vector();
        for (int r = visibleRows - 1; r >= 0; r--) {
            for (int c = 0; c < columns; c++) {
                int gridRow;
                if ((gridRow = bottom - (visibleRows - 1 - r)) >= 0 && grid[gridRow][c] == 0 && (gridRow > 0 && isFilled(gridRow - 1, c)
                        || gridRow < bottom && isFilled(gridRow + 1, c) || c > 0 && isFilled(gridRow, c - 1) || c < columns - 1 && isFilled(gridRow, c + 1))) {
                    candidates.addElement(new int[]{gridRow, c});
                }
            }
        }
        if (candidates.size() > 0) {
            int[] idx = (int[]) candidates.elementAt(GameCanvas.menu.random().nextInt(candidates.size()));
            grid[idx[0]][idx[1]] = kind;
            if (kind == 98) {
                bombCells.addElement(new Long(System.currentTimeMillis()));
                bombCells.addElement(idx);
            }
        }
    }

    // 检查剩余卡牌: 清空则过关，剩余过少则滚动
    private void resolveCleared() {
        int bottom;
        // This branch applies once the level's last row is visible above the screen's bottom row,
        // so no more rows can scroll in.
        if ((bottom = bottomRow()) - scrollOffset < visibleRows - 1) {
            // Collects cards and block top-lefts from the bottom row upward, left to right, so
            // slot 0 is the leftmost of the lowest row.
            Vector slots = new Vector();
            for (int row = visibleRows - 1; row >= 0; row--) {
                for (int col = 0; col < columns; col++) {
                    int dataRow;
                    if ((dataRow = bottom - (visibleRows - 1 - row)) >= 0 && (isNormalCard(dataRow, col) || cellAt(dataRow, col) == 1)) {
                        slots.addElement(new int[]{dataRow, col});
                    }
                }
            }
            int count = slots.size();
            // Nothing left means the level is cleared. The time bonus falls linearly from 15000 to
            // 0 over 180 seconds, e.g. 60 s gives 120 * 15000 / 180 = 10000, and the settle banner
            // starts half a board below its rest position.
            if (count == 0) {
                scoreText = String.valueOf(roundScore);
                scoreBuffer = 0;
                bonusPoints = (180 - elapsedSeconds) * 15000 / 180;
                if (bonusPoints < 0) {
                    bonusPoints = 0;
                }
                state = STATE_SETTLE;
                totalCombo += comboCount;
                System.out.println(new StringBuffer("\u6700\u540e\u4e00\u6b21\u8fde\u51fb\u6b21\u6570:").append(comboCount)
                        .append("\u8fde\u51fb\u603b\u6570:").append(totalCombo).toString());
                slideOffset = visibleRows * cellPixelHeight / 2;
                stateTimer = 0;
                return;
            }
            // With a single card left, a card of the same face is written into the cell above it
            // when it lies on the last data row or is a block corner, so a pair still exists.
            if (count == 1) {
                int[] last = (int[]) slots.elementAt(0);
                if (last[0] == rows - 1) {
                    grid[last[0] - 1][last[1]] = grid[last[0]][last[1]] % 50;
                    return;
                }
                if (cellAt(last[0], last[1]) == 1) {
                    grid[last[0] - 1][last[1]] = grid[last[0]][last[1]] % 50;
                    return;
                }
            } else if (count <= 12) {
                // With two to twelve left, the second slot is rewritten to the first slot's face
                // (value % 50), all four cells if it is a block top-left, so at least that pair
                // matches.
                int[] last = (int[]) slots.elementAt(0);
                int kind = grid[last[0]][last[1]];
                int[] val = (int[]) slots.elementAt(1);
                if (cellAt(val[0], val[1]) == 1) {
                    grid[val[0]][val[1]] = kind % 50;
                    grid[val[0]][val[1] + 1] = grid[val[0]][val[1]];
                    grid[val[0] + 1][val[1]] = grid[val[0]][val[1]];
                    grid[val[0] + 1][val[1] + 1] = grid[val[0]][val[1]];
                    return;
                }
                grid[val[0]][val[1]] = kind % 50;
            }
            return;
        }
        // Otherwise counts filled visible cells, stopping early at 14. Fewer than 12 scrolls the
        // board up at once, while 12 or 13 leaves it.
        int filled = 0;
        for (int row = visibleRows - 1; row >= 0; row--) {
            for (int col = 0; col < columns; col++) {
                int dataRow;
                if ((dataRow = bottom - (visibleRows - 1 - row)) >= 0 && isFilled(dataRow, col) && ++filled > 13) {
                    return;
                }
            }
        }
        if (filled < 12) {
            scrollUp();
        }
    }

    // 屏幕向上滚动
    private void scrollUp() {
        // Scrolls one row, or two when the incoming row holds a block top-left, so a block never
        // straddles the bottom edge. In that case block corners on the row after it are split into
        // cards as loadLevel does, and the search stops.
        int nextRow = bottomRow() + 1;
        int shift = 1;
        if (nextRow < rows - 1) {
            boolean watching = true;
            while (watching) {
                boolean hit = false;
                for (int j = 0; j < columns - 1; j++) {
                    if (cellAt(nextRow, j) == 1) {
                        hit = true;
                        if (shift >= 2) {
                            watching = false;
                            hit = false;
                            fillBlock(nextRow, j);
                        }
                    }
                }
                if (hit) {
                    shift++;
                    nextRow++;
                    if (nextRow < rows - 1) {
                        continue;
                    }
                }
                watching = false;
            }
        }
        // The cursor follows its data row upward but is kept on screen row 0 or below.
        scrollOffset += shift * scrollStep;
        scrollAnim = shift * scrollStep * cellPixelHeight;
        cursorRow -= shift * scrollStep;
        if (cursorRow < 0) {
            cursorRow = 0;
        }
        lastMoveTime = System.currentTimeMillis();
        boolean blocked = false;
        // If any filled cell now sits in the row just scrolled above the screen, the game is over:
        // the scroll is undone with a short upward bounce and lastMoveTime is cleared.
        if (scrollOffset > 0) {
            for (int col = 0; col < columns; col++) {
                if (isFilled(scrollOffset - 1, col)) {
                    state = STATE_DEAD;
                    blocked = true;
                    break;
                }
            }
        }
        if (blocked) {
            scrollOffset -= shift * scrollStep;
            scrollAnim = -cellPixelHeight / 3;
            cursorRow += shift * scrollStep;
            lastMoveTime = 0;
            return;
        }
        // A scroll that leaves cells in the top two rows starts the danger blink unless it is
        // already running.
        if (dangerTimer == 0 && hasCellsAhead()) {
            dangerTimer = 1;
            System.out.println("\u8b66\u544a/\u6709\u5371\u9669\u4e86.....................");
        }
    }

    /**
     * @return 顶部两行是否有方块
     */
    private boolean hasCellsAhead() {
        // Looks for any positive cell, bombs and sweepers included, in the top two screen rows;
        // rows above data row 0 are skipped.
        for (int i = 0; i < 2; i++) {
            int r;
            if ((r = scrollOffset + i) >= 0) {
                for (int j = 0; j < columns; j++) {
                    if (grid[r][j] > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // 标记与底行连通的区域
    private void markConnected(byte r, byte c, byte gr, byte gc, byte bottom) {
        // Flood fill over the window: (r, c) index occupied and (gr, gc) the same cell in grid,
        // with bottom the data row of the last window row. Each pass marks unmarked filled
        // neighbours and recurses up, down and left, then continues rightward in the loop instead
        // of a fourth recursive call.
        byte stopUp;
        byte stopDown;
        byte stopLeft;
        byte stopRight;
        while (true) {
            if (gr > 0 && isFilled(gr - 1, gc) && r > 0 && occupied[r - 1][c] != 1) {
                occupied[r - 1][c] = 1;
                stopUp = 0;
            } else {
                stopUp = 1;
            }
            if (gr < bottom && isFilled(gr + 1, gc) && r < visibleRows - 1 && occupied[r + 1][c] != 1) {
                occupied[r + 1][c] = 1;
                stopDown = 0;
            } else {
                stopDown = 1;
            }
            if (gc > 0 && isFilled(gr, gc - 1) && c > 0 && occupied[r][c - 1] != 1) {
                occupied[r][c - 1] = 1;
                stopLeft = 0;
            } else {
                stopLeft = 1;
            }
            if (gc < columns - 1 && isFilled(gr, gc + 1) && c < columns - 1 && occupied[r][c + 1] != 1) {
                occupied[r][c + 1] = 1;
                stopRight = 0;
            } else {
                stopRight = 1;
            }
            if (stopUp == 0) {
                markConnected((byte) (r - 1), c, (byte) (gr - 1), gc, bottom);
            }
            if (stopDown == 0) {
                markConnected((byte) (r + 1), c, (byte) (gr + 1), gc, bottom);
            }
            if (stopLeft == 0) {
                markConnected(r, (byte) (c - 1), gr, (byte) (gc - 1), bottom);
            }
            if (stopRight != 0) {
                return;
            }
            gc++;
            c++;
        }
    }

    /**
     * Cards, every block corner, bombs and sweepers count as solid; empty and vanishing (negative)
     * cells do not. Unlike cellAt it does no range check.
     */
    public final boolean isFilled(int row, int col) {
        if ((grid[row][col] > 0 && grid[row][col] < 13) || cellAt(row, col) != 0 || grid[row][col] == 98 || grid[row][col] == 99) {
            return true;
        }
        return false;
    }

    // 普通牌(1~12)
    private boolean isNormalCard(int row, int col) {
        // True only for plain card faces 1 to 12, not block corners, specials or vanishing cells.
        if (grid[row][col] > 0 && grid[row][col] < 13) {
            return true;
        }
        return false;
    }

    /**
     * Deactivates the menu and switches GameMID.view to screen 12, with 10 queued as the next
     * screen.
     */
    private static void returnToMenu() {
        GameCanvas.menu.setActive(false);
        GameMID.view.nextScreen = 10;
        GameMID.view.screen = 12;
    }

    /**
     * Applies one board key: -7 dumps the grid, the chain and the lines to the console, -6 pauses,
     * -5 and 53 pick, and the arrow codes with 50, 52, 54 and 56 move the cursor past empty cells.
     * Several branches call handleKey again with the same key to step past a block.
     */
    private void handleKey(int keyCode) {
        switch (keyCode) {
            case -7:
                System.out.println("----------------------------------------------");
                for (int r = 0; r < grid.length; r++) {
                    System.out.print("},");
                    System.out.println("");
                    System.out.print("{");
                    for (int c = 0; c < grid[r].length; c++) {
                        System.out.print(",");
                        for (int pad = 0; pad < 4 - String.valueOf(grid[r][c]).length(); pad++) {
                            System.out.print(" ");
                        }
                        System.out.print(grid[r][c]);
                    }
                }
                System.out.println("");
                System.out.println("selectData\u5269\u4f59:");
                for (int n = 0; n < selectedPath.size(); n++) {
                    int[] cell = (int[]) selectedPath.elementAt(n);
                    System.out.print(new StringBuffer("\u7b2c").append(n).append("\u4e2a(").append(cell[0]).append(":")
                            .append(cell[1]).append(")   ").toString());
                }
                System.out.println();
                System.out.println("lindData\u5269\u4f59:");
                for (int n = 0; n < lineSegments.size(); n++) {
                    int[][] seg = (int[][]) lineSegments.elementAt(n);
                    System.out.print(new StringBuffer("\u7b2c").append(n).append("\u4e2a(")
                            .append(seg[seg.length - 1][0]).append(":").append(seg[seg.length - 1][1]).append(")   ")
                            .toString());
                }
                System.out.println();
                break;
            case -6:
                // Pausing records when it began so resuming can shift every timer by the pause
                // length.
                state = STATE_PAUSE;
                pauseStart = System.currentTimeMillis();
                GameCanvas.menu.setMode(7);
                GameCanvas.menu.setActive(false);
                break;
            case -5:
            case 53:
                // A pick while a chain is live drops the chain and starts a fresh selection, so
                // combos come from moving onto matching cards rather than from pressing.
                if (selectedPath.size() > 0) {
                    selectedRow = -1;
                    selectedCol = -1;
                    selectedPath.removeAllElements();
                }
                selectCell();
                break;
            case -4:
            case 54: { // RIGHT
                // Looks right along the row first. Failing that, it visits every column starting
                // at the new one and wrapping past the right edge, searching each from the cursor
                // row up to the top and then down to the bottom; if nothing is found the column is
                // restored.
                cursorCol++;
                int startCol = cursorCol;
                int r = scrollOffset + cursorRow;
                int nc = findCellInColumn(r, cursorCol - 1, 1);
                int[] target;
                if (nc == -1) {
                    int topRow = scrollOffset;
                    if (topRow < 0) {
                        topRow = 0;
                    }
                    int bottomRow = bottomRow();
                    target = null;
                    search:
                    for (int i2 = 0; i2 < columns; i2++) {
                        int cc = startCol + i2;
                        if (cc >= columns) {
                            cc -= columns;
                        }
                        for (int dr = 0; dr < r - topRow + 1; dr++) {
                            if (isNormalCard(r - dr, cc) || cellAt(r - dr, cc) != 0) {
                                target = new int[]{r - dr, cc};
                                break search;
                            }
                        }
                        for (int dr = 0; dr < bottomRow - r; dr++) {
                            if (isNormalCard(r + dr + 1, cc) || cellAt(r + dr + 1, cc) != 0) {
                                target = new int[]{r + dr + 1, cc};
                                break search;
                            }
                        }
                    }
                } else {
                    target = new int[]{r, nc};
                }
                if (target != null) {
                    cursorRow = target[0] - scrollOffset;
                    cursorCol = target[1];
                } else {
                    cursorCol--;
                }
                // shiftCursor moves the cursor onto a block's top-left, or repeats the move to
                // skip a block entered from its left.
                shiftCursor(scrollOffset, cursorRow, cursorCol, 54);
                // With a live chain, every cursor move tries the new cell as a combo.
                if (selectedRow != -1 && selectedPath.size() != 0) {
                    selectCell();
                }
                break;
            }
            case -3:
            case 52: { // LEFT
                // Mirror of the right move: searches left first, then wraps leftward through the
                // columns.
                cursorCol--;
                int startCol = cursorCol;
                int r = scrollOffset + cursorRow;
                int nc = findCellInColumn(r, cursorCol + 1, -1);
                int[] target;
                if (nc == -1) {
                    int topRow = scrollOffset;
                    if (topRow < 0) {
                        topRow = 0;
                    }
                    int bottomRow = bottomRow();
                    target = null;
                    search:
                    for (int i2 = 0; i2 < columns; i2++) {
                        int cc = startCol - i2;
                        if (cc < 0) {
                            cc += columns;
                        }
                        for (int dr = 0; dr < r - topRow + 1; dr++) {
                            if (isNormalCard(r - dr, cc) || cellAt(r - dr, cc) != 0) {
                                target = new int[]{r - dr, cc};
                                break search;
                            }
                        }
                        for (int dr = 0; dr < bottomRow - r; dr++) {
                            if (isNormalCard(r + dr + 1, cc) || cellAt(r + dr + 1, cc) != 0) {
                                target = new int[]{r + dr + 1, cc};
                                break search;
                            }
                        }
                    }
                } else {
                    target = new int[]{r, nc};
                }
                if (target != null) {
                    cursorRow = target[0] - scrollOffset;
                    cursorCol = target[1];
                } else {
                    cursorCol++;
                }
                shiftCursor(scrollOffset, cursorRow, cursorCol, 52);
                if (selectedRow != -1 && selectedPath.size() != 0) {
                    selectCell();
                }
                break;
            }
            case -2:
            case 56: { // DOWN
                // Takes the nearest card below in the same column, bounded by the visible bottom.
                int nr = findCellInRow(cursorRow + scrollOffset, cursorCol, bottomRow(), scrollOffset, 1);
                if (nr != -1) {
                    cursorRow = nr - scrollOffset;
                    shiftCursor(scrollOffset, cursorRow, cursorCol, 56);
                } else if (cellAt(cursorRow + scrollOffset, cursorCol) == 3) {
                    cursorCol++;
                    handleKey(keyCode);
                } else if (cursorRow + scrollOffset < bottomRow()) {
                    // Otherwise it steps one row down onto the nearer card on either side, a tie
                    // going right; e.g. at column 4 with cards at 3 and 5 it picks 5.
                    int nl = findCellInColumn(cursorRow + scrollOffset + 1, cursorCol, -1);
                    int nr2 = findCellInColumn(cursorRow + scrollOffset + 1, cursorCol, 1);
                    if (nl != -1 || nr2 != -1) {
                        if (nl != -1 && nr2 == -1) {
                            cursorRow++;
                            cursorCol = nl;
                        } else if (nl == -1 && nr2 != -1) {
                            cursorRow++;
                            cursorCol = nr2;
                        } else {
                            cursorRow++;
                            if (nr2 - cursorCol > cursorCol - nl) {
                                cursorCol = nl;
                            } else {
                                cursorCol = nr2;
                            }
                        }
                    }
                }
                if (selectedRow != -1 && selectedPath.size() != 0) {
                    selectCell();
                }
                break;
            }
            case -1:
            case 50: { // UP
                int nr;
                // The upward search stops at data row 0 while blank rows show above the level,
                // otherwise at the top screen row.
                if (scrollOffset < 0) {
                    nr = findCellInRow(cursorRow + scrollOffset, cursorCol, bottomRow(), 0, -1);
                } else {
                    nr = findCellInRow(cursorRow + scrollOffset, cursorCol, bottomRow(), scrollOffset, -1);
                }
                if (nr != -1) {
                    cursorRow = nr - scrollOffset;
                } else if (cellAt(cursorRow + scrollOffset, cursorCol) == 1) {
                    if (cursorRow + scrollOffset != 0) {
                        cursorCol++;
                        handleKey(keyCode);
                    }
                } else if (cursorRow + scrollOffset != 0) {
                    int nl = findCellInColumn(cursorRow + scrollOffset - 1, cursorCol, -1);
                    int nr2 = findCellInColumn(cursorRow + scrollOffset - 1, cursorCol, 1);
                    if (nl != -1 || nr2 != -1) {
                        if (nl != -1 && nr2 == -1) {
                            cursorRow--;
                            cursorCol = nl;
                        } else if (nl == -1 && nr2 != -1) {
                            cursorRow--;
                            cursorCol = nr2;
                        } else {
                            cursorRow--;
                            if (nr2 - cursorCol > cursorCol - nl) {
                                cursorCol = nl;
                            } else {
                                cursorCol = nr2;
                            }
                        }
                    }
                }
                shiftCursor(scrollOffset, cursorRow, cursorCol, 50);
                if (selectedRow != -1 && selectedPath.size() != 0) {
                    selectCell();
                }
                break;
            }
            default:
                break;
        }
        pendingKey = NO_KEY;
    }

    /**
     * Records activity for the idle pause, then queues play keys for update. Pause keys act at
     * once, and on the result screens -7 goes on (next level after a clear, retry after game
     * over), -6 returns to the menu and any other key skips the tally. Keys in the start and
     * settle states are ignored.
     */
    public final void onKey(int keyCode) {
        lastActivityTime = System.currentTimeMillis();
        if (state == STATE_BOARD) {
            pendingKey = keyCode;
            return;
        }
        if (state != STATE_DEAD && state != STATE_STATS) {
            if (state == STATE_PAUSE) {
                switch (keyCode) {
                    case -6: {
                        // 继续游戏，计时器顺延暂停的时长
                        lastActivityTime = System.currentTimeMillis();
                        long pauseDuration = lastActivityTime - pauseStart;
                        if (pauseStart == 0) {
                            pauseDuration = 0;
                        }
                        // Only stamps that are running (non-zero) move, so stopped timers stay
                        // stopped.
                        if (lastSelectTime != 0) {
                            lastSelectTime += pauseDuration;
                        }
                        if (lastMoveTime != 0) {
                            lastMoveTime += pauseDuration;
                        }
                        if (lastPickTime != 0) {
                            lastPickTime += pauseDuration;
                        }
                        if (lastBombTime != 0) {
                            lastBombTime += pauseDuration;
                        }
                        if (bonusStartTime != 0) {
                            bonusStartTime += pauseDuration;
                        }
                        startTime += pauseDuration;
                        // Bomb spawn times are immutable Long objects, so each is replaced in
                        // place by a shifted one at the same index.
                        for (int i = 0; i < bombCells.size() / 2; i++) {
                            Long t = (Long) bombCells.elementAt(i << 1);
                            Long shifted = new Long(t.longValue() + pauseDuration);
                            bombCells.removeElementAt(i << 1);
                            bombCells.insertElementAt(shifted, i << 1);
                        }
                        state = STATE_BOARD;
                        GameCanvas.menu.setActive(true);
                        break;
                    }
                    case -5:
                    case 53:
                        // Pause rows: 0 restarts the level, 1 opens the options, 2 opens the help
                        // text, 3 returns to the menu.
                        switch (selectedButton) {
                            case 0:
                                resetBoard();
                                return;
                            case 1:
                                needsReload = true;
                                GameCanvas.menu.returnScreen = GameCanvas.menu.currentScreen;
                                GameCanvas.menu.openScreen(MenuScreen.OPTIONS);
                                GameMID.view.screen = 0;
                                GameCanvas.menu.subScreen = 2;
                                return;
                            case 2: {
                                needsReload = true;
                                GameCanvas.menu.textBox = new TextBox(new HelpText().content, GameCanvas.menu.panelX + (Config.boxMargin >> 1), GameCanvas.menu.panelY + (Config.boxMargin >> 1),
                                        GameCanvas.menu.panel.getWidth() - Config.boxMargin, GameCanvas.menu.panel.getHeight() - Config.boxMargin, MenuScreen.textStyle);
                                GameMID.view.screen = 0;
                                GameCanvas.menu.subScreen = 3;
                                return;
                            }
                            case 3:
                                returnToMenu();
                                break;
                            default:
                                break;
                        }
                        return;
                    case -2:
                    case 56:
                        // Moving past either end wraps the pause cursor between rows 0 and 3.
                        selectedButton++;
                        if (selectedButton > 3) {
                            selectedButton = 0;
                            return;
                        }
                        break;
                    case -1:
                    case 50:
                        selectedButton--;
                        if (selectedButton < 0) {
                            selectedButton = 3;
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        switch (keyCode) {
            case -7:
                // From the results a clear advances the level, and going past the last level
                // returns to the menu; after a game over the same level restarts.
                if (state == STATE_STATS) {
                    level++;
                    levelText = String.valueOf(level);
                    if (level > owner.levelCount) {
                        returnToMenu();
                        return;
                    }
                }
                resetBoard();
                return;
            case -6:
                returnToMenu();
                return;
            default:
                pendingRefresh = true;
                return;
        }
    }

    /**
     * @param newOffset 滚动偏移
     * @param newRow 行
     * @param newCol 列
     * @param keyCode 按键来源(上,下,左,右)
     */
    private void shiftCursor(int newOffset, int newRow, int newCol, int keyCode) {
        // Moves the cursor from a block's other corners to its top-left. Entering a top-right
        // corner with 54 or a bottom-left with 56 repeats the move so the cursor passes the block;
        // touch passes key 0, which moves any non-top-left corner onto the top-left.
        int kind;
        if ((kind = cellAt(newRow + newOffset, newCol)) != 0) {
            switch (kind) {
                case 2:
                    if (keyCode == 54) {
                        handleKey(keyCode);
                        return;
                    }
                    cursorCol = newCol - 1;
                    return;
                case 3:
                    if (keyCode == 56) {
                        handleKey(keyCode);
                        return;
                    }
                    cursorRow = newRow - 1;
                    return;
                case 4:
                    cursorRow = newRow - 1;
                    cursorCol = newCol - 1;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @param row 行
     * @param col 列
     * @param dir 方向(1:右,-1:左)
     */
    private int findCellInColumn(int row, int col, int dir) {
        // Scans one row from column col + dir in direction dir for the first card or block corner
        // and returns its column, or -1 when that first step leaves the board or nothing is found.
        int c = col + dir;
        if (c < 0 || c >= columns) {
            return -1;
        }
        if (dir == 1) {
            for (int i = 0; i < columns - c; i++) {
                if (isNormalCard(row, c + i) || cellAt(row, c + i) != 0) {
                    return c + i;
                }
            }
            return -1;
        }
        for (int i = 0; i < c + 1; i++) {
            if (isNormalCard(row, c - i) || cellAt(row, c - i) != 0) {
                return c - i;
            }
        }
        return -1;
    }

    /**
     * @param row 行
     * @param col 列
     * @param bottom 底部
     * @param top 顶部
     * @param dir 方向(1:向下,-1:向上)
     */
    private int findCellInRow(int row, int col, int bottom, int top, int dir) {
        // Scans one column from row + dir in direction dir, within [top, bottom], for the first
        // card or block corner and returns its data row, or -1.
        int r = row + dir;
        if (r > bottom || r < top) {
            return -1;
        }
        if (dir == 1) {
            for (int i = 0; i < bottom - r + 1; i++) {
                if (isNormalCard(r + i, col) || cellAt(r + i, col) != 0) {
                    return r + i;
                }
            }
            return -1;
        }
        for (int i = 0; i < (r - top) + 1; i++) {
            if (isNormalCard(r - i, col) || cellAt(r - i, col) != 0) {
                return r - i;
            }
        }
        return -1;
    }

    /**
     * Acts on the cursor cell in one of three ways: with no pick yet it picks a card or block
     * top-left; with a pick and no chain it tries to pair the two; with a live chain it tries a
     * combo against the chain cells.
     */
    private void selectCell() {
        int dataRow = scrollOffset + cursorRow;
        if (dataRow < 0 || dataRow >= rows) {
            return;
        }
        if (selectedRow == -1) {
            if (isNormalCard(dataRow, cursorCol) || cellAt(dataRow, cursorCol) == 1) {
                selectedRow = dataRow;
                selectedCol = cursorCol;
                pendingScore = 0;
            }
        } else if (selectedPath.size() == 0) {
            // A different card or block that pairs with the pick clears both; a failed pair moves
            // the pick to the new cell.
            if ((isNormalCard(dataRow, cursorCol) || cellAt(dataRow, cursorCol) == 1) && (selectedRow != dataRow || selectedCol != cursorCol)) {
                if (tryConnect(selectedRow, selectedCol, dataRow, cursorCol, true)) {
                    // 越快配对分数越高
                    pendingScore = (maxTimeBase - idleCount) * 100 / maxTimeBase;
                    // With maxTimeBase 100 frames and idleCount 30, each cell scores 70; the floor
                    // is 10.
                    if (pendingScore < 10) {
                        pendingScore = 10;
                    }
                    // A block's anchor is set to 50 so fillBlock zeroes its three partners, then
                    // the anchor takes the negated value to start vanishing; a block scores a
                    // tenth more.
                    if (cellAt(selectedRow, selectedCol) == 1) {
                        int saved = -grid[selectedRow][selectedCol];
                        grid[selectedRow][selectedCol] = 50;
                        fillBlock(selectedRow, selectedCol);
                        grid[selectedRow][selectedCol] = saved;
                        pendingScore += pendingScore / 10;
                        addScore(boardX + selectedCol * cellPixelWidth, boardY + (selectedRow - scrollOffset) * cellPixelHeight, pendingScore, (byte) 0);
                    } else {
                        grid[selectedRow][selectedCol] = -grid[selectedRow][selectedCol];
                        addScore(boardX + selectedCol * cellPixelWidth, boardY + (selectedRow - scrollOffset) * cellPixelHeight, pendingScore, (byte) 0);
                    }
                    if (cellAt(dataRow, cursorCol) == 1) {
                        int saved = -grid[dataRow][cursorCol];
                        grid[dataRow][cursorCol] = 50;
                        fillBlock(dataRow, cursorCol);
                        grid[dataRow][cursorCol] = saved;
                        pendingScore += pendingScore / 10;
                        addScore(boardX + cursorCol * cellPixelWidth, boardY + cursorRow * cellPixelHeight, pendingScore, (byte) 0);
                    } else {
                        grid[dataRow][cursorCol] = -grid[dataRow][cursorCol];
                        addScore(boardX + cursorCol * cellPixelWidth, boardY + cursorRow * cellPixelHeight, pendingScore, (byte) 0);
                    }
                    // A new pair resets idleCount, folds the previous chain's combos into
                    // totalCombo and opens the combo window.
                    idleCount = 0;
                    totalCombo += comboCount;
                    comboCount = 0;
                    lastSelectTime = System.currentTimeMillis();
                    lastPickTime = System.currentTimeMillis();
                    resolveCleared();
                    return;
                }
                selectedRow = dataRow;
                selectedCol = cursorCol;
                return;
            }
            // Picking the picked cell again cancels the pick.
            if (selectedRow == dataRow && selectedCol == cursorCol) {
                selectedRow = -1;
                selectedCol = -1;
            }
        } else if (System.currentTimeMillis() - lastSelectTime < comboTime * 100 && (isNormalCard(dataRow, cursorCol) || cellAt(dataRow, cursorCol) == 1)) {
            // 连击: 与刚消除的牌相连
            for (int i = selectedPath.size() - 1; i >= 0; i--) {
                // Walks the chain newest first and stops at the first cell the cursor cell
                // connects to. The match raises the score, starts the bouncing label and may
                // trigger a reward.
                int[] sel = (int[]) selectedPath.elementAt(i);
                if (tryConnect(sel[0], sel[1], dataRow, cursorCol, false)) {
                    // The face the same-face bonus would use, taken before the cell is negated.
                    int s1 = grid[dataRow][cursorCol] % 50;
                    if (cellAt(dataRow, cursorCol) == 1) {
                        int saved = -grid[dataRow][cursorCol];
                        grid[dataRow][cursorCol] = 50;
                        fillBlock(dataRow, cursorCol);
                        grid[dataRow][cursorCol] = saved;
                        // A block in a combo adds only a fiftieth, against a tenth for a card;
                        // both are capped at 1000.
                        pendingScore += pendingScore / 50;
                        if (pendingScore >= 1000) {
                            pendingScore = 1000;
                        }
                        addScore(boardX + cursorCol * cellPixelWidth, boardY + cursorRow * cellPixelHeight, pendingScore, (byte) 0);
                    } else {
                        pendingScore += pendingScore / 10;
                        if (pendingScore >= 1000) {
                            pendingScore = 1000;
                        }
                        grid[dataRow][cursorCol] = -grid[dataRow][cursorCol];
                        addScore(boardX + cursorCol * cellPixelWidth, boardY + cursorRow * cellPixelHeight, pendingScore, (byte) 0);
                    }
                    comboCount++;
                    lastSelectTime = System.currentTimeMillis();
                    bonusX = boardX + cellPixelWidth * cursorCol;
                    bonusY = boardY + cellPixelHeight * cursorRow;
                    bounceState = 1;
                    bonusVelocity = 0;
                    bonusGravity = 2;
                    // With gravity 2 and 32-pixel cells this is sqrt((2 * 2 * 32) << 2) =
                    // sqrt(512), giving 22.
                    bonusDecay = (int) Math.sqrt(2 * bonusGravity * cellPixelHeight << 2);
                    if (lastPickTime == 0) {
                        lastPickTime = System.currentTimeMillis();
                    }
                    bonusLabel = String.valueOf(comboCount);
                    idleCount = 0;
                    resolveCleared();
                    // A fourth or later combo with no bonus running turns every visible card into
                    // this face; the second combo places a column sweeper instead.
                    if (bonusStartTime == 0 && comboCount >= 4) {
                        saveGrid(true, s1);
                        return;
                    }
                    if (comboCount == 2) {
                        spawnSpecial(99);
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * @param r1 上一次选中的行
     * @param c1 列
     * @param r2 新选中的行
     * @param c2 列
     * @param firstPick 是否是第一对(否则为连击)
     */
    private boolean tryConnect(int r1, int c1, int r2, int c2, boolean firstPick) {
        // Tries canConnect between the two picks, and for a block each of its four cells as an
        // endpoint (all sixteen pairings when both are blocks), returning at the first success.
        // canConnect records the path as a side effect.
        boolean result = false;
        int a = grid[r1][c1];
        // In a combo the chain cell is already negative, so -a % 100 recovers its old value before
        // its kind is checked.
        if (!firstPick && a < 0) {
            a = -a % 100;
        }
        if (cellKind(a) == 1 && cellAt(r2, c2) == 0) {
            boolean bl;
            if ((bl = canConnect(r1, c1, r2, c2, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1, c1 + 1, r2, c2, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1 + 1, c1, r2, c2, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1 + 1, c1 + 1, r2, c2, firstPick))) {
                return bl;
            }
        } else if (cellKind(a) == 0 && cellAt(r2, c2) == 1) {
            boolean bl;
            if ((bl = canConnect(r1, c1, r2, c2, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1, c1, r2, c2 + 1, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1, c1, r2 + 1, c2, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1, c1, r2 + 1, c2 + 1, firstPick))) {
                return bl;
            }
        } else if (cellKind(a) == 1 && cellAt(r2, c2) == 1) {
            boolean bl;
            if ((bl = canConnect(r1, c1, r2, c2, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1, c1, r2, c2 + 1, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1, c1, r2 + 1, c2, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1, c1, r2 + 1, c2 + 1, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1, c1 + 1, r2, c2, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1, c1 + 1, r2, c2 + 1, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1, c1 + 1, r2 + 1, c2, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1, c1 + 1, r2 + 1, c2 + 1, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1 + 1, c1, r2, c2, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1 + 1, c1, r2, c2 + 1, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1 + 1, c1, r2 + 1, c2, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1 + 1, c1, r2 + 1, c2 + 1, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1 + 1, c1 + 1, r2, c2, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1 + 1, c1 + 1, r2, c2 + 1, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1 + 1, c1 + 1, r2 + 1, c2, firstPick))) {
                return bl;
            }
            if ((bl = canConnect(r1 + 1, c1 + 1, r2 + 1, c2 + 1, firstPick))) {
                return bl;
            }
        } else {
            // Two plain cards need one direct check; any other mix returns false with a console
            // message.
            if (cellKind(a) == 0 && cellAt(r2, c2) == 0) {
                return canConnect(r1, c1, r2, c2, firstPick);
            }
            System.out.println("\u51fa\u73b0\u8fd9\u53e5.\u8bf4\u660e\u5224\u65ad\u662f\u5426\u8fde\u51fb \u8bb0\u5f55\u662f2028\u884c...\u6709\u51fa\u73b0\u9009\u4e2d\u65e0\u662f\u732a\u811a\u7684\u4e86..\u68c0\u67e5\u95ee\u9898..\u60b2\u5267\u4e86\u5509...");
        }
        return result;
    }

    /**
     * @param lifted true:把范围内的牌都变成同一张牌, false:还原
     * @param dropIndex 变成的牌面
     */
    private void saveGrid(boolean lifted, int dropIndex) {
        // true snapshots the visible rows (from data row 0 while blank rows show) and rewrites
        // every card and block corner to face dropIndex. false restores the snapshot only into
        // cells that are still plain cards, so cells cleared during the bonus stay cleared.
        if (lifted) {
            int bottom = bottomRow();
            if (scrollOffset < 0) {
                savedTopRow = 0;
                savedGrid = new int[bottom + 1][columns];
            } else {
                savedTopRow = scrollOffset;
                savedGrid = new int[bottom - savedTopRow + 1][columns];
            }
            for (int a = 0; a < savedGrid.length; a++) {
                for (int i = 0; i < savedGrid[a].length; i++) {
                    if (!isNormalCard(savedTopRow + a, i) && cellAt(savedTopRow + a, i) == 0) {
                        savedGrid[a][i] = 0;
                    } else {
                        savedGrid[a][i] = grid[savedTopRow + a][i];
                        grid[savedTopRow + a][i] = dropIndex;
                    }
                }
            }
            bonusStartTime = System.currentTimeMillis();
            return;
        }
        for (int a = 0; a < savedGrid.length; a++) {
            for (int i = 0; i < savedGrid[a].length; i++) {
                if (isNormalCard(savedTopRow + a, i)) {
                    int kind;
                    // A card gets its saved face back. A block corner returns only if its three
                    // partners are still positive; otherwise it becomes a plain card of the
                    // block's face, e.g. 157 becomes 7.
                    switch (kind = cellKind(savedGrid[a][i])) {
                        case 0:
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4: {
                            // 大块的其余三格仍在才还原成大块
                            int lcol = i;
                            int lrow = savedTopRow + a;
                            boolean ok;
                            if (kind == 1) {
                                ok = grid[lrow][lcol + 1] > 0 && grid[lrow + 1][lcol + 1] > 0 && grid[lrow + 1][lcol] > 0;
                            } else if (kind == 2) {
                                ok = grid[lrow][lcol - 1] > 0 && grid[lrow + 1][lcol - 1] > 0 && grid[lrow + 1][lcol] > 0;
                            } else if (kind == 3) {
                                ok = grid[lrow][lcol + 1] > 0 && grid[lrow - 1][lcol + 1] > 0 && grid[lrow - 1][lcol] > 0;
                            } else if (kind == 4 && grid[lrow][lcol - 1] > 0 && grid[lrow - 1][lcol - 1] > 0 && grid[lrow - 1][lcol] > 0) {
                                ok = true;
                            } else {
                                ok = false;
                            }
                            if (!ok) {
                                grid[savedTopRow + a][i] = savedGrid[a][i] % 50;
                                continue;
                            }
                            break;
                        }
                        default:
                            continue;
                    }
                    grid[savedTopRow + a][i] = savedGrid[a][i];
                }
            }
        }
        savedGrid = null;
    }

    /**
     * @param g 绘制
     * @param px x
     * @param py y
     * @param row 行
     * @param col 列
     * @param highlight 是否高亮
     */
    private void drawCell(Graphics g, int px, int py, int row, int col, int highlight) {
        // Draws one cell and, for a vanishing cell, advances its animation: each draw subtracts
        // 100 and the cell is zeroed after frameRate frames. Specials show only in play or game
        // over, and positive block corners draw nothing here.
        int v = grid[row][col];
        if (v > 0 && v <= 12) {
            int cellX = px + (cellPixelWidth - cellSpriteWidth >> 1);
            int cellY = py + (cellPixelHeight - cellSpriteHeight >> 1);
            if (highlight == 1) {
                int liftX = cellX - cellSpriteWidth / 6;
                int liftY = cellY - cellSpriteHeight / 6;
                g.setClip(liftX, liftY, cellSpriteWidth, cellSpriteHeight);
                g.drawImage(cellSheet, liftX - (v - 1) * cellSpriteWidth, liftY, 0);
                g.drawImage(highlightImage, liftX + (cellSpriteWidth - highlightImage.getWidth()) / 2, liftY + (cellSpriteHeight - highlightImage.getHeight()) / 2, 0);
            } else {
                g.setClip(cellX, cellY, cellSpriteWidth, cellSpriteHeight);
                g.drawImage(cellSheet, cellX - (v - 1) * cellSpriteWidth, cellY, 0);
            }
        } else if (cellAt(row, col) != 1 && (v <= 150 || v > 162) && (v <= 250 || v > 262) && (v <= 350 || v > 362)) {
            if (v == 99) {
                if (state != STATE_BOARD && state != STATE_DEAD) {
                    return;
                }
                int dx = px + (cellPixelWidth - LevelPiece.spriteWidth >> 1);
                int dy = py + (cellPixelHeight - LevelPiece.spriteHeight >> 1);
                g.setClip(dx, dy, LevelPiece.spriteWidth, LevelPiece.spriteHeight);
                g.drawImage(LevelPiece.spriteSheet, dx, dy, 0);
            } else if (v == 98) {
                if (state != STATE_BOARD && state != STATE_DEAD) {
                    return;
                }
                int dx = px + (cellPixelWidth - LevelPiece.bombWidth >> 1);
                int dy = py + (cellPixelHeight - LevelPiece.bombHeight >> 1);
                g.setClip(dx, dy, LevelPiece.bombWidth, LevelPiece.bombHeight);
                g.drawImage(LevelPiece.bombImage, dx, dy, 0);
            } else if (v < 0) {
                // 负值: 正在消除的牌, 百位以上为消除动画帧数
                if (v > -100) {
                    // 刚消除时引爆相邻的炸弹/炸列
                    int dispVal = -v % 100;
                    // The trigger check runs only on the first frame (v above -100), so each clear
                    // sets off neighbouring specials once.
                    if (dispVal > 0 && dispVal <= 12) {
                        if (row > 0) {
                            triggerSpecial(row - 1, col);
                        }
                        if (row < bottomRow()) {
                            triggerSpecial(row + 1, col);
                        }
                        if (col > 0) {
                            triggerSpecial(row, col - 1);
                        }
                        if (col < columns - 1) {
                            triggerSpecial(row, col + 1);
                        }
                    } else if (dispVal > 50 && dispVal <= 62) {
                        if (row > 0) {
                            triggerSpecial(row - 1, col);
                            triggerSpecial(row - 1, col + 1);
                        }
                        if (row < bottomRow() - 1) {
                            triggerSpecial(row + 2, col);
                            triggerSpecial(row + 2, col + 1);
                        }
                        if (col > 0) {
                            triggerSpecial(row, col - 1);
                            triggerSpecial(row + 1, col - 1);
                        }
                        if (col < columns - 2) {
                            triggerSpecial(row, col + 2);
                            triggerSpecial(row + 1, col + 2);
                        }
                    }
                }
                // The explosion shows its first frame while the frame count is below (frameRate /
                // 4) * 2 = 10, and its second frame after that.
                int quarter = frameRate / 4;
                int maxOps = -v / 100;
                int card = -v % 100;
                if (card > 0 && card <= 12) {
                    int dx = px + (cellPixelWidth - cellSpriteWidth >> 1);
                    int dy = py + (cellPixelHeight - cellSpriteHeight >> 1);
                    g.setClip(dx, dy, cellSpriteWidth, cellSpriteHeight);
                    g.drawImage(cellSheet, dx - (card - 1) * cellSpriteWidth, dy, 0);
                    Random random = GameCanvas.menu.random();
                    int areaX = dx - (cellPixelWidth >> 1);
                    int areaY = dy - (cellPixelHeight >> 1);
                    int areaW = cellPixelWidth << 1;
                    int areaH = cellPixelHeight << 1;
                    // Each draw of a vanishing card adds burstCount sparks scattered over a
                    // two-cell square around it.
                    for (int n = 0; n < burstCount; n++) {
                        int sx = areaX + random.nextInt(areaW) - (burstWidth >> 1);
                        int sy = areaY + random.nextInt(areaH) - (burstHeight >> 1);
                        Spark spark = new Spark(this, sx, sy);
                        burstEffects.addElement(spark);
                    }
                    int ex = dx + (cellSpriteWidth - explosionWidth >> 1);
                    int ey = dy + (cellSpriteHeight - explosionHeight >> 1);
                    g.setClip(ex, ey, explosionWidth, explosionHeight);
                    if (maxOps < quarter << 1) {
                        g.drawImage(explosionImage, ex, ey, 0);
                    } else {
                        g.drawImage(explosionImage, ex, ey - explosionHeight, 0);
                    }
                }
                // Vanishing advances here, in paint, so the pace of clearing follows how often the
                // board is drawn.
                grid[row][col] -= 100;
                if (maxOps >= frameRate) {
                    grid[row][col] = 0;
                }
            }
        }
        GameCanvas.resetClip(g);
    }

    /**
     * @param row 行
     * @param col 列
     */
    private void triggerSpecial(int row, int col) {
        // Detonates a bomb or sweeper at the cell; any other value is left alone.
        if (grid[row][col] == 98) {
            useBomb(row, col);
            return;
        }
        if (grid[row][col] == 99) {
            clearColumn(row, col);
        }
    }

    // 引爆炸弹，清除周围八格
    public final void useBomb(int row, int col) {
        // Removes the bomb's expiry record, then zeroes every filled cell of the 3x3 around it.
        // The bomb and each cell go into a type-3 effect as {row, column, old value} triples.
        int bombCount = bombCells.size() / 2;
        for (int i2 = 0; i2 < bombCount; i2++) {
            int[] bc = (int[]) bombCells.elementAt((i2 << 1) + 1);
            if (row == bc[0] && col == bc[1]) {
                bombCells.removeElementAt(i2 << 1);
                bombCells.removeElement(bc);
                break;
            }
        }
        int bottom = bottomRow();
        Vector slots = new Vector();
        // 每三个一组: 行、列、原值
        slots.addElement(new Integer(row));
        slots.addElement(new Integer(col));
        slots.addElement(new Integer(98));
        for (int i2 = 0; i2 < 3; i2++) {
            for (int j = 0; j < 3; j++) {
                if (row != row + i2 - 1 || col != col + j - 1) {
                    int wrow = row + i2 - 1;
                    int wcol = col + j - 1;
                    if (wrow >= 0 && wrow <= bottom && wcol >= 0 && wcol < columns && isFilled(wrow, wcol)) {
                        int kind;
                        // A block touched at any corner is zeroed whole and recorded by its
                        // top-left, so later neighbours in the same block find empty cells and are
                        // skipped.
                        if ((kind = cellAt(wrow, wcol)) == 2) {
                            wcol--;
                        } else if (kind == 3) {
                            wrow--;
                        } else if (kind == 4) {
                            wrow--;
                            wcol--;
                        }
                        if (kind != 0) {
                            grid[wrow][wcol + 1] = 0;
                            grid[wrow + 1][wcol] = 0;
                            grid[wrow + 1][wcol + 1] = 0;
                        }
                        slots.addElement(new Integer(wrow));
                        slots.addElement(new Integer(wcol));
                        slots.addElement(new Integer(grid[wrow][wcol]));
                        grid[wrow][wcol] = 0;
                    }
                }
            }
        }
        if (slots.size() > 0) {
            LevelPiece obj = new LevelPiece(slots, (byte) 3);
            effects.addElement(obj);
        }
        grid[row][col] = 0;
    }

    // 炸列: 从该格向下清除
    public final void clearColumn(int row, int col) {
        // Starts a type-2 sweep down the column from the sweeper's cell with bottom - row rows to
        // cover, then removes the sweeper.
        int bottom = bottomRow();
        Vector slots = new Vector();
        slots.addElement(new Integer(row));
        slots.addElement(new Integer(col));
        slots.addElement(new Integer(bottom - row));
        if (slots.size() > 0) {
            LevelPiece obj = new LevelPiece(slots, (byte) 2);
            effects.addElement(obj);
        }
        grid[row][col] = 0;
    }

    /**
     * @param r1 上一次选中的行
     * @param c1 列
     * @param r2 新选中的行
     * @param c2 列
     * @param firstPick 是否是第一对
     */
    private void recordPath(int r1, int c1, int r2, int c2, boolean firstPick) {
        // 记录的是轨迹
        lineSegments.addElement(pendingPath);
        // A first pair records both ends in the chain; a combo adds only the new end, since its
        // start is already a chain cell.
        if (firstPick) {
            addPathCell(r1, c1);
        }
        addPathCell(r2, c2);
    }

    /**
     * @param row 行
     * @param col 列
     * 大块记录其左上角
     */
    private void addPathCell(int row, int col) {
        // Block corners are stored as their top-left so chain lookups and the restore in saveGrid
        // address one cell per block.
        int kind;
        if ((kind = cellAt(row, col)) == 2) {
            selectedPath.addElement(new int[]{row, col - 1, 0});
            return;
        }
        if (kind == 3) {
            selectedPath.addElement(new int[]{row - 1, col, 0});
            return;
        }
        if (kind == 4) {
            selectedPath.addElement(new int[]{row - 1, col - 1, 0});
            return;
        }
        selectedPath.addElement(new int[]{row, col, 0});
    }

    /**
     * 两格之间最多两个拐角的连线
     *
     * @param r1 上一次选中的行
     * @param c1 列
     * @param r2 新选中的行
     * @param c2 列
     * @param firstPick 是否是第一对
     */
    private boolean canConnect(int r1, int c1, int r2, int c2, boolean firstPick) {
        // Checks for a matching face first, using value % 50 for a first pick and the negated
        // chain value for a combo. It then tries a straight line, one turn and two turns in that
        // order, sets pendingPath to the waypoints and records the pair on success.
        if (firstPick && grid[r1][c1] % 50 != grid[r2][c2] % 50) {
            return false;
        }
        if (!firstPick && -grid[r1][c1] % 50 != grid[r2][c2] % 50) {
            return false;
        }
        // 同一列
        if (c1 == c2 && isClearHorizontal(r1, r2, c1)) {
            pendingPath = new int[][]{new int[]{r1, c1, 0}, new int[]{r2, c2}};
            recordPath(r1, c1, r2, c2, firstPick);
            return true;
        }
        // 同一行
        if (r1 == r2 && isClearVertical(r1, c1, c2)) {
            pendingPath = new int[][]{new int[]{r1, c1, 0}, new int[]{r2, c2}};
            recordPath(r1, c1, r2, c2, firstPick);
            return true;
        }
        int mirrorR1 = r1;
        int mirrorC1 = c1;
        int mirrorR2 = r2;
        int mirrorC2 = c2;
        boolean swapped = false;
        // The endpoints are ordered so mirrorR1 <= mirrorR2; swapped reverses the stored waypoints
        // so each path still starts at (r1, c1).
        if (mirrorR1 > mirrorR2) {
            int tmp = mirrorR1;
            mirrorR1 = mirrorR2;
            mirrorR2 = tmp;
            tmp = mirrorC1;
            mirrorC1 = mirrorC2;
            mirrorC2 = tmp;
            swapped = true;
        }
        // 一个拐角
        boolean found = false;
        // One turn uses a corner at (R1, C2) or (R2, C1), which must be empty, with both legs
        // clear.
        if (mirrorR1 != mirrorR2 || mirrorC1 != mirrorC2) {
            if (grid[mirrorR1][mirrorC2] == 0 && isClearVertical(mirrorR1, mirrorC1, mirrorC2) && isClearHorizontal(mirrorR1, mirrorR2, mirrorC2)) {
                if (!swapped) {
                    pendingPath = new int[][]{new int[]{mirrorR1, mirrorC1, 0}, new int[]{mirrorR1, mirrorC2}, new int[]{mirrorR2, mirrorC2}};
                } else {
                    pendingPath = new int[][]{new int[]{mirrorR2, mirrorC2, 0}, new int[]{mirrorR1, mirrorC2}, new int[]{mirrorR1, mirrorC1}};
                }
                found = true;
            } else if (grid[mirrorR2][mirrorC1] == 0 && isClearVertical(mirrorR2, mirrorC1, mirrorC2) && isClearHorizontal(mirrorR1, mirrorR2, mirrorC1)) {
                if (!swapped) {
                    pendingPath = new int[][]{new int[]{mirrorR1, mirrorC1, 0}, new int[]{mirrorR2, mirrorC1}, new int[]{mirrorR2, mirrorC2}};
                } else {
                    pendingPath = new int[][]{new int[]{mirrorR2, mirrorC2, 0}, new int[]{mirrorR2, mirrorC1}, new int[]{mirrorR1, mirrorC1}};
                }
                found = true;
            }
        }
        if (found) {
            recordPath(r1, c1, r2, c2, firstPick);
            return true;
        }
        // 两个拐角
        int bottom = bottomRow();
        // Two turns scan for a clear crossing row above, then below, and, when the rows differ, a
        // crossing column to the left, then right.
        search: {
            if (mirrorC1 != mirrorC2) {
                // 向上找
                for (int rr = mirrorR1 - 1; rr >= -1; rr--) {
                    // Each row above is tried until a blocked cell appears in either column. Row
                    // -1 lies above the level and is reached only when both columns are clear to
                    // the top.
                    if (rr == -1) {
                        if (mirrorR1 == mirrorR2 || grid[0][mirrorC2] == 0 && isClearHorizontal(0, mirrorR2, mirrorC2)) {
                            if (!swapped) {
                                pendingPath = new int[][]{new int[]{mirrorR1, mirrorC1, 0}, new int[]{-1, mirrorC1}, new int[]{-1, mirrorC2}, new int[]{mirrorR2, mirrorC2}};
                            } else {
                                pendingPath = new int[][]{new int[]{mirrorR2, mirrorC2, 0}, new int[]{-1, mirrorC2}, new int[]{-1, mirrorC1}, new int[]{mirrorR1, mirrorC1}};
                            }
                            found = true;
                            break search;
                        }
                    } else {
                        if (grid[rr][mirrorC1] != 0 || grid[rr][mirrorC2] != 0 || !isClearHorizontal(mirrorR1, rr, mirrorC1) || !isClearHorizontal(mirrorR2, rr, mirrorC2)) {
                            break;
                        }
                        if (isClearVertical(rr, mirrorC1, mirrorC2)) {
                            if (!swapped) {
                                pendingPath = new int[][]{new int[]{mirrorR1, mirrorC1, 0}, new int[]{rr, mirrorC1}, new int[]{rr, mirrorC2}, new int[]{mirrorR2, mirrorC2}};
                            } else {
                                pendingPath = new int[][]{new int[]{mirrorR2, mirrorC2, 0}, new int[]{rr, mirrorC2}, new int[]{rr, mirrorC1}, new int[]{mirrorR1, mirrorC1}};
                            }
                            found = true;
                            break search;
                        }
                    }
                }
                // 向下找
                for (int rr = mirrorR1 + 1; rr <= bottom + 1; rr++) {
                    // Blocked rows between the two cells are passed over, but one beyond the lower
                    // cell ends the scan. Row bottom + 1 lies below the level and is allowed only
                    // when the last data row is on screen (bottom + 1 >= rows).
                    if (rr != mirrorR2) {
                        if (rr == bottom + 1) {
                            if (bottom + 1 >= rows && (mirrorR1 == mirrorR2 || grid[bottom][mirrorC1] == 0 && isClearHorizontal(mirrorR1, bottom, mirrorC1)
                                    && (mirrorR2 == bottom || grid[bottom][mirrorC2] == 0 && isClearHorizontal(mirrorR2, bottom, mirrorC2)))) {
                                if (!swapped) {
                                    pendingPath = new int[][]{new int[]{mirrorR1, mirrorC1, 0}, new int[]{bottom + 1, mirrorC1}, new int[]{bottom + 1, mirrorC2}, new int[]{mirrorR2, mirrorC2}};
                                } else {
                                    pendingPath = new int[][]{new int[]{mirrorR2, mirrorC2, 0}, new int[]{bottom + 1, mirrorC2}, new int[]{bottom + 1, mirrorC1}, new int[]{mirrorR1, mirrorC1}};
                                }
                                found = true;
                                break search;
                            }
                        } else if (grid[rr][mirrorC1] == 0 && grid[rr][mirrorC2] == 0 && isClearHorizontal(mirrorR1, rr, mirrorC1)
                                && isClearHorizontal(mirrorR2, rr, mirrorC2)) {
                            if (isClearVertical(rr, mirrorC1, mirrorC2)) {
                                if (!swapped) {
                                    pendingPath = new int[][]{new int[]{mirrorR1, mirrorC1, 0}, new int[]{rr, mirrorC1}, new int[]{rr, mirrorC2}, new int[]{mirrorR2, mirrorC2}};
                                } else {
                                    pendingPath = new int[][]{new int[]{mirrorR2, mirrorC2, 0}, new int[]{rr, mirrorC2}, new int[]{rr, mirrorC1}, new int[]{mirrorR1, mirrorC1}};
                                }
                                found = true;
                                break search;
                            }
                        } else if (rr > mirrorR2) {
                            break;
                        }
                    }
                }
            }
            if (mirrorR1 != mirrorR2) {
                // 向左找
                for (int cc = mirrorC1 - 1; cc >= -1; cc--) {
                    // Column -1 lies left of the board; the outer legs must reach column 0 clear.
                    // A blocked column beyond C2 ends the scan.
                    if (mirrorC2 != cc) {
                        if (cc == -1) {
                            if (mirrorC1 == mirrorC2 || (mirrorC2 == 0 || grid[mirrorR2][0] == 0 && isClearVertical(mirrorR2, 0, mirrorC2))
                                    && (mirrorC1 == 0 || grid[mirrorR1][0] == 0 && isClearVertical(mirrorR1, 0, mirrorC1))) {
                                if (!swapped) {
                                    pendingPath = new int[][]{new int[]{mirrorR1, mirrorC1, 0}, new int[]{mirrorR1, -1}, new int[]{mirrorR2, -1}, new int[]{mirrorR2, mirrorC2}};
                                } else {
                                    pendingPath = new int[][]{new int[]{mirrorR2, mirrorC2, 0}, new int[]{mirrorR2, -1}, new int[]{mirrorR1, -1}, new int[]{mirrorR1, mirrorC1}};
                                }
                                found = true;
                                break search;
                            }
                        } else if (grid[mirrorR1][cc] == 0 && grid[mirrorR2][cc] == 0 && isClearVertical(mirrorR1, mirrorC1, cc)
                                && isClearVertical(mirrorR2, mirrorC2, cc)) {
                            if (isClearHorizontal(mirrorR1, mirrorR2, cc)) {
                                if (!swapped) {
                                    pendingPath = new int[][]{new int[]{mirrorR1, mirrorC1, 0}, new int[]{mirrorR1, cc}, new int[]{mirrorR2, cc}, new int[]{mirrorR2, mirrorC2}};
                                } else {
                                    pendingPath = new int[][]{new int[]{mirrorR2, mirrorC2, 0}, new int[]{mirrorR2, cc}, new int[]{mirrorR1, cc}, new int[]{mirrorR1, mirrorC1}};
                                }
                                found = true;
                                break search;
                            }
                        } else if (cc < mirrorC2) {
                            break;
                        }
                    }
                }
                // 向右找
                for (int cc = mirrorC1 + 1; cc <= columns; cc++) {
                    // Column = columns lies right of the board and is handled the same way as
                    // column -1.
                    if (mirrorC2 != cc) {
                        if (cc == columns) {
                            if (mirrorC1 == mirrorC2 || (mirrorC2 == columns - 1
                                    || grid[mirrorR2][columns - 1] == 0 && isClearVertical(mirrorR2, columns - 1, mirrorC2))
                                    && (mirrorC1 == columns - 1 || grid[mirrorR1][columns - 1] == 0 && isClearVertical(mirrorR1, columns - 1, mirrorC1))) {
                                if (!swapped) {
                                    pendingPath = new int[][]{new int[]{mirrorR1, mirrorC1, 0}, new int[]{mirrorR1, columns}, new int[]{mirrorR2, columns}, new int[]{mirrorR2, mirrorC2}};
                                } else {
                                    pendingPath = new int[][]{new int[]{mirrorR2, mirrorC2, 0}, new int[]{mirrorR2, columns}, new int[]{mirrorR1, columns}, new int[]{mirrorR1, mirrorC1}};
                                }
                                found = true;
                                break search;
                            }
                        } else if (grid[mirrorR1][cc] == 0 && grid[mirrorR2][cc] == 0 && isClearVertical(mirrorR1, mirrorC1, cc)
                                && isClearVertical(mirrorR2, mirrorC2, cc)) {
                            if (isClearHorizontal(mirrorR1, mirrorR2, cc)) {
                                if (!swapped) {
                                    pendingPath = new int[][]{new int[]{mirrorR1, mirrorC1, 0}, new int[]{mirrorR1, cc}, new int[]{mirrorR2, cc}, new int[]{mirrorR2, mirrorC2}};
                                } else {
                                    pendingPath = new int[][]{new int[]{mirrorR2, mirrorC2, 0}, new int[]{mirrorR2, cc}, new int[]{mirrorR1, cc}, new int[]{mirrorR1, mirrorC1}};
                                }
                                found = true;
                                break search;
                            }
                        } else if (cc > mirrorC2) {
                            break;
                        }
                    }
                }
            }
            // Reached only when no scan broke out with a path.
            found = false;
        }
        if (found) {
            recordPath(r1, c1, r2, c2, firstPick);
            return true;
        }
        return false;
    }

    /**
     * 同一列两行之间是否全空
     *
     * @param row1 行1
     * @param row2 行2
     * @param col 列
     */
    private boolean isClearHorizontal(int row1, int row2, int col) {
        // True when every cell of column col strictly between row1 and row2 is 0, so vanishing
        // cells also block. Adjacent rows pass; equal rows return false with a console message.
        if (row1 == row2) {
            System.out.println("horizon\u7684\u4e24\u4e2a\u503c\u90fd\u76f8\u7b49\u4e86:");
            return false;
        }
        int startHorizon = row1 < row2 ? row1 : row2;
        int endHorizon = row1 < row2 ? row2 : row1;
        for (int i = startHorizon + 1; i < endHorizon; i++) {
            if (grid[i][col] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 同一行两列之间是否全空
     *
     * @param row 行
     * @param col1 列1
     * @param col2 列2
     */
    private boolean isClearVertical(int row, int col1, int col2) {
        // True when every cell of row row strictly between col1 and col2 is 0. Adjacent columns
        // pass; equal columns return false with a console message.
        if (col1 == col2) {
            System.out.println("vertical\u7684\u4e24\u4e2a\u503c\u90fd\u76f8\u7b49\u4e86:");
            return false;
        }
        int startVertical = col1 < col2 ? col1 : col2;
        int endVertical = col1 < col2 ? col2 : col1;
        for (int i = startVertical + 1; i < endVertical; i++) {
            if (grid[row][i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Last visible data row, clamped to the level: offset 3 with 10 visible rows and 12 data rows
     * gives min(12, 11) = 11.
     */
    private int bottomRow() {
        int bottom;
        if ((bottom = scrollOffset + visibleRows - 1) >= rows) {
            bottom = rows - 1;
        }
        return bottom;
    }

    /**
     * Maps a touch to the current state: in play it pauses or picks a cell, in pause it resumes or
     * presses a row, and on the result screens it acts like a soft key or skips the tally.
     */
    public final void onPress(int px, int py) {
        switch (state) {
            case STATE_BOARD: {
                // The top bar doubles as the pause button.
                if (Geometry.contains(px, py, ScreenSize.width - topBar.getWidth(), 0, topBar.getWidth(), topBar.getHeight())) {
                    onKey(-6);
                    return;
                }
                lastActivityTime = System.currentTimeMillis();
                // Pixel to screen cell by integer division from the latched board origin; tryMove
                // then works in screen rows.
                int cellCol = (px - boardX) / cellPixelWidth;
                int cellRow;
                if ((cellRow = (py - boardY) / cellPixelHeight) >= 0 && cellRow < visibleRows && cellCol >= 0 && cellCol < columns) {
                    tryMove(cellRow, cellCol, (byte) 1);
                }
                GameMID.view.dragging = true;
                return;
            }
            case STATE_PAUSE: {
                if (GameCanvas.menu.hitFirstSoftKey(px, py)) {
                    onKey(-6);
                    return;
                }
                int btnTop = GameCanvas.menu.panelY;
                int btnStep = GameCanvas.menu.panel.getHeight() / 6;
                int offset;
                int btnIndex;
                // Button i answers touches from (i + 0.5) to (i + 1.5) steps below the panel top,
                // each step being a sixth of the panel height.
                if ((offset = py - (btnTop + btnStep / 2)) > 0 && (btnIndex = offset / btnStep) >= 0 && btnIndex < 4) {
                    selectedButton = btnIndex;
                    onKey(-5);
                }
                break;
            }
            case STATE_STATS:
            case STATE_DEAD:
                if (GameCanvas.menu.hitFirstSoftKey(px, py)) {
                    onKey(-6);
                    return;
                }
                if (GameCanvas.menu.hitSecondSoftKey(px, py)) {
                    onKey(-7);
                    return;
                }
                pendingRefresh = true;
                return;
            default:
                break;
        }
    }

    /**
     * While a touch is held in play, each drag onto a different cell goes through tryMove as a
     * drag.
     */
    public final void onDrag(int px, int py) {
        if (GameMID.view.dragging) {
            if (state != STATE_BOARD) {
                return;
            }
            lastActivityTime = System.currentTimeMillis();
            int cellCol = (px - boardX) / cellPixelWidth;
            int cellRow;
            if ((cellRow = (py - boardY) / cellPixelHeight) >= 0 && cellRow < visibleRows && cellCol >= 0 && cellCol < columns && (cursorRow != cellRow || cursorCol != cellCol)) {
                tryMove(cellRow, cellCol, (byte) 2);
            }
        }
    }

    /**
     * 触摸移动光标并选中
     *
     * @param row 行
     * @param col 列
     * @param action 触摸行为(1:按下,2:拖动)
     */
    private void tryMove(int row, int col, byte action) {
        // row and col are screen cells. A non-top-left block corner is moved onto the block's
        // top-left and handled as a block. A press on a face that differs from the newest chain
        // cell drops the chain before picking; a drag onto such a face is ignored, so dragging
        // only extends matches.
        int gr;
        if ((gr = scrollOffset + row) >= 0 && gr < rows) {
            int cellType;
            if ((cellType = cellAt(gr, col)) != 1 && cellType != 0) {
                cursorRow = row;
                cursorCol = col;
                shiftCursor(scrollOffset, row, col, 0);
                cellType = 1;
                row = cursorRow;
                col = cursorCol;
            }
            if (cellType == 1 || isNormalCard(gr, col)) {
                cursorRow = row;
                cursorCol = col;
                if (action == 1) {
                    if (selectedPath.size() > 0) {
                        int[] sc = (int[]) selectedPath.elementAt(selectedPath.size() - 1);
                        int s1 = baseCardKind(grid[sc[0]][sc[1]]);
                        if (grid[cursorRow + scrollOffset][cursorCol] % 50 != s1) {
                            selectedRow = -1;
                            selectedCol = -1;
                            selectedPath.removeAllElements();
                        }
                    }
                } else if (action == 2 && selectedPath.size() > 0) {
                    int[] sc = (int[]) selectedPath.elementAt(selectedPath.size() - 1);
                    int s1 = baseCardKind(grid[sc[0]][sc[1]]);
                    if (grid[cursorRow + scrollOffset][cursorCol] % 50 != s1) {
                        return;
                    }
                }
                selectCell();
            }
        }
    }

    /**
     * @param cellVal 值
     */
    private static int baseCardKind(int cellVal) {
        // A vanishing cell gives its old value through -v % 100, e.g. -307 gives 7; other values
        // give v % 100.
        int retVal;
        if (cellVal < 0) {
            retVal = -cellVal % 100;
        } else {
            retVal = cellVal % 100;
        }
        return retVal;
    }
}
