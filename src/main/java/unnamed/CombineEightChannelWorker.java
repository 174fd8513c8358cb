/*
 * Builds a band of rows of the owner's RGB output image by blending band 0 of eight channel
 * images, running as a SwingWorker so the pixel loop stays off the event dispatch thread. The
 * caller hands it a ChannelProcessor holding every parameter, the eight sources and the
 * destination, plus a half-open row range and a mode string. doInBackground runs combine, and done
 * later calls get so a failure inside combine reaches ErrorReporter. combine derives per-channel
 * constants once, then for each pixel corrects the eight samples, mixes them into red, green and
 * blue sums by mode, can adjust saturation and lightness, and writes three bands.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The raw SwingWorker type makes doInBackground return Object; combine returns null and nothing
 * reads a result. Each worker writes only pixels in its own rows. So several workers over
 * non-overlapping ranges write different pixels of the shared output image.
 */
class CombineEightChannelWorker extends SwingWorker {

    /**
     * First row processed, inclusive; used directly as a y coordinate in the source and output
     * rasters.
     */
    private int startRow;
    /**
     * Row after the last one processed (exclusive), so startRow equal to endRow does no work.
     */
    private int endRow;
    /**
     * Compared by equals against TalbeVik.combineModes entries 1 to 4. Any other string matches no
     * branch, so every pixel's sums stay 0.
     */
    private String mode;

    /**
     * Source of every value combine uses: the channel images, the per-channel offsets, gains,
     * levels, colours, weights and saturations, and the output image. The derived factors are read
     * once at the start of combine and the rest per pixel, so they should not change while a
     * worker runs.
     */
    final ChannelProcessor owner;
    
    /**
     * Only stores its arguments; nothing is read from the owner until combine runs on the
     * background thread.
     */
    CombineEightChannelWorker (ChannelProcessor combineEightChannelProcessor, int startRow, int endRow, String combineMode) {
    	this.owner = combineEightChannelProcessor;
        this.startRow=startRow;
        this.endRow=endRow;
        this.mode=combineMode;
    }

    /**
     * Loops over rows startRow to endRow-1 and over x from 0 to owner.imageDimensions[0]-1, so
     * imageDimensions[0] must not exceed the width of every source and the output raster.
     */
    protected Void combine() {
    	// Each sky value is that channel's sky factor times its level. It is subtracted along with
    	// the offset before the gain. For example, level 100 and factor 0.2 give 20.
    	float ash = owner.channel1SkyFactor * owner.channel1Level;	// Artificial Sky Level Correction
    	float asr = owner.channel2SkyFactor * owner.channel2Level;	// Artificial Sky Level Correction
    	float asg = owner.channel3SkyFactor * owner.channel3Level;	// Artificial Sky Level Correction
    	float asb = owner.channel4SkyFactor * owner.channel4Level;	// Artificial Sky Level Correction
    	float aso = owner.channel5SkyFactor * owner.channel5Level;	// Artificial Sky Level Correction
    	float ass = owner.channel6SkyFactor * owner.channel6Level;	// Artificial Sky Level Correction
    	float ase = owner.channel7SkyFactor * owner.channel7Level;	// Artificial Sky Level Correction
    	float asv = owner.channel8SkyFactor * owner.channel8Level;	// Artificial Sky Level Correction

    	// Artificial Luminance
    	float aLum1 = owner.backgroundLevel/(owner.channel1Level*8f);
    	// Each aLum is backgroundLevel divided by eight times that channel's level, e.g.
    	// 100/(2.5*8) = 5. These floats are used only by modes 2 and 4, and a level of 0 gives an
    	// infinite or NaN factor rather than an exception.
    	float aLum2 = owner.backgroundLevel/(owner.channel2Level*8f);
    	float aLum3 = owner.backgroundLevel/(owner.channel3Level*8f);
    	float aLum4 = owner.backgroundLevel/(owner.channel4Level*8f);
    	float aLum5 = owner.backgroundLevel/(owner.channel5Level*8f);
    	float aLum6 = owner.backgroundLevel/(owner.channel6Level*8f);
    	float aLum7 = owner.backgroundLevel/(owner.channel7Level*8f);
    	float aLum8 = owner.backgroundLevel/(owner.channel8Level*8f);

    	// Weighted Average Multipliers
    	float wm1 = owner.referenceWeight / owner.channel1Weight;
    	// wm is referenceWeight over the channel's weight, e.g. 1/0.5 = 2, so a channel with a
    	// smaller weight than the reference is scaled up; used only by mode 3.
    	float wm2 = owner.referenceWeight / owner.channel2Weight;
    	float wm3 = owner.referenceWeight / owner.channel3Weight;
    	float wm4 = owner.referenceWeight / owner.channel4Weight;
    	float wm5 = owner.referenceWeight / owner.channel5Weight;
    	float wm6 = owner.referenceWeight / owner.channel6Weight;
    	float wm7 = owner.referenceWeight / owner.channel7Weight;
    	float wm8 = owner.referenceWeight / owner.channel8Weight;
    	    	
    	// Mix Monochrome with Color Multipliers and divide into Weighted Average Multipliers
    	float mr1 = owner.channel1Red * owner.referenceWeight / owner.channel1Weight;
    	// Equal to the channel colour times wm, e.g. colour 1, reference weight 2, channel weight
    	// 4 give 0.5; used only by mode 4.
    	float mr2 = owner.channel2Red * owner.referenceWeight / owner.channel2Weight;
    	float mr3 = owner.channel3Red * owner.referenceWeight / owner.channel3Weight;
    	float mr4 = owner.channel4Red * owner.referenceWeight / owner.channel4Weight;
    	float mr5 = owner.channel5Red * owner.referenceWeight / owner.channel5Weight;
    	float mr6 = owner.channel6Red * owner.referenceWeight / owner.channel6Weight;
    	float mr7 = owner.channel7Red * owner.referenceWeight / owner.channel7Weight;
    	float mr8 = owner.channel8Red * owner.referenceWeight / owner.channel8Weight;
    	float mg1 = owner.channel1Green * owner.referenceWeight / owner.channel1Weight;
    	float mg2 = owner.channel2Green * owner.referenceWeight / owner.channel2Weight;
    	float mg3 = owner.channel3Green * owner.referenceWeight / owner.channel3Weight;
    	float mg4 = owner.channel4Green * owner.referenceWeight / owner.channel4Weight;
    	float mg5 = owner.channel5Green * owner.referenceWeight / owner.channel5Weight;
    	float mg6 = owner.channel6Green * owner.referenceWeight / owner.channel6Weight;
    	float mg7 = owner.channel7Green * owner.referenceWeight / owner.channel7Weight;
    	float mg8 = owner.channel8Green * owner.referenceWeight / owner.channel8Weight;
    	float mb1 = owner.channel1Blue * owner.referenceWeight / owner.channel1Weight;
    	float mb2 = owner.channel2Blue * owner.referenceWeight / owner.channel2Weight;
    	float mb3 = owner.channel3Blue * owner.referenceWeight / owner.channel3Weight;
    	float mb4 = owner.channel4Blue * owner.referenceWeight / owner.channel4Weight;
    	float mb5 = owner.channel5Blue * owner.referenceWeight / owner.channel5Weight;
    	float mb6 = owner.channel6Blue * owner.referenceWeight / owner.channel6Weight;
    	float mb7 = owner.channel7Blue * owner.referenceWeight / owner.channel7Weight;
    	float mb8 = owner.channel8Blue * owner.referenceWeight / owner.channel8Weight;
    	    	
        // Allocated once and reused for every pixel; the saturation path writes all three entries
        // before reading them and replaces the array with each conversion's result.
        double[] rgbline = new double[3];		// RGB Array
        for (int y=startRow; y < endRow; y++) {
        	for (int x=0; x < owner.imageDimensions[0]; x++) {
            	// Each call reads band 0 of element 1 of a channel's data array, which must be a
            	// BufferedImage with at least endRow rows.
            	double lum1 = ((BufferedImage)owner.channel1Data[1]).getRaster().getSampleDouble(x,y,0);
            	double lum2 = ((BufferedImage)owner.channel2Data[1]).getRaster().getSampleDouble(x,y,0);
            	double lum3 = ((BufferedImage)owner.channel3Data[1]).getRaster().getSampleDouble(x,y,0);
            	double lum4 = ((BufferedImage)owner.channel4Data[1]).getRaster().getSampleDouble(x,y,0);
            	double lum5 = ((BufferedImage)owner.channel5Data[1]).getRaster().getSampleDouble(x,y,0);
            	double lum6 = ((BufferedImage)owner.channel6Data[1]).getRaster().getSampleDouble(x,y,0);
            	double lum7 = ((BufferedImage)owner.channel7Data[1]).getRaster().getSampleDouble(x,y,0);
            	double lum8 = ((BufferedImage)owner.channel8Data[1]).getRaster().getSampleDouble(x,y,0);
            	
            	// Initialize sums for R,G,B to zero
            	double sum_r = 0;				// Sum Red
            	double sum_g = 0;				// Sum Green
            	double sum_b = 0;				// Sum Blue
                
            	double ex_r1 = 0;				// Extract red for channel 1
            	double ex_r2 = 0;				// Extract red for channel 2
            	double ex_r3 = 0;				// Extract red for channel 3
            	double ex_r4 = 0;				// Extract red for channel 4
            	double ex_r5 = 0;				// Extract red for channel 5
            	double ex_r6 = 0;				// Extract red for channel 6
            	double ex_r7 = 0;				// Extract red for channel 7
            	double ex_r8 = 0;				// Extract red for channel 8
            	double ex_g1 = 0;				// Extract green for channel 1
            	double ex_g2 = 0;				// Extract green for channel 2
            	double ex_g3 = 0;				// Extract green for channel 3
            	double ex_g4 = 0;				// Extract green for channel 4
            	double ex_g5 = 0;				// Extract green for channel 5
            	double ex_g6 = 0;				// Extract green for channel 6
            	double ex_g7 = 0;				// Extract green for channel 7
            	double ex_g8 = 0;				// Extract green for channel 8
            	double ex_b1 = 0;				// Extract blue for channel 1
            	double ex_b2 = 0;				// Extract blue for channel 2
            	double ex_b3 = 0;				// Extract blue for channel 3
            	double ex_b4 = 0;				// Extract blue for channel 4
            	double ex_b5 = 0;				// Extract blue for channel 5
            	double ex_b6 = 0;				// Extract blue for channel 6
            	double ex_b7 = 0;				// Extract blue for channel 7
            	double ex_b8 = 0;				// Extract blue for channel 8
                
            	// When all eight samples are 0 the sums stay 0, so the plain path writes only
            	// outputOffset (passed through owner.clamp) without adding backgroundLevel.
            	if (lum1!=0 || lum2!=0 || lum3!=0  || lum4!=0 || lum5!=0 || lum6!=0 || lum7!=0 || lum8!=0) {
                            
            		// A sample of exactly 0 is left at 0, so offset, sky and gain are never
            		// applied to it. Otherwise, for example, sample 500, offset 30, sky 20 and
            		// gain 1.1 give (500-30-20)*1.1 = 495.
            		if (lum1!= 0) {
            			double templ = (lum1 - owner.channel1Offset - ash)* owner.channel1Gain; 		//templ = Temporary Luminance
            			lum1 = templ;
            		}
                
            		if (lum2!= 0) {
            			double templ = (lum2 - owner.channel2Offset - asr)* owner.channel2Gain; 		//templ = Temporary Luminance
            			lum2 = templ;
                	}
            
            		if (lum3!= 0) {
            			double templ = (lum3 - owner.channel3Offset - asg)* owner.channel3Gain; 		//templ = Temporary Luminance
            			lum3 = templ;
                    }
                
            		if (lum4!= 0) {
            			double templ = (lum4 - owner.channel4Offset - asb)* owner.channel4Gain; 		//templ = Temporary Luminance
            			lum4 = templ;
                    }
            
            		if (lum5 != 0) {
            			double templ = (lum5 - owner.channel5Offset - aso)* owner.channel5Gain; 		//templ = Temporary Luminance
            			lum5 = templ;
            		}
                
            		if (lum6 != 0) {
            			double templ = (lum6 - owner.channel6Offset - ass)* owner.channel6Gain; 		//templ = Temporary Luminance
            			lum6 = templ;
            	    }
                
            		if (lum7 != 0) {
            			double templ = (lum7 - owner.channel7Offset - ase)* owner.channel7Gain; 		//templ = Temporary Luminance
            			lum7 = templ;
            	    }
                
            		if (lum8 != 0) {
            			double templ = (lum8 - owner.channel8Offset - asv)* owner.channel8Gain; 		//templ = Temporary Luminance
            			lum8 = templ;
            		}
                
                	// Mode 1 multiplies each corrected sample by its channel's red, green and blue
                	// factors, sums the eight results per colour and adds backgroundLevel once.
                	if(this.mode.equals(TalbeVik.combineModes[1])) {
                		
                		// Mix Monochrome with Color
                		double cr1 = lum1 * owner.channel1Red;
                		double cg1 = lum1 * owner.channel1Green;
                		double cb1 = lum1 * owner.channel1Blue;
                		double cr2 = lum2 * owner.channel2Red;
                		double cg2 = lum2 * owner.channel2Green;
                		double cb2 = lum2 * owner.channel2Blue;
                		double cr3 = lum3 * owner.channel3Red;
                		double cg3 = lum3 * owner.channel3Green;
                		double cb3 = lum3 * owner.channel3Blue;                		
                		double cr4 = lum4 * owner.channel4Red;
                		double cg4 = lum4 * owner.channel4Green;
                		double cb4 = lum4 * owner.channel4Blue;                		
                		double cr5 = lum5 * owner.channel5Red;
                		double cg5 = lum5 * owner.channel5Green;
                		double cb5 = lum5 * owner.channel5Blue;                		
                		double cr6 = lum6 * owner.channel6Red;
                		double cg6 = lum6 * owner.channel6Green;
                		double cb6 = lum6 * owner.channel6Blue;
                		double cr7 = lum7 * owner.channel7Red;
                		double cg7 = lum7 * owner.channel7Green;
                		double cb7 = lum7 * owner.channel7Blue;                		
                		double cr8 = lum8 * owner.channel8Red;                	
                		double cg8 = lum8 * owner.channel8Green;                	
                		double cb8 = lum8 * owner.channel8Blue;

                		// Sum colors for each channel
                		sum_r = cr1 + cr2 + cr3 + cr4 + cr5 + cr6 + cr7 + cr8 + owner.backgroundLevel;
                		sum_g = cg1 + cg2 + cg3 + cg4 + cg5 + cg6 + cg7 + cg8 + owner.backgroundLevel;
                		sum_b = cb1 + cb2 + cb3 + cb4 + cb5 + cb6 + cb7 + cb8 + owner.backgroundLevel;                	
                    
                	}else if(this.mode.equals(TalbeVik.combineModes[2])) { // Additional Calculation
                		
                		// Mix Monochrome with Color
                		double cr1 = lum1 * owner.channel1Red + owner.channel1Level;
                		// Mode 2 adds the channel level to every colour term before the aLum
                		// factor. So a channel with a zero sample still contributes
                		// level*backgroundLevel/(level*8), which is backgroundLevel/8. All eight
                		// together then give backgroundLevel, the same base modes 1 and 3 add
                		// directly.
                		double cg1 = lum1 * owner.channel1Green + owner.channel1Level;
                		double cb1 = lum1 * owner.channel1Blue + owner.channel1Level;
                		double cr2 = lum2 * owner.channel2Red + owner.channel2Level;
                		double cg2 = lum2 * owner.channel2Green + owner.channel2Level;
                		double cb2 = lum2 * owner.channel2Blue + owner.channel2Level;
                		double cr3 = lum3 * owner.channel3Red + owner.channel3Level;
                		double cg3 = lum3 * owner.channel3Green + owner.channel3Level;
                		double cb3 = lum3 * owner.channel3Blue + owner.channel3Level;
                		double cr4 = lum4 * owner.channel4Red + owner.channel4Level;
                		double cg4 = lum4 * owner.channel4Green + owner.channel4Level;
                		double cb4 = lum4 * owner.channel4Blue + owner.channel4Level;                		
                		double cr5 = lum5 * owner.channel5Red + owner.channel5Level;
                		double cg5 = lum5 * owner.channel5Green + owner.channel5Level;
                		double cb5 = lum5 * owner.channel5Blue + owner.channel5Level;                		
                		double cr6 = lum6 * owner.channel6Red + owner.channel6Level;
                		double cg6 = lum6 * owner.channel6Green + owner.channel6Level;
                		double cb6 = lum6 * owner.channel6Blue + owner.channel6Level;
                		double cr7 = lum7 * owner.channel7Red + owner.channel7Level;
                		double cg7 = lum7 * owner.channel7Green + owner.channel7Level;
                		double cb7 = lum7 * owner.channel7Blue + owner.channel7Level;                		
                		double cr8 = lum8 * owner.channel8Red + owner.channel8Level;                	
                		double cg8 = lum8 * owner.channel8Green + owner.channel8Level;                	
                		double cb8 = lum8 * owner.channel8Blue + owner.channel8Level;
                	
                		// Sum colors for each channel
                		sum_r = (cr1 * aLum1) + (cr2 * aLum2) + (cr3 * aLum3) + (cr4 * aLum4) + (cr5 * aLum5) + (cr6 * aLum6) + (cr7 * aLum7) + (cr8 * aLum8);
                		// Each channel's term is scaled by its aLum and summed, with no separate
                		// backgroundLevel added, since the level terms already supply it.
                		sum_g = (cg1 * aLum1) + (cg2 * aLum2) + (cg3 * aLum3) + (cg4 * aLum4) + (cg5 * aLum5) + (cg6 * aLum6) + (cg7 * aLum7) + (cg8 * aLum8);
                		sum_b = (cb1 * aLum1) + (cb2 * aLum2) + (cb3 * aLum3) + (cb4 * aLum4) + (cb5 * aLum5) + (cb6 * aLum6) + (cb7 * aLum7) + (cb8 * aLum8);                	
                    
                	}else if(this.mode.equals(TalbeVik.combineModes[3])) { // Weighted Average Calculation

                		// Mix Monochrome with Color
                		double cr1 = lum1 * owner.channel1Red;
                		// Mode 3 forms the same colour products as mode 1, then scales each
                		// channel by its wm before summing and adding backgroundLevel.
                		double cg1 = lum1 * owner.channel1Green;
                		double cb1 = lum1 * owner.channel1Blue;
                		double cr2 = lum2 * owner.channel2Red;
                		double cg2 = lum2 * owner.channel2Green;
                		double cb2 = lum2 * owner.channel2Blue;
                		double cr3 = lum3 * owner.channel3Red;
                		double cg3 = lum3 * owner.channel3Green;
                		double cb3 = lum3 * owner.channel3Blue;                		
                		double cr4 = lum4 * owner.channel4Red;
                		double cg4 = lum4 * owner.channel4Green;
                		double cb4 = lum4 * owner.channel4Blue;                		
                		double cr5 = lum5 * owner.channel5Red;
                		double cg5 = lum5 * owner.channel5Green;
                		double cb5 = lum5 * owner.channel5Blue;                		
                		double cr6 = lum6 * owner.channel6Red;
                		double cg6 = lum6 * owner.channel6Green;
                		double cb6 = lum6 * owner.channel6Blue;
                		double cr7 = lum7 * owner.channel7Red;
                		double cg7 = lum7 * owner.channel7Green;
                		double cb7 = lum7 * owner.channel7Blue;               		
                		double cr8 = lum8 * owner.channel8Red;                	
                		double cg8 = lum8 * owner.channel8Green;                	
                		double cb8 = lum8 * owner.channel8Blue;
                		
                		// Weight and blend colors for each channel
                		sum_r = (cr1 * wm1) + (cr2 * wm2) + (cr3 * wm3) + (cr4 * wm4) + (cr5 * wm5) + (cr6 * wm6) + (cr7 * wm7) + (cr8 * wm8) + owner.backgroundLevel;
                		// Channels whose weight equals referenceWeight enter at face value, e.g.
                		// wm 2 doubles a channel's share.
                		sum_g = (cg1 * wm1) + (cg2 * wm2) + (cg3 * wm3) + (cg4 * wm4) + (cg5 * wm5) + (cg6 * wm6) + (cg7 * wm7) + (cg8 * wm8) + owner.backgroundLevel;
                		sum_b = (cb1 * wm1) + (cb2 * wm2) + (cb3 * wm3) + (cb4 * wm4) + (cb5 * wm5) + (cb6 * wm6) + (cb7 * wm7) + (cb8 * wm8) + owner.backgroundLevel;
                		
                	}else if (this.mode.equals(TalbeVik.combineModes[4])) {
                		
                		// Mix Monochrome with Color
                		double cr1 = (lum1 * mr1) + owner.channel1Level;
                		// Mode 4 combines modes 2 and 3: colour times wm is applied through the
                		// precomputed mr, mg and mb. The channel level is then added and the term
                		// is scaled by aLum.
                		double cg1 = (lum1 * mg1) + owner.channel1Level;
                		double cb1 = (lum1 * mb1) + owner.channel1Level;
                		double cr2 = (lum2 * mr2) + owner.channel2Level;
                		double cg2 = (lum2 * mg2) + owner.channel2Level;
                		double cb2 = (lum2 * mb2) + owner.channel2Level;
                		double cr3 = (lum3 * mr3) + owner.channel3Level;
                		double cg3 = (lum3 * mg3) + owner.channel3Level;
                		double cb3 = (lum3 * mb3) + owner.channel3Level;
                		double cr4 = (lum4 * mr4) + owner.channel4Level;
                		double cg4 = (lum4 * mg4) + owner.channel4Level;
                		double cb4 = (lum4 * mb4) + owner.channel4Level;                		
                		double cr5 = (lum5 * mr5) + owner.channel5Level;
                		double cg5 = (lum5 * mg5) + owner.channel5Level;
                		double cb5 = (lum5 * mb5) + owner.channel5Level;                		
                		double cr6 = (lum6 * mr6) + owner.channel6Level;
                		double cg6 = (lum6 * mg6) + owner.channel6Level;
                		double cb6 = (lum6 * mb6) + owner.channel6Level;
                		double cr7 = (lum7 * mr7) + owner.channel7Level;
                		double cg7 = (lum7 * mg7) + owner.channel7Level;
                		double cb7 = (lum7 * mb7) + owner.channel7Level;             		
                		double cr8 = (lum8 * mr8) + owner.channel8Level;                	
                		double cg8 = (lum8 * mg8) + owner.channel8Level;                	
                		double cb8 = (lum8 * mb8) + owner.channel8Level;
                		
                		// Sum colors for each channel
                		sum_r = (cr1 * aLum1) + (cr2 * aLum2) + (cr3 * aLum3) + (cr4 * aLum4) + (cr5 * aLum5) + (cr6 * aLum6) + (cr7 * aLum7) + (cr8 * aLum8);
                		// As in mode 2, a channel with a zero sample still contributes
                		// backgroundLevel/8 when its level is non-zero.
                		sum_g = (cg1 * aLum1) + (cg2 * aLum2) + (cg3 * aLum3) + (cg4 * aLum4) + (cg5 * aLum5) + (cg6 * aLum6) + (cg7 * aLum7) + (cg8 * aLum8);
                		sum_b = (cb1 * aLum1) + (cb2 * aLum2) + (cb3 * aLum3) + (cb4 * aLum4) + (cb5 * aLum5) + (cb6 * aLum6) + (cb7 * aLum7) + (cb8 * aLum8);                	
                	}
                }

    			// Runs whether or not any sample was non-zero, using the corrected lum values left
    			// by the block above.
    			if (owner.saturationEnabled) {
    				// Each term is a corrected sample times that channel's saturation factor. A
    				// channel with a zero sample or a zero factor adds nothing to exts.
    				double extSat = lum1 * owner.channel1Saturation; //Extra Saturation Value
    				double extSat2 = lum2 * owner.channel2Saturation; 
    				double extSat3 = lum3 * owner.channel3Saturation; 
    				double extSat4 = lum4 * owner.channel4Saturation; 
    				double extSat5 = lum5 * owner.channel5Saturation; 
    				double extSat6 = lum6 * owner.channel6Saturation; 
    				double extSat7 = lum7 * owner.channel7Saturation; 
    				double extSat8 = lum8 * owner.channel8Saturation; 
    				double exts = 0d;	//Set extra saturation final value to zero
    				// exts becomes the sum of the eight terms; when all are zero it keeps its
    				// initial 0.
    				if (!(extSat== 0d && extSat2== 0d && extSat3== 0d && extSat4== 0d && extSat5== 0d && extSat6== 0d && extSat7== 0d && extSat8== 0d )) {
    					exts = extSat + extSat2 + extSat3 + extSat4 + extSat5 + extSat6 + extSat7 + extSat8;
    				}
    						
    				// The sums pass through owner.clamp with valueRange before the forward
    				// conversion, so the converter receives bounded inputs.
    				rgbline[0] = owner.clamp(sum_r, owner.valueRange);
    				rgbline[1] = owner.clamp(sum_g, owner.valueRange);
    				rgbline[2] = owner.clamp(sum_b, owner.valueRange);
    					
    				// Convert, scale the third component and convert back to RGB
    				rgbline = ColorSpaceConverter.fromRgb(rgbline);
    				// The scaling pivots on backgroundLevel: lightnessFactor 1.5 with a component
    				// of 200 and background 100 gives 150. Adding exts and the background then
    				// gives 250+exts before clamping, and a component at the background stays
    				// there.
    				double ex_lsi = owner.lightnessFactor*(rgbline[2] - owner.backgroundLevel);
    				rgbline[2] = owner.clamp(ex_lsi + exts + owner.backgroundLevel, owner.valueRange);

    				// ChannelMapper.toRgb takes the valueRange so the reverse conversion works in
    				// the same scale as the clamped inputs.
    				rgbline = ChannelMapper.toRgb(rgbline, owner.valueRange);
            		// Bands 0, 1 and 2 of the output raster receive the converted values plus
            		// outputOffset, each passed through owner.clamp, so the output image must have
            		// at least three bands.
            		owner.outputImage.getRaster().setSample(x,y,0, owner.clamp(rgbline[0] + owner.outputOffset, owner.valueRange));
            		owner.outputImage.getRaster().setSample(x,y,1, owner.clamp(rgbline[1] + owner.outputOffset, owner.valueRange));
            		owner.outputImage.getRaster().setSample(x,y,2, owner.clamp(rgbline[2] + owner.outputOffset, owner.valueRange));
    			} else {
            		// Without saturation the mode sums go straight out, shifted by outputOffset
            		// and passed through owner.clamp.
            		owner.outputImage.getRaster().setSample(x,y,0, owner.clamp(sum_r + owner.outputOffset, owner.valueRange));
            		owner.outputImage.getRaster().setSample(x,y,1, owner.clamp(sum_g + owner.outputOffset, owner.valueRange));
            		owner.outputImage.getRaster().setSample(x,y,2, owner.clamp(sum_b + owner.outputOffset, owner.valueRange));
    			}
        	}
        }
        // Always null; the result is in owner.outputImage, not in the worker's return value.
        return null;
    }
    
    /**
     * SwingWorker calls this on the event dispatch thread once doInBackground ends, whether it
     * finished, threw or was cancelled.
     */
    @Override
    public void done() {
        // get is used only to learn how the background run ended; the null value is discarded.
        try {
            get();
        } catch (InterruptedException e) {
            return;
        } catch (ExecutionException e) {
            // An exception thrown inside combine arrives wrapped here and is passed on with this
            // worker's label. Interruption and cancellation return without reporting.
            ErrorReporter.report(e,"CombineEightChannelBufferedImageWorker");
        } catch (CancellationException e) {
            return;
        }
    }

    /**
     * SwingWorker runs this on a background thread when the worker is executed.
     */
    @Override
    protected Object doInBackground() {
        return combine();
    }

}
