/*
 * Keeps the console text from growing past maxLines: after any document change it counts the lines
 * and, when over the limit, asks ConsoleWindow.removeBlock to drop the first 1000 lines. The three
 * handlers share the same steps and the offset fields.
 */
package talbeVik;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

class ConsoleLineTrimmer implements DocumentListener
    {
    int lineCount;
    int startOffset;
    int endOffset;
    final ConsoleFrameBuilder builder;
    ConsoleLineTrimmer(ConsoleFrameBuilder builder_) { builder = builder_; }

    @Override
    public void insertUpdate(DocumentEvent e) 
        {
        lineCount = builder.console.textArea.getLineCount();
        if ( lineCount > builder.console.maxLines )
            {
            try 
                {
                startOffset = builder.console.textArea.getLineStartOffset(0);
                endOffset = builder.console.textArea.getLineEndOffset(999);
                // The removal is queued to the console worker, so the line count drops later, and
                // the resulting removeUpdate checks the limit again.
                ConsoleWindow.removeBlock(startOffset, endOffset);
                } 
            catch (BadLocationException ex) { }
            }
        }
    @Override
    public void removeUpdate(DocumentEvent e) 
        { 
        lineCount = builder.console.textArea.getLineCount();
        if ( lineCount > builder.console.maxLines )
            {
            try 
                {
                startOffset = builder.console.textArea.getLineStartOffset(0);
                endOffset = builder.console.textArea.getLineEndOffset(999);
                ConsoleWindow.removeBlock(startOffset, endOffset);
                } 
            catch (BadLocationException ex) { }
            }
        }
    @Override
    public void changedUpdate(DocumentEvent e) 
        {
        lineCount = builder.console.textArea.getLineCount();
        if ( lineCount > builder.console.maxLines )
            {
            try 
                {
                startOffset = builder.console.textArea.getLineStartOffset(0);
                endOffset = builder.console.textArea.getLineEndOffset(999);
                ConsoleWindow.removeBlock(startOffset, endOffset);
                } 
            catch (BadLocationException ex) { }
            }
        }
    }
