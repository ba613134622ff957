/*
 * Loads binary data tables by asset name, keeps them in a memory-budgeted cache and reads single
 * rows into Variant lists. The constructor parses a string pool, a field-type list per column, two
 * index offsets per row and a data blob. getTable finds or loads a table, and loadItem or
 * loadItemInto reads one row from the blob through a stream that is reset before and after each
 * read. Unless createNew is set, result and field Variants come from two static rings of reused
 * objects, so values returned earlier are overwritten by later loads once a ring wraps.
 */
package engine;

import adapter.AdaResource;

import common.BlendState;
import common.ObjectList;

import engine.detail.MemoryBudget;
import engine.detail.RenderSurfaceState;
import engine.detail.Variant;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 游戏数据库
 * 
 * 
 */

public class ItemTable implements RenderSurfaceState
{
	/**
	 * Cache registered with MemoryManager; the tables in it report their estimated byte size and
	 * are evictable.
	 */
	private static MemoryBudget cache;
	/**
	 * Per-column byte sizes of the row being read; shared and only 64 long, so a table may have at
	 * most 64 columns and rows must not be read concurrently.
	 */
	private static short[] columnSizes;
	/**
	 * Ring of 64 Variants for row results and column lists when createNew is false.
	 */
	private static Variant[] cachedItems;
	private static int cachedItemIndex;
	/**
	 * Ring of 256 field Variants reused by readField when createNew is false.
	 */
	private static Variant[] pooledItems;
	private static int pooledItemIndex;

	/**
	 * 注册表申请的内存管理
	 */

	static
	{
		cache = new MemoryBudget(1024 * 1024, 1024 * 1024 * 2);
		MemoryManager.register(cache);
		pooledItems = new Variant[256];
		pooledItemIndex = 0;

		for (int i = 0; i < pooledItems.length; i++)
		{
			pooledItems[i] = new Variant();
		}

		cachedItems = new Variant[64];
		cachedItemIndex = 0;

		for (int i = 0; i < cachedItems.length; i++)
		{
			cachedItems[i] = new Variant();
		}

		columnSizes = new short[64];
	}

	private ItemTable(String assetName)
	{
		try
		{
			DataInputStream dis = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(assetName)));
			// The memory budget is checked for the asset size plus 4 KB before parsing.
			MemoryManager.tryAllocate(dis.available() + 1024 * 4);

			// The stream must start with the int 100; anything else is rejected as a version
			// mismatch.
			if (dis.readInt() != 100)
			{
				throw new EngineException(1, "Table version error " + assetName);
			}

			int count = dis.readInt();
			this.strings = new String[count];

			for (int i = 0; i < strings.length; i++)
			{
				strings[i] = readString(dis);
				// memorySize estimates the heap cost: 64 bytes plus two per char for each string
				// (74 for a five-character string), 16 plus two per type for each column, four per
				// offset and one per data byte.
				this.memorySize += 64 + strings[i].length() * 2;
			}

			count = dis.readInt();
			columns = new short[count][];

			for (int i = 0; i < columns.length; i++)
			{
				// Each column entry is a short count followed by that many field type codes.
				count = dis.readShort();
				short[] row = new short[count];
				memorySize += 16 + count * 2;

				for (int j = 0; j < count; j++)
				{
					row[j] = dis.readShort();
				}

				columns[i] = row;
			}

			count = dis.readInt();
			indexOffsets = new int[count];
			memorySize += indexOffsets.length * 4;

			for (int j = 0; j < indexOffsets.length; j++)
			{
				indexOffsets[j] = dis.readInt();
			}

			count = dis.readInt();
			data = new byte[count];
			memorySize += data.length;
			dis.readFully(data);
			// The blob is wrapped once, and row reads position this stream with reset and
			// skipBytes instead of creating new streams.
			this.byteStream = new ByteArrayInputStream(data);
			this.dataStream = new DataInputStream(byteStream);
			dis.close();
			name = assetName;
			// The estimate is charged to MemoryManager only after a successful parse, and release
			// frees the same amount.
			MemoryManager.allocate(memorySize);
		}

		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			throw new EngineException(1, "Don't load table " + assetName);
		}
	}

	/**
	 * 按过滤条件载入一行数据
	 * @param tableName
	 * @param rowNumber 载入的行号
	 * @param filter 需要载入的列
	 * @param createNew 为true时新建对象，否则使用缓存对象
	 * @return Variant
	 */
	
	public static Variant loadItemInto(String tableName, int rowNumber, ObjectList filter, boolean createNew)
	{
		Variant var = null;
		
		if (createNew == true)
		{
			var = new Variant();
		}

		else
		{
			var = nextCachedItem();
		}
	
		// The table is loaded on first use; a failure while reading the row is rethrown as an
		// EngineException naming the table and row.
		ItemTable table = getTable(tableName);
		
		try
		{
			table.loadFiltered(rowNumber, var.getArray(), filter, createNew);
			return var;
		}

		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			throw new EngineException(2, "Don't load item " + tableName + ":" + rowNumber);
		}
	}

	/**
	 * 载入一行的所有数据
	 * @param tableName 表格名
	 * @param rowNumber 载入的行号
	 * @param createNew 为true时新建对象，否则使用缓存对象
	 * @return Variant
	 */
	
	public static Variant loadItem(String tableName, int rowNumber, boolean createNew)
	{
		Variant var = null;
		
		if (createNew == true)
		{
			var = new Variant();
		}
		
		else
		{
			var = nextCachedItem();
		}
	
		ItemTable table = getTable(tableName);
		
		try
		{
			table.loadAll(rowNumber, var.getArray(), createNew);
			return var;
		}

		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			throw new EngineException(2, "Don't load item " + tableName + ":" + rowNumber);
			
		}
	}

	/**
	 * 从缓存获取表格，不存在时加载
	 */

	public static ItemTable getTable(String tableName)
	{
		ItemTable table = (ItemTable) cache.find(tableName);

		if (table == null)
		{
			table = new ItemTable(tableName);
			cache.add(table);
		}

		return table;
	}

	/**
	 * 获取表名
	 */

	public static String getTableName(int id)
	{
		return BlendState.formatName(id, ".te");
	}

	/**
	 * 读取字符串
	 */

	private String readString(DataInputStream dis) throws IOException
	{
		int size = dis.readShort();
		char[] chars = new char[size];

		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = dis.readChar();
		}

		return String.valueOf(chars);
	}

	/**
	 * 读取字段
	 */

	private int readField(int type, ObjectList list, boolean createNew) throws Exception
	{
		// Returns the bytes consumed so callers can track the column size: a string pool index and
		// a short take 2, an int 4, a byte 1, and an unknown type adds a null and consumes
		// nothing.
		Variant var = (createNew == true) ? new Variant() : nextPooledItem();

		switch (type)
		{
		case 0:
			var.setString(strings[dataStream.readShort()]);
			list.add(var);
			return 2;

		case 1:
			var.setNumber(dataStream.readInt());
			list.add(var);
			return 4;

		case 2:
			var.setNumber(dataStream.readShort());
			list.add(var);
			return 2;

		case 3:
			var.setNumber(dataStream.readByte());
			list.add(var);
			return 1;

		default:
			var.setNull();
			list.add(var);
			return 0;
		}
	}

	/**
	 * 获取表格行数
	 * 
	 * @param tableName
	 * @return
	 */

	public static int countRows(String tableName)
	{
		return getTable(tableName).getRowCount();
	}

	/**
	 *	清除缓存 
	 */
	
	public static void clearCache()
	{
		cache.clear();
	}

	/**
	 *	获取池的下一条数据 
	 * @return	返回下一条数据
	 */
	
	private static Variant nextPooledItem()
	{
		// Round-robin: index 255 is returned and the counter wraps to 0, so each Variant is handed
		// out again after 256 more calls.
		int index = pooledItemIndex;
		pooledItemIndex++;

		if (pooledItemIndex == pooledItems.length)
		{
			pooledItemIndex = 0;
		}

		return pooledItems[index];
	}
	
	/**
	 *	获取缓存下一条数据 
	 * @return	返回下一条数据
	 */
	private static Variant nextCachedItem()
	{
		int index = cachedItemIndex;
		cachedItemIndex++;

		if (cachedItemIndex == cachedItems.length)
		{
			cachedItemIndex = 0;
		}

		return cachedItems[index];
	}

	/**
	 * 载入过滤数据给列表显示
	 * 	
	 * @param rowNumber 载入的行号
	 * @param parent 列表中的每条数据（值称为行 ， 行中的每个值称为列）
	 * @param filters  需要载入的列
	 * @param createNew
	 * @throws Exception 
	 */
	
	public void loadFiltered(int rowNumber, ObjectList parent, ObjectList filters, boolean createNew) throws Exception
	{
		// 上次读取中途出错时数据流未复位，每次查询先回到数据开头
		dataStream.reset();
		// Row r starts at indexOffsets[2r - 1] bytes into the blob, so with 2n offsets the valid
		// rows are 1 to n, matching getRowCount.
		dataStream.skipBytes(indexOffsets[rowNumber * 2 - 1]);
		int totalColumns = columns.length;
		parent.clear();
		
		//获取表格中每一列的长度

		for (int col = 0; col < totalColumns; col++)
		{
			// A row begins with one short per column giving that column's byte length.
			columnSizes[col] = dataStream.readShort();
		}

		// 从表数据开始处读取，直至filter中最后一个表项数据

		int maxIndex = ((Variant) filters.get(filters.size() - 1)).getInt();

		// Filters must hold column indices in ascending order, because entry i is matched as
		// colIndex rises and the last entry sets where reading stops; other columns are skipped by
		// their stored size.
		for (int colIndex = 0, i = 0; colIndex <= maxIndex; colIndex++)
		{
			// 读取filter中的列
		
			if (((Variant) filters.get(i)).getInt() == colIndex)
			{
				Variant row = (createNew == true) ? new Variant() : nextCachedItem();
				ObjectList rows = row.getArray();
				rows.clear();
				short[] types = columns[colIndex];
				int offset = 0;

				// A column repeats its type list until its byte length is used up; types int and
				// string take 6 bytes per pass, so a 12-byte column yields four Variants.
				while (offset < columnSizes[colIndex])
				{
					for (int i2 = 0; i2 < types.length; i2++)
					{
						offset += readField(types[i2], rows, createNew);
					}
				}

				parent.add(row);
				i++;
			}

			else
			{
				dataStream.skipBytes(columnSizes[colIndex]);
			}
		}

		// Resetting returns the stream to the start of the blob for the next read.
		dataStream.reset();
	}

	/**
	 * 载入所有数据给列表显示
	 * 	
	 * @param rowNumber
	 * @param parent
	 * @param createNew
	 * @throws Exception 
	 */
	
	
	public void loadAll(int rowNumber, ObjectList parent, boolean createNew) throws Exception
	{
		// 上次读取中途出错时数据流未复位，每次查询先回到数据开头
		dataStream.reset();
		dataStream.skipBytes(indexOffsets[rowNumber * 2 - 1]);
		int colLength = columns.length;
		parent.clear();
		
		// 读取表中每列占的字节数

		for (int i = 0; i < colLength; i++)
		{
			columnSizes[i] = dataStream.readShort();
		}

		// Same layout as loadFiltered but with no filter; each column becomes one list Variant, so
		// a 10-column row uses 11 cached Variants when createNew is false.
		for (int i = 0; i < colLength; i++)
		{
			Variant row = (createNew == true) ? new Variant() : nextCachedItem();
			ObjectList rows = row.getArray();
			rows.clear();
			short[] types = columns[i];
			int offset = 0;

			while (offset < columnSizes[i])
			{
				for (int i2 = 0; i2 < types.length; i2++)
				{
					offset += readField(types[i2], rows, createNew);
				}
			}

			parent.add(row);
		}

		dataStream.reset();
	}

	@Override
	public boolean equals(Object object)
	{
		// Compares this table's name hash with the hash of the given object, which must be a
		// String name.
		String path = (String) object;
		return name.hashCode() == path.hashCode();
	}

	@Override
	public boolean isEvictable()
	{
		return true;
	}

	@Override
	public int getCount()
	{
		return memorySize;
	}

	@Override
	public void release()
	{
		strings = null;
		columns = null;
		indexOffsets = null;
		data = null;
		byteStream = null;
		dataStream = null;
		MemoryManager.free(memorySize);
		memorySize = 0;
	}

	public int getRowCount()
	{
		// Each row has two index offsets.
		return indexOffsets.length / 2;
	}

	private String[] strings;
	private short[][] columns;
	private int[] indexOffsets;
	private byte[] data;
	private ByteArrayInputStream byteStream;
	private DataInputStream dataStream;
	private String name;
	private int memorySize;
}
