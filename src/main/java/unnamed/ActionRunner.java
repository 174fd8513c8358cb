/*
 * Runnable whose run only calls showFrame on the TiffBitDepthPanel given to its constructor.
 */
package unnamed;

class ActionRunner implements Runnable {
    final TiffBitDepthPanel holder;

    ActionRunner(TiffBitDepthPanel holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        this.holder.showFrame();
    }
}
