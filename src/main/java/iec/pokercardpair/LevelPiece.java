/*
 * Holds one animated effect on the board, plus the level loader. The constructor turns a flat
 * Vector of row, col, value triples into pixel positions. It uses GameMID.view.board's boardX,
 * boardY, scrollOffset and cell pixel sizes, so the board must exist before a piece is built. Type
 * 1 holds a group of cells, type 2 a clearing effect with its own list of explosion items, and
 * type 3 a bomb whose hit cells add score and may call useBomb or clearColumn during construction.
 * draw picks frames from shared sprite images through clip windows, and loadLevel builds a level's
 * cell values and map from a text resource.
 */
package iec.pokercardpair;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图形对象的封装类。
 * 图形对象包括特效等游戏内用到的元素。
 */
public class LevelPiece
{
	/**
	 * Chooses both the constructor layout and the draw branch (1, 2 or 3); any other value leaves
	 * every array null and draws nothing.
	 */
	byte type;

	// positions[i] 为第i个元素的 x，y 像素坐标
	int[][] positions;

	// values[i] 为第i个元素的值
	// 消除效果时 values[0] 为行，values[1] 为列，values[2] 为y坐标，values[3] 决定绘制的帧
	int [] values;

	// 消除效果中的爆炸格子，每个元素为 int[]{x, y, value}
	Vector items;

	// how many items or effects in this piece
	int count;

	// 爆破的动作分解
	int step;


	/**
	 * Horizontal strip of clearing-effect frames, each spriteWidth wide; draw shifts it left so
	 * one frame falls inside the clip.
	 */
	static public Image spriteSheet;
	/**
	 * Drawn instead of the strip once the frame counter reaches 18, centred over the cell and
	 * bottom-aligned with the strip frames.
	 */
	static public Image fullImage;
	static public int spriteWidth;
	static public int spriteHeight;

	/**
	 * Vertical strip of bomb frames, each bombHeight tall, chosen by step in type 3.
	 */
	static public Image bombImage;
	static public int bombWidth;
	static public int bombHeight;

	/**
	 * 根据图形的类型type，和不同给类型图形的参数list，生成图片
	 * 不同类型的图形包括：
	 * 1 组合图形
	 * 2 消除了的图形
	 * 3 炸弹爆炸
	 * @param vec 图形的参数
	 * @param type 图形的类型
	 */
	public LevelPiece(Vector vec, byte type)
	{
		this.type = type;
		switch (type)
		{
			// Row to pixel is y = boardY + (row - scrollOffset) * cellPixelHeight, so rows
			// scrolled above the view get a smaller or negative y; e.g. boardY 40, row 5,
			// scrollOffset 2 and a 30-pixel cell give 130.
			case 1:
				// vec[i] = row, col, value
				count = vec.size() / 3;
				positions = new int[count][2];
				values = new int[count];
				for (int i = 0; i < count; i++)
				{
					int row = ((Integer) vec.elementAt(i * 3)).intValue();
					int col = ((Integer) vec.elementAt(i * 3 + 1)).intValue();
					positions[i][0] = GameMID.view.board.boardX + col * GameMID.view.board.cellPixelWidth;
					positions[i][1] = GameMID.view.board.boardY
							+ (row - GameMID.view.board.scrollOffset) *
							GameMID.view.board.cellPixelHeight;

					values[i] = ((Integer) vec.elementAt(i * 3 + 2)).intValue();
				}
				// Movement per tick for the group is one fifth of a cell: a 30-pixel cell gives 6,
				// and integer division drops any remainder.
				step = GameMID.view.board.cellPixelHeight / 5;
				break;
			// Only the start cell's position is kept; items begins empty, and draw reads any
			// int[]{x, y, value} entries put into it.
			case 2:
				// vec = row, col, nCells
				// 行，列，总共消除的cells之和
				items = new Vector();
				int startRow = ((Integer) vec.elementAt(0)).intValue();
				int startCol = ((Integer) vec.elementAt(1)).intValue();

				int nCells = ((Integer) vec.elementAt(2)).intValue();

				count = nCells;
				positions = new int[1][2];
				positions[0][0] = GameMID.view.board.boardX +
						startCol * GameMID.view.board.cellPixelWidth;
				positions[0][1] = GameMID.view.board.boardY
						+ (startRow - GameMID.view.board.scrollOffset) *
						GameMID.view.board.cellPixelHeight;

				values = new int[4];
				values[0] = startRow;
				values[1] = startCol;
				// values[2] starts at the cell's y so it can move apart from positions, while
				// values[3], the frame counter, starts at 0.
				values[2] = positions[0][1];

				// Half a cell height per tick by shift, e.g. 30 gives 15.
				step = GameMID.view.board.cellPixelHeight >> 1;
				break;
			// The first triple is the bomb itself and every later triple is a cell it hit.
			case 3:
				// List[i] = row, col, state
				count = vec.size() / 3;
				positions = new int[count][2];
				values = new int[count];
				for (int i = 0; i < count; i++)
				{
					int row = ((Integer) vec.elementAt(i * 3)).intValue();
					int col = ((Integer) vec.elementAt(i * 3 + 1)).intValue();
					positions[i][0] = GameMID.view.board.boardX + col * GameMID.view.board.cellPixelWidth;
					positions[i][1] = GameMID.view.board.boardY
							+ (row - GameMID.view.board.scrollOffset) *
							GameMID.view.board.cellPixelHeight;
					if (i == 0)
					{
						// 调整炸弹的位置
						positions[i][0] += (GameMID.view.board.cellPixelWidth - bombWidth) >> 1;
						positions[i][1] += (GameMID.view.board.cellPixelHeight - bombHeight) >> 1;
					}
					else
					{
						// 记录炸到的格子的值
						values[i] = -((Integer) vec.elementAt(i * 3 + 2)).intValue();
						GameMID.view.board.addScore(positions[i][0], positions[i][1], 20, (byte) -5);

						// -98 与 -99 为特殊格子，分别触发 useBomb 和 clearColumn
						if (values[i] == -98 || values[i] == -99)
						{
							if (values[i] == -98)
							{
								GameMID.view.board.useBomb(row, col);
							}
							else
							{
								GameMID.view.board.clearColumn(row, col);
							}
						}
					}
				}
				// The bomb animation starts at frame 0 of the vertical strip.
				step = 0;
				break;
		}
	}

	/**
	 * Each image is placed so that the wanted frame falls inside a clip rectangle; the last clip
	 * set stays on g after the call.
	 */
	public final void draw(Graphics g)
	{
		// 表格需要占cell的中间空位，所以宽度和高度上都要中心对齐，否则会形成偏移
		int offsetX = (GameMID.view.board.cellPixelWidth - GameMID.view.board.cellSpriteWidth) >> 1;
		int offsetY = (GameMID.view.board.cellPixelHeight - GameMID.view.board.cellSpriteHeight) >> 1;
		switch (type)
		{
			case 1:
				// draw cell sequence
				for (int i = 0; i < values.length; i++)
				{
					if (values[i] > 0)
					{
						// 类型为1的格子不绘制
						if (PairBoard.cellKind(values[i]) == 1)
						{
							continue;
						}
						g.setClip(positions[i][0] + offsetX, positions[i][1] + offsetY, GameMID.view.board.cellSpriteWidth, GameMID.view.board.cellSpriteHeight);
						// The cell sheet holds values side by side starting at 1, so shifting left
						// by (value - 1) sprite widths shows that value; e.g. value 3 shifts by
						// two widths.
						g.drawImage(GameMID.view.board.cellSheet, positions[i][0] + offsetX - (values[i] - 1) * GameMID.view.board.cellSpriteWidth, positions[i][1] + offsetY, 0);
					}
					else if (values[i] < 0)
					{
						// 这里是负值，需要转换
						if (PairBoard.cellKind(-values[i] % 100) == 1)
						{
							continue;
						}
						// Negative values are exploding cells, and -values[i] % 100 keeps the last
						// two digits for the kind check (e.g. -305 gives 5). The explosion is
						// drawn one frame height up, so the clip shows the strip's second frame.
						int pX = positions[i][0] + ((GameMID.view.board.cellSpriteWidth - GameMID.view.board.explosionWidth) >> 1);
						int pY = positions[i][1] + ((GameMID.view.board.cellSpriteHeight - GameMID.view.board.explosionHeight) >> 1);
						g.setClip(pX, pY, GameMID.view.board.explosionWidth, GameMID.view.board.explosionHeight);
						g.drawImage(GameMID.view.board.explosionImage, pX, pY - GameMID.view.board.explosionHeight, 0);
					}
				}
				break;
			case 2:
				int pX = 0, pY = 0;
				if (count > 0)
				{
					pX = positions[0][0] + ((GameMID.view.board.cellPixelWidth - spriteWidth) >> 1);
					pY = positions[0][1] + ((GameMID.view.board.cellPixelHeight - spriteHeight) >> 1);
					// A frame counter from 0 to 17 shows strip frame values[3] / 3, holding each
					// frame for three ticks across six frames; e.g. 10 shows frame 3.
					if (values[3] < 18)
					{
						g.setClip(pX, pY, spriteWidth, spriteHeight);
						g.drawImage(spriteSheet, pX - values[3] / 3 * spriteWidth, pY, 0);
					}
					else
					{
						// Centres fullImage horizontally on the strip frame and lifts it so its
						// bottom matches the frame's bottom.
						pX = pX + ((spriteWidth - fullImage.getWidth()) >> 1);
						pY = pY - (fullImage.getHeight() - spriteHeight);
						g.setClip(pX, pY, fullImage.getWidth(), fullImage.getHeight());
						g.drawImage(fullImage, pX, pY, 0);
					}
				}

				// draw the booms
				for (int i = 0; i < items.size(); i++)
				{
					int[] boom = (int[]) items.elementAt(i);
					// Only items whose value, negated and taken mod 100, is at most 50 get the
					// explosion frame.
					if (-boom[2] % 100 <= 50)
					{
						pX = boom[0] + ((GameMID.view.board.cellSpriteWidth - GameMID.view.board.explosionWidth) >> 1);
						pY = boom[1] + ((GameMID.view.board.cellSpriteHeight - GameMID.view.board.explosionHeight) >> 1);
						g.setClip(pX, pY, GameMID.view.board.explosionWidth, GameMID.view.board.explosionHeight);
						g.drawImage(GameMID.view.board.explosionImage, pX, pY - GameMID.view.board.explosionHeight, 0);
					}
				}
				break;
			case 3:
				// draw the bomb frame selected by step
				g.setClip(positions[0][0], positions[0][1], bombWidth, bombHeight);
				// Moving the image up by step * bombHeight shows frame step of the vertical strip.
				g.drawImage(bombImage, positions[0][0], positions[0][1] - step * bombHeight, 0);

				// draw items
				for (int i = 1; i < values.length; i++)
				{
					if (-values[i] % 100 <= 50)
					{
						pX = positions[i][0] + ((GameMID.view.board.cellSpriteWidth - GameMID.view.board.explosionWidth) >> 1);
						pY = positions[i][1] + ((GameMID.view.board.cellSpriteHeight - GameMID.view.board.explosionHeight) >> 1);
						g.setClip(pX, pY, GameMID.view.board.explosionWidth, GameMID.view.board.explosionHeight);
						g.drawImage(GameMID.view.board.explosionImage, pX, pY - GameMID.view.board.explosionHeight, 0);
					}
				}
				break;
		}
	}

	public LevelPiece()
	{
	}

	/**
	 *
	 * @param level int
	 * @return int[][][]	[0] 为本关可用的cell值与参数，[1] 为地图
	 */
	public static int[][][] loadLevel(int level)
	{
		// level must be 1 to 20, the only cases that set values[0], which is read again below.
		int[][][] values = new int[2][][];
		switch (level)
		{
			case 1:
				// Each case gives two rows: the cell values the map may place, and a five-number
				// row returned as it is.
				values[0] = new int[][]
						{
							{
								1, 2, 3
							},
							{
								0, 20, 20, 0, 60
							}
						};
				break;
			case 2:
				values[0] = new int[][]
						{
							{
								2, 3, 4, 5
							},
							{
								0, 20, 20, 0, 40
							}
						};
				break;
			case 3:
				values[0] = new int[][]
						{
							{
								1, 2, 3, 4
							},
							{
								0, 20, 18, 0, 40
							}
						};
				break;
			case 4:
				values[0] = new int[][]
						{
							{
								2, 3, 4, 5
							},
							{
								0, 18, 18, 0, 40
							}
						};
				break;
			case 5:
				values[0] = new int[][]
						{
							{
								3, 4, 5, 6, 7
							},
							{
								1, 18, 18, 0, 40
							}
						};
				break;

			case 6:
				values[0] = new int[][]
						{
							{
								1, 2, 3, 5, 6
							},
							{
								1, 12, 16, 0, 30
							}
						};
				break;
			case 7:
				values[0] = new int[][]
						{
							{
								3, 4, 5, 6, 7
							},
							{
								2, 12, 16, 0, 30
							}
						};
				break;
			case 8:
				values[0] = new int[][]
						{
							{
								3, 4, 5, 6, 7
							},
							{
								2, 12, 16, 0, 30
							}
						};
				break;
			case 9:
				values[0] = new int[][]
						{
							{
								2, 3, 4, 5, 6, 7
							},
							{
								3, 12, 12, 0, 30
							}
						};
				break;
			case 10:
				values[0] = new int[][]
						{
							{
								3, 4, 5, 6, 7, 8
							},
							{
								3, 12, 12, 1, 30
							}
						};
				break;
			case 11:
				values[0] = new int[][]
						{
							{
								4, 5, 6, 7, 8, 9
							},
							{
								1, 10, 12, 1, 30
							}
						};
				break;
			case 12:
				values[0] = new int[][]
						{
							{
								5, 6, 7, 8, 9, 10
							},
							{
								3, 10, 10, 1, 25
							}
						};
				break;
			case 13:
				values[0] = new int[][]
						{
							{
								1, 2, 3, 9, 10, 11
							},
							{
								3, 10, 10, 1, 25
							}
						};
				break;
			case 14:
				values[0] = new int[][]
						{
							{
								4, 5, 6, 8, 9, 12
							},
							{
								3, 10, 10, 1, 25
							}
						};
				break;
			case 15:
				values[0] = new int[][]
						{
							{
								2, 3, 4, 5, 8, 11
							},
							{
								3, 10, 8, 1, 25
							}
						};
				break;
			case 16:
				values[0] = new int[][]
						{
							{
								3, 4, 5, 6, 11, 12
							},
							{
								3, 8, 8, 1, 20
							}
						};
				break;
			case 17:
				values[0] = new int[][]
						{
							{
								1, 5, 6, 9, 10, 11
							},
							{
								3, 8, 8, 1, 20
							}
						};
				break;
			case 18:
				values[0] = new int[][]
						{
							{
								3, 4, 5, 6, 7, 8, 9
							},
							{
								3, 8, 8, 1, 20
							}
						};
				break;
			case 19:
				values[0] = new int[][]
						{
							{
								1, 2, 3, 4, 10, 11, 12
							},
							{
								3, 8, 8, 1, 20
							}
						};
				break;
			case 20:
				values[0] = new int[][]
						{
							{
								5, 6, 7, 8, 9, 10, 11, 12
							},
							{
								3, 8, 8, 1, 20
							}
						};
				break;
		}
		int[] items = values[0][0];
		System.out.println("传过来的关卡数是:" + level);
		// initialize the board
		int[][] board = null;
		int row = 0;
		int cols = 0;
		// The map text starts with {n} for the row count, followed by one { block per row whose
		// next Config.columns characters are the cells.
		String map = ResourceReader.readText("/map/" + level + ".txt");
		Random rand = GameView.randomSource.getRandom();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < map.length(); i++)
		{
			char ch = map.charAt(i);
			// i < 1 limits the size header to the first character: "{12}" collects "12}", the
			// trailing brace is deleted, and the board becomes 12 rows by Config.columns.
			if (ch == '{' && i < 1)
			{
				// 第一行的'{'，表示界面的大小，只有一行
				while (ch != '}')
				{
					ch = map.charAt(++i);
					sb.append(ch);
				}
				sb.deleteCharAt(sb.length() - 1);
				int n = Integer.parseInt(sb.toString());
				board = new int[n][Config.columns];
			}
			else if (ch == '{')
			{
				// 记录一行'{'代表的行和对应的cols个列的值
				for (cols = 0; cols < Config.columns; cols++)
				{
					ch = map.charAt(++i);
					if (ch == '1')
					{
						// '1' marks a filled cell and gets a random value from this level's list,
						// drawn from GameView's shared random source; any other character leaves
						// the cell at 0.
						board[row][cols] = items[rand.nextInt(items.length)];
					}
					else
					{
						board[row][cols] = 0;
					}
				}
				// Rows fill from 0 in map order, so there must be no more row blocks than the
				// header's count.
				row++;
			}
		}
		values[1] = board;
		return values;
	}

}
