/*
 * Compares the scroll bar value with its maximum minus extent to decide whether the view is at the
 * bottom, and stores the result in the console's autoScroll flag.
 */
package talbeVik;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**********************************
 * Listener that switches the console
 * window's autoscroll off or on while
 * the vertical scroll bar is dragged.
 *********************************/
class ScrollTracker implements AdjustmentListener
    {
    final ConsoleFrameBuilder builder;
    ScrollTracker(ConsoleFrameBuilder builder_) { builder = builder_; }
    @Override public void adjustmentValueChanged(final AdjustmentEvent e) 
        { 
        // Only events fired while the thumb is being dragged count; other changes leave autoScroll
        // as it is.
        if (e.getValueIsAdjusting())
            {
            if ( e.getAdjustmentType() == AdjustmentEvent.TRACK ) 
                {
                int topPosition = builder.console.scrollPane.getVerticalScrollBar().getModel().getMaximum();
                int heightOfViewport = builder.console.scrollPane.getVerticalScrollBar().getModel().getExtent();
                // Example: maximum 1000 and extent 200 give a bottom value of 800; values below
                // 799 switch auto-scroll off, while 799 or 800 switch it back on.
                if ( builder.console.scrollPane.getVerticalScrollBar().getValue() < topPosition - heightOfViewport -1 )
                    {
                    if (builder.console.autoScroll) builder.console.autoScroll = false;
                    }
                else 
                    {
                    if (!builder.console.autoScroll) builder.console.autoScroll = true;
                    } 
                }
            }
        }     
    }
