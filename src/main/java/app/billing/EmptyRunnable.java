/*
 * A Runnable that ignores its ProductManager argument and does nothing when run.
 */
package app.billing;

public class EmptyRunnable implements Runnable
{

	public EmptyRunnable(ProductManager productManager)
	{
	}

	@Override
	public void run()
	{

	}
}
