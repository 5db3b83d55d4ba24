/*
 * Stores one spark's board, position, starting y and animation frame.
 */
package iec.pokercardpair;

/**
 * 消除时的火花，每4帧向下飘动一次，飘过一格后消失
 */
public final class Spark
{

	PairBoard board;
	int x;
	int y;
	// 出现时的y坐标
	int startY;
	// 当前绘制的帧
	int frame;

	public Spark(PairBoard board, int x, int y)
	{
		this.board = board;
		this.x = x;
		this.y = y;
		startY = y;
	}
}
