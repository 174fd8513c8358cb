/*
 * Runs a CfaHoleFixer on a background executor and relays its progress through this SwingWorker,
 * taking the CFA pattern and pixel stride from the CanonColorData given at construction.
 * doInBackground calls fixHoles, which submits the fixer, polls it every 100 ms while forwarding
 * scaled progress, and then fetches the fixed image. done drops the input image reference once the
 * worker has finished.
 */
package fenviVex;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import unnamed.AppState;
import unnamed.CfaHoleFixer;
import unnamed.ErrorReporter;

public class CfaHoleFixWorker extends SwingWorker<Object, Void>{

    /**
     * Kept until done so the fixer can read it; it is also returned unchanged if polling is
     * interrupted.
     */
    private BufferedImage inputImage;
        final CanonColorData converter;
    
    public CfaHoleFixWorker(CanonColorData converter, BufferedImage inputImage) {
    	
    	this.converter = converter;
 
        this.inputImage = inputImage;
    }
    
   
    /**
     * Returns null if cancelled before or after the fixer runs, the input image if interrupted
     * while waiting, and otherwise the fixer's result, which stays null when get fails.
     */
    protected BufferedImage fixHoles(){
        
        if (isCancelled()) {
            return null;
        }
       
        // Reports 1 before the fixer starts; progress reaches 100 only after a result has been
        // fetched.
        setProgress(1);
        
        CfaHoleFixer cfaHoleFixer = new CfaHoleFixer(converter.cfaPattern, inputImage, converter.pixelStride);
        AppState.holeFixExecutor.submit(cfaHoleFixer);
        
        // Polls instead of blocking on get so progress can be forwarded between checks; a fixer
        // progress of 50 yields (int)(1 + 49.0) = 50.
        while (cfaHoleFixer.isDone() == false) {

            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
                // Cancels the submitted fixer so it does not keep running after this worker stops
                // waiting.
                cfaHoleFixer.cancel(true);
                // interrupted: hand back the unfixed input
                return inputImage;
            }
            
            setProgress((int) (1 + (0.98 * cfaHoleFixer.getProgress())));
        }
        
        BufferedImage fixedImage = null;
        
        try{            
            fixedImage = (BufferedImage) cfaHoleFixer.get(); 
        }
        catch (InterruptedException ignore) {}
        catch (ExecutionException e) {
            ErrorReporter.report(e,"CFAHoleFixxer");
        }
        catch(CancellationException ignore) {}
        
        // A cancel that arrives during the wait wins over any result the fixer produced.
        if (isCancelled()) {
            return null;
        }
       
        setProgress(100);
        
        return fixedImage;
    }
    
    
    
    @Override
    public void done() {

       try {
           // get rethrows any failure from doInBackground so it can be reported; the value itself
           // is not used.
           Object fixedImage  = get();
        }
        catch (InterruptedException ignore) {}
        catch (ExecutionException e) {
            ErrorReporter.report(e,"CFAHoleFixxerStarter");
        }
        catch(CancellationException ignore) {}
        
        inputImage = null;
        
    }
    

    
    @Override
    protected Object doInBackground() {
       
        Object fixedImage = fixHoles();
        
        return fixedImage;
    }
    
    
}
