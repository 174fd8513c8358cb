package talbeVik;

/*******************************************************************************
* ReplaceLineTask : posted by ConsoleUpdater after it changed the console text; keeps the
* end of the text in view while autoScroll is on and lets the worker go on
*******************************************************************************/
class ReplaceLineTask implements Runnable {
	final ConsoleUpdater updater;

	ReplaceLineTask(ConsoleUpdater updater) {
		this.updater = updater;
	}

	@Override
	public void run() {
		ConsoleWindow console = updater.owner;
		if (console.autoScroll && console.textArea != null) {
			console.textArea.setCaretPosition(console.textArea.getDocument().getLength());
		}
		updater.ready = true;
	}
}
