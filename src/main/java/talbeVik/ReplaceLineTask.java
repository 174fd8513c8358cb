package talbeVik;

/*******************************************************************************
* ReplaceLineTask : posted by ConsoleUpdater after it changed the console text; the same as
* AppendTextTask
*******************************************************************************/
class ReplaceLineTask extends AppendTextTask {

	ReplaceLineTask(ConsoleUpdater updater) {
		super(updater);
	}
}
