/*
 * Runs one slice of an in-place normalization pass on a SwingWorker thread. doInBackground calls
 * normalize, which reads the owner's normalizationMode and processRefs to choose one of the
 * ImageNormalizer2 per-sample functions. It then rewrites each band of each pixel in its rows and
 * reports progress as it goes. done runs afterwards on the event thread; it passes a failure from
 * the background pass to ErrorReporter and ignores cancellation and interruption. Apart from the
 * raster of fitsImg[1], the owner's fields are only read.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Rewrites owner.fitsImg[1] in place for every x below owner.imageWidth and every y from startRow up
 * to, but not including, endRow. It uses the owner's mode, pass and per-band parameters. Workers
 * given disjoint y ranges write disjoint samples.
 */
class NormalizeBufferedImageWorker extends SwingWorker
{   
    /**
     * The row range is half-open, so startRow is processed and endRow is not. If startRow is not
     * below endRow, the loops write nothing, yet progress still climbs to 100.
     */
    private int startRow;
    private int endRow;
    
    /**
     * The owner is read live on each access rather than copied, so changes it makes to its arrays
     * during the run show up in later samples.
     */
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
     * Returns null on every path, because the result is the side effect on the raster. Progress
     * goes to 1, then rises column by column from 5, and ends at 100.
     */
    protected Void normalize()
    {
        // A worker cancelled before it starts returns at once without touching progress or
        // samples.
        if(isCancelled())
        {
            return null;
        }
        else
        {
            // Marks the start before the first column, since the per-column values begin at 5.
            setProgress(1);
        
                // The first mode, or the literal noNorm, selects affineClampDouble, but only when
                // processRefs is true; with it false, this branch writes nothing. A null
                // normalizationMode throws here and reaches done as an ExecutionException.
                if(this.owner.normalizationMode.equals(TalbeVik.normalizationModes[0]) || this.owner.normalizationMode.equals("noNorm"))
                {
                    // The mode and processRefs are read once here, so changing them on the owner
                    // mid-run does not switch the function being applied.
                    if(this.owner.processRefs)
                    {                   
                        // Columns form the outer loop and rows the inner one, so progress and
                        // cancellation follow x even though the worker's share is set by rows.
                        for (int x=0;x<this.owner.imageWidth;x++)
                        {
                            // Cancellation is checked once per column, so a cancel takes effect
                            // after the current column's rows finish. Samples already written stay
                            // rewritten, because the pass works in place.
                            if(isCancelled())
                            {
                                return null;
                            }
                            // Each sample is read as a double from fitsImg[1] and passed, with
                            // outD, highLimits and lowLimits for its band plus globalRef, to the
                            // function; the result is written back at the same position. The image
                            // is cast to BufferedImage and its raster fetched anew for every read
                            // and write, and how a fractional result is stored depends on the
                            // raster's data type.
                            for (int y=startRow;y<endRow;y++)
                            {
                                // Per-band arrays are indexed by band, so each needs at least
                                // pixelCount entries.
                                for (int band=0;band<this.owner.pixelCount;band++)
                                {
                                    ((BufferedImage)this.owner.fitsImg[1]).getRaster().setSample(x, y, band, ImageNormalizer2.affineClampDouble(((BufferedImage)this.owner.fitsImg[1]).getRaster().getSampleDouble(x, y, band), this.owner.outD[band], this.owner.globalRef, this.owner.highLimits[band], this.owner.lowLimits[band]));
                                }
                            }
                            // Progress spans 5 to 95 by column. With imageWidth 200, column 0
                            // gives 5, column 100 gives (int)(5 + 90 * 0.5) = 50 and column 199
                            // gives 94. The float division keeps x/imageWidth from truncating to
                            // 0.
                            setProgress((int) (5.0f + 90.0f * ((float)x/this.owner.imageWidth)));    
                        }             
                    }
                }
                else if(this.owner.normalizationMode.equals(TalbeVik.normalizationModes[1]))
                {
                    // Second mode without references uses addClampDouble, with outF per band and
                    // globalRef and no limits.
                    if(!this.owner.processRefs)
                    {                    
                        for (int x=0;x<this.owner.imageWidth;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                for (int band=0;band<this.owner.pixelCount;band++)
                                {  
                                    ((BufferedImage)this.owner.fitsImg[1]).getRaster().setSample(x, y, band, ImageNormalizer2.addClampDouble(((BufferedImage)this.owner.fitsImg[1]).getRaster().getSampleDouble(x, y, band), this.owner.outF[band], this.owner.globalRef));
                                }     
                            }
                            setProgress((int) (5.0f + 90.0f * ((float)x/this.owner.imageWidth)));    
                        }
                    }
                    else if(this.owner.processRefs)
                    {                    
                        // Second mode with references uses offsetScaleClampDouble, which also
                        // takes outC and lowLimits per band.
                        for (int x=0;x<this.owner.imageWidth;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                for (int band=0;band<this.owner.pixelCount;band++)
                                {
                                    ((BufferedImage)this.owner.fitsImg[1]).getRaster().setSample(x, y, band, ImageNormalizer2.offsetScaleClampDouble(((BufferedImage)this.owner.fitsImg[1]).getRaster().getSampleDouble(x, y, band), this.owner.outF[band], this.owner.outC[band], this.owner.globalRef, this.owner.lowLimits[band]));
                                }
                            }
                            setProgress((int) (5.0f + 90.0f * ((float)x/this.owner.imageWidth)));    
                        }
                    }
                }
                else if(this.owner.normalizationMode.equals(TalbeVik.normalizationModes[2]))
                {
                    // Third mode without references uses affineClampDoubleAlt, taking outE,
                    // highLimits and lowLimits per band plus globalRef.
                    if(!this.owner.processRefs)
                    {
                        for (int x=0;x<this.owner.imageWidth;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                for (int band=0;band<this.owner.pixelCount;band++)
                                {
                                    ((BufferedImage)this.owner.fitsImg[1]).getRaster().setSample(x, y, band, ImageNormalizer2.affineClampDoubleAlt(((BufferedImage)this.owner.fitsImg[1]).getRaster().getSampleDouble(x, y, band), this.owner.outE[band], this.owner.globalRef, this.owner.highLimits[band], this.owner.lowLimits[band]));
                                }
                            }
                            setProgress((int) (5.0f + 90.0f * ((float)x/this.owner.imageWidth)));    
                        }
                    }
                    else if(this.owner.processRefs)
                    {
                        // Third mode with references uses scaledAffineClampDouble, which also
                        // takes outC per band.
                        for (int x=0;x<this.owner.imageWidth;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                for (int band=0;band<this.owner.pixelCount;band++)
                                {
                                    ((BufferedImage)this.owner.fitsImg[1]).getRaster().setSample(x, y, band, ImageNormalizer2.scaledAffineClampDouble(((BufferedImage)this.owner.fitsImg[1]).getRaster().getSampleDouble(x, y, band), this.owner.outE[band], this.owner.outC[band], this.owner.globalRef, this.owner.highLimits[band], this.owner.lowLimits[band]));
                                }
                            }
                            setProgress((int) (5.0f + 90.0f * ((float)x/this.owner.imageWidth)));    
                        }
                    }
                }
                else if(this.owner.normalizationMode.equals(TalbeVik.normalizationModes[3]))
                {
                    // Fourth mode without references uses lerpClampDouble, taking outA, refA and
                    // refB per band plus globalRef, with no limits.
                    if(!this.owner.processRefs)
                    {
                        for (int x=0;x<this.owner.imageWidth;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                for (int band=0;band<this.owner.pixelCount;band++)
                                {                    
                                    ((BufferedImage)this.owner.fitsImg[1]).getRaster().setSample(x, y, band, ImageNormalizer2.lerpClampDouble(((BufferedImage)this.owner.fitsImg[1]).getRaster().getSampleDouble(x, y, band), this.owner.outA[band], this.owner.refA[band], this.owner.refB[band], this.owner.globalRef));
                                }
                            }
                            setProgress((int) (5.0f + 90.0f * ((float)x/this.owner.imageWidth)));    
                        }
                    }
                    else if(this.owner.processRefs)
                    {
                        // Fourth mode with references uses nestedLerpClampDouble, which also takes
                        // outC and lowLimits per band.
                        for (int x=0;x<this.owner.imageWidth;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                for (int band=0;band<this.owner.pixelCount;band++)
                                {                    
                                    ((BufferedImage)this.owner.fitsImg[1]).getRaster().setSample(x, y, band, ImageNormalizer2.nestedLerpClampDouble(((BufferedImage)this.owner.fitsImg[1]).getRaster().getSampleDouble(x, y, band), this.owner.outA[band], this.owner.refA[band], this.owner.refB[band], this.owner.outC[band] , this.owner.globalRef, this.owner.lowLimits[band]));
                                }
                            }
                            setProgress((int) (5.0f + 90.0f * ((float)x/this.owner.imageWidth)));    
                        }
                    }
                }
                else if(this.owner.normalizationMode.equals(TalbeVik.normalizationModes[4]))
                {
                    // Fifth mode without references uses nestedLerpClampDoubleAlt, taking outE,
                    // outB and refA per band, globalRef and both limits.
                    if(!this.owner.processRefs)
                    {
                        for (int x=0;x<this.owner.imageWidth;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                for (int band=0;band<this.owner.pixelCount;band++)
                                {                    
                                    ((BufferedImage)this.owner.fitsImg[1]).getRaster().setSample(x, y, band, ImageNormalizer2.nestedLerpClampDoubleAlt(((BufferedImage)this.owner.fitsImg[1]).getRaster().getSampleDouble(x, y, band),this.owner.outE[band], this.owner.outB[band], this.owner.refA[band], this.owner.globalRef, this.owner.highLimits[band], this.owner.lowLimits[band]));
                                }
                            }
                            setProgress((int) (5.0f + 90.0f * ((float)x/this.owner.imageWidth)));    
                        }
                    }
                    else if(this.owner.processRefs)
                    {
                        // Fifth mode with references uses doubleNestedClampDouble, which also
                        // takes outC per band.
                        for (int x=0;x<this.owner.imageWidth;x++)
                        {
                            if(isCancelled())
                            {
                                return null;
                            }
                            for (int y=startRow;y<endRow;y++)
                            {
                                for (int band=0;band<this.owner.pixelCount;band++)
                                {  
                                    ((BufferedImage)this.owner.fitsImg[1]).getRaster().setSample(x, y, band, ImageNormalizer2.doubleNestedClampDouble(((BufferedImage)this.owner.fitsImg[1]).getRaster().getSampleDouble(x, y, band),this.owner.outE[band], this.owner.outB[band], this.owner.outC[band], this.owner.refA[band], this.owner.globalRef, this.owner.highLimits[band], this.owner.lowLimits[band]));
                                }
                            }
                            setProgress((int) (5.0f + 90.0f * ((float)x/this.owner.imageWidth)));    
                        }
                    }
                }        
            // Reached after any completed branch, and also when normalizationMode matches none of
            // the listed modes, in which case no sample changes.
            setProgress(100);
            return null;
        }
    }
    
    /**
     * Runs on the event dispatch thread once doInBackground ends. get rethrows a failure from
     * normalize wrapped in an ExecutionException, which is reported. For a cancelled worker, get
     * throws a CancellationException, which is ignored like an interruption.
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
            ErrorReporter.report(e, "NormalizeBufferedImageWorker");
        }
        catch(CancellationException e)
        {}
    }    
    /**
     * Runs on a SwingWorker background thread. The raw SwingWorker type makes the result an
     * Object, and here it is always null.
     */
    @Override
    protected Object doInBackground()
    {
        return normalize();
    }
}
