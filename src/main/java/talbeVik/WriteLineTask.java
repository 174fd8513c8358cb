package talbeVik;

/*******************************************************************************
* WriteLineTask : posted by ConsoleUpdater after it changed the console text; the same as
* AppendTextTask
*******************************************************************************/
class WriteLineTask extends AppendTextTask {

	WriteLineTask(ConsoleUpdater updater) {
		super(updater);
	}
}
