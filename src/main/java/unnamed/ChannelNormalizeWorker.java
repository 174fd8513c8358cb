package unnamed;

/**
 * Normalizes the index range [start, end) of ImageNormalizer2's bare channel buffer in place. A
 * channel buffer is split by sample index like the float image buffer, so the work is
 * NormalizeImageWorker's.
 */
class ChannelNormalizeWorker extends NormalizeImageWorker
{
    public ChannelNormalizeWorker(ImageNormalizer2 owner, int start, int end) {
        super(owner, start, end);
    }
}
