/*
 * Static helpers over a fixed 1..10 table: decrement throws NullPointerException on zero;
 * copyPrefix returns the first n entries.
 */
package polar;

public abstract class IntArrays
{
	public static final int[] sequence = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

	public static int decrement(int n)
	{
		if (n==0) throw null;
		return n-1;
	}
	
	public static int[] copyPrefix(int n)
	{
		int[] m = new int[n];
		System.arraycopy(sequence, 0, m, 0, n);
		return m;
	}
}
