/*
 * Hands a CfaHoleFixer to the shared hole-fix executor and reports its progress through this
 * SwingWorker, using the cfaPattern and pixelStride of the LibRawConverter it was built with.
 * doInBackground delegates to fixHoles, which waits for the fixer in 100 ms steps and returns its
 * image. done clears the stored input image.
 */
package fenviVex;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import unnamed.AppState;
import unnamed.CfaHoleFixer;
import unnamed.ErrorReporter;

public class ConverterCfaHoleFixWorker extends SwingWorker<Object, Void>{

    /**
     * Read by the fixer and, when the wait is interrupted, handed back unchanged.
     */
    private BufferedImage inputImage;
        final LibRawConverter converter;
    
    public ConverterCfaHoleFixWorker(LibRawConverter converter, BufferedImage inputImage) {
    	
    	this.converter = converter;
 
        this.inputImage = inputImage;
    }
    
   
    /**
     * Gives null on cancellation, the unmodified input on interruption, and otherwise whatever the
     * fixer returned, which is null if fetching it failed.
     */
    protected BufferedImage fixHoles(){
        
        if (isCancelled()) {
            return null;
        }
       
        // Progress starts at 1 and is set to 100 only once the fixer's result is in hand.
        setProgress(1);
        
        CfaHoleFixer cfaHoleFixer = new CfaHoleFixer(converter.cfaPattern, inputImage, converter.pixelStride);
        AppState.holeFixExecutor.submit(cfaHoleFixer);
        
        // Progress is rescaled on each poll: a fixer at 100 gives (int)(1 + 98.0) = 99, so 100 is
        // reserved for completion.
        while (cfaHoleFixer.isDone() == false) {

            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
                // Stops the fixer so it does not outlive this worker's wait.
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
        
        // If this worker was cancelled while waiting, the fixer's result is discarded.
        if (isCancelled()) {
            return null;
        }
       
        setProgress(100);
        
        return fixedImage;
    }
    
    
    
    @Override
    public void done() {

       try {
           // Fetching the result surfaces any exception thrown in doInBackground for reporting.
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
