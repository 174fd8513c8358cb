package unnamed;

/** NumberFormatter under the name CalibrationTask uses. */
public class NumberText extends NumberFormatter
{
}
