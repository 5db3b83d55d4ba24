/*
 * Loads level progress from record storage in the constructor, or on first run writes one empty
 * record that unlocks level one. The number of stored records becomes the unlocked count, and
 * select-screen labels are built only for those levels. save writes records back by level number.
 */
package iec.pokercardpair;

import java.util.Vector;

/**
 * 关卡进度：已解锁的关、每关的星数和最高分，保存在RMS中
 */
public final class LevelProgress
{

	RecordStorage store;
	// 每个已解锁的关一项 int[]{星数, 最高分}
	Vector records = new Vector();
	int unlockedLevels;
	int levelCount = 20;
	// 选关每页的关数
	int perPage = 10;
	// 选关的文字，labels[页][序号]，未解锁的关为null
	String[][] labels;

	public LevelProgress()
	{
		store = new RecordStorage();
		if (store.hasRecords(Config.recordName))
		{
			int[][] all = store.loadAll(Config.recordName, levelCount);
			for (int i = 0; i < all.length; i++)
			{
				records.addElement(all[i]);
			}
		}
		else
		{
			// 第一次运行，只解锁第一关
			records.addElement(new int[2]);
			store.saveAll(Config.recordName, records);
		}
		unlockedLevels = records.size();
		// Pages round up: 20 levels at 10 per page give (20 + 9) / 10 = 2 pages.
		labels = new String[(levelCount + perPage - 1) / perPage][perPage];
		for (int i = 0; i < unlockedLevels; i++)
		{
			labels[i / perPage][i % perPage] = String.valueOf(i + 1);
		}
	}

	/**
	 * @param vec 成对的关卡号(Integer)与记录(int[])，每关写入同号的记录
	 */
	public final void save(Vector vec)
	{
		for (int i = 0; i < vec.size(); i += 2)
		{
			store.saveRecord(Config.recordName, ((Integer) vec.elementAt(i)).intValue(), (int[]) vec.elementAt(i + 1));
		}
	}
}
