package fenviVex;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import unnamed.AppState;
import unnamed.CfaHoleFixer;
import unnamed.ErrorReporter;

/**
 * Runs a CfaHoleFixer for a NikonColorData converter on AppState.holeFixExecutor. Returns the
 * fixed image, or null on cancel or failure.
 */
public class SecondaryCfaHoleFixWorker extends SwingWorker<Object, Void>{

    private BufferedImage inputImage;

    final NikonColorData converter; 
    
    public SecondaryCfaHoleFixWorker(NikonColorData converter, BufferedImage inputImage) {
 
    	this.converter = converter;
    	
        this.inputImage = inputImage;
    }
    
   
    protected BufferedImage fixHoles(){
        
        if (isCancelled()) {
            return null;
        }
       
        // Progress 1 marks the start. Waiting maps into 1..99, leaving 100 for completion.
        setProgress(1);
        
        CfaHoleFixer cfaHoleFixer = new CfaHoleFixer(converter.cfaPattern, inputImage, converter.pixelStride);
        AppState.holeFixExecutor.submit(cfaHoleFixer);
        
        // This thread cannot join the executor task, so it polls every 100 ms.
        while (cfaHoleFixer.isDone() == false) {

            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
                // Stops the fixer too, instead of leaving it running after this worker returns.
                cfaHoleFixer.cancel(true);
                // interrupted: hand back the unfixed input
                return inputImage;
            }
            
            // Example: fixer progress 75 gives 1 + 73.5 = 74.5, which truncates to 74.
            setProgress((int) (1 + (0.98 * cfaHoleFixer.getProgress())));
        }
        
        BufferedImage fixedImage = null;
        
        try{            
            // If get fails, the result stays null. Execution errors are reported.
            fixedImage = (BufferedImage) cfaHoleFixer.get(); 
        }
        catch (InterruptedException ignore) {}
        catch (ExecutionException e) {
            ErrorReporter.report(e,"CFAHoleFixxer");
        }
        catch(CancellationException ignore) {}
        
        if (isCancelled()) {
            return null;
        }
       
        setProgress(100);
        
        return fixedImage;
    }
    
    
    
    @Override
    public void done() {

       try {
           Object fixedImage  = get();
        }
        catch (InterruptedException ignore) {}
        catch (ExecutionException e) {
            ErrorReporter.report(e,"CFAHoleFixxerStarter");
        }
        catch(CancellationException ignore) {}
        
        // Lets go of the input image once the worker is finished.
        inputImage = null;
        
    }
    

    
    @Override
    protected Object doInBackground() {
       
        Object fixedImage = fixHoles();
        
        return fixedImage;
    }
    
    
}
