/*
 * Maps names from a comma-separated list to their positions in that list. The hashes of the
 * trimmed names are sorted together with their original positions. indexOf binary-searches for the
 * requested name's hash and throws EngineException when none matches. equals compares the index's
 * own name against a String.
 */
package engine.detail;

import engine.EngineException;

public final class NameIndex
{
	private int[] hashes;
	private int[] positions;

	public final String name;

	public NameIndex(String name, String csv)
	{
		String[] array;
		if (csv.indexOf(" ") >= 0)
		{
			// When the list holds any space, items are split on comma plus space, so "a, b" gives
			// a and b; trim then removes leftover spaces.
			array = csv.split(", ");
		}
		else
		{
			array = csv.split(",");
		}
		this.hashes = new int[array.length];
		this.positions = new int[array.length];
		for (int i = 0; i < array.length; i++)
		{
			hashes[i] = array[i].trim().hashCode();
			positions[i] = i;
		}
		// sort hashes ascending, keeping each one's original position
		int n = array.length;
		for (int i = 0; i < n - 1; i++)
		{
			for (int j = i + 1; j < n; j++)
			{
				// Compares each later slot against slot i and swaps when slot i holds the larger
				// hash, which leaves the smallest remaining hash at i.
				swap(i, j);
			}
		}
		this.name = name;
	}

	private void swap(int i, int j)
	{
		int hashI = hashes[i];
		int hashJ = hashes[j];
		if (hashI > hashJ)
		{
			hashes[i] = hashJ;
			hashes[j] = hashI;
			int tmp = positions[i];
			positions[i] = positions[j];
			positions[j] = tmp;
		}
	}

	public int indexOf(String name)
	{
		int targetHash = name.hashCode();
		int max = hashes.length - 1;
		int min = 0;
		while (max >= min)
		{
			// Shift binds looser than minus, so this computes (max - min) / 2 + min.
			int mid = (max - min >> 1) + min;
			int midHash = hashes[mid];
			if (targetHash == midHash)
			{
				return positions[mid];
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
		throw new EngineException(4, "Don't find member: " + name);
	}

	@Override
	public boolean equals(Object other)
	{
		String k = (String)other;
		return name.equals(k);
	}
}
