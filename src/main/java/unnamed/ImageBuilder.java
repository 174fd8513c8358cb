package unnamed;

/** ChannelSelector under the name LightFrameWorker uses. */
public class ImageBuilder extends ChannelSelector
{
}
