/*
 * Finds the bounding box of the pixels where two images both have non-zero samples, and crops the
 * first image to it. Each image is an Object array whose element 1 is a BufferedImage.
 * computeOverlap scans every pixel of one band and widens the box around each pixel where neither
 * sample is zero. When the box spans more than 32 pixels both ways it returns
 * ChannelSelector.cropToBounds of the first image, and otherwise null. done drops both image
 * references.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class OverlapBoundsWorker extends SwingWorker<Object[], Void>{
    
    private Object[] fitOrXisfFirstImage;
    private Object[] fitOrXisfSecondImage;
    
    public OverlapBoundsWorker(Object[] fitOrXisfFirstImage, Object[] fitOrXisfSecondImage) {
    
        this.fitOrXisfFirstImage = fitOrXisfFirstImage;
        this.fitOrXisfSecondImage = fitOrXisfSecondImage;
    }
    
   
    protected Object[] computeOverlap() {
        
        if (isCancelled()) {
            return null;
        }
        
        setProgress(1);
   
        // Dimensions come from the second image, so the first must be at least this large or the
        // sample reads go out of bounds.
        int width = ((BufferedImage) fitOrXisfSecondImage[1]).getWidth();
        int height = ((BufferedImage) fitOrXisfSecondImage[1]).getHeight();
        
        
        int numBands = ((BufferedImage) fitOrXisfSecondImage[1]).getRaster().getNumBands();
    
        // One-band images are scanned on band 0 and three-band images on band 1; any other band
        // count leaves band at -1, which is not a valid band index.
        int band = -1;
        
        if(numBands == 1) {
            
            band = 0;
            
        } else if (numBands == 3) {
            
            band = 1;
            
        } 
        
       
        // left can only fall from width - 16 and right only rise from 16, and likewise for top and
        // bottom; for example, width 100 with overlapping pixels only at x 90 to 95 gives left 84
        // and right 95.
        int leftBound = width -16;
        int rightBound = 16;
        int topBound = height - 16;
        int bottomBound = 16;
        
        for(int y = 0; y < height; y++){
            
            
            
            // Cancellation is checked once per row.
            if (isCancelled()) {
                return null;
            }

            for (int x = 0; x < width; x++) {

                double img1Sample = ((BufferedImage) fitOrXisfFirstImage[1]).getRaster().getSampleDouble(x, y, band);
                double img2Sample = ((BufferedImage) fitOrXisfSecondImage[1]).getRaster().getSampleDouble(x, y, band);
                // The non-short-circuit | still performs both reads; a pixel counts only when both
                // samples are non-zero.
                boolean sampleCheck = img1Sample == 0.0 | img2Sample == 0.0;
                
                if (sampleCheck == false){ //neither sample is zero
                    
                    int myX = x;
                    
                    if(myX < leftBound){
                    leftBound = myX;
                    }
                    if(myX > rightBound){
                    rightBound = myX;
                    }
                    if(y < topBound) {
                       topBound = y;
                    }
                    if(y > bottomBound) {
                       bottomBound = y;
                    }

                }
            } //for every pixel

            
        }//for every row
        
        // Both spans must exceed 32; for example, left 10 and right 42 give exactly 32 and fail,
        // and no overlap at all leaves right - left negative.
        if((rightBound - leftBound > 32) && (bottomBound - topBound > 32)) {
            
            Object[] fitOrXisfFirstImageOverlap = ChannelSelector.cropToBounds(fitOrXisfFirstImage, leftBound, topBound, rightBound, bottomBound);
           
            if (isCancelled()) {
                return null;
            }
         
            setProgress(100);
            
            return fitOrXisfFirstImageOverlap; 
           
        } else {
           
            if (isCancelled()) {
                return null;
            }
         
            setProgress(100);
            
            return null;
        
        } 
        
    }

    
    
    @Override
    public void done() {

       try {
           // get rethrows failures from computeOverlap so they can be reported; the crop itself is
           // not used here.
           Object[] fitOrXisfFirstImageOverlap  = get();
        }
        catch (InterruptedException ignore) {}
        catch (ExecutionException e) {
            ErrorReporter.report(e,"OverlapBetweenTwoImageObjectsCreatorWorker");
        }
        catch(CancellationException ignore) {}
        
        // Released after success, failure or cancellation alike.
        fitOrXisfFirstImage = null;
        fitOrXisfSecondImage = null;
        
    }
    
   
 
    @Override
    protected Object[] doInBackground() {
       
        Object[] overlapResults = computeOverlap();
        
        return overlapResults;
    }
    
    
}
