package talbeVik;

/*******************************************************************************
* ClearRangeTask : posted by ConsoleUpdater after it removed console text; the same as
* RemoveLinesTask
*******************************************************************************/
class ClearRangeTask extends RemoveLinesTask {

	ClearRangeTask(ConsoleUpdater updater) {
		super(updater);
	}
}
