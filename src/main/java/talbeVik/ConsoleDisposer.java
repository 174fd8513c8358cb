/*
 * Disposes the console frame and clears the field; ConsoleWindow.close queues it on the event
 * thread.
 */
package talbeVik;

class ConsoleDisposer implements Runnable
    {
    final ConsoleWindow console;
    ConsoleDisposer(ConsoleWindow console_) { console = console_; }
    @Override public void run() { console.frame.dispose(); console.frame=null; } 
    }
