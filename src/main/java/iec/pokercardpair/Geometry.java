package iec.pokercardpair;

/**
 * 触摸点的区域判断
 */
public final class Geometry
{

	/**
	 * 点(px, py)是否在矩形(x, y, w, h)内
	 */
	static boolean contains(int px, int py, int x, int y, int w, int h)
	{
		// Half-open: x = 0, w = 10 matches px 0 to 9 and not 10.
		return px >= x && px < x + w && py >= y && py < y + h;
	}
}
