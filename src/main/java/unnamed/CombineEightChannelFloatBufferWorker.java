/*
 * Runs as a Swing background task that turns eight per-pixel channel buffers held by the owning
 * ChannelProcessor into three interleaved output values per pixel, for the index range given at
 * construction. doInBackground calls combineChannels, which offsets and scales each channel and
 * then mixes them with one of four formulas. The formula is picked by comparing the mode string
 * with entries 1 to 4 of TalbeVik.colorCombineModes. When luminance is enabled, the mix also
 * passes through ColorSpaceConverter and ChannelMapper with a luminance adjustment before it is
 * written into owner.outputBuffer. The owner is shared state: every input is read from it and
 * every result is written back into it, and done reports any failure of the run through
 * ErrorReporter.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CombineEightChannelFloatBufferWorker extends SwingWorker
{
   /**
    * Half-open pixel range [startIndex, endIndex); pixel i fills outputBuffer slots i*3, i*3+1 and
    * i*3+2, so workers given disjoint ranges write disjoint slots. An empty or reversed range
    * writes nothing.
    */
   private int startIndex,endIndex;
   /**
    * Compared with equals against TalbeVik.colorCombineModes[1] to [4]; any other value leaves the
    * three sums at zero, so each output becomes outputOffset clamped to dataRange.
    */
   private String mode;

   final ChannelProcessor owner;
   CombineEightChannelFloatBufferWorker(ChannelProcessor owner,int startIndex,int endIndex,String mode){
      super();
      this.owner=owner;
      this.startIndex=startIndex;
      this.endIndex=endIndex;
      this.mode=mode;
   }
   /**
    * Derives per-channel constants once from the owner's current fields, then loops over the
    * range; fields used directly inside the loop, such as the scales, offsets and weights, are
    * read again for every pixel. Returns null because the results go into owner.outputBuffer.
    */
   protected Void combineChannels(){
        double v_0,v_1,v_2,v_3,v_4,v_5,v_6,v_7;
        double v_r,v_s,v_t;
        int i;

        // Extra per-channel offset, the base times its factor, subtracted together with the
        // channel's own offset before scaling; for example base 100 with factor 0.5 removes 50
        // more.
        float ofz_cyan=owner.channel1BaseFactor *owner.channel1Base;
        float ofz_lyel=owner.channel2BaseFactor *owner.channel2Base;
        float ofz_ma=owner.channel3BaseFactor *owner.channel3Base;
        float ofz_yel=owner.channel4BaseFactor *owner.channel4Base;
        float ofz_ma_yel=owner.channel5BaseFactor *owner.channel5Base;
        float ofz_lc=owner.channel6BaseFactor *owner.channel6Base;
        float ofz_lma=owner.channel7BaseFactor *owner.channel7Base;
        float ofz_lym=owner.channel8BaseFactor *owner.channel8Base;

        // Modes 2 and 4 add each channel's base to its weighted value and multiply by
        // backgroundLevel/(8*base), so each base contributes exactly backgroundLevel/8 and the
        // eight together add one backgroundLevel. Example: base 100, backgroundLevel 80, weighted
        // value 200 gives (200+100)*80/800 = 30, that is 20 + 10. A base of 0 makes this float
        // division infinite or NaN.
        float cf_a=owner.backgroundLevel /(owner.channel1Base*8.0f),cf_b=owner.backgroundLevel /(owner.channel2Base*8.0f),cf_c=owner.backgroundLevel/(owner.channel3Base*8.0f),cf_d=owner.backgroundLevel /(owner.channel4Base*8.0f), cf_e=owner.backgroundLevel /(owner.channel5Base*8.0f),cf_f=owner.backgroundLevel /(owner.channel6Base*8.0f),cf_g=owner.backgroundLevel /(owner.channel7Base*8.0f),cf_h=owner.backgroundLevel /(owner.channel8Base*8.0f);
        
        
        // Normalization ratios normReference/channelNorm, used only by mode 3; for example
        // reference 1000 and norm 500 doubles that channel's contribution.
        float fv1_a=owner.normReference/owner.channel1Norm,fv1_b=owner.normReference/owner.channel2Norm,fv1_c=owner.normReference/owner.channel3Norm,fv1_d=owner.normReference/owner.channel4Norm,fv1_e=owner.normReference/owner.channel5Norm,fv1_f=owner.normReference/owner.channel6Norm,fv1_g=owner.normReference/owner.channel7Norm,fv1_h=owner.normReference/owner.channel8Norm;
        // Colour weight times the normalization ratio, used only by mode 4, so the loop does one
        // multiply per channel and colour; fv2 holds red, fv3 green and fv4 blue.
        float fv2_a=owner.channel1RedWeight*owner.normReference/owner.channel1Norm,fv2_b=owner.channel2RedWeight*owner.normReference/owner.channel2Norm,fv2_c=owner.channel3RedWeight*owner.normReference/owner.channel3Norm,fv2_d=owner.channel4RedWeight*owner.normReference/owner.channel4Norm,fv2_e=owner.channel5RedWeight*owner.normReference/owner.channel5Norm,fv2_f=owner.channel6RedWeight*owner.normReference/owner.channel6Norm,fv2_g=owner.channel7RedWeight*owner.normReference/owner.channel7Norm,fv2_h=owner.channel8RedWeight*owner.normReference/owner.channel8Norm;
        float fv3_a=owner.channel1GreenWeight*owner.normReference/owner.channel1Norm,fv3_b=owner.channel2GreenWeight*owner.normReference/owner.channel2Norm,fv3_c=owner.channel3GreenWeight*owner.normReference/owner.channel3Norm,fv3_d=owner.channel4GreenWeight*owner.normReference/owner.channel4Norm,fv3_e=owner.channel5GreenWeight*owner.normReference/owner.channel5Norm,fv3_f=owner.channel6GreenWeight*owner.normReference/owner.channel6Norm,fv3_g=owner.channel7GreenWeight*owner.normReference/owner.channel7Norm,fv3_h=owner.channel8GreenWeight*owner.normReference/owner.channel8Norm;
        float fv4_a=owner.channel1BlueWeight*owner.normReference/owner.channel1Norm,fv4_b=owner.channel2BlueWeight*owner.normReference/owner.channel2Norm,fv4_c=owner.channel3BlueWeight*owner.normReference/owner.channel3Norm,fv4_d=owner.channel4BlueWeight*owner.normReference/owner.channel4Norm,fv4_e=owner.channel5BlueWeight*owner.normReference/owner.channel5Norm,fv4_f=owner.channel6BlueWeight*owner.normReference/owner.channel6Norm,fv4_g=owner.channel7BlueWeight*owner.normReference/owner.channel7Norm,fv4_h=owner.channel8BlueWeight*owner.normReference/owner.channel8Norm;
        // Scratch triple for the luminance path; it is reassigned to whatever convert and map
        // return, so later pixels reuse that returned array.
        double rgb[]=new double[3];
        for(i=startIndex;i<endIndex;i++){            
            v_0=owner.channel1Buffer[i];
            v_1=owner.channel2Buffer[i];
            v_2=owner.channel3Buffer[i];
            v_3=owner.channel4Buffer[i];
            v_4=owner.channel5Buffer[i];
            v_5=owner.channel6Buffer[i];
            v_6=owner.channel7Buffer[i];
            v_7=owner.channel8Buffer[i];
            // Reset for every pixel so that an all-zero pixel or an unmatched mode yields zero
            // sums.
            v_r=0.0D;v_s=0.0D;v_t=0.0D;
            // A pixel whose eight raw values are all exactly zero skips offsetting and mixing
            // altogether, leaving v_r, v_s and v_t at zero.
            if((v_0!=0D)|(v_1!=0D)|(v_2!=0D)||(v_3!=0D)|(v_4!=0D)|(v_5!=0D)||(v_6!=0D)|(v_7!=0D)){
                // empty channel values stay zero, the others are offset and scaled
                if(v_0!=0D)v_0 = (owner.channel1Scale * (v_0 - owner.channel1Offset - ofz_cyan)) ;
                if(v_1!=0D)v_1 = (owner.channel2Scale * (v_1 - owner.channel2Offset - ofz_lyel)) ;
                if(v_2!=0D)v_2 = (owner.channel3Scale * (v_2 - owner.channel3Offset - ofz_ma));
                if(v_3!=0D)v_3 = (owner.channel4Scale * (v_3 - owner.channel4Offset - ofz_yel)) ;
                if(v_4!=0D)v_4 = (owner.channel5Scale * (v_4 - owner.channel5Offset - ofz_ma_yel)) ;
                if(v_5!=0D)v_5 = (owner.channel6Scale * (v_5 - owner.channel6Offset - ofz_lc));
                if(v_6!=0D)v_6 = (owner.channel7Scale * (v_6 - owner.channel7Offset - ofz_lma));
                if(v_7!=0D)v_7 = (owner.channel8Scale * (v_7 - owner.channel8Offset - ofz_lym));
                // Mode 1: plain weighted sum per colour, plus backgroundLevel once.
                if(mode.equals(TalbeVik.colorCombineModes[1])){
                    double c1r=v_0*owner.channel1RedWeight,c1g=v_0*owner.channel1GreenWeight,c1b=v_0*owner.channel1BlueWeight;
                    double c2r=v_1*owner.channel2RedWeight,c2g=v_1*owner.channel2GreenWeight,c2b=v_1*owner.channel2BlueWeight;
                    double c3r=v_2*owner.channel3RedWeight,c3g=v_2*owner.channel3GreenWeight,c3b=v_2*owner.channel3BlueWeight;
                    double c4r=v_3*owner.channel4RedWeight,c4g=v_3*owner.channel4GreenWeight,c4b=v_3*owner.channel4BlueWeight;
                    double c5r=v_4*owner.channel5RedWeight,c5g=v_4*owner.channel5GreenWeight,c5b=v_4*owner.channel5BlueWeight;
                    double c6r=v_5*owner.channel6RedWeight,c6g=v_5*owner.channel6GreenWeight,c6b=v_5*owner.channel6BlueWeight;
                    double c7r=v_6*owner.channel7RedWeight,c7g=v_6*owner.channel7GreenWeight,c7b=v_6*owner.channel7BlueWeight;
                    double c8r=v_7*owner.channel8RedWeight,c8g=v_7*owner.channel8GreenWeight,c8b=v_7*owner.channel8BlueWeight;
                    v_r=c1r+c2r+c3r+c4r+c5r+c6r+c7r+c8r+owner.backgroundLevel;
                    v_s=c1g+c2g+c3g+c4g+c5g+c6g+c7g+c8g+owner.backgroundLevel;
                    v_t=c1b+c2b+c3b+c4b+c5b+c6b+c7b+c8b+owner.backgroundLevel;
                }else if(mode.equals(TalbeVik.colorCombineModes[2])){
                    // Mode 2: like mode 1, but each channel adds its base before the cf scaling,
                    // which scales the weighted part by backgroundLevel/(8*base) and merges the
                    // bases into one backgroundLevel.
                    double c1r=v_0*owner.channel1RedWeight+owner.channel1Base,c1g=v_0*owner.channel1GreenWeight+owner.channel1Base,c1b=v_0*owner.channel1BlueWeight+owner.channel1Base;
                    double c2r=v_1*owner.channel2RedWeight+owner.channel2Base,c2g=v_1*owner.channel2GreenWeight+owner.channel2Base,c2b=v_1*owner.channel2BlueWeight+owner.channel2Base;
                    double c3r=v_2*owner.channel3RedWeight+owner.channel3Base,c3g=v_2*owner.channel3GreenWeight+owner.channel3Base,c3b=v_2*owner.channel3BlueWeight+owner.channel3Base;
                    double c4r=v_3*owner.channel4RedWeight+owner.channel4Base,c4g=v_3*owner.channel4GreenWeight+owner.channel4Base,c4b=v_3*owner.channel4BlueWeight+owner.channel4Base;
                    double c5r=v_4*owner.channel5RedWeight+owner.channel5Base,c5g=v_4*owner.channel5GreenWeight+owner.channel5Base,c5b=v_4*owner.channel5BlueWeight+owner.channel5Base;
                    double c6r=v_5*owner.channel6RedWeight+owner.channel6Base,c6g=v_5*owner.channel6GreenWeight+owner.channel6Base,c6b=v_5*owner.channel6BlueWeight+owner.channel6Base;
                    double c7r=v_6*owner.channel7RedWeight+owner.channel7Base,c7g=v_6*owner.channel7GreenWeight+owner.channel7Base,c7b=v_6*owner.channel7BlueWeight+owner.channel7Base;
                    double c8r=v_7*owner.channel8RedWeight+owner.channel8Base,c8g=v_7*owner.channel8GreenWeight+owner.channel8Base,c8b=v_7*owner.channel8BlueWeight+owner.channel8Base;
                    v_r=c1r*cf_a+c2r*cf_b+c3r*cf_c+c4r*cf_d+c5r*cf_e+c6r*cf_f+c7r*cf_g+c8r*cf_h;
                    v_s=c1g*cf_a+c2g*cf_b+c3g*cf_c+c4g*cf_d+c5g*cf_e+c6g*cf_f+c7g*cf_g+c8g*cf_h;
                    v_t=c1b*cf_a+c2b*cf_b+c3b*cf_c+c4b*cf_d+c5b*cf_e+c6b*cf_f+c7b*cf_g+c8b*cf_h;
                }else if(mode.equals(TalbeVik.colorCombineModes[3])){
                    // Mode 3: weighted values multiplied by each channel's normalization ratio,
                    // then backgroundLevel added once per colour.
                    double c1r=v_0*owner.channel1RedWeight,c1g=v_0*owner.channel1GreenWeight,c1b=v_0*owner.channel1BlueWeight;
                    double c2r=v_1*owner.channel2RedWeight,c2g=v_1*owner.channel2GreenWeight,c2b=v_1*owner.channel2BlueWeight;
                    double c3r=v_2*owner.channel3RedWeight,c3g=v_2*owner.channel3GreenWeight,c3b=v_2*owner.channel3BlueWeight;
                    double c4r=v_3*owner.channel4RedWeight,c4g=v_3*owner.channel4GreenWeight,c4b=v_3*owner.channel4BlueWeight;
                    double c5r=v_4*owner.channel5RedWeight,c5g=v_4*owner.channel5GreenWeight,c5b=v_4*owner.channel5BlueWeight;
                    double c6r=v_5*owner.channel6RedWeight,c6g=v_5*owner.channel6GreenWeight,c6b=v_5*owner.channel6BlueWeight;
                    double c7r=v_6*owner.channel7RedWeight,c7g=v_6*owner.channel7GreenWeight,c7b=v_6*owner.channel7BlueWeight;
                    double c8r=v_7*owner.channel8RedWeight,c8g=v_7*owner.channel8GreenWeight,c8b=v_7*owner.channel8BlueWeight;
                    v_r=c1r*fv1_a+c2r*fv1_b+c3r*fv1_c+c4r*fv1_d+c5r*fv1_e+c6r*fv1_f+c7r*fv1_g+c8r*fv1_h+owner.backgroundLevel;
                    v_s=c1g*fv1_a+c2g*fv1_b+c3g*fv1_c+c4g*fv1_d+c5g*fv1_e+c6g*fv1_f+c7g*fv1_g+c8g*fv1_h+owner.backgroundLevel;
                    v_t=c1b*fv1_a+c2b*fv1_b+c3b*fv1_c+c4b*fv1_d+c5b*fv1_e+c6b*fv1_f+c7b*fv1_g+c8b*fv1_h+owner.backgroundLevel;
                }else  if(mode.equals(TalbeVik.colorCombineModes[4])){
                    // Mode 4 joins modes 2 and 3: the normalized weights from fv2 to fv4, then the
                    // base, then the cf scaling.
                    double c1r=v_0*fv2_a+owner.channel1Base,c1g=v_0*fv3_a+owner.channel1Base,c1b=v_0*fv4_a+owner.channel1Base;
                    double c2r=v_1*fv2_b+owner.channel2Base,c2g=v_1*fv3_b+owner.channel2Base,c2b=v_1*fv4_b+owner.channel2Base;
                    double c3r=v_2*fv2_c+owner.channel3Base,c3g=v_2*fv3_c+owner.channel3Base,c3b=v_2*fv4_c+owner.channel3Base;
                    double c4r=v_3*fv2_d+owner.channel4Base,c4g=v_3*fv3_d+owner.channel4Base,c4b=v_3*fv4_d+owner.channel4Base;
                    double c5r=v_4*fv2_e+owner.channel5Base,c5g=v_4*fv3_e+owner.channel5Base,c5b=v_4*fv4_e+owner.channel5Base;
                    double c6r=v_5*fv2_f+owner.channel6Base,c6g=v_5*fv3_f+owner.channel6Base,c6b=v_5*fv4_f+owner.channel6Base;
                    double c7r=v_6*fv2_g+owner.channel7Base,c7g=v_6*fv3_g+owner.channel7Base,c7b=v_6*fv4_g+owner.channel7Base;
                    double c8r=v_7*fv2_h+owner.channel8Base,c8g=v_7*fv3_h+owner.channel8Base,c8b=v_7*fv4_h+owner.channel8Base;
                    v_r=c1r*cf_a+c2r*cf_b+c3r*cf_c+c4r*cf_d+c5r*cf_e+c6r*cf_f+c7r*cf_g+c8r*cf_h;
                    v_s=c1g*cf_a+c2g*cf_b+c3g*cf_c+c4g*cf_d+c5g*cf_e+c6g*cf_f+c7g*cf_g+c8g*cf_h;
                    v_t=c1b*cf_a+c2b*cf_b+c3b*cf_c+c4b*cf_d+c5b*cf_e+c6b*cf_f+c7b*cf_g+c8b*cf_h;
                }

            }
            // Luminance uses the offset and scaled channel values, not the raw ones, so an
            // all-zero pixel gives lum 0.
            if(owner.luminanceEnabled){
                double l1=v_0*owner.channel1LuminanceWeight,l2=v_1*owner.channel2LuminanceWeight,l3=v_2*owner.channel3LuminanceWeight,l4=v_3*owner.channel4LuminanceWeight,l5=v_4*owner.channel5LuminanceWeight,l6=v_5*owner.channel6LuminanceWeight,l7=v_6*owner.channel7LuminanceWeight,l8=v_7*owner.channel8LuminanceWeight;
                double lum;
                if((l1==0.0D)&(l2==0D)&(l3==0D)&(l4==0D)&(l5==0D)&(l6==0D)&(l7==0D)&(l8==0D)){
                    lum=0D;
                }else{
                    lum=(l1+l2+l3+l4+l5+l6+l7+l8);
                }
                // The sums are clamped to dataRange before the conversion, and again after the
                // luminance step.
                rgb[0]=owner.clampValue(v_r,owner.dataRange);
                rgb[1]=owner.clampValue(v_s,owner.dataRange);
                rgb[2]=owner.clampValue(v_t,owner.dataRange);
                rgb=(ColorSpaceConverter.convert(rgb));
                // third component is rescaled and gets the weighted channel luminance added
                double lumScaled = owner.luminanceFactor*(rgb[2]-owner.backgroundLevel);
                // Scaling is taken about backgroundLevel: with luminanceFactor 2, backgroundLevel
                // 10, component 30 and lum 5, the result is 2*20+5+10 = 55 before clamping.
                rgb[2]=owner.clampValue(lumScaled+lum+owner.backgroundLevel, owner.dataRange);
                // ChannelMapper.map receives the adjusted triple and dataRange; its result is what
                // gets written out.
                rgb=ChannelMapper.map(rgb, owner.dataRange);
                // outputOffset is added only after all mixing, and the sum is clamped again so the
                // offset cannot carry a value past dataRange.
                owner.outputBuffer[i*3]=owner.clampFloatValue((float)rgb[0]+owner.outputOffset, owner.dataRange);
                owner.outputBuffer[i*3+1]=owner.clampFloatValue((float)rgb[1]+owner.outputOffset, owner.dataRange);
                owner.outputBuffer[i*3+2]=owner.clampFloatValue((float)rgb[2]+owner.outputOffset, owner.dataRange);
            }else{
                // Without luminance the three sums go out directly, shifted by outputOffset and
                // clamped.
                owner.outputBuffer[i*3]=owner.clampFloatValue((float)v_r+owner.outputOffset, owner.dataRange);
                owner.outputBuffer[i*3+1]=owner.clampFloatValue((float)v_s+owner.outputOffset, owner.dataRange);
                owner.outputBuffer[i*3+2]=owner.clampFloatValue((float)v_t+owner.outputOffset,owner.dataRange);
            }
        } 
        return null;
    }  
    /**
     * Runs on the Swing event thread after the task ends. get rethrows a failure of
     * combineChannels wrapped in ExecutionException, which is passed to ErrorReporter with this
     * class name; interruption and cancellation are silently ignored.
     */
    public void done() {
       try {
           get();
       } catch (InterruptedException ignore) {}
       catch (java.util.concurrent.ExecutionException e) {
           ErrorReporter.report(e,"CombineEightChannelFloatBufferWorker");
       }
       catch(CancellationException e){
       }
   }
   /**
    * Called by SwingWorker on a background thread; the whole range is processed in one call, with
    * no progress updates and no cancellation checks inside the loop.
    */
   protected Object doInBackground(){
      return combineChannels();
   } 
}
