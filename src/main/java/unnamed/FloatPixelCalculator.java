/*
 * Computes one chunk of a combined image on a background thread. Each pixel in the chunk takes its
 * value from every frame, goes through OutlierRejection.reject, and the surviving samples are
 * combined by FrameAreaCalculator under the mode selected by integrationMode. The owning
 * IntegrationWorker2 holds all input and scratch arrays, indexed by chunk; this worker touches
 * only the slots at its own chunkIndex. Four owner flags choose one of twelve nearly identical
 * loops, and these differ only in which extra planes (rejection count, weight map, deviation) are
 * written after the combined value. done() only logs how the run ended.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker subclass, so doInBackground returns Object and get() yields the float[] from
 * computeValues without a compile-time type check.
 */
class FloatPixelCalculator extends SwingWorker {
   /**
    * Start index (inclusive) of this chunk within the owner's per-frame arrays, set once in the
    * constructor as chunkIndex * chunkSize.
    */
   private int rangeStart;
   /**
    * End index (exclusive) of the chunk, rangeStart + chunkSize; the loop may stop earlier when
    * the pixel index passes the frame size.
    */
   private int rangeEnd;
   /**
    * Number of pixels per chunk, and also the stride between planes in the owner's grid row: plane
    * k of local pixel i sits at k * chunkSize + i.
    */
   private int chunkSize;
   /**
    * Selects this worker's slot in each per-chunk owner array (grid, frameData, channelData,
    * pixelSums, chromaU and the others).
    */
   private int chunkIndex;
   /**
    * Passed through unchanged to the weighted reject call only; the unweighted paths never read
    * it.
    */
   private int band;
   /**
    * Added to the local index c to get the pixel's position in the full frame, which drives the
    * end-of-frame check and the column and row values.
    */
   private int indexOffset;
   /**
    * Column, row and pixelIndex are per-pixel scratch values overwritten on every loop pass;
    * column and row are only set on the weighted paths, where reject receives them.
    */
   private int column;
   private int row;
   private int pixelIndex;
   /**
    * Shared owner whose fields supply every input, flag and output buffer; this worker keeps no
    * pixel data of its own.
    */
   final IntegrationWorker2 owner;
   
   /**
    * Captures only indexes and sizes; all data is read from owner when computeValues runs, so the
    * owner's arrays must be filled before the worker is started.
    */
   FloatPixelCalculator(IntegrationWorker2 owner, int chunkIndex, int chunkSize, int band, int indexOffset) {
      super();
      this.owner = owner;
      this.chunkSize = chunkSize;
      // Example: chunkIndex 3 and chunkSize 500 give rangeStart 1500 and rangeEnd 2000, so this
      // worker handles local indexes 1500 to 1999.
      this.rangeStart = chunkIndex * this.chunkSize;
      this.rangeEnd = this.rangeStart + this.chunkSize;
      this.band = band;
      this.indexOffset = indexOffset;
      this.column = 0;
      this.row = 0;
      this.chunkIndex = chunkIndex;
   }
   
   /**
    * Picks a branch from aborted2, hasFrameWeights, createWeightMap and createNormalizationMap,
    * then runs one pixel loop and returns owner.grid[chunkIndex] itself, the same array the owner
    * holds, so the owner sees the values even without calling get(). Returns null as soon as
    * isCancelled() is true at any check point. The bare blocks after each if act as else branches,
    * because each if body ends in a return.
    */
   protected float[] computeValues() {
      // When aborted2 is false, the loops below write no rejection-count plane; when it is true,
      // the section after this block runs and places a count plane right after the value plane.
      if (!owner.aborted2) {
         // Weighted paths pair each frame's value with its integrated weight and call the weighted
         // reject overload; createWeightMap is looked at only inside this branch.
         if (owner.hasFrameWeights) {
            // Values and weights per frame
            if (!owner.createWeightMap) {
               // Weighted, no weight map, no normalization map: the grid row gets a single plane,
               // the combined value at index arrayIndex.
               if (!owner.createNormalizationMap) {
                  int arrayIndex = 0;
                  // c walks the chunk's local range while arrayIndex counts from zero, so grid
                  // slot arrayIndex always belongs to pixel rangeStart + arrayIndex.
                  for (int c = this.rangeStart; c < this.rangeEnd; c++) {
                     this.pixelIndex = this.indexOffset + c;
                     // Ends the chunk early once the offset position goes past pixelsPerFrame;
                     // slots after that point in this grid row are left as they were.
                     if (this.pixelIndex > IntegrationWorker2.pixelsPerFrame) {
                        break;
                     }
                     // Fills the chunk's scratch matrix with one row per frame, holding value at
                     // [0] and weight at [1], read from column c of every frame's image and weight
                     // arrays.
                     for (int f = 0; f < owner.frameCount; f++) {
                        owner.frameData[chunkIndex][f][0] = owner.imageData[f][c];
                        owner.frameData[chunkIndex][f][1] = owner.integratedWeights[f][c];
                     }
                     // Cancellation is polled before and after the heavy reject call and after
                     // each pixel, so cancel() takes effect within one pixel; the null result is
                     // never looked at because get() then throws CancellationException.
                     if (this.isCancelled()) {
                        return null;
                     }
                     // Converts the linear pixel position to image coordinates. Example:
                     // imageWidth 4000 and pixelIndex 8005 give column 5 and row 2.
                     this.column = this.pixelIndex % IntegrationWorker2.imageWidth;
                     this.row = this.pixelIndex / IntegrationWorker2.imageWidth;
                     // The previous result in channelData[chunkIndex] is passed back in, and the
                     // slot is then replaced by whatever reject returns, which may be null. The
                     // surviving samples, not the raw frameData, feed the combine step.
                     owner.channelData[chunkIndex] = OutlierRejection.reject(owner.inputName, owner.frameData[chunkIndex], owner.kappaLow, owner.kappaHigh, owner.analyseForLnc, owner.index, owner.computeStatistics, owner.frameScalesX[chunkIndex], owner.channelData[chunkIndex], owner.deltas[chunkIndex], this.band, this.column, this.row, (float) owner.integrationArea);
                     if (this.isCancelled()) {
                        return null;
                     }
                     // A null result from reject writes 0 as the pixel value. Otherwise the value
                     // comes from the combine function chosen by matching integrationMode against
                     // the first three entries of TalbeVik.integrationModes.
                     if (owner.channelData[chunkIndex] == null) {
                        owner.grid[chunkIndex][arrayIndex] = 0.0F;
                     } else if (owner.integrationMode.equals(TalbeVik.integrationModes[0])) {
                        owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.channelData[chunkIndex]);
                     } else if (owner.integrationMode.equals(TalbeVik.integrationModes[1])) {
                        owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.channelData[chunkIndex], false);
                     } else if (owner.integrationMode.equals(TalbeVik.integrationModes[2])) {
                        owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combineByThirdMode(owner.channelData[chunkIndex]);
                     }
                     // Advanced once per pixel whether or not reject returned null, so grid
                     // positions stay aligned with c.
                     arrayIndex++;
                     if (this.isCancelled()) {
                        return null;
                     }
                  }
                  // The returned reference is the shared grid row, so a later run that reuses this
                  // chunk slot overwrites what this run produced.
                  return owner.grid[chunkIndex];
               }
               {
                  // Normalization-map variant with weights: plane 0 holds the combined value and
                  // plane 1 the weighted deviation of the surviving samples about that value.
                  int arrayIndex = 0;
                  for (int c = this.rangeStart; c < this.rangeEnd; c++) {
                     this.pixelIndex = this.indexOffset + c;
                     if (this.pixelIndex > IntegrationWorker2.pixelsPerFrame) {
                        break;
                     }
                     for (int f = 0; f < owner.frameCount; f++) {
                        owner.frameData[chunkIndex][f][0] = owner.imageData[f][c];
                        owner.frameData[chunkIndex][f][1] = owner.integratedWeights[f][c];
                     }
                     if (this.isCancelled()) {
                        return null;
                     }
                     this.column = this.pixelIndex % IntegrationWorker2.imageWidth;
                     this.row = this.pixelIndex / IntegrationWorker2.imageWidth;
                     owner.channelData[chunkIndex] = OutlierRejection.reject(owner.inputName, owner.frameData[chunkIndex], owner.kappaLow, owner.kappaHigh, owner.analyseForLnc, owner.index, owner.computeStatistics, owner.frameScalesX[chunkIndex], owner.channelData[chunkIndex], owner.deltas[chunkIndex], this.band, this.column, this.row, (float) owner.integrationArea);
                     if (this.isCancelled()) {
                        return null;
                     }
                     if (owner.channelData[chunkIndex] == null) {
                        owner.grid[chunkIndex][arrayIndex] = 0.0F;
                        // Example: chunkSize 1000 and arrayIndex 5 put the second plane at 1005;
                        // both planes get 0 when reject returns null.
                        owner.grid[chunkIndex][this.chunkSize + arrayIndex] = 0.0F;
                     } else {
                        if (owner.integrationMode.equals(TalbeVik.integrationModes[0])) {
                           owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.channelData[chunkIndex]);
                        } else if (owner.integrationMode.equals(TalbeVik.integrationModes[1])) {
                           owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.channelData[chunkIndex], false);
                        } else if (owner.integrationMode.equals(TalbeVik.integrationModes[2])) {
                           owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combineByThirdMode(owner.channelData[chunkIndex]);
                        }
                        // Must run after the combine step, because it measures spread about the
                        // value just stored in plane 0.
                        owner.grid[chunkIndex][this.chunkSize + arrayIndex] = IntegrationWorker2.weightedStdDev(owner.channelData[chunkIndex], owner.grid[chunkIndex][arrayIndex]);
                     }
                     arrayIndex++;
                     if (this.isCancelled()) {
                        return null;
                     }
                  }
                  return owner.grid[chunkIndex];
               }
            }
            // Weight-map variant without normalization: plane 1 holds
            // FrameAreaCalculator.weightMapValue of the surviving samples instead of a deviation.
            if (!owner.createNormalizationMap) {
               int arrayIndex = 0;
               for (int c = this.rangeStart; c < this.rangeEnd; c++) {
                  this.pixelIndex = this.indexOffset + c;
                  if (this.pixelIndex > IntegrationWorker2.pixelsPerFrame) {
                     break;
                  }
                  for (int f = 0; f < owner.frameCount; f++) {
                     owner.frameData[chunkIndex][f][0] = owner.imageData[f][c];
                     owner.frameData[chunkIndex][f][1] = owner.integratedWeights[f][c];
                  }
                  if (this.isCancelled()) {
                     return null;
                  }
                  this.column = this.pixelIndex % IntegrationWorker2.imageWidth;
                  this.row = this.pixelIndex / IntegrationWorker2.imageWidth;
                  owner.channelData[chunkIndex] = OutlierRejection.reject(owner.inputName, owner.frameData[chunkIndex], owner.kappaLow, owner.kappaHigh, owner.analyseForLnc, owner.index, owner.computeStatistics, owner.frameScalesX[chunkIndex], owner.channelData[chunkIndex], owner.deltas[chunkIndex], this.band, this.column, this.row, (float) owner.integrationArea);
                  if (this.isCancelled()) {
                     return null;
                  }
                  if (owner.channelData[chunkIndex] == null) {
                     owner.grid[chunkIndex][arrayIndex] = 0.0F;
                     owner.grid[chunkIndex][this.chunkSize + arrayIndex] = 0.0F;
                  } else {
                     if (owner.integrationMode.equals(TalbeVik.integrationModes[0])) {
                        owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.channelData[chunkIndex]);
                     } else if (owner.integrationMode.equals(TalbeVik.integrationModes[1])) {
                        owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.channelData[chunkIndex], false);
                     } else if (owner.integrationMode.equals(TalbeVik.integrationModes[2])) {
                        owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combineByThirdMode(owner.channelData[chunkIndex]);
                     }
                     // Derived from the same rejected sample set as plane 0, so value and
                     // weight-map entries describe the same surviving frames.
                     owner.grid[chunkIndex][this.chunkSize + arrayIndex] = FrameAreaCalculator.weightMapValue(owner.channelData[chunkIndex]);
                  }
                  arrayIndex++;
                  if (this.isCancelled()) {
                     return null;
                  }
               }
               return owner.grid[chunkIndex];
            }
            {
               // Weight map plus normalization map: three planes per pixel, value, weight-map
               // value and weighted deviation, at offsets 0, chunkSize and 2 * chunkSize.
               int arrayIndex = 0;
               for (int c = this.rangeStart; c < this.rangeEnd; c++) {
                  this.pixelIndex = this.indexOffset + c;
                  if (this.pixelIndex > IntegrationWorker2.pixelsPerFrame) {
                     break;
                  }
                  for (int f = 0; f < owner.frameCount; f++) {
                     owner.frameData[chunkIndex][f][0] = owner.imageData[f][c];
                     owner.frameData[chunkIndex][f][1] = owner.integratedWeights[f][c];
                  }
                  if (this.isCancelled()) {
                     return null;
                  }
                  this.column = this.pixelIndex % IntegrationWorker2.imageWidth;
                  this.row = this.pixelIndex / IntegrationWorker2.imageWidth;
                  owner.channelData[chunkIndex] = OutlierRejection.reject(owner.inputName, owner.frameData[chunkIndex], owner.kappaLow, owner.kappaHigh, owner.analyseForLnc, owner.index, owner.computeStatistics, owner.frameScalesX[chunkIndex], owner.channelData[chunkIndex], owner.deltas[chunkIndex], this.band, this.column, this.row, (float) owner.integrationArea);
                  if (this.isCancelled()) {
                     return null;
                  }
                  if (owner.channelData[chunkIndex] == null) {
                     owner.grid[chunkIndex][arrayIndex] = 0.0F;
                     owner.grid[chunkIndex][this.chunkSize + arrayIndex] = 0.0F;
                     // A null rejection result zeroes all three planes, so no stale value from an
                     // earlier pixel is left behind.
                     owner.grid[chunkIndex][2 * this.chunkSize + arrayIndex] = 0.0F;
                  } else {
                     if (owner.integrationMode.equals(TalbeVik.integrationModes[0])) {
                        owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.channelData[chunkIndex]);
                     } else if (owner.integrationMode.equals(TalbeVik.integrationModes[1])) {
                        owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.channelData[chunkIndex], false);
                     } else if (owner.integrationMode.equals(TalbeVik.integrationModes[2])) {
                        owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combineByThirdMode(owner.channelData[chunkIndex]);
                     }
                     owner.grid[chunkIndex][this.chunkSize + arrayIndex] = FrameAreaCalculator.weightMapValue(owner.channelData[chunkIndex]);
                     // Uses the combined value from plane 0, so the order of these three
                     // assignments matters.
                     owner.grid[chunkIndex][2 * this.chunkSize + arrayIndex] = IntegrationWorker2.weightedStdDev(owner.channelData[chunkIndex], owner.grid[chunkIndex][arrayIndex]);
                  }
                  arrayIndex++;
                  if (this.isCancelled()) {
                     return null;
                  }
               }
               return owner.grid[chunkIndex];
            }
         }
         // Values only, no weights
         if (!owner.createNormalizationMap) {
            // Unweighted path: only frame values are gathered, into pixelSums[chunkIndex], and the
            // shorter reject overload is used, which takes no weights, band, coordinates or area.
            int arrayIndex = 0;
            for (int c = this.rangeStart; c < this.rangeEnd; c++) {
               this.pixelIndex = this.indexOffset + c;
               if (this.pixelIndex > IntegrationWorker2.pixelsPerFrame) {
                  break;
               }
               for (int f = 0; f < owner.frameCount; f++) {
                  // One sample per frame for local pixel c; pixelSums[chunkIndex] must have at
                  // least frameCount entries.
                  owner.pixelSums[chunkIndex][f] = owner.imageData[f][c];
               }
               if (this.isCancelled()) {
                  return null;
               }
               // The chunk's chromaV, chromaU and alphaPlane slots are passed to reject, and
               // chromaU is replaced by its result; as on the weighted paths, a null result stands
               // for a pixel with no usable samples.
               owner.chromaU[chunkIndex] = OutlierRejection.reject(owner.inputName, owner.pixelSums[chunkIndex], owner.kappaLow, owner.kappaHigh, owner.computeStatistics, owner.chromaV[chunkIndex], owner.chromaU[chunkIndex], owner.alphaPlane[chunkIndex]);
               if (this.isCancelled()) {
                  return null;
               }
               if (owner.chromaU[chunkIndex] == null) {
                  owner.grid[chunkIndex][arrayIndex] = 0.0F;
               } else if (owner.integrationMode.equals(TalbeVik.integrationModes[0])) {
                  owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.chromaU[chunkIndex]);
               } else if (owner.integrationMode.equals(TalbeVik.integrationModes[1])) {
                  owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.chromaU[chunkIndex], false);
               } else if (owner.integrationMode.equals(TalbeVik.integrationModes[2])) {
                  owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combineByThirdMode(owner.chromaU[chunkIndex]);
               }
               arrayIndex++;
               if (this.isCancelled()) {
                  return null;
               }
            }
            return owner.grid[chunkIndex];
         }
         {
            // Unweighted normalization-map variant: plane 1 holds the unweighted stdDev of the
            // surviving values about the combined value.
            int arrayIndex = 0;
            for (int c = this.rangeStart; c < this.rangeEnd; c++) {
               this.pixelIndex = this.indexOffset + c;
               if (this.pixelIndex > IntegrationWorker2.pixelsPerFrame) {
                  break;
               }
               for (int f = 0; f < owner.frameCount; f++) {
                  owner.pixelSums[chunkIndex][f] = owner.imageData[f][c];
               }
               if (this.isCancelled()) {
                  return null;
               }
               owner.chromaU[chunkIndex] = OutlierRejection.reject(owner.inputName, owner.pixelSums[chunkIndex], owner.kappaLow, owner.kappaHigh, owner.computeStatistics, owner.chromaV[chunkIndex], owner.chromaU[chunkIndex], owner.alphaPlane[chunkIndex]);
               if (this.isCancelled()) {
                  return null;
               }
               if (owner.chromaU[chunkIndex] == null) {
                  owner.grid[chunkIndex][arrayIndex] = 0.0F;
                  owner.grid[chunkIndex][this.chunkSize + arrayIndex] = 0.0F;
               } else {
                  if (owner.integrationMode.equals(TalbeVik.integrationModes[0])) {
                     owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.chromaU[chunkIndex]);
                  } else if (owner.integrationMode.equals(TalbeVik.integrationModes[1])) {
                     owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.chromaU[chunkIndex], false);
                  } else if (owner.integrationMode.equals(TalbeVik.integrationModes[2])) {
                     owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combineByThirdMode(owner.chromaU[chunkIndex]);
                  }
                  // Computed after plane 0 is set, since it takes that combined value as its
                  // centre.
                  owner.grid[chunkIndex][this.chunkSize + arrayIndex] = IntegrationWorker2.stdDev(owner.chromaU[chunkIndex], owner.grid[chunkIndex][arrayIndex]);
               }
               arrayIndex++;
               if (this.isCancelled()) {
                  return null;
               }
            }
            return owner.grid[chunkIndex];
         }
      }
      // The following variants also store the number of rejected frames per pixel
      if (owner.hasFrameWeights) {
         // Same branch structure as above, with a count plane always placed at offset chunkSize
         // and every later plane moved up by one chunkSize.
         if (!owner.createWeightMap) {
            if (!owner.createNormalizationMap) {
               // Weighted, with count, no maps: two planes, the combined value and the count.
               int arrayIndex = 0;
               for (int c = this.rangeStart; c < this.rangeEnd; c++) {
                  this.pixelIndex = this.indexOffset + c;
                  if (this.pixelIndex > IntegrationWorker2.pixelsPerFrame) {
                     break;
                  }
                  // Reset for each pixel; it counts frames whose value is exactly 0.0 and stays 0
                  // unless computeStatistics is set.
                  int rejectedCount = 0;
                  for (int f = 0; f < owner.frameCount; f++) {
                     owner.frameData[chunkIndex][f][0] = owner.imageData[f][c];
                     owner.frameData[chunkIndex][f][1] = owner.integratedWeights[f][c];
                     // The zero test runs on the freshly copied value in frameData[f][0], before
                     // reject sees the data.
                     if (owner.computeStatistics) {
                        if (owner.frameData[chunkIndex][f][0] == 0.0F) {
                           rejectedCount++;
                        }
                     }
                  }
                  if (this.isCancelled()) {
                     return null;
                  }
                  this.column = this.pixelIndex % IntegrationWorker2.imageWidth;
                  this.row = this.pixelIndex / IntegrationWorker2.imageWidth;
                  owner.channelData[chunkIndex] = OutlierRejection.reject(owner.inputName, owner.frameData[chunkIndex], owner.kappaLow, owner.kappaHigh, owner.analyseForLnc, owner.index, owner.computeStatistics, owner.frameScalesX[chunkIndex], owner.channelData[chunkIndex], owner.deltas[chunkIndex], this.band, this.column, this.row, (float) owner.integrationArea);
                  if (this.isCancelled()) {
                     return null;
                  }
                  if (owner.channelData[chunkIndex] == null) {
                     owner.grid[chunkIndex][arrayIndex] = 0.0F;
                     // With no surviving samples the count is all non-zero frames. Example: 40
                     // frames, 3 of them zero, gives 37.
                     owner.grid[chunkIndex][this.chunkSize + arrayIndex] = (short) (owner.frameData[chunkIndex].length - rejectedCount);
                  } else {
                     if (owner.integrationMode.equals(TalbeVik.integrationModes[0])) {
                        owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.channelData[chunkIndex]);
                     } else if (owner.integrationMode.equals(TalbeVik.integrationModes[1])) {
                        owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.channelData[chunkIndex], false);
                     } else if (owner.integrationMode.equals(TalbeVik.integrationModes[2])) {
                        owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combineByThirdMode(owner.channelData[chunkIndex]);
                     }
                     // Non-zero frames minus the samples reject kept. Example: 40 frames, 3 zero,
                     // 30 kept gives 7. The cast to short means results outside the short range
                     // wrap before being stored as a float.
                     owner.grid[chunkIndex][this.chunkSize + arrayIndex] = (short) (owner.frameData[chunkIndex].length - rejectedCount - owner.channelData[chunkIndex].length);
                  }
                  arrayIndex++;
                  if (this.isCancelled()) {
                     return null;
                  }
               }
               return owner.grid[chunkIndex];
            }
            {
               // Weighted, with count and normalization map: value, count and weighted deviation
               // at offsets 0, chunkSize and 2 * chunkSize.
               int arrayIndex = 0;
               for (int c = this.rangeStart; c < this.rangeEnd; c++) {
                  this.pixelIndex = this.indexOffset + c;
                  if (this.pixelIndex > IntegrationWorker2.pixelsPerFrame) {
                     break;
                  }
                  int rejectedCount = 0;
                  for (int f = 0; f < owner.frameCount; f++) {
                     owner.frameData[chunkIndex][f][0] = owner.imageData[f][c];
                     owner.frameData[chunkIndex][f][1] = owner.integratedWeights[f][c];
                     if (owner.computeStatistics) {
                        if (owner.frameData[chunkIndex][f][0] == 0.0F) {
                           rejectedCount++;
                        }
                     }
                  }
                  if (this.isCancelled()) {
                     return null;
                  }
                  this.column = this.pixelIndex % IntegrationWorker2.imageWidth;
                  this.row = this.pixelIndex / IntegrationWorker2.imageWidth;
                  owner.channelData[chunkIndex] = OutlierRejection.reject(owner.inputName, owner.frameData[chunkIndex], owner.kappaLow, owner.kappaHigh, owner.analyseForLnc, owner.index, owner.computeStatistics, owner.frameScalesX[chunkIndex], owner.channelData[chunkIndex], owner.deltas[chunkIndex], this.band, this.column, this.row, (float) owner.integrationArea);
                  if (this.isCancelled()) {
                     return null;
                  }
                  if (owner.channelData[chunkIndex] == null) {
                     owner.grid[chunkIndex][arrayIndex] = 0.0F;
                     // On a null result the count plane still gets the non-zero frame count while
                     // the value and deviation planes are zeroed.
                     owner.grid[chunkIndex][this.chunkSize + arrayIndex] = (short) (owner.frameData[chunkIndex].length - rejectedCount);
                     owner.grid[chunkIndex][2 * this.chunkSize + arrayIndex] = 0.0F;
                  } else {
                     if (owner.integrationMode.equals(TalbeVik.integrationModes[0])) {
                        owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.channelData[chunkIndex]);
                     } else if (owner.integrationMode.equals(TalbeVik.integrationModes[1])) {
                        owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.channelData[chunkIndex], false);
                     } else if (owner.integrationMode.equals(TalbeVik.integrationModes[2])) {
                        owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combineByThirdMode(owner.channelData[chunkIndex]);
                     }
                     owner.grid[chunkIndex][this.chunkSize + arrayIndex] = (short) (owner.frameData[chunkIndex].length - rejectedCount - owner.channelData[chunkIndex].length);
                     // The deviation plane moves to 2 * chunkSize in this section because the
                     // count takes plane 1.
                     owner.grid[chunkIndex][2 * this.chunkSize + arrayIndex] = IntegrationWorker2.weightedStdDev(owner.channelData[chunkIndex], owner.grid[chunkIndex][arrayIndex]);
                  }
                  arrayIndex++;
                  if (this.isCancelled()) {
                     return null;
                  }
               }
               return owner.grid[chunkIndex];
            }
         }
         // Weighted, with count and weight map: plane 2 holds the weight-map value in place of a
         // deviation.
         if (!owner.createNormalizationMap) {
            int arrayIndex = 0;
            for (int c = this.rangeStart; c < this.rangeEnd; c++) {
               this.pixelIndex = this.indexOffset + c;
               if (this.pixelIndex > IntegrationWorker2.pixelsPerFrame) {
                  break;
               }
               int rejectedCount = 0;
               for (int f = 0; f < owner.frameCount; f++) {
                  owner.frameData[chunkIndex][f][0] = owner.imageData[f][c];
                  owner.frameData[chunkIndex][f][1] = owner.integratedWeights[f][c];
                  if (owner.computeStatistics) {
                     if (owner.frameData[chunkIndex][f][0] == 0.0F) {
                        rejectedCount++;
                     }
                  }
               }
               if (this.isCancelled()) {
                  return null;
               }
               this.column = this.pixelIndex % IntegrationWorker2.imageWidth;
               this.row = this.pixelIndex / IntegrationWorker2.imageWidth;
               owner.channelData[chunkIndex] = OutlierRejection.reject(owner.inputName, owner.frameData[chunkIndex], owner.kappaLow, owner.kappaHigh, owner.analyseForLnc, owner.index, owner.computeStatistics, owner.frameScalesX[chunkIndex], owner.channelData[chunkIndex], owner.deltas[chunkIndex], this.band, this.column, this.row, (float) owner.integrationArea);
               if (this.isCancelled()) {
                  return null;
               }
               if (owner.channelData[chunkIndex] == null) {
                  owner.grid[chunkIndex][arrayIndex] = 0.0F;
                  owner.grid[chunkIndex][this.chunkSize + arrayIndex] = (short) (owner.frameData[chunkIndex].length - rejectedCount);
                  owner.grid[chunkIndex][2 * this.chunkSize + arrayIndex] = 0.0F;
               } else {
                  if (owner.integrationMode.equals(TalbeVik.integrationModes[0])) {
                     owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.channelData[chunkIndex]);
                  } else if (owner.integrationMode.equals(TalbeVik.integrationModes[1])) {
                     owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.channelData[chunkIndex], false);
                  } else if (owner.integrationMode.equals(TalbeVik.integrationModes[2])) {
                     owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combineByThirdMode(owner.channelData[chunkIndex]);
                  }
                  // The count is computed from frameData and channelData of this same pixel, so it
                  // must be written before the next reject call replaces channelData.
                  owner.grid[chunkIndex][this.chunkSize + arrayIndex] = (short) (owner.frameData[chunkIndex].length - rejectedCount - owner.channelData[chunkIndex].length);
                  owner.grid[chunkIndex][2 * this.chunkSize + arrayIndex] = FrameAreaCalculator.weightMapValue(owner.channelData[chunkIndex]);
               }
               arrayIndex++;
               if (this.isCancelled()) {
                  return null;
               }
            }
            return owner.grid[chunkIndex];
         }
         {
            // Largest layout: four planes per pixel, value, count, weight-map value and weighted
            // deviation, so grid[chunkIndex] must hold at least 4 * chunkSize floats.
            int arrayIndex = 0;
            for (int c = this.rangeStart; c < this.rangeEnd; c++) {
               this.pixelIndex = this.indexOffset + c;
               if (this.pixelIndex > IntegrationWorker2.pixelsPerFrame) {
                  break;
               }
               int rejectedCount = 0;
               for (int f = 0; f < owner.frameCount; f++) {
                  owner.frameData[chunkIndex][f][0] = owner.imageData[f][c];
                  owner.frameData[chunkIndex][f][1] = owner.integratedWeights[f][c];
                  if (owner.computeStatistics) {
                     if (owner.frameData[chunkIndex][f][0] == 0.0F) {
                        rejectedCount++;
                     }
                  }
               }
               if (this.isCancelled()) {
                  return null;
               }
               this.column = this.pixelIndex % IntegrationWorker2.imageWidth;
               this.row = this.pixelIndex / IntegrationWorker2.imageWidth;
               owner.channelData[chunkIndex] = OutlierRejection.reject(owner.inputName, owner.frameData[chunkIndex], owner.kappaLow, owner.kappaHigh, owner.analyseForLnc, owner.index, owner.computeStatistics, owner.frameScalesX[chunkIndex], owner.channelData[chunkIndex], owner.deltas[chunkIndex], this.band, this.column, this.row, (float) owner.integrationArea);
               if (this.isCancelled()) {
                  return null;
               }
               if (owner.channelData[chunkIndex] == null) {
                  owner.grid[chunkIndex][arrayIndex] = 0.0F;
                  owner.grid[chunkIndex][this.chunkSize + arrayIndex] = (short) (owner.frameData[chunkIndex].length - rejectedCount);
                  owner.grid[chunkIndex][2 * this.chunkSize + arrayIndex] = 0.0F;
                  // Every plane gets a defined value on a null result; only the count plane can be
                  // non-zero here.
                  owner.grid[chunkIndex][3 * this.chunkSize + arrayIndex] = 0.0F;
               } else {
                  if (owner.integrationMode.equals(TalbeVik.integrationModes[0])) {
                     owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.channelData[chunkIndex]);
                  } else if (owner.integrationMode.equals(TalbeVik.integrationModes[1])) {
                     owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.channelData[chunkIndex], false);
                  } else if (owner.integrationMode.equals(TalbeVik.integrationModes[2])) {
                     owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combineByThirdMode(owner.channelData[chunkIndex]);
                  }
                  owner.grid[chunkIndex][this.chunkSize + arrayIndex] = (short) (owner.frameData[chunkIndex].length - rejectedCount - owner.channelData[chunkIndex].length);
                  owner.grid[chunkIndex][2 * this.chunkSize + arrayIndex] = FrameAreaCalculator.weightMapValue(owner.channelData[chunkIndex]);
                  // Deviation about the value already in plane 0, computed last so the other three
                  // planes are written first.
                  owner.grid[chunkIndex][3 * this.chunkSize + arrayIndex] = IntegrationWorker2.weightedStdDev(owner.channelData[chunkIndex], owner.grid[chunkIndex][arrayIndex]);
               }
               arrayIndex++;
               if (this.isCancelled()) {
                  return null;
               }
            }
            return owner.grid[chunkIndex];
         }
      }
      // Unweighted with count: value and count, where the count compares pixelSums length,
      // zero-valued frames and the length of the rejection result.
      if (!owner.createNormalizationMap) {
         int arrayIndex = 0;
         for (int c = this.rangeStart; c < this.rangeEnd; c++) {
            this.pixelIndex = this.indexOffset + c;
            if (this.pixelIndex > IntegrationWorker2.pixelsPerFrame) {
               break;
            }
            // Counted while copying into pixelSums, so zeros are tallied from the raw frame values
            // before rejection.
            int rejectedCount = 0;
            for (int f = 0; f < owner.frameCount; f++) {
               owner.pixelSums[chunkIndex][f] = owner.imageData[f][c];
               if (owner.computeStatistics) {
                  if (owner.pixelSums[chunkIndex][f] == 0.0F) {
                     rejectedCount++;
                  }
               }
            }
            if (this.isCancelled()) {
               return null;
            }
            owner.chromaU[chunkIndex] = OutlierRejection.reject(owner.inputName, owner.pixelSums[chunkIndex], owner.kappaLow, owner.kappaHigh, owner.computeStatistics, owner.chromaV[chunkIndex], owner.chromaU[chunkIndex], owner.alphaPlane[chunkIndex]);
            if (this.isCancelled()) {
               return null;
            }
            if (owner.chromaU[chunkIndex] == null) {
               owner.grid[chunkIndex][arrayIndex] = 0.0F;
               // Uses pixelSums[chunkIndex].length rather than frameCount, so the count follows
               // the buffer's size if it is longer than frameCount.
               owner.grid[chunkIndex][this.chunkSize + arrayIndex] = (short) (owner.pixelSums[chunkIndex].length - rejectedCount);
            } else {
               if (owner.integrationMode.equals(TalbeVik.integrationModes[0])) {
                  owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.chromaU[chunkIndex]);
               } else if (owner.integrationMode.equals(TalbeVik.integrationModes[1])) {
                  owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.chromaU[chunkIndex], false);
               } else if (owner.integrationMode.equals(TalbeVik.integrationModes[2])) {
                  owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combineByThirdMode(owner.chromaU[chunkIndex]);
               }
               // Example: pixelSums of length 20, 2 zero frames and 15 values kept by reject store
               // 3.
               owner.grid[chunkIndex][this.chunkSize + arrayIndex] = (short) (owner.pixelSums[chunkIndex].length - rejectedCount - owner.chromaU[chunkIndex].length);
            }
            arrayIndex++;
            if (this.isCancelled()) {
               return null;
            }
         }
         return owner.grid[chunkIndex];
      }
      {
         // Unweighted with count and normalization map: value, count and unweighted stdDev at
         // offsets 0, chunkSize and 2 * chunkSize.
         int arrayIndex = 0;
         for (int c = this.rangeStart; c < this.rangeEnd; c++) {
            this.pixelIndex = this.indexOffset + c;
            if (this.pixelIndex > IntegrationWorker2.pixelsPerFrame) {
               break;
            }
            int rejectedCount = 0;
            for (int f = 0; f < owner.frameCount; f++) {
               owner.pixelSums[chunkIndex][f] = owner.imageData[f][c];
               if (owner.computeStatistics) {
                  if (owner.pixelSums[chunkIndex][f] == 0.0F) {
                     rejectedCount++;
                  }
               }
            }
            if (this.isCancelled()) {
               return null;
            }
            owner.chromaU[chunkIndex] = OutlierRejection.reject(owner.inputName, owner.pixelSums[chunkIndex], owner.kappaLow, owner.kappaHigh, owner.computeStatistics, owner.chromaV[chunkIndex], owner.chromaU[chunkIndex], owner.alphaPlane[chunkIndex]);
            if (this.isCancelled()) {
               return null;
            }
            if (owner.chromaU[chunkIndex] == null) {
               owner.grid[chunkIndex][arrayIndex] = 0.0F;
               owner.grid[chunkIndex][this.chunkSize + arrayIndex] = (short) (owner.pixelSums[chunkIndex].length - rejectedCount);
               owner.grid[chunkIndex][2 * this.chunkSize + arrayIndex] = 0.0F;
            } else {
               if (owner.integrationMode.equals(TalbeVik.integrationModes[0])) {
                  owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.chromaU[chunkIndex]);
               } else if (owner.integrationMode.equals(TalbeVik.integrationModes[1])) {
                  owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combine(owner.chromaU[chunkIndex], false);
               } else if (owner.integrationMode.equals(TalbeVik.integrationModes[2])) {
                  owner.grid[chunkIndex][arrayIndex] = FrameAreaCalculator.combineByThirdMode(owner.chromaU[chunkIndex]);
               }
               owner.grid[chunkIndex][this.chunkSize + arrayIndex] = (short) (owner.pixelSums[chunkIndex].length - rejectedCount - owner.chromaU[chunkIndex].length);
               // Same centring rule as the other deviation planes: spread of the kept values about
               // the combined value in plane 0.
               owner.grid[chunkIndex][2 * this.chunkSize + arrayIndex] = IntegrationWorker2.stdDev(owner.chromaU[chunkIndex], owner.grid[chunkIndex][arrayIndex]);
            }
            arrayIndex++;
            if (this.isCancelled()) {
               return null;
            }
         }
         return owner.grid[chunkIndex];
      }
   }
   
   /**
    * SwingWorker calls this on the event dispatch thread once doInBackground ends or the worker is
    * cancelled; it only reports abnormal endings and ignores the returned array.
    */
   @Override
   public void done() {
      try {
         // get() does not block here because the task has finished. It rethrows a background
         // failure as ExecutionException, or throws CancellationException if cancel() was called.
         this.get();
      } catch (InterruptedException e) {
         // Each outcome is written both to ConsoleWindow and through ConsoleLog's dispatch, with
         // the same text and the owner's log prefix.
         ConsoleWindow.writeLine(IntegrationWorker2.logPrefix + " Float Pixel Calculator: was interrupted");
         ConsoleLog.instance.dispatch("writeLineToConsoleString", 0, 0, IntegrationWorker2.logPrefix + " Float Pixel Calculator: was interrupted", null, 0, 0);
      } catch (ExecutionException e) {
         ConsoleWindow.writeLine(IntegrationWorker2.logPrefix + " Float Pixel Calculator: encountered an execution exeption");
         // Only the execution failure is also handed to ErrorReporter, with the exception and this
         // class name as its source.
         ErrorReporter.report(e, "FloatPixelCalculator");
         ConsoleLog.instance.dispatch("writeLineToConsoleString", 0, 0, IntegrationWorker2.logPrefix + " Float Pixel Calculator: encountered an execution exeption", null, 0, 0);
      } catch (CancellationException e) {
         // Reached when cancel() was called, including the case where computeValues returned null
         // after an isCancelled check.
         ConsoleWindow.writeLine(IntegrationWorker2.logPrefix + " Float Pixel Calculator: was cancelled");
         ConsoleLog.instance.dispatch("writeLineToConsoleString", 0, 0, IntegrationWorker2.logPrefix + " Float Pixel Calculator: was cancelled", null, 0, 0);
      }
   }
   
   /**
    * Runs on a SwingWorker background thread after execute(); the float[] from computeValues, or
    * null on cancellation, becomes the value returned by get().
    */
   @Override
   protected Object doInBackground() {
      return this.computeValues();
   }
}
