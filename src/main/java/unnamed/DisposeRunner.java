/*
 * Runnable that disposes the panel's frame and then sets that field to null, so frame must be
 * non-null when it runs.
 */
package unnamed;

class DisposeRunner implements Runnable {
    final TiffBitDepthPanel holder;

    DisposeRunner(TiffBitDepthPanel holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        this.holder.frame.dispose();
        this.holder.frame = null;
    }
}
