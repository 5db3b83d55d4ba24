/*
 * Abstract base for the game's canvases: it holds one static menu screen, which level panels also
 * draw with, and puts the clip back to the full screen.
 */
package iec.pokercardpair;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布的基类，持有菜单界面并提供裁剪区的还原
 */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas
{

	// 菜单界面，关卡中的暂停、结算和超时面板也用它绘制
	static MenuScreen menu;

	protected GameCanvas(boolean suppressKeyEvents)
	{
		super(suppressKeyEvents);
	}

	/**
	 * 裁剪区还原为整个屏幕
	 */
	static void resetClip(Graphics g)
	{
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
	}
}
