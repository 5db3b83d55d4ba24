/*
 * MIDlet entry point: the constructor keeps itself and a GameView in static fields that other
 * classes read, shows the view, and pause and start pass on to the view's hideNotify and
 * showNotify.
 */
package iec.pokercardpair;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主入口
 * 基于Canvas的游戏新建、暂停启动时的一些事件处理
 */
public class GameMID extends MIDlet
{

	static GameMID instance;
	static GameView view;
	private Display display;

	/**
	 * 游戏初始化的一些需要时就完成的工作
	 */
	public GameMID()
	{
		instance = this;
		display = Display.getDisplay(this);
		view = new GameView(false);
		display.setCurrent(view);
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	protected void pauseApp()
	{
		view.hideNotify();
	}

	protected void startApp()
	{
		view.showNotify();
	}
}
