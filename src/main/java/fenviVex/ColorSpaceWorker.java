/*
 * Applies a 3x3 color matrix in place to a range of rows in the LibRawConverter's interleaved
 * pixel buffer, covering startRow up to but not including endRow. Every worker writes the shared
 * pixels array without locking, so the row ranges of workers that run at the same time must not
 * overlap. doInBackground runs the conversion, and done reports any execution failure.
 */
package fenviVex;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import unnamed.ErrorReporter;

class ColorSpaceWorker extends SwingWorker<Void, Void> {
    
    private int startRow;
    private int endRow;
    private double[][] matrix;
    

        final LibRawConverter converter;
    
    public ColorSpaceWorker(LibRawConverter converter, int sRow, int eRow, double[][]mat) {
        this.converter = converter;
        startRow = sRow;
        endRow = eRow;
        matrix = mat;
       
    }
    
  
    
     
    protected Void convertColorSpace() {           
                
        // Row offset is width times pixelStride times row; for example width 100, stride 3 and row
        // 2 start at sample 600.
        for (int row = startRow; row < endRow; row++) {
            int off = converter.width * converter.pixelStride * row;
            
            // col steps by pixelStride, and only the first three samples of each pixel are read
            // and rewritten; any further samples in a pixel are left untouched.
            for (int col = 0; col < converter.width * converter.pixelStride; col+= converter.pixelStride) {
               
                int offset = col + off;
                
                // Masking with 0xFFFF reads the stored shorts as unsigned 16-bit values from 0 to
                // 65535.
                short red = (short) LibRawConverter.clampToShort(matrix[0][0] * (converter.pixels[offset] & 0xFFFF) + matrix[0][1] * (converter.pixels[offset+1] & 0xFFFF) + matrix[0][2] * (converter.pixels[offset+2] & 0xFFFF)); 
               
                short green = (short) LibRawConverter.clampToShort(matrix[1][0] * (converter.pixels[offset] & 0xFFFF) + matrix[1][1] * (converter.pixels[offset+1] & 0xFFFF) + matrix[1][2] * (converter.pixels[offset+2] & 0xFFFF)); 
                short blue = (short) LibRawConverter.clampToShort(matrix[2][0] * (converter.pixels[offset] & 0xFFFF) + matrix[2][1] * (converter.pixels[offset+1] & 0xFFFF)+ matrix[2][2] * (converter.pixels[offset+2] & 0xFFFF)); 
                
                // Writes happen only after all three outputs are computed; writing red earlier
                // would feed the new red into the green and blue sums.
                converter.pixels[offset] = (short) red;
                converter.pixels[offset+1] = (short) green;
                converter.pixels[offset+2] = (short)blue;
            }
        }
     
        
        return null;
    }
    
    
    
    
    @Override
    public void done() {

        // get rethrows failures from doInBackground so they can be reported; interruption and
        // cancellation are silently ignored.
        try {
           get();
        }
        catch (InterruptedException ignore) {
            
        }
        catch (ExecutionException e) {
            ErrorReporter.report(e,"ColorSpaceConversionWorker");
        }
        catch(CancellationException ignore){
        }
    
    }
    

    
    @Override
    protected Void doInBackground() {
      
       return convertColorSpace();
        
    }
    
}
