/*
 * Combines four single-band channel images into a three-band RGB output image for one slice of
 * rows, run as a background Swing task. Each pixel's four samples are black-corrected and gained,
 * then mixed into red, green and blue by one of four formulas, chosen by comparing the mode string
 * to entries of TalbeVik.r. The colour can then go through a colour-space lightness adjustment
 * before it is clamped and written. All parameters, input images and the output image live on the
 * shared ChannelProcessor, this worker writes only pixels in rows of its own slice, and errors
 * from the computation surface in done().
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * One instance handles one row range; doInBackground runs the combination on a worker thread and
 * done() runs afterwards on the Swing event thread.
 */
class CombineFourChannelBufferedImageWorker extends SwingWorker<Object,Object>
{
  /**
   * Slice boundaries
   */
   private int startRow;
   /**
    * Exclusive upper bound, so rows startRow through endRow-1 are processed and startRow equal to
    * endRow processes nothing.
    */
   private int endRow;
   /**
    * Processing mode
    */
   private String mode;
   /**
    * Supplies every coefficient and both the input images and the output image; this worker only
    * reads its fields, apart from writing samples into outputImage.
    */
   final ChannelProcessor processor;

   CombineFourChannelBufferedImageWorker(ChannelProcessor processor,
                                         final int startRow,
                                         final int endRow,
                                         final String mode)
   {
     super();

     this.processor = processor;
     this.startRow = startRow;
     this.endRow = endRow;

     // Compared with equals at every non-empty pixel, so a null mode throws NullPointerException
     // at the first pixel that has any non-zero channel.
     this.mode = mode;
   }

  //******************************************************************
  // Background processing threads
  //******************************************************************

  /**
   * Combine the four channel images of this slice into the RGB output image
   */
  protected Void combineFourChannelImage()
  {
    // Compute equivalent additive offsets during linear combination
    float offsetSum1 = processor.scale1*processor.offset1;
    // Each offsetSumK is scale times offset for channel K and is subtracted together with the
    // black level below, so it acts as an extra fixed shift per channel.
    float offsetSum2 = processor.scale2*processor.offset2;
    float offsetSum3 = processor.scale3*processor.offset3;
    float offsetSum4 = processor.scale4*processor.offset4;

    // Normaliser for modes r[2] and r[4]: each channel's offset term times baseLevel/(4*offset)
    // gives baseLevel/4, so the four offsets together add exactly baseLevel, whatever offset
    // values are set. A zero offset makes this float division yield infinity or NaN rather than
    // throw.
    float offsetSum21 = processor.baseLevel/(processor.offset1*4.0f);
    float offsetSum22 = processor.baseLevel/(processor.offset2*4.0f);
    float offsetSum23 = processor.baseLevel/(processor.offset3*4.0f);
    float offsetSum24 = processor.baseLevel/(processor.offset4*4.0f);

    // Size scaling factors
    float scaleSize11 = processor.scaleFactor/processor.size1;
    // Used only by mode r[3]; for example scaleFactor 2 and size1 4 give 0.5, halving channel 1's
    // weighted contribution.
    float scaleSize12 = processor.scaleFactor/processor.size2;
    float scaleSize13 = processor.scaleFactor/processor.size3;
    float scaleSize14 = processor.scaleFactor/processor.size4;

    // Folds each channel's red weight into its size scaling so mode r[4] multiplies once per
    // component; the next two groups do the same with the green and blue weights.
    float scaleSize21 = processor.scaleFactor*processor.weight10/processor.size1;
    float scaleSize22 = processor.scaleFactor*processor.weight20/processor.size2;
    float scaleSize23 = processor.scaleFactor*processor.weight30/processor.size3;
    float scaleSize24 = processor.scaleFactor*processor.weight40/processor.size4;

    float scaleSize31 = processor.scaleFactor*processor.weight11/processor.size1;
    float scaleSize32 = processor.scaleFactor*processor.weight21/processor.size2;
    float scaleSize33 = processor.scaleFactor*processor.weight31/processor.size3;
    float scaleSize34 = processor.scaleFactor*processor.weight41/processor.size4;

    float scaleSize41 = processor.scaleFactor*processor.weight12/processor.size1;
    float scaleSize42 = processor.scaleFactor*processor.weight22/processor.size2;
    float scaleSize43 = processor.scaleFactor*processor.weight32/processor.size3;
    float scaleSize44 = processor.scaleFactor*processor.weight42/processor.size4;

    // Pixel values
    double[] xy = new double[3];

    // Outer loop walks the slice's rows and the inner loop every column up to dimensions[0], so
    // the raster is read and written as (x = j, y = i).
    for(int i=startRow; i<endRow; ++i)
    {
        for(int j=0; j<processor.dimensions[0]; ++j)
        {
            // Get pixel values
            double ch1 = ((BufferedImage)processor.channel1Image[1]).getRaster().getSampleDouble(j, i, 0);
            // Reads band 0 of element 1 of each channel array; that element must be a
            // BufferedImage or the cast throws ClassCastException.
            double ch2 = ((BufferedImage)processor.channel2Image[1]).getRaster().getSampleDouble(j, i, 0);
            double ch3 = ((BufferedImage)processor.channel3Image[1]).getRaster().getSampleDouble(j, i, 0);
            double ch4 = ((BufferedImage)processor.channel4Image[1]).getRaster().getSampleDouble(j, i, 0);

            // Combined RGB components
            double red = 0.0d;
            // These stay 0.0 if mode matches none of the four entries, so such pixels receive only
            // outputOffset after clamping.
            double green = 0.0d;
            double blue = 0.0d;

            // Unused intermediate components
            double combinedRed = 0.0d;
            double combinedGreen = 0.0d;
            double combinedBlue = 0.0d;

            double evenRed = 0.0d;
            double evenGreen = 0.0d;
            double evenBlue = 0.0d;

            double oddRed = 0.0d;
            double oddGreen = 0.0d;
            double oddBlue = 0.0d;

            double zeroRed = 0.0d;
            double zeroGreen = 0.0d;
            double zeroBlue = 0.0d;

            // Skip pixels where all channels are empty
            if((ch1 != 0.0d)||(ch2 != 0.0d)||(ch3 != 0.0d)||(ch4 != 0.0d))
            {
              // Subtract black reference and apply gain
              if(ch1 != 0.0d)
              {
                 // A raw sample of exactly zero is left at zero rather than shifted by black and
                 // offset. Example: raw 100, black1 10, offsetSum1 10 and gain1 2 give
                 // 2*(100-10-10) = 160.
                 ch1 = processor.gain1*(ch1 - processor.black1 - offsetSum1);
              }

              if(ch2 != 0.0d)
              {
                 ch2 = processor.gain2*(ch2 - processor.black2 - offsetSum2);
              }

              if(ch3 != 0.0d)
              {
                 ch3 = processor.gain3*(ch3 - processor.black3 - offsetSum3);
              }

              if(ch4 != 0.0d)
              {
                 ch4 = processor.gain4*(ch4 - processor.black4 - offsetSum4);
              }

              // Combine channels according to the selected mode
              if(mode.equals(TalbeVik.r[1]))
              {
                 // Weighted sum plus base level
                 double red00 = ch1*processor.weight10;
                 double green00 = ch1*processor.weight11;
                 double blue00 = ch1*processor.weight12;

                 double red10 = ch2*processor.weight20;
                 double green10 = ch2*processor.weight21;
                 double blue10 = ch2*processor.weight22;

                 double red01 = ch3*processor.weight30;
                 double green01 = ch3*processor.weight31;
                 double blue01 = ch3*processor.weight32;

                 double red11 = ch4*processor.weight40;
                 double green11 = ch4*processor.weight41;
                 double blue11 = ch4*processor.weight42;
                 
                 // Each output component is the four channels weighted by that component's weights
                 // plus baseLevel; for example ch1 160 with weight10 0.5 and other channels 0
                 // gives red = 80 + baseLevel.
                 red = red00 + red10 + red01 + red11 + processor.baseLevel;
                 green = green00 + green10 + green01 + green11 + processor.baseLevel;
                 blue = blue00 + blue10 + blue01 + blue11 + processor.baseLevel;
              }
              else if(mode.equals(TalbeVik.r[2]))
              {
                 // (ch*weight + offset) normalised by baseLevel/(4*offset)
                 double red00 = ch1*processor.weight10 + processor.offset1;
                 double green00 = ch1*processor.weight11 + processor.offset1;
                 double blue00 = ch1*processor.weight12 + processor.offset1;

                 double red10 = ch2*processor.weight20 + processor.offset2;
                 double green10 = ch2*processor.weight21 + processor.offset2;
                 double blue10 = ch2*processor.weight22 + processor.offset2;

                 double red01 = ch3*processor.weight30 + processor.offset3;
                 double green01 = ch3*processor.weight31 + processor.offset3;
                 double blue01 = ch3*processor.weight32 + processor.offset3;

                 double red11 = ch4*processor.weight40 + processor.offset4;
                 double green11 = ch4*processor.weight41 + processor.offset4;
                 double blue11 = ch4*processor.weight42 + processor.offset4;
                 
                 // With baseLevel 100 and all offsets 25 every normaliser is 1, so red is the
                 // weighted sum plus 4*25 = 100; other offsets change how strongly each channel's
                 // weighted part counts but not the total baseLevel added.
                 red = offsetSum21*red00 + offsetSum22*red10 + offsetSum23*red01 + offsetSum24*red11;
                 green = offsetSum21*green00 + offsetSum22*green10 + offsetSum23*green01 + offsetSum24*green11;
                 blue = offsetSum21*blue00 + offsetSum22*blue10 + offsetSum23*blue01 + offsetSum24*blue11;
              }
              else if(mode.equals(TalbeVik.r[3]))
              {
                 // Weighted sum scaled by channel size plus base level
                 double red00 = ch1*processor.weight10;
                 double green00 = ch1*processor.weight11;
                 double blue00 = ch1*processor.weight12;

                 double red10 = ch2*processor.weight20;
                 double green10 = ch2*processor.weight21;
                 double blue10 = ch2*processor.weight22;

                 double red01 = ch3*processor.weight30;
                 double green01 = ch3*processor.weight31;
                 double blue01 = ch3*processor.weight32;

                 double red11 = ch4*processor.weight40;
                 double green11 = ch4*processor.weight41;
                 double blue11 = ch4*processor.weight42;
                 
                 // Like mode r[1] but each channel's weighted part is first multiplied by
                 // scaleFactor/size for that channel.
                 red = scaleSize11*red00 + scaleSize12*red10 + scaleSize13*red01 + scaleSize14*red11 + processor.baseLevel;
                 green = scaleSize11*green00 + scaleSize12*green10 + scaleSize13*green01 + scaleSize14*green11 + processor.baseLevel;
                 blue = scaleSize11*blue00 + scaleSize12*blue10 + scaleSize13*blue01 + scaleSize14*blue11 + processor.baseLevel;
              }
              else if(mode.equals(TalbeVik.r[4]))
              {
                 // (ch*size-scaled weight + offset) normalised by baseLevel/(4*offset)
                 double red00 = ch1*scaleSize21 + processor.offset1;
                 double green00 = ch1*scaleSize31 + processor.offset1;
                 double blue00 = ch1*scaleSize41 + processor.offset1;

                 double red10 = ch2*scaleSize22 + processor.offset2;
                 double green10 = ch2*scaleSize32 + processor.offset2;
                 double blue10 = ch2*scaleSize42 + processor.offset2;

                 double red01 = ch3*scaleSize23 + processor.offset3;
                 double green01 = ch3*scaleSize33 + processor.offset3;
                 double blue01 = ch3*scaleSize43 + processor.offset3;

                 double red11 = ch4*scaleSize24 + processor.offset4;
                 double green11 = ch4*scaleSize34 + processor.offset4;
                 double blue11 = ch4*scaleSize44 + processor.offset4;
                 
                 // Same normalisation as mode r[2], applied to weights already scaled by
                 // scaleFactor/size.
                 red = offsetSum21*red00 + offsetSum22*red10 + offsetSum23*red01 + offsetSum24*red11;
                 green = offsetSum21*green00 + offsetSum22*green10 + offsetSum23*green01 + offsetSum24*green11;
                 blue = offsetSum21*blue00 + offsetSum22*blue10 + offsetSum23*blue01 + offsetSum24*blue11;
              }

              // Apply lightness transform to the combined colour
              if (processor.colorTransform)
              {
                 // Compute lightness using weighted sum of luminances
                 double cRed   = ch1*processor.lumWeight1;
                 double cGreen = ch2*processor.lumWeight2;
                 double cBlue  = ch3*processor.lumWeight3;
                 double cAlpha = ch4*processor.lumWeight4;

                 // Lightness comes from the gained channels, not the mixed colour, with one
                 // luminance weight per channel.
                 double lightness = (cRed != 0.0) ||
                                    (cGreen != 0.0) ||
                                    (cBlue != 0.0) ||
                                    (cAlpha != 0.0) ?
                                    (cRed + cGreen + cBlue + cAlpha) : 0.0d;

                 // Clamp the combined colour before conversion
                 xy[0] = processor.clampSample(red, processor.sampleMax);
                 // Clamping to sampleMax first keeps the values passed to the colour converter
                 // within the sample range.
                 xy[1] = processor.clampSample(green, processor.sampleMax);
                 xy[2] = processor.clampSample(blue, processor.sampleMax);

                 double[] xyz = ColorSpaceConverter.convert(xy);
                 // Only the third converted component is adjusted: its distance from baseLevel is
                 // scaled, then lightness is added back. Example: lightnessScale 0.5, component
                 // 180, baseLevel 100 and lightness 20 give 40 + 20 + 100 = 160 before clamping.
                 double scale = processor.lightnessScale*(xyz[2] - processor.baseLevel);
                 xyz[2] = processor.clampSample(scale + lightness + processor.baseLevel, processor.sampleMax);

                 // xy is rebound to the array returned by mapChannels, so later pixels write their
                 // clamped colour into that array.
                 xy = ChannelMapper.mapChannels(xyz, processor.sampleMax);

                 // outputOffset is added after mapping, and the sum is clamped again before being
                 // stored in bands 0 to 2.
                 processor.outputImage.getRaster().setSample(j, i, 0, processor.clampSample(xy[0] + processor.outputOffset, processor.sampleMax));
                 processor.outputImage.getRaster().setSample(j, i, 1, processor.clampSample(xy[1] + processor.outputOffset, processor.sampleMax));
                 processor.outputImage.getRaster().setSample(j, i, 2, processor.clampSample(xy[2] + processor.outputOffset, processor.sampleMax));
              }
              else
              {
                // Record weighted sum for RGB channel
                // at this pixel position
                processor.outputImage.getRaster().setSample(j, i, 0, processor.clampSample(red + processor.outputOffset, processor.sampleMax));
                // Pixels skipped because all four channels were zero are never written here, so
                // they keep whatever outputImage already held.
                processor.outputImage.getRaster().setSample(j, i, 1, processor.clampSample(green + processor.outputOffset, processor.sampleMax));
                processor.outputImage.getRaster().setSample(j, i, 2, processor.clampSample(blue + processor.outputOffset, processor.sampleMax));
              }
            }
        }
    }

    // The null result only marks completion; the output is in processor.outputImage.
    return null;
  }

  /**
   * Point completion notification here
   */
  @Override public void done()
  {
    // get() returns once the background work has ended and rethrows its failure, which is how
    // exceptions from the combination reach this thread.
    try
    {
        // Report errors from the background computation
        this.get();
    }
    catch(InterruptedException ie)
    {
    }
    catch(ExecutionException ee)
    {
      // An exception thrown inside combineFourChannelImage arrives wrapped in ExecutionException
      // and is reported with this class's name; interruption and cancellation are ignored.
      ErrorReporter.report(ee, "CombineFourChannelBufferedImageWorker");
    }
    catch(CancellationException ce)
    {
    }
  }

  /**
   * Compute this slice
   */
  @Override protected Object doInBackground()
  {
    // Runs on a SwingWorker background thread, never on the event thread.
    return combineFourChannelImage();
  }
}
