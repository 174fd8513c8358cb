package unnamed;

/** ChannelSelector under the name CalibrationTask uses. */
public class FrameDataCopier extends ChannelSelector
{
    public static Object[] copy(Object[] set, boolean shareImage)
    {
        return select(set, shareImage);
    }
}
