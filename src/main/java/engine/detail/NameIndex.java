package engine.detail;

import engine.EngineException;

/**
 * Maps each name in a comma list to its position, looking names up by hash through a binary
 * search.
 */
public final class NameIndex
{
	private int[] matIndex;
	private int[] refIndex;

	public final String name;

	public NameIndex(String name, String csv)
	{
		String[] array;
		// Any space means the list is split on comma-space; otherwise it is split on bare commas.
		if (csv.indexOf(" ") >= 0)
		{
			array = csv.split(", ");
		}
		else
		{
			array = csv.split(",");
		}
		this.matIndex = new int[array.length];
		this.refIndex = new int[array.length];
		for (int i = 0; i < array.length; i++)
		{
			matIndex[i] = array[i].trim().hashCode();
			refIndex[i] = i;
		}
		// sort hashes ascending, keeping each one's original position
		int n = array.length;
		for (int i = 0; i < n - 1; i++)
		{
			for (int j = i + 1; j < n; j++)
			{
				swap(i, j);
			}
		}
		this.name = name;
	}

	private void swap(int i, int j)
	{
		int sm1 = matIndex[i];
		int sm2 = matIndex[j];
		if (sm1 > sm2)
		{
			matIndex[i] = sm2;
			matIndex[j] = sm1;
			int tmp = refIndex[i];
			refIndex[i] = refIndex[j];
			refIndex[j] = tmp;
		}
	}

	public int indexOf(String name)
	{
		int targetHash = name.hashCode();
		int max = matIndex.length - 1;
		int min = 0;
		while (max >= min)
		{
			// Halving the distance keeps the midpoint from overflowing.
			int mid = (max - min >> 1) + min;
			int midHash = matIndex[mid];
			if (targetHash == midHash)
			{
				return refIndex[mid];
			}
			if (targetHash > midHash)
			{
				min = mid + 1;
			}
			else
			{
				max = mid - 1;
			}
		}
		// Unknown names throw instead of returning a sentinel index.
		throw new EngineException(4, "Don't find member: " + name);
	}

	@Override
	public boolean equals(Object other)
	{
		String k = (String)other;
		return name.equals(k);
	}
}
