package unnamed;

/***************************************************************************
* DoubleArraySorter : a task that sorts double[] rows by their first element
* with DoubleArrayComparator (CalibrationTask's median of the flats' channel
* levels).
***************************************************************************/
interface DoubleArraySorter
{
}
