package unnamed;

/*******************************************************************************
* TaskManager : the end of a blocking dialog (ChannelRemovalPanel's wait
* worker calls executor.finish()); the combine tool waits on it before it
* reads the choice.
*******************************************************************************/
class TaskManager {

	static final TaskManager executor = new TaskManager();

	private boolean finished;

	/***************************************************************************
	* start() : a dialog is about to open
	***************************************************************************/
	synchronized void start() {
		finished = false;
	}

	/***************************************************************************
	* finish() : the dialog has ended; wakes the waiting thread
	***************************************************************************/
	synchronized void finish() {
		finished = true;
		notifyAll();
	}

	/***************************************************************************
	* await() : waits until finish()
	***************************************************************************/
	synchronized void await() throws InterruptedException {
		while (!finished) {
			wait();
		}
	}
}
