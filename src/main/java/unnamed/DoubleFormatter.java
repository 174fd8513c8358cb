package unnamed;

/** FloatRounder under the name CalibrationTask uses. */
public class DoubleFormatter extends FloatRounder
{
}
