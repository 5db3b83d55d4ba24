package iec.pokercardpair;

/**
 * 游戏的布局与存储参数
 */
public final class Config
{

	// 地图宽7列
	static final int columns = 7;
	// 屏幕上显示的行数，9行32像素高的格子加上顶栏正好放进320高的屏幕
	static final int visibleRows = 9;
	// 顶栏分数图标离左边的距离
	static final int hudMargin = 4;
	// 结算面板内容离面板左边的距离
	static final int panelInset = 10;
	// 帮助文字框比面板小的宽度和高度
	static final int boxMargin = 16;
	// 关卡记录的RMS名字，第n条记录为第n关的星数和最高分
	static final String recordName = "PokerCardPair";
}
