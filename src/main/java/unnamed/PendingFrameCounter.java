package unnamed;

/**
 * The frame queue under the name the calibration and star analysis steps use (ready, sealed,
 * count(), pendingCount()).
 */
public class PendingFrameCounter extends FrameQueue
{
}
