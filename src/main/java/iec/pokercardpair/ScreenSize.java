/*
 * Shared screen width and height, read by layout, touch areas and clipping.
 */
package iec.pokercardpair;

/**
 * 屏幕大小，由全屏的GameView设置
 */
public final class ScreenSize
{

	static int width;
	static int height;
}
