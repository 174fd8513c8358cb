package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.JTextArea;

/**
 * A class used to assign the pairs of stars will be used by the registration method
 *
 */
public class StarRegistration {

	/**
	 * Method used to assign the maximum number of samples to the star pairs that are valid for the registration process. 
	 *
	 * @param framePairs frame pairs ready for registration
	 * @return pair of stars with all samples for each star
	 */
	public static Object[][] assignSampleIndices(int[][]framePairs){
		// Each input row is {first star, second star, number of samples}. Each output row is
		// {Integer, Integer, int[] of sample indices}.
		Object[][] samplePairs; 	
		
		int validPairCount = 0;

		//check first if there are registered frames
		for (int i=0; i < framePairs.length; i++ ){				
			// Only rows with a positive count are valid. Rows with zero or negative counts never
			// reach the output.
			if ( framePairs[i][2] > 0 ) {				
				validPairCount++;
			}
		}// end for (int i=0; i < framePairs.length; i++ )

		// if all frame pairs are invalid, generate error message and stop
		if (validPairCount < 1 ){
			// No valid pair, including an empty input: the user sees a dialog and null is
			// returned, so callers must check for null.
			JTextArea messageArea = new JTextArea();
			messageArea.append(System.lineSeparator());
			messageArea.append( "APP couldn't register any frame..." + System.lineSeparator() + System.lineSeparator());
			messageArea.append( "Please adjust star analysis parameters" + System.lineSeparator());
			messageArea.append( "and/or registration settings" + System.lineSeparator()+ System.lineSeparator());
			ErrorDialog errorDialog = new ErrorDialog();
			errorDialog.showMessage(messageArea);
			errorDialog = null;
			messageArea = null;
			samplePairs = null;
			return samplePairs;
		}

		int[][] selectedPairs = framePairs;

		//create array for pair with the actual number of frames
		samplePairs = new Object[validPairCount][3]; // pair of frames valid for processing + array with samples for each pair of frames

		int z = 0;
		int maxSamples = 0;

		// Per-pair sample cap so the total stays near 10000. Example: 8 valid pairs give 10000 / 8
		// + 1 = 1251. From 40 pairs upward the cap is 251, the value 40 pairs would give.
		if (validPairCount > 40)	maxSamples = 251;
		else			maxSamples = 10000 / validPairCount + 1;

		// z advances only for pairs with a count > 0. Output rows are therefore packed in input
		// order with no null rows.
		for ( int g=0; g < selectedPairs.length; g++){
			//if frames pair can be registered, load them in array 
			if ( selectedPairs[g][2] > 0 ) {
				// fill the samples array with 0...number of samples - 1
				int[] samples;

				// if the number of samples does not exceed the limit
				if (selectedPairs[g][2] <= maxSamples){
					samplePairs[z][0] = selectedPairs[g][0];
					samplePairs[z][1] = selectedPairs[g][1];

					// Counts within the cap keep every index, in ascending order.
					samples = new int[ selectedPairs[g][2] ] ;

					for ( int u= 0; u < selectedPairs [g][2]; u++){
						samples[u] = u;
					}// end for ( int u= 0; u < selectedPairs [g][2]; u++){

					samplePairs[z][2] = samples;
					samples = null;
				} // end if 
				else{

					samplePairs[z][0] = selectedPairs[g][0];			
					samplePairs[z][1] = selectedPairs[g][1];

					// More samples than the cap: pick maxSamples distinct indices in random order.
					// Each drawn index is removed from sampleIndices, so it cannot be drawn again.
					// Because the count exceeds maxSamples, the list is never empty when nextInt
					// is called.
					samples = new int[ maxSamples ];
					ArrayList<Integer> sampleIndices = new ArrayList<Integer> ();
					for ( int u=0; u < selectedPairs[g][2]; u++ ){
						sampleIndices.add( u ) ;
					}// end for ( int u=0; u < selectedPairs[g][2]; u++ )

					// assign randomly
					for ( int u=0; u < maxSamples; u++ ){					

						boolean assigned = false;
						while ( !assigned ){							

							boolean duplicate  = false;

							int randomIndex = ThreadLocalRandom.current().nextInt( sampleIndices.size() );
							int sampleIndex = sampleIndices.get( randomIndex );

							// only the already assigned samples are checked
							for (int e = 0; e< u; e++){
								if ( samples[e] == sampleIndex ) duplicate = true;
								if ( duplicate ) break;
							}// end for (int e = 0; e< u; e++){

							if ( !duplicate ){
								samples[u] = sampleIndex ;
								assigned = true;
								sampleIndices.remove(randomIndex);
							}// end if ( !duplicate )

						}// end  while ( !assigned )

					}// end for ( int u=0; u < maxSamples; u++

					//load into the array of samples the numbers correspoding to the stars
					samplePairs[z][2] = samples;
					sampleIndices = null;
					samples = null;
				} // end else

				z++;
			}// end if ( selectedPairs[g][2] > 0 )
		} // end for ( int g=0; g < selectedPairs.length; g++)

		selectedPairs = null;

		return samplePairs;
	}// end assignSampleIndices	

	/**
	 * Method used to assign the maximum number of samples to the star pairs that are valid for the registration process (up to a limit). 
	 *
	 * @param framePairs frame pairs ready for registration
	 * @return pair of stars with all samples for each star
	 */
	public static Object[][] assignLimitedSampleIndices(int[][]framePairs){
		Object[][] samplePairs; 	
		
		int validPairCount = 0;

		//check first if there are registered frames
		for (int i=0; i < framePairs.length; i++ ){				
			if ( framePairs[i][2] > 0 ) {				
				validPairCount++;
			}
		}// end for (int i=0; i < framePairs.length; i++ )
		

		// if all frame pairs are invalid, generate error message and stop
		if (validPairCount < 1 ){
			JTextArea messageArea = new JTextArea();
			messageArea.append(System.lineSeparator());
			messageArea.append( "APP couldn't register any frame..." + System.lineSeparator() + System.lineSeparator());
			messageArea.append( "Please adjust star analysis parameters" + System.lineSeparator());
			messageArea.append( "and/or registration settings" + System.lineSeparator()+ System.lineSeparator());
			ErrorDialog errorDialog = new ErrorDialog();
			errorDialog.showMessage(messageArea);
			errorDialog = null;
			messageArea = null;
			samplePairs = null;
			return samplePairs;
		}
		
		int[][] selectedPairs;				
		
		// With more than 40 valid pairs, 40 are chosen at random. Otherwise every input row goes
		// on to sample assignment.
		if (validPairCount > 40){
					
			ArrayList<Integer> starIndices = new ArrayList<Integer>(); //list that contains star indexes
			
			// check if the number of stars is at least 40
			for ( int y=0; y < framePairs.length; y++ ){			
				int firstStar = framePairs[y][0];
				int secondStar = framePairs[y][1];			
				boolean firstFound	= false;
				boolean secondFound	= false;
						
				// check if frame pair contains an existing star index
				for ( int t=0; t < starIndices.size(); t++ ) {						
					if ( firstStar == starIndices.get(t) ) 	firstFound = true;
					if ( secondStar == starIndices.get(t) )  	secondFound = true;
			        if ((firstFound & secondFound))   break; // break if both star indexes are in the arraylist 
			    }// end for ( int t=0; t < starIndices.size(); t++ ) 								
																
				// if is a new reference star save the star index in the list
			    if  	 (!firstFound )   starIndices.add( firstStar ); 
				if       (!secondFound )   starIndices.add( secondStar );
			}// end for ( int y=0; y < framePairs.length; y++ )
			
			// set the number of stars/pairs to process
			int pairLimit = 40;
			
			//create array for pair with the actual number of frames
			validPairCount = pairLimit;
			selectedPairs = new int[validPairCount][3]; // pair of frames valid for processing + array with samples for each pair of frames
			
			//assign randomly the star/pairs that will be processed
			ArrayList<int[]> remainingPairs = new ArrayList<int[]> (); // make a copy of the initial list of frame pairs
			// The list holds the caller's own row arrays, so selectedPairs shares rows with
			// framePairs. Removing from the list leaves framePairs untouched.
			for (int i=0; i < framePairs.length; i++ ){
				remainingPairs.add( framePairs[i] ) ; 		
			}// end for (int i=0; i < framePairs.length; i++
					
			// assign to selectedPairs array frame pairs						
				 for ( int g=0; g < selectedPairs.length; g++){
					 boolean assigned = false;
					 // Terminates because more than 40 rows have a positive count. Zero-count rows
					 // stay in the list and are simply drawn again.
					 while ( !assigned) {
						 int randomIndex = ThreadLocalRandom.current().nextInt( remainingPairs.size() );						
						 int[] pair = remainingPairs.get( randomIndex );
						 if ( pair[2] > 0 ){
							 selectedPairs[g] = pair;
							 assigned = true;
							 pair = null;
							 remainingPairs.remove(randomIndex);
						 }// end if ( pair[2] > 0 ) 							 
					 }// end while ( !assigned) 									 
				 }// end for ( int g=0; g < selectedPairs.length; g++)
				 		
			remainingPairs = null;
			
		}// end if (validPairCount > 40)		
		else 	selectedPairs = framePairs;			
	
		//create array for pair with the actual number of frames
		samplePairs = new Object[validPairCount][3]; // pair of frames valid for processing + array with samples for each pair of frames
		
		int z = 0;
		int maxSamples = 0;

        // After limiting, validPairCount is at most 40, so the cap is at least 10000 / 40 + 1 =
        // 251. Example: 10 pairs give 1001.
        maxSamples = 10000 / validPairCount + 1;

		for ( int g=0; g < selectedPairs.length; g++){
			//if frames pair can be registered, load them in array 
			if ( selectedPairs[g][2] > 0 ) {				
								
				// fill the samples array with 0...number of samples - 1
				int[] samples; 			
				
				// if the number of samples does not exceed the limit
				if (selectedPairs[g][2] <= maxSamples){					
					samplePairs[z][0] = selectedPairs[g][0];
					samplePairs[z][1] = selectedPairs[g][1];
					
					samples = new int[ selectedPairs[g][2] ] ;
					
					for ( int u= 0; u < selectedPairs [g][2]; u++){
						samples[u] = u;
					}// end for ( int u= 0; u < selectedPairs [g][2]; u++){
															
					samplePairs[z][2] = samples; 
					samples = null;
				} // end if 
				else{		
					
					samplePairs[z][0] = selectedPairs[g][0];			
					samplePairs[z][1] = selectedPairs[g][1];
					
					samples = new int[ maxSamples ];
					ArrayList<Integer> sampleIndices = new ArrayList<Integer> (); 				
					for ( int u=0; u < selectedPairs[g][2]; u++ ){
						sampleIndices.add( u ) ;
					}// end for ( int u=0; u < selectedPairs[g][2]; u++ )
					
					// assign randomly
					for ( int u=0; u < maxSamples; u++ ){
					
						boolean assigned = false;										
						while ( !assigned ){
							
							boolean duplicate  = false;					
														
							int randomIndex = ThreadLocalRandom.current().nextInt( sampleIndices.size() );						
							int sampleIndex = sampleIndices.get( randomIndex );
							
							// only the already assigned samples are checked
							for (int e = 0; e< u; e++){
								if ( samples[e] == sampleIndex ) duplicate = true;														
								if ( duplicate ) break;
							}// end for (int e = 0; e< u; e++){
							
							if ( !duplicate ){							
								samples[u] = sampleIndex ;
								assigned = true;
								sampleIndices.remove(randomIndex);
							}// end if ( !duplicate )						
							
						}// end  while ( !assigned )
						
					}// end for ( int u=0; u < maxSamples; u++
						
					//load into the array of samples the numbers correspoding to the stars
					samplePairs[z][2] = samples;					
					sampleIndices = null;
					samples = null;
				} // end else

				z++;
			}// end if ( selectedPairs[g][2] > 0 )
		} // end for ( int g=0; g < selectedPairs.length; g++)
		
		selectedPairs = null;
		
		return samplePairs;
	}// end assignLimitedSampleIndices
	
	/**
	 * Method used to select the frame pairs to be processed by ISDT/Refinement/Measurement scripts. 
	 *
	 * @param framePairs frame pairs ready for registration
	 * @param pairsPerStar number of pairs per star we want to process
	 * @return pair of stars that will be used for processing
	 */
	public static Object[][] selectFramePairs ( int[][]framePairs, int pairsPerStar ){
		
		Object[][] samplePairs; 			
		
		int validPairCount = 0;	
		
		//check first if there are registered frames
		for (int i=0; i < framePairs.length; i++ ){				
			if ( framePairs[i][2] > 0 ) {				
				validPairCount++;
			}
		}// end for (int i=0; i < framePairs.length; i++ )			

		// if all frame pairs are invalid, generate error message and stop
		if (validPairCount < 1 ){
			JTextArea messageArea = new JTextArea();
			messageArea.append(System.lineSeparator());
			messageArea.append( "APP couldn't register any frame..." + System.lineSeparator() + System.lineSeparator());
			messageArea.append( "Please adjust star analysis parameters" + System.lineSeparator());
			messageArea.append( "and/or registration settings" + System.lineSeparator()+ System.lineSeparator());
			ErrorDialog errorDialog = new ErrorDialog();
			errorDialog.showMessage(messageArea);
			errorDialog = null;
			messageArea = null;
			samplePairs = null;
			return samplePairs;
		}
								
		// Unique star indices in order of first appearance. Their order decides which star picks
		// its pairs first.
		ArrayList<Integer> starIndices = new ArrayList<Integer>(); //list that contains star indexes 
			// collect the unique star indexes
			for ( int y=0; y < framePairs.length; y++ ){			
				int firstStar = framePairs[y][0];
				int secondStar = framePairs[y][1];			
				boolean firstFound	= false;
				boolean secondFound	= false;
								
				// check if frame pair contains an existing star index
				for ( int t=0; t < starIndices.size(); t++ ) {						
					if ( firstStar == starIndices.get(t) ) 	firstFound = true;
					if ( secondStar == starIndices.get(t) )  	secondFound = true;
			        if ((firstFound & secondFound))   break; // break if both star indexes are in the arraylist 
			    }// end for ( int t=0; t < starIndices.size(); t++ ) 								
																
				// if is a new reference star save the star index in the list
			    if  	 (!firstFound )   starIndices.add( firstStar ); 
				if       (!secondFound )   starIndices.add( secondStar );
			}// end for ( int y=0; y < framePairs.length; y++ )
		
		// number of unique stars and number of pairs to select per star
		int starCount = starIndices.size();
		// pairsPerStar must be at least 1. With no pairs selected, the division by
		// samplePairs.length below throws ArithmeticException.
		int pairLimit = pairsPerStar;
			
		ArrayList<int[]> remainingPairs = new ArrayList<int[]> (); // make a copy of the frame pair list
		for (int i=0; i < framePairs.length; i++ ){
			remainingPairs.add( framePairs[i] ) ; 		
		}// end for (int i=0; i < framePairs.length; i++ )
		
		ArrayList<int[]> pairs = new ArrayList<int[]> ();
		
		// for each star assign registered pairs to work with
		for ( int starPos=0; starPos < starIndices.size(); starPos++ ){			
			ArrayList<int[]> starPairs = new ArrayList<int[]> (); //list to receive frame pairs containing a certain star
			int starIndex = starIndices.get( starPos ); // star index to use
			
			//copy to a temp arraylist the frame pairs that use the star index			
			for (int x=0; x < remainingPairs.size(); x++){
				// A pair qualifies for every star it contains, but the check against pairs below
				// keeps it from being selected twice. Duplicates here match on the ordered (first,
				// second) indices, so (a,b) and (b,a) both stay.
				int[] candidate = (int[]) remainingPairs.get( x );				
				boolean valid = false;
				
				// if the frame pair contains the star
				if ( ( candidate[0] == starIndex ) | ( candidate[1] == starIndex )   ) {
					
					valid = false;
				
					//allow processing if pair has been registered
					if ( candidate[2] > 0 ) valid = true;										
						
					//check for duplicates
					if ( valid ){
						for (int t=0; t < starPairs.size(); t++ ){
							int[] existing = (int[]) starPairs.get(t);
							if ( existing[0] == candidate[0] ){
								if ( existing[1] == candidate[1] ) valid = false;
								if ( !valid ) break;
							}//end if ( existing[0] == candidate[0] ){
						}// end for (int t=0; t < starPairs.size(); t++ )
					}// end if ( valid )
					
					if ( valid ) starPairs.add( candidate ) ;
					
				}// end if candidate ...
			}// end for (int x=0; x < remainingPairs.size(); x++)
							
			// assign randomly the frame pairs to the final list
			for ( int e=0; e < pairLimit; e++ ){
				
				 // Draws without replacement: every drawn pair is removed from starPairs. A pair
				 // already taken for an earlier star is dropped and e is decremented, so the quota
				 // counts only new pairs. When starPairs runs out the remaining iterations do
				 // nothing. Example: with pairsPerStar 3 and only 2 unused pairs for a star, that
				 // star adds 2.
				 if (  starPairs.size() > 0 ){
					 int randomIndex = ThreadLocalRandom.current().nextInt( starPairs.size() );						
					 int[] pair = (int[]) starPairs.get(randomIndex);
					 
					 boolean duplicate = false;
					 // check for duplicate and assign new pair if true
					 for (int x=0; x < pairs.size(); x++ ){
						 int[] existing = (int[]) pairs.get(x);
						 if ( existing[0] == pair[0] && existing[1]  == pair[1] ) {
							 duplicate = true;
							 existing = null;
							 break;
						 }// end if ( existing[0] == pair[0] && existing[1] == pair[1] )
						 existing = null;
					 }// end for (int x=0; x < pairs.size(); x++ )
										
					 // if not, then assign. If duplicate then revisit
					 if ( !duplicate ){
						 pairs.add( pair );
					 }else 						 
						 e--;
					 pair = null;
					 starPairs.remove( randomIndex );
				 }				 
			}// end for ( int e=0; e < pairLimit, e++ ){
			
		starPairs = null;
		}// end for ( int starPos=0; starPos < starIndices.size(); starPos++ )

		remainingPairs = null;
		framePairs = null;
				
		// convert arraylist into array
		int[][] selectedPairs = new int[ pairs.size() ][3];
		
		// Rows are copied into new arrays, so the result does not share rows with the caller's
		// input.
		for (int i = 0; i< selectedPairs.length; i++){
			int[] pair = (int[]) pairs.get(i);
			selectedPairs[i][0] = pair[0];
			selectedPairs[i][1] = pair[1];
			selectedPairs[i][2] = pair[2];
			pair = null;
		}// end for (int i = 0; i< selectedPairs.length; i++)
		
		pairs = null;
		
		// create the object array with samples assigned
		// ************************************************************************************
		int z = 0;
		int maxSamples = 0;
		// Total sample budget is 8 per pair plus 8 per star, but never below 20000. Example: 100
		// pairs and 50 stars give 1200, so the budget becomes 20000.
		maxSamples = ( ( selectedPairs.length * 8 + starCount * 8 ) < 20000 )? 20000 : ( selectedPairs.length * 8 + starCount * 8 );
		
		//create array for pair with the actual number of frames
		samplePairs = new Object[ selectedPairs.length ][3]; // pair of frames valid for processing + array with samples for each pair of frames
		// Budget split evenly over the selected pairs. Example: 20000 / 100 + 1 = 201 samples per
		// pair at most.
		maxSamples = maxSamples / samplePairs.length + 1;
		
		// Every selected row already has a count > 0, so z always equals g here.
		for ( int g=0; g < selectedPairs.length; g++){
			//if frames pair can be registered, load them in array 
			if ( selectedPairs[g][2] > 0 ) {				
								
				// fill the samples array with 0...number of samples - 1
				int[] samples; 			
				
				// if the number of samples does not exceed the limit
				if (selectedPairs[g][2] <= maxSamples){					
					samplePairs[z][0] = selectedPairs[g][0];
					samplePairs[z][1] = selectedPairs[g][1];
					
					samples = new int[ selectedPairs[g][2] ] ;
					
					for ( int u= 0; u < selectedPairs [g][2]; u++){
						samples[u] = u;
					}// end for ( int u= 0; u < selectedPairs [g][2]; u++){
															
					samplePairs[z][2] = samples; 
					samples = null;
				} // end if 
				else{		
																			
					samplePairs[z][0] = selectedPairs[g][0];			
					samplePairs[z][1] = selectedPairs[g][1];
					
					samples = new int[ maxSamples ];
					ArrayList<Integer> sampleIndices = new ArrayList<Integer> (); 				
					for ( int u=0; u < selectedPairs[g][2]; u++ ){
						sampleIndices.add( u ) ;
					}// end for ( int u=0; u < selectedPairs[g][2]; u++ )
					
					// assign randomly
					for ( int u=0; u < maxSamples; u++ ){
					
						boolean assigned = false;										
						while ( !assigned ){
							
							boolean duplicate  = false;					
														
							int randomIndex = ThreadLocalRandom.current().nextInt( sampleIndices.size() );						
							int sampleIndex = sampleIndices.get( randomIndex );
							
							// only the already assigned samples are checked
							for (int e = 0; e< u; e++){
								if ( samples[e] == sampleIndex ) duplicate = true;														
								if ( duplicate ) break;
							}// end for (int e = 0; e< u; e++){
							
							if ( !duplicate ){							
								samples[u] = sampleIndex ;
								assigned = true;
								sampleIndices.remove(randomIndex);
							}// end if ( !duplicate )						
							
						}// end  while ( !assigned )
						
					}// end for ( int u=0; u < maxSamples; u++
						
					//load into the array of samples the numbers correspoding to the stars
					samplePairs[z][2] = samples; 
					samples = null;
					sampleIndices = null;
				} // end else

				z++;
			}// end if ( selectedPairs[g][2] > 0 )
		} // end for ( int g=0; g < selectedPairs.length; g++)
		
		starIndices = null;
		selectedPairs = null;
		
		return samplePairs;
	}// end selectFramePairs
	
	/**
	 * Method remaps the star indexes, so they are numbered 1 - xx in order of appearance (without gaps).
	 *
	 * @param samplePairs star pairs whose indexes are remapped
	 * @param referenceIndex reference or ISDT/Refinement/Measurement index
	 * @return remapped indexes, number of stars, highest original index and new position of the reference star
	 */
	public static Object[] remapStarIndices( Object[][] samplePairs, int referenceIndex){
		
		// arraylist with the first number (0) being the original index and second number the new index
		ArrayList<int[]> indexMap = new ArrayList<int[]>();
		// New indices are handed out from 1 in order of first appearance, first star of a pair
		// before the second.
		int nextIndex = 1;
		int maxIndex  = -1;
		
		// fill arrayList
		for ( int g=0; g < samplePairs.length; g++ ) {
			// Casting unboxes the Integer stored by the sample assignment methods, so both columns
			// must hold Integer values.
			int firstStar = (int) samplePairs[g][0];
			int secondStar = (int) samplePairs[g][1];
			
			boolean firstFound  = false;
			boolean secondFound = false;
			
			for ( int e=0; e < indexMap.size(); e++ ){
				
				int[] entry = (int[]) indexMap.get(e);
				
				if ( firstStar == entry[0] )	firstFound = true;
				if ( secondStar == entry[0] )	secondFound = true;
				
				if ( firstFound & secondFound ) break;
			}// end for ( int e=0; e < indexMap.size(); e++ )
			
			
			if ( !firstFound ) {				
				int[] entry = new int[2];
				entry[0] = firstStar;
				entry[1] = nextIndex;
				nextIndex++;
				maxIndex = ( firstStar > maxIndex )? firstStar : maxIndex;
				indexMap.add( entry );
				entry = null;
			} // end if ( !firstFound )
			
			if ( !secondFound ){
				int[] entry = new int[2];
				entry[0] = secondStar;
				entry[1] = nextIndex;
				nextIndex++;
				maxIndex = ( secondStar > maxIndex )? secondStar : maxIndex;
				indexMap.add( entry );
				entry = null;
			}// end if ( !secondFound )
			
			
		}// end for ( int g=0; g < samplePairs.length; g++ ) 
		
		int starCount = indexMap.size();
		
		
		int[] remapped;		
		// Indexed directly by original star index, so star indices must be non-negative. Memory
		// grows with the highest index, not with the number of stars.
		remapped = new int[ maxIndex+1 ];
				
		// fill indexes with new ones
		for ( int r=0; r < indexMap.size(); r++ ){
			int[] entry = (int[]) indexMap.get(r);
			remapped[ entry[0] ] = entry[1] ;						
			entry = null;
		}// end for ( int r=0; r < indexMap.size(); r++ )
		
		indexMap = null;
				
		// count the original indexes that have no star assigned
		int missingCount = 0;
		// Slots still holding 0 are original indices with no star, because new indices start at 1.
		for ( int l=0; l < remapped.length; l++ ){
			if ( remapped[l] - 1 < 0 ) 	missingCount++;				
		}// end for ( int l=0; l < remapped.length, l++ ){
		
		// swap the new index of the reference star with the highest new index
		for ( int d=0; d < remapped.length; d++ ){			
			// Give the reference star the highest new index by swapping with whichever star holds
			// it. The highest new index equals remapped.length - missingCount, which is starCount.
			// Example: pairs (5,2),(2,9) with reference 5 first map 5->1, 2->2, 9->3. The swap
			// gives 5->3 and 9->1, so referencePosition is 2.
			if ( d == referenceIndex ){
			
				int swapValue = remapped[referenceIndex];
				for ( int b= 0; b < remapped.length; b++ ){
				 	if ( remapped[b] == remapped.length - missingCount  ){
				 		remapped[referenceIndex] = remapped.length - missingCount ;
				 		remapped[b] = swapValue;
				 		b = remapped.length;
				 	}		
				}// end for ( int b= 0; b < remapped.length; b++ )												
			}// if ( d == referenceIndex )
		}// end for ( int d=0; d < remapped.length; d++ )
				
		// Zero-based position of the reference star. referenceIndex must lie within 0..maxIndex or
		// this throws. An empty samplePairs gives a zero-length array, so this line always throws
		// in that case.
		int referencePosition 	= remapped[referenceIndex] - 1;
		
		Object[] result = new Object[ 4 ];
		result[0] = remapped;
		result[1] = starCount;
		result[2] = maxIndex;
		result[3] = referencePosition;
		
		return result;
		
	} // end remapStarIndices
	
	/**
	 * Builds the projection matrix and its inverse for the selected registration model.
	 * 
	 * @return projection matrix (0) and inverted projection matrix (1)
	 */
	public static double[][][] buildProjectionMatrices(){
		
		double[][][] projMatrix; 
		// Both entries start as the same defaultMatrix array. They are returned unchanged when
		// there are no analysis results, no reference frame, or a model other than the first two.
		projMatrix = new double[2][3][3];
		projMatrix[0] = TalbeVik.defaultMatrix;
		projMatrix[1] = TalbeVik.defaultMatrix;
		
		String method 	= (String) TalbeVik.projectionMethodBox.getItemAt( TalbeVik.projectionMethodBox.getSelectedIndex() );
		String model	= (String) TalbeVik.registrationModelBox.getItemAt( TalbeVik.registrationModelBox.getSelectedIndex() );
		
		// reference image
		// if the first frame marked as reference is found, break and leave the loop
		
		int referenceIndex = Integer.MAX_VALUE;
		// The first measured, validly analysed frame whose name column contains " REF" wins.
		// Setting idx to the table length ends the loop.
		boolean found = false;
		int  	candidate;
				
		if ( ExecutorHub.details != null ){
					
				// if first is found, break and leave the loop
				for (int idx = 0; idx < ExecutorHub.frameTable.length; idx++ ){
					
					// consider only the files that have been measured
					if ( (boolean) ExecutorHub.starData[idx][6] ){						
						
						// if the analysis result is valid
						if ( (boolean) ExecutorHub.details[idx][0][4]){
							// image is a reference
							if ( ((String) ExecutorHub.frameTable[idx][10]).contains( " REF" )   ){
							
								candidate 	= idx;									
								found 	= true;										
								idx	= ExecutorHub.frameTable.length;   // get out from loop
								referenceIndex	= candidate;
								ConsoleWindow.writeLine("PROJECTION: reference frame found: " + ((File) ExecutorHub.frameTable[candidate][2]).getName() );
							}// end if ( contains REF )		
						}//  end if						
					} // end if
				} // end for 
		}// end if ( ExecutorHub.details != null )
		
		// if no reference image has been found that means that we have to get the measured image with the highest SNR and that is valid
		if ( ExecutorHub.details != null && !found ){
				// Fallback reference: the enabled, measured, validly analysed frame in the
				// selected channel with the highest SNR. The comparison is strict and starts at 0,
				// so SNR must exceed 0 and the first of equal values wins.
				candidate = -1;
				double bestSnr = 0d;
				
				for ( int idx = 0; idx < ExecutorHub.frameTable.length; idx++ ){
					// the image must contain the selected channel and is enabled and has been measured
					if ( ((String)  ExecutorHub.frameTable[idx][1]).contains( TalbeVik.selectedChannels[0] )){
						if ( (boolean) ExecutorHub.frameTable[idx][0] ){
							if ( (boolean) ExecutorHub.starData[idx][6] ){
								// the analysis result must be valid
								if ( (boolean) ExecutorHub.details[idx][0][4] ) {
									if ( ExecutorHub.analysis != null ) {										
										// SNR comes from the quality data when present, otherwise
										// from slot 12 of the analysis result.
										double snr = (double) ((Object[]) ((Object[][]) ExecutorHub.analysis[1])[idx][0])[0];
										if (snr > bestSnr){
											bestSnr = snr;
											candidate = idx;
										}// end if (snr > bestSnr)
									}// end if ( ExecutorHub.analysis != null )
									else{
										// otherwise use the value stored with the analysis results
										double snr = (double) ExecutorHub.details[idx][0][12];
										if  (snr > bestSnr){
											bestSnr = snr;
											candidate = idx;
										}// end if
									}// end else
								} //end if
							} // end if measureTable[idx][6]	
						}//  end if ( (boolean) ExecutorHub.frameTable[idx][0]																		
					}// end if ( ((String)  ExecutorHub.frameTable[idx][1]).contains( TalbeVik.selectedChannels[0])){
				}// end for ( int idx = 0; idx < ExecutorHub.frameTable.length; idx++ ){
				
				// if -1 is still the value that means the reference image can't be found
				if ( candidate == -1 ){
					// No frame qualified, so the default matrices are returned without building a
					// projection.
					ConsoleWindow.writeLine("PROJECTION: WARNING !!! Can't find reference frame... ");
					return projMatrix;
				} else{
											
					referenceIndex = candidate;					
				}
		}//end if ( ExecutorHub.details != null && !found )
		
		
		if ( ExecutorHub.details !=  null ){
			
			int frameWidth   = 0;
			int frameHeight  = 0;
			
			// Slots 1 and 2 of the reference frame's info hold its width and height in pixels.
			Object[] referenceInfo 	= (Object[]) ExecutorHub.details[referenceIndex][0][8];
			frameWidth	= (int) referenceInfo[1];
			frameHeight	= (int) referenceInfo[2];
			
			double angle = ( ExecutorHub.rotationAngle == 0)?  0 : ExecutorHub.rotationAngle;
						
			double horizontal = ( ExecutorHub.horizontalShift == 0)? 0 : ExecutorHub.horizontalShift;
			double beta = ( ExecutorHub.verticalShift == 0)?  0 : ExecutorHub.verticalShift;
							
			// Degrees to radians. The rotation angle is negated so the logged angle reads as
			// clockwise. Example: 90 degrees gives -PI/2.
			double alfa = -angle / 180d * Math.PI;
			double alfa2 = horizontal / 180d * Math.PI;
			double alfa3 = beta / 180d * Math.PI;
								
			// based on the gui input create the projection matrix	
			if (  model.equals ( TalbeVik.registrationModels[0]  ) ){
				
				// build transformation matrix 
				double[][] hann1, mov, hann2, inverse;
				
				//moves the image in such a way that the rotation center of the image does coincide with the origin
				hann1 = new double[3][3];
				// Shifts the frame centre to the origin. Example: a 4000 x 3000 frame shifts by
				// (-2000, -1500). hann2 shifts it back.
				hann1[0][0] = 1d;
				hann1[0][1] = 0;
				hann1[0][2] = -frameWidth * 0.5;
				hann1[1][0] = 0;
				hann1[1][1] = 1d;
				hann1[1][2] = -frameHeight * 0.5;
				hann1[2][0] = 0;
				hann1[2][1] = 0;
				hann1[2][2] = 1d;
				
				//moves the image back by translating it by the vector
				hann2 = new double[3][3];
				hann2[0][0] = 1d;
				hann2[0][1] = 0;
				hann2[0][2] =  frameWidth * 0.5;
				hann2[1][0] = 0;
				hann2[1][1] = 1d;
				hann2[1][2] =  frameHeight * 0.5;
				hann2[2][0] = 0;
				hann2[2][1] = 0;
				hann2[2][2] = 1d;
				
				//create rotation matrix
				mov = new double[3][3];
				// 2D rotation by alfa in homogeneous form. Row 2 columns 0 and 1 stay at their
				// default 0.
				mov[0][0] = Math.cos( alfa );
				mov[0][1] = Math.sin(  alfa);
				mov[0][2] = 0;
				mov[1][0] = -mov[0][1];
				mov[1][1] = mov[0][0];
				mov[1][2] = 0;
				mov[2][2] = 1d;
											
				
				// Multiplication order matters: the transform is hann2 * mov * hann1, so the
				// rotation happens about the frame centre rather than the corner.
				double rotated[][] = DoubleArrays.multiply( mov, hann1, null, false, false, false );
				
				double transform[][] = DoubleArrays.multiply( hann2, rotated, null, false, false, false );
				
				rotated = null;
				hann1 = null;
				hann2 = null;
				mov = null;
				
				// inverted
				inverse  = DoubleArrays.invert( 	transform	);
			
				projMatrix[0] = transform;
				projMatrix[1] = inverse;
				transform = null;
				inverse = null;
				
								
				ConsoleLog.lastMessage = "PROJECTION: regstration model : " + model + System.lineSeparator() + 
						"PROJECTION: method : " + method + System.lineSeparator() + 
						"PROJECTION: reference frame width : " + frameWidth + System.lineSeparator() +
						"PROJECTION: reference frame height: " + frameHeight + System.lineSeparator() +
						"PROJECTION: rotating projection with angle : " + TalbeVik.angleFormat.format( angle ) + " degrees clockwise" ;
										
				ConsoleWindow.writeLine( ConsoleLog.lastMessage );		
				
			} else if (  model.equals ( TalbeVik.registrationModels[1] ) ){
							
				// Slot 12 of the reference info is pixels per degree. Example: a 4000 pixel wide
				// frame at 1000 pixels per degree spans 4 degrees.
				double pixelsPerDegree = (double) referenceInfo[12];
				
				double[][] tc;
				// Vertical shift becomes the X rotation, horizontal shift the Y rotation and the
				// frame rotation the Z rotation.
				double[] eulerAngles = new double[3]; // the order of the elements is X,Y,Z rotation
				eulerAngles[2] = alfa;
				eulerAngles[0] = alfa3;
				eulerAngles[1] = alfa2;
				tc	= RotationMath.fromEulerAngles(eulerAngles);
				eulerAngles = null;
				
				projMatrix[0] = tc;											
				projMatrix[1] = DoubleArrays.invert(	tc	);
				tc = null;
				tc = null;
				
				ConsoleLog.lastMessage = "PROJECTION: regstration model : " + model + System.lineSeparator() + 
						"PROJECTION: method : " + method + System.lineSeparator() + 
						"PROJECTION: reference frame width : " + frameWidth + System.lineSeparator() +
						"PROJECTION: reference frame height: " + frameHeight + System.lineSeparator() +
						"PROJECTION: reference image has field of view of " + TalbeVik.fieldOfViewFormat.format( frameWidth / pixelsPerDegree ) + " x " + TalbeVik.fieldOfViewFormat.format( frameHeight / pixelsPerDegree ) + " degrees " + System.lineSeparator() +
						"PROJECTION  1 pixel = " + TalbeVik.pixelScaleFormat.format(  1d / pixelsPerDegree ) + " degree " + System.lineSeparator() +
						"PROJECTION: rotating projection with angle : " + TalbeVik.angleFormat.format( angle ) + " degrees clockwise" + System.lineSeparator() +
						"PROJECTION: moving center of projection horizontally with : " + TalbeVik.angleFormat.format(horizontal)  + " degrees"  + System.lineSeparator() +
						"PROJECTION: moving center of projection vertically with: " + TalbeVik.angleFormat.format(beta) + " degrees";
										
				ConsoleWindow.writeLine( ConsoleLog.lastMessage );		
								
			}// end if model
			
			return projMatrix;
					
		}// end if ( ExecutorHub.details != null )
		else return projMatrix;		
	}// end buildProjectionMatrices
	
	
}// end class StarRegistration
