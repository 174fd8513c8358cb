package talbeVik;

/*******************************************************************************
* RemoveLinesTask : posted by ConsoleUpdater after it removed console text; repaints the
* text and lets the worker go on
*******************************************************************************/
class RemoveLinesTask implements Runnable {
	final ConsoleUpdater updater;

	RemoveLinesTask(ConsoleUpdater updater) {
		this.updater = updater;
	}

	@Override
	public void run() {
		updater.owner.textArea.repaint();
		updater.ready = true;
	}
}
