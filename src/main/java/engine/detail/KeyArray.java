/*
 * Stack of ints used as a composite key: addKey pushes a token's string hash, a part and a layer,
 * and removeKey pops those three, while add and removeLast push and pop single values.
 */
package engine.detail;

import common.IntStack;

public class KeyArray
{
	public IntStack ints;

	public KeyArray()
	{
		ints = new IntStack();
	}

	public KeyArray(int size)
	{
		ints = new IntStack(size);
	}

	public void removeKey()
	{
		ints.pop();
		ints.pop();
		ints.pop();
	}

	public void add(int i)
	{
		ints.add(i);
	}

	public void addKey(String token, int part, int layer)
	{
		ints.add(token.hashCode());
		ints.add(part);
		ints.add(layer);
	}

	public void removeLast()
	{
		ints.pop();
	}
	
	public KeyArray copy()
	{
		KeyArray k = new KeyArray(ints.size());
		for (int i = 0; i < ints.size(); i++)
			k.ints.add(ints.get(i));
		return k;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equal only when both hold the same ints in the same order; obj must be a KeyArray.
		IntStack k = ((KeyArray)obj).ints;

		if (this.ints.size() != k.size())
			return false;
		
		for (int i = 0; i < this.ints.size(); i++)
		{
			if (this.ints.get(i) != k.get(i))
				return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		// Prints the ints in the form [1,2,3].
		StringBuffer sb = new StringBuffer(91);
		sb.append('[');
		for (int i = 0; i < ints.size(); i++)
		{
			sb.append(ints.get(i));
			if (i < ints.size() - 1)
				sb.append(',');
		}
		sb.append(']');
		return sb.toString();
	}
}
