/*
 * Spreads single-channel raw CFA samples from the LibRawConverter's rawPixels into its multi-band
 * pixels buffer for a range of rows. Each sample is placed in the band that the 2x2 cfaPattern
 * picks for its row and column parity, so only one band per pixel is written. While copying, it
 * raises the converter's computedMax to the largest sample written. doInBackground runs the copy,
 * and done reports failures.
 */
package fenviVex;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import unnamed.ErrorReporter;

class PixelsToThreeBandCfaWorker extends SwingWorker<Void, Void> {
    
    private int startRow;
    private int endRow;
    private boolean flip;

    final LibRawConverter converter;
    
    public PixelsToThreeBandCfaWorker(LibRawConverter converter, int sRow, int eRow, boolean flip) {
        this.converter = converter;
        startRow = sRow;
        endRow = eRow;
        this.flip = flip;
    }
    
    protected Void convertPixels() {           
                
        for (int row = startRow; row < endRow; row++) {
            
            int rr = row;
                        
            
            // The destination row start uses scanlineStride, while the source row start uses
            // width.
            int off = rr * converter.scanlineStride;
            int dy = rr % 2; 
            // dy * 2 + dx indexes cfaPattern 0..3. Example: row 3, column 4 gives dy 1, dx 0,
            // index 2.
            int filterOffset = dy * 2;
            
            int rawOff;
            
            // With flip set, row r reads raw row r + 1, so rawPixels must hold at least endRow + 1
            // full rows of width samples.
            if(flip) {
                rawOff = (row+1) * converter.width;
            }
            else {
               rawOff = row * converter.width;
            }
            
            for (int col = 0; col < converter.width; col++) {
                
                int dx = col % 2; 
               
                // the 2x2 CFA position selects the band the raw sample goes into
                converter.pixels[off + converter.cfaPattern[dx + filterOffset]] = (short) (converter.rawPixels[col + rawOff] & 0xFFFF );
                // Compares unsigned values, so a sample stored as a negative short still counts as
                // larger than 32767.
                if((converter.pixels[off + converter.cfaPattern[dx + filterOffset]] & 0xFFFF) > converter.computedMax) {
                    converter.computedMax = converter.pixels[off + converter.cfaPattern[dx + filterOffset]] & 0xFFFF;
                }
               
                // off advances a whole pixel at a time; the band index from cfaPattern is added on
                // top of it for each write.
                off += converter.pixelStride;
                
            }//end col
           
        }//end for row
        return null;
    }
    
    
    
    
    /**
     * Only execution failures are reported; interruption and cancellation are dropped.
     */
    @Override
    public void done() {

        try {
           get();
        }
        catch (InterruptedException ignore) {
            
        }
        catch (ExecutionException e) {
            ErrorReporter.report(e,"ConvertPixelsToTHreeBandedCFAWorker");
        }
        catch(CancellationException ignore){
        }
    
    }
    

    
    @Override
    protected Void doInBackground() {
      
       return convertPixels();
        
    }
    
}
