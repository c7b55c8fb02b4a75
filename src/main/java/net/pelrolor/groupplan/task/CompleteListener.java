package net.pelrolor.groupplan.task;

/**
 * The Interface CompleteListener provide another way to denote completion of
 * asynchronous task.
 * 
 */
public interface CompleteListener {

	/**
	 * Called after the asynchronous task finish execution.
	 * 
	 * @param result
	 *            the result object provided by executed task
	 */
	public void onRemoteCallComplete(Object result);

	/**
	 * Failure counterpart of onRemoteCallComplete; each task decides what the error object holds.
	 */
	public void onRemoteErrorOccur(Object error);
}
