/*
 * Word-wraps the text once in the constructor into a list of lines. paint draws from the top line
 * inside a clip of the box, then restores the full-screen clip. scroll keeps the top line in the
 * range where the last line can still be shown.
 */
package iec.pokercardpair;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 按框的宽度折行显示的文字，可上下滚动
 */
public final class TextBox
{

	private Vector lines = new Vector();
	private int x;
	private int y;
	private int width;
	private int height;
	private Font font;
	// 显示的第一行
	private int top;

	public TextBox(String text, int x, int y, int width, int height, Font font)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.font = font;
		// 遇到换行符另起一行，超出宽度时在最后一个空格处断开，没有空格就在当前字处断开
		int start = 0;
		int lastSpace = -1;
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			if (ch == '\n')
			{
				lines.addElement(text.substring(start, i));
				start = i + 1;
				lastSpace = -1;
				continue;
			}
			if (ch == ' ')
			{
				lastSpace = i;
			}
			// Width is measured from start through the current character, so the character that
			// overflows begins the next line; when a space is available, the line ends before it
			// and the space is dropped.
			if (font.substringWidth(text, start, i - start + 1) > width)
			{
				// Using > rather than >= avoids adding an empty line when the space is the first
				// character of the line.
				if (lastSpace > start)
				{
					lines.addElement(text.substring(start, lastSpace));
					start = lastSpace + 1;
				}
				else
				{
					lines.addElement(text.substring(start, i));
					start = i;
				}
				lastSpace = -1;
			}
		}
		// The remainder is added even when empty, so text ending in a newline leaves a final empty
		// line.
		lines.addElement(text.substring(start));
	}

	/**
	 * @param rows 向下滚动的行数，负数向上
	 */
	public final void scroll(int rows)
	{
		// last is negative when every line fits, and the lower bound is checked second, so top
		// ends at 0; with 30 lines and 8 fitting, top stays within 0..22.
		int last = lines.size() - height / font.getHeight();
		top += rows;
		if (top > last)
		{
			top = last;
		}
		if (top < 0)
		{
			top = 0;
		}
	}

	public final void paint(Graphics g)
	{
		g.setClip(x, y, width, height);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		// Lines below the box are still drawn, but the clip hides them.
		for (int i = top; i < lines.size(); i++)
		{
			g.drawString((String) lines.elementAt(i), x, y + (i - top) * font.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
		GameCanvas.resetClip(g);
	}
}
