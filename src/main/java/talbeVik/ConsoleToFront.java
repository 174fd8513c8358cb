package talbeVik;

/***********************************
 * Brings the console frame to the
 * front and repaints it.
 **********************************/
class ConsoleToFront implements Runnable
    {
    /**
     * The caller must set console before posting this, and its frame must already be built.
     */
    ConsoleWindow console;
    @Override public void run() { console.frame.toFront(); console.frame.repaint(); }
    }
