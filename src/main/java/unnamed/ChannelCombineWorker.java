/*
 * Colours a slice of point samples on a background thread: for each index in [startIndex,
 * endIndex) it reads the point's x and y from the shared ChannelProcessor, recentres and scales
 * them, mixes them into red, green and blue through per-channel factors chosen by the combine
 * mode, and stores the three results in processor.coloredSamples at i*3 to i*3+2. When
 * processor.useColorMatrix is set, the mixed colour first passes through ColorSpaceConverter and
 * ChannelMapper. Each worker writes only the slots of its own index range, so workers given
 * disjoint ranges never write the same slots.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ChannelCombineWorker extends SwingWorker<Void, Object>
{
    /**
     * Half-open index range into xCoords and yCoords: endIndex is excluded, and it must not exceed
     * the coordinate arrays' length or coloredSamples.length / 3.
     */
    private int startIndex;
    private int endIndex;
    /**
     * Compared by equals with TalbeVik.combineModes entries 1 to 4; any other value leaves the
     * mixed channels at 0, so the output is only outputOffset passed through adjustLuminanceOrRGB.
     */
    private String mode;
    final ChannelProcessor processor;

    ChannelCombineWorker(ChannelProcessor outer, int i, int j, String aMode)
    {
        super();
        processor = outer;
        startIndex = i;
        endIndex = j;
        mode = aMode;
    }


    protected Void combineChannels()
    {
        double sourceX = 0;
        double sourceY = 0;
        double unitFactor = 1;
        // These offsets are subtracted after the centre, so a point at centerX + widthScale *
        // halfWidth maps to 0 before scaleX is applied.
        float kX = processor.widthScale * processor.halfWidth;
        float kY = processor.heightScale * processor.halfHeight;
        // Maps a span of 2 * halfWidth onto margin; for example, halfWidth 50 and margin 10 give
        // factorX 0.1.
        float factorX = processor.margin / (processor.halfWidth * 2);
        float factorY = processor.margin / (processor.halfHeight * 2);
                
        // Zoom per source pixel, used by modes 3 and 4; the per-channel variants below fold the
        // colour factor in once, ahead of the loop.
        float scaleFactorX = processor.zoom / processor.sourceWidth;
        float scaleFactorY = processor.zoom / processor.sourceHeight;	
                
        float r_scaleFactorX = processor.rFactorX * processor.zoom / processor.sourceWidth;
        float r_scaleFactorY = processor.rFactorY * processor.zoom / processor.sourceHeight;

        float g_scaleFactorX = processor.gFactorX * processor.zoom / processor.sourceWidth;
        float g_scaleFactorY = processor.gFactorY * processor.zoom / processor.sourceHeight;	

        float b_scaleFactorX = processor.bFactorX * processor.zoom / processor.sourceWidth;
        float b_scaleFactorY = processor.bFactorY * processor.zoom / processor.sourceHeight;	
                
        double[] colorPixel = new double[3];
                
        for (int i = startIndex; i < endIndex; i++)
        {
            sourceX = processor.xCoords[i];
            sourceY = processor.yCoords[i];

            double destX = 0;
            double destY = 0;
            double destZ = 0;
            double destR = 0;
            double destG = 0;
            double destB = 0;
            double plusX = 0;
            double plusY = 0;
            double plusZ = 0;

            // A point with both coordinates exactly 0 is skipped, and its three output slots keep
            // whatever they held; a single zero coordinate also skips recentring and stays 0.
            if ((sourceX != 0) || (sourceY != 0))
            {
                if (sourceX != 0)
                {
                    sourceX = processor.scaleX * (sourceX - processor.centerX - kX);
                }
                if (sourceY != 0)
                {
                    sourceY = processor.scaleY * (sourceY - processor.centerY - kY);
                }

                // Mode 1 is a linear mix plus margin; for example, scaled x 2, y 3, rFactorX 0.5,
                // rFactorY 1 and margin 10 give destR = 1 + 3 + 10 = 14.
                if (mode.equals(TalbeVik.combineModes[1]))
                {
                    destX = sourceX * processor.rFactorX;
                    destY = sourceX * processor.gFactorX;
                    destZ = sourceX * processor.bFactorX;

                    plusX = sourceY * processor.rFactorY;
                    plusY = sourceY * processor.gFactorY;
                    plusZ = sourceY * processor.bFactorY;

                    destR = destX + plusX + processor.margin;
                    destG = destY + plusY + processor.margin;
                    destB = destZ + plusZ + processor.margin;
                }
                else if (mode.equals(TalbeVik.combineModes[2]))
                {
                    // Mode 2 shifts each product by half the frame, so -halfWidth..halfWidth
                    // becomes 0..2*halfWidth, and factorX then scales that to 0..margin; with
                    // halfWidth 50, margin 10 and rFactorX 1, x = 50 gives 100 * 0.1 = 10.
                    destX = (sourceX * processor.rFactorX) + processor.halfWidth;
                    destY = (sourceX * processor.gFactorX) + processor.halfWidth;
                    destZ = (sourceX * processor.bFactorX) + processor.halfWidth;

                    plusX = (sourceY * processor.rFactorY) + processor.halfHeight;
                    plusY = (sourceY * processor.gFactorY) + processor.halfHeight;
                    plusZ = (sourceY * processor.bFactorY) + processor.halfHeight;

                    destR = (destX * factorX) + (plusX * factorY);
                    destG = (destY * factorX) + (plusY * factorY);
                    destB = (destZ * factorX) + (plusZ * factorY);
                }
                else if (mode.equals(TalbeVik.combineModes[3]))
                {
                    // Mode 3 is mode 1 with each axis also multiplied by zoom divided by the
                    // source size.
                    destX = sourceX * processor.rFactorX;
                    destY = sourceX * processor.gFactorX;
                    destZ = sourceX * processor.bFactorX;

                    plusX = sourceY * processor.rFactorY;
                    plusY = sourceY * processor.gFactorY;
                    plusZ = sourceY * processor.bFactorY;

                    destR = (destX * scaleFactorX) + (plusX * scaleFactorY) + processor.margin;
                    destG = (destY * scaleFactorX) + (plusY * scaleFactorY) + processor.margin;
                    destB = (destZ * scaleFactorX) + (plusZ * scaleFactorY) + processor.margin;
                }
                else if (mode.equals(TalbeVik.combineModes[4]))
                {
                    // Mode 4 is mode 2 with the zoom ratio applied before the half-frame shift,
                    // using the per-channel factors computed before the loop.
                    destX = (sourceX * r_scaleFactorX) + processor.halfWidth;
                    destY = (sourceX * g_scaleFactorX) + processor.halfWidth;
                    destZ = (sourceX * b_scaleFactorX) + processor.halfWidth;
                    
                    plusX = (sourceY * r_scaleFactorY) + processor.halfHeight;
                    plusY = (sourceY * g_scaleFactorY) + processor.halfHeight;
                    plusZ = (sourceY * b_scaleFactorY) + processor.halfHeight;

                    destR = (destX * factorX) + (plusX * factorY);
                    destG = (destY * factorX) + (plusY * factorY);
                    destB = (destZ * factorX) + (plusZ * factorY);
                }

                if (processor.useColorMatrix)
                {
                    // The extra brightness term is a weighted sum of the scaled coordinates; the
                    // else branch yields 0, which equals that sum when both terms are 0.
                    double weight1 = sourceX * processor.weightX;
                    double weight2 = sourceY * processor.weightY;

                    if ((weight1 != 0) || (weight2 != 0))
                    {
                        unitFactor = weight1 + weight2;
                    }
                    else
                    {
                        unitFactor = 0;
                    }
                            
                    // Each channel is clipped to clipLimit before conversion, so the converter
                    // only receives bounded input.
                    colorPixel[0] = processor.adjustLuminance(destR, processor.clipLimit);
                    colorPixel[1] = processor.adjustLuminance(destG, processor.clipLimit);
                    colorPixel[2] = processor.adjustLuminance(destB, processor.clipLimit);

                    // Only element 2 of the converted triple changes: it is offset by margin,
                    // scaled by saturation, raised by unitFactor and clipped; for example, value
                    // 20, margin 10, saturation 1.5 and unitFactor 2 give 1.5*10 + 2 + 10 = 27
                    // before clipping.
                    double[] hsbPixel = ColorSpaceConverter.convert(colorPixel);
                    double newVal = processor.saturation * (hsbPixel[2] - processor.margin) + unitFactor;
                    hsbPixel[2] = processor.adjustLuminance(newVal + processor.margin, processor.clipLimit);
                            
                    // From here on, colorPixel refers to the array ChannelMapper returns, and
                    // later points write their clipped channels into that array.
                    colorPixel = ChannelMapper.map(hsbPixel, processor.clipLimit);
                            
                    // outputOffset is added after the float cast, and the sum goes through
                    // adjustLuminanceOrRGB with the same clipLimit as the earlier clipping.
                    processor.coloredSamples[i * 3] = processor.adjustLuminanceOrRGB((float)colorPixel[0] + processor.outputOffset, processor.clipLimit);
                    processor.coloredSamples[(i * 3) + 1] = processor.adjustLuminanceOrRGB((float)colorPixel[1] + processor.outputOffset, processor.clipLimit);
                    processor.coloredSamples[(i * 3) + 2] = processor.adjustLuminanceOrRGB((float)colorPixel[2] + processor.outputOffset, processor.clipLimit);

                }
                else
                {
                    processor.coloredSamples[i * 3] = processor.adjustLuminanceOrRGB((float)destR + processor.outputOffset, processor.clipLimit);
                    processor.coloredSamples[(i * 3) + 1] = processor.adjustLuminanceOrRGB((float)destG + processor.outputOffset, processor.clipLimit);
                    processor.coloredSamples[(i * 3) + 2] = processor.adjustLuminanceOrRGB((float)destB + processor.outputOffset, processor.clipLimit);
                }    
            }

        }

        // There is no return value; all output lives in processor.coloredSamples.
        return null;
    }


    /**
     * get() rethrows a failure from the background run as an ExecutionException, which is reported
     * under a fixed label; interruption and cancellation are ignored silently.
     */
    public void done()
    {
        try
        {
            get();
        }
        catch(InterruptedException interruptedException)
        {}
        catch(ExecutionException executionException)
        {
            ErrorReporter.report(executionException, "CombineTwoChannelFloatBufferWorker");
        }
        catch(CancellationException cancellationException)
        {}
    }

    /**
     * Runs on a SwingWorker background thread, not on the event thread.
     */
    protected Void doInBackground()
    {
        return combineChannels();
    }

}
