package iec.pokercardpair;

/**
 * 设备相关的设置
 */
public final class Settings
{

	// 背景音乐用MIDI格式，否则用MP3
	static boolean useMidi = true;
}
