package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Rewrites owner.images[1] in place for every x below owner.rowCount and every y from startRow up
 * to, but not including, endRow. It uses the owner's mode, pass and per-band parameters. Workers
 * given disjoint y ranges write disjoint samples.
 */
class NormalizeBufferedImageWorker extends SwingWorker
{   
    private int startRow;
    private int endRow;
    
    final ImageNormalizer2 owner;
    
    //constructeur
    public NormalizeBufferedImageWorker(ImageNormalizer2 owner, int startRow, int endRow)
    {
        super();
        this.owner=owner;
        this.startRow=startRow;
        this.endRow=endRow;
    }
    
    /**
     * Always returns null. Cancellation is checked once per x, so a cancelled run keeps the
     * samples already written and leaves the image partly transformed.
     */
    protected Void normalize()
    {
        if(isCancelled())
        {
            return null;
        }
        else
        {
            // Progress is 1 at the start and 100 at the end. A mode that matches no branch writes
            // nothing and jumps straight to 100.
            setProgress(1);
        
                // Mode 0 and "noNorm" only do work on the second pass; their first pass leaves the
                // image untouched. Modes 1 to 4 apply one function on the first pass and another
                // on the second.
                if(this.owner.normalizationMode.equals(TalbeVik.normalizationModes[0]) || this.owner.normalizationMode.equals("noNorm"))
                {
                    // The mode and secondPass are read once here, so changing them on the owner
                    // mid-run does not switch the function being applied.
                    if(this.owner.secondPass)
                    {                   
                        // Each sample is read as a double and written back to the same place.
                        // Running the same pass twice therefore applies the function twice.
                        for (int x=0;x<this.owner.rowCount;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                // Per-band arrays are indexed by band, so each needs at least
                                // bandCount entries.
                                for (int band=0;band<this.owner.bandCount;band++)
                                {
                                    ((BufferedImage)this.owner.images[1]).getRaster().setSample(x, y, band, ImageNormalizer2.normalizeSimple(((BufferedImage)this.owner.images[1]).getRaster().getSampleDouble(x, y, band), this.owner.factors[band], this.owner.blackPoint, this.owner.offsets[band], this.owner.scales[band]));
                                }
                            }
                            setProgress((int) (5.0f + 0.9f * ((float)x/this.owner.rowCount)));    
                        }             
                    }
                }
                else if(this.owner.normalizationMode.equals(TalbeVik.normalizationModes[1]))
                {
                    if(!this.owner.secondPass)
                    {                    
                        for (int x=0;x<this.owner.rowCount;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                for (int band=0;band<this.owner.bandCount;band++)
                                {  
                                    ((BufferedImage)this.owner.images[1]).getRaster().setSample(x, y, band, ImageNormalizer2.satBlack(((BufferedImage)this.owner.images[1]).getRaster().getSampleDouble(x, y, band), this.owner.minValues[band], this.owner.blackPoint));
                                }     
                            }
                            setProgress((int) (5.0f + 0.9f * ((float)x/this.owner.rowCount)));    
                        }
                    }
                    else if(this.owner.secondPass)
                    {                    
                        for (int x=0;x<this.owner.rowCount;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                for (int band=0;band<this.owner.bandCount;band++)
                                {
                                    ((BufferedImage)this.owner.images[1]).getRaster().setSample(x, y, band, ImageNormalizer2.normalizeLinear(((BufferedImage)this.owner.images[1]).getRaster().getSampleDouble(x, y, band), this.owner.minValues[band], this.owner.maxValues[band], this.owner.blackPoint, this.owner.scales[band]));
                                }
                            }
                            setProgress((int) (5.0f + 0.9f * ((float)x/this.owner.rowCount)));    
                        }
                    }
                }
                else if(this.owner.normalizationMode.equals(TalbeVik.normalizationModes[2]))
                {
                    if(!this.owner.secondPass)
                    {
                        for (int x=0;x<this.owner.rowCount;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                for (int band=0;band<this.owner.bandCount;band++)
                                {
                                    ((BufferedImage)this.owner.images[1]).getRaster().setSample(x, y, band, ImageNormalizer2.normalizeLog(((BufferedImage)this.owner.images[1]).getRaster().getSampleDouble(x, y, band), this.owner.medians[band], this.owner.blackPoint, this.owner.offsets[band], this.owner.scales[band]));
                                }
                            }
                            setProgress((int) (5.0f + 0.9f * ((float)x/this.owner.rowCount)));    
                        }
                    }
                    else if(this.owner.secondPass)
                    {
                        for (int x=0;x<this.owner.rowCount;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                for (int band=0;band<this.owner.bandCount;band++)
                                {
                                    ((BufferedImage)this.owner.images[1]).getRaster().setSample(x, y, band, ImageNormalizer2.normalizeMidLog(((BufferedImage)this.owner.images[1]).getRaster().getSampleDouble(x, y, band), this.owner.medians[band], this.owner.maxValues[band], this.owner.blackPoint, this.owner.offsets[band], this.owner.scales[band]));
                                }
                            }
                            setProgress((int) (5.0f + 0.9f * ((float)x/this.owner.rowCount)));    
                        }
                    }
                }
                else if(this.owner.normalizationMode.equals(TalbeVik.normalizationModes[3]))
                {
                    if(!this.owner.secondPass)
                    {
                        for (int x=0;x<this.owner.rowCount;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                for (int band=0;band<this.owner.bandCount;band++)
                                {                    
                                    ((BufferedImage)this.owner.images[1]).getRaster().setSample(x, y, band, ImageNormalizer2.normalizeAsinh(((BufferedImage)this.owner.images[1]).getRaster().getSampleDouble(x, y, band), this.owner.sigmas[band], this.owner.spreads[band], this.owner.curves[band], this.owner.blackPoint));
                                }
                            }
                            setProgress((int) (5.0f + 0.9f * ((float)x/this.owner.rowCount)));    
                        }
                    }
                    else if(this.owner.secondPass)
                    {
                        for (int x=0;x<this.owner.rowCount;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                for (int band=0;band<this.owner.bandCount;band++)
                                {                    
                                    ((BufferedImage)this.owner.images[1]).getRaster().setSample(x, y, band, ImageNormalizer2.normalizeCurve(((BufferedImage)this.owner.images[1]).getRaster().getSampleDouble(x, y, band), this.owner.sigmas[band], this.owner.spreads[band], this.owner.curves[band], this.owner.maxValues[band] , this.owner.blackPoint, this.owner.scales[band]));
                                }
                            }
                            setProgress((int) (5.0f + 0.9f * ((float)x/this.owner.rowCount)));    
                        }
                    }
                }
                else if(this.owner.normalizationMode.equals(TalbeVik.normalizationModes[4]))
                {
                    if(!this.owner.secondPass)
                    {
                        for (int x=0;x<this.owner.rowCount;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                for (int band=0;band<this.owner.bandCount;band++)
                                {                    
                                    ((BufferedImage)this.owner.images[1]).getRaster().setSample(x, y, band, ImageNormalizer2.normalizePower(((BufferedImage)this.owner.images[1]).getRaster().getSampleDouble(x, y, band),this.owner.medians[band], this.owner.exponents[band], this.owner.spreads[band], this.owner.blackPoint, this.owner.offsets[band], this.owner.scales[band]));
                                }
                            }
                            setProgress((int) (5.0f + 0.9f * ((float)x/this.owner.rowCount)));    
                        }
                    }
                    else if(this.owner.secondPass)
                    {
                        for (int x=0;x<this.owner.rowCount;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                for (int band=0;band<this.owner.bandCount;band++)
                                {  
                                    ((BufferedImage)this.owner.images[1]).getRaster().setSample(x, y, band, ImageNormalizer2.normalizeMidPower(((BufferedImage)this.owner.images[1]).getRaster().getSampleDouble(x, y, band),this.owner.medians[band], this.owner.exponents[band], this.owner.maxValues[band], this.owner.spreads[band], this.owner.blackPoint, this.owner.offsets[band], this.owner.scales[band]));
                                }
                            }
                            setProgress((int) (5.0f + 0.9f * ((float)x/this.owner.rowCount)));    
                        }
                    }
                }        
            setProgress(100);
            return null;
        }
    }
    
    /**
     * Runs on the event dispatch thread after doInBackground ends. get rethrows a failure from
     * normalize as ExecutionException, which is reported; cancellation and interruption are
     * dropped silently.
     */
    @Override
    public void done()
    {
        try
        {
            get();
        }
        catch(InterruptedException e)
        {}
        catch(ExecutionException e)
        {
            ErrorReporter.report(e, new String("NormalizeBufferedImageWorker"));
        }
        catch(CancellationException e)
        {}
    }    
    /**
     * Runs on the worker thread; the result is always null.
     */
    @Override
    protected Object doInBackground()
    {
        return normalize();
    }
}
