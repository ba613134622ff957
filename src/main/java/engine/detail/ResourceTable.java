/*
 * Loads a packed table of names, name groups, int arrays and short arrays from a resource,
 * decoding the payload before parsing it. The size it records is an estimate, used for
 * MemoryManager accounting and returned by getCount. release drops the arrays and frees that size.
 * A table is evictable while ResourceChecker reports its path unused, and lookups match it by path
 * string.
 */
package engine.detail;

import adapter.AdaResource;
import common.BlendState;
import engine.EngineException;
import engine.MemoryManager;
import engine.ResourceChecker;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceTable implements RenderSurfaceState
{
	public int[][] intArrays;
	public short[][] shortArrays;
	public String[] names;
	public String[][] nameGroups;

	private String path;
	private int size;

	public static ResourceTable load(String path)
	{
		ResourceTable table = new ResourceTable();
		try (InputStream in = AdaResource.getResourceContent(path))
		{
			DataInputStream inp = new DataInputStream(in);

			int binLen = inp.readInt();
			// the payload is keyed with its own length
			byte[] key = String.valueOf(binLen).getBytes();

			// Called with twice the payload length before the buffer is created.
			MemoryManager.tryAllocate(binLen * 2);
			byte[] buf = new byte[binLen];
			inp.readFully(buf);
			inp.close();

			BlendState.decode(buf, key);
			// Once decoded, buf is read back as structured data.
			DataInputStream decoded = new DataInputStream(new ByteArrayInputStream(buf));

			int size = 0;

			short n = decoded.readShort();
			String[] names = new String[n];
			// Each string counts as 40 bytes plus 2 per char; e.g. "abc" adds 46.
			for (int i = 0; i < n; i++) size += 40 + 2*(names[i] = decoded.readUTF()).length();

			short nX = decoded.readShort();
			String[] namesX = new String[nX];
			// This second name list is kept only through the groups that point into it.
			for (int i = 0; i < nX; i++) size += 40 + 2*(namesX[i] = decoded.readUTF()).length();

			short gn = decoded.readShort();
			String[][] nameGroups = new String[gn][];
			for (int i = 0; i < gn; i++)
			{
				short g = decoded.readShort();
				size += 2 * g;
				String[] grp = new String[g];
				for (int j = 0; j < g; j++)
				{
					// Each group entry is a short index into the second name list.
					grp[j] = namesX[decoded.readShort()];
				}
				nameGroups[i] = grp;
			}

			short ia = decoded.readShort();
			int[][] intArrays = new int[ia][];
			for (int i = 0; i < ia; i++)
			{
				short c = decoded.readShort();
				size += c*4;
				int[] arr = new int[c];
				for (int j = 0; j < c; j++)
				{
					arr[j] = decoded.readInt();
				}
				intArrays[i] = arr;
			}
			
			short sa = decoded.readShort();
			short[][] shortArrays = new short[sa][];
			for (int i = 0; i < sa; i++)
			{
				short c = decoded.readShort();
				size += c*2;
				short[] arr = new short[c];
				for (int j = 0; j < c; j++)
				{
					arr[j] = decoded.readShort();
				}
				shortArrays[i] = arr;
			}

			table.names = names;
			table.nameGroups = nameGroups;
			table.intArrays = intArrays;
			table.shortArrays = shortArrays;
			table.size = size;

			decoded.close();
			table.path = path;
			MemoryManager.allocate(size);
		}
		catch (Exception x)
		{
			// Any read, decode or index failure becomes this error, and the cause is not kept.
			throw new EngineException(1, "Don't load " + path);
		}
		return table;
	}

	@Override
	public boolean isEvictable()
	{
		return !ResourceChecker.isInUse(path);
	}

	@Override
	public int getCount()
	{
		return size;
	}

	@Override
	public void release()
	{
		names = null;
		nameGroups = null;
		intArrays = null;
		shortArrays = null;

		MemoryManager.free(size);
		size = 0;
	}

	@Override
	public boolean equals(Object o)
	{
		// Lookups pass the path string.
		return path.equals(o);
	}
}
