/*
 * Declares one callback that receives a chosen integer value.
 */
package app.ui2;

public interface SelectionCallback
{
	public void onSelected(int value);
}
