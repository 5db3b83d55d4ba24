/*
 * A star that waits while delay is below 0 and then flies toward the score icon in eight equal
 * steps.
 */
package iec.pokercardpair;

/**
 * 得分时飞向分数图标的星星
 */
public final class ScoreParticle
{

	// 飞到分数图标所用的帧数
	private static final int STEPS = 8;

	int x;
	int y;
	int dx;
	int dy;
	// 当前绘制的帧
	int frame;
	// 小于0时等待，每帧加1
	byte delay;

	public ScoreParticle(int x, int y, byte delay)
	{
		this.x = x;
		this.y = y;
		this.delay = delay;
		// 飞向分数图标(scoreIconX, scoreIconY)，多走一点，保证越过图标中线后被移除
		PairBoard board = GameMID.view.board;
		// For example, scoreIconX 20, effectWidth 16 and x 100 give (20 - 8 - 100) / 8 = -11
		// pixels per step.
		dx = (board.scoreIconX - (board.effectWidth >> 1) - x) / STEPS;
		dy = (board.scoreIconY - (board.effectHeight >> 1) - y) / STEPS - 1;
	}
}
