package talbeVik;

/*******************************************************************************
* AppendTextTask : posted by ConsoleUpdater after it changed the console text; keeps the
* end of the text in view while autoScroll is on and lets the worker go on
*******************************************************************************/
class AppendTextTask implements Runnable {
	final ConsoleUpdater updater;

	AppendTextTask(ConsoleUpdater updater) {
		this.updater = updater;
	}

	@Override
	public void run() {
		ConsoleWindow console = updater.owner;
		if (console.autoScroll) {
			console.textArea.setCaretPosition(console.textArea.getDocument().getLength());
		}
		updater.ready = true;
	}
}
