package unnamed;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Raw SwingWorker, so the result type is Object and callers of get() must cast.
 */
public class CalibrationWorker extends SwingWorker{
/**
 * Each row holds two Integer frame indices, at positions 0 and 1. The private methods take
 * observations as a parameter that shadows this field.
 */
private Object [][]observations;
private double[][][]initialRotations;



/*************************************************/
/*               PRIVATE METHODS                 */
/*************************************************/

    // Each frame type owns 9 consecutive parameters: fx, fy, cx, cy, k1, k2, rotX, rotY, rotZ.
    private double computeRmsError( double[][][] template1Positions, double[][][] template2Positions, double[][] parameters,
				         double[] thetas2,      double[] thetas1,      Object [][]observations, int [] frameTypes, int freeFrame )
        {
			
            // Returns the root mean square distance between each template2 point and its template1
            // partner mapped through the current parameters. freeFrame is a 0-based type index,
            // compared against t1 and t2.
            double [][]K1=new double[3][3]; 
            double [][]K2=new double[3][3];
            double []x1=new double[2];
            double []x2=new double[2];
           
            int numObservations = 0;
            double sum = 0.0;
            
            double [][]r1=new double[3][3];
                        double [][]r2=new double[3][3];
                        double [][]r3=new double[3][3];
			double [][]R1=null;

                int t1,t2;
                double rd1,rd2,d,xd1,yd1,xd2,yd2;
            // The loop bound comes from template1Positions, so observations, thetas1, thetas2 and
            // template2Positions need at least as many entries.
            for(int i=0; i<template1Positions.length; i++ )
                {
                    // frameTypes holds 1-based types, and subtracting 1 gives the block index into
                    // parameters. A type of 0 gives a negative index and throws. Each observations
                    // entry must be an Integer or the cast throws.
                    t2=frameTypes[(int)((Integer)observations[i][1]).intValue()]-1;
                    t1=frameTypes[(int)((Integer)observations[i][0]).intValue()]-1;
		   			       
                    if(t1==freeFrame)
                        {
			  
                            // Only the focal lengths, the principal point and the 1 are set.
                            // K1[0][1] and the first two cells of the bottom row stay zero, so the
                            // matrix has no skew.
                            K1[0][0]=parameters[0+t1*9][0];
                            K1[1][1]=parameters[1+t1*9][0];
                            K1[2][2]=1.0;
                            K1[0][2]=parameters[2+t1*9][0];
                            K1[1][2]=parameters[3+t1*9][0]; 
			   
                            K2[0][0]=parameters[0+t2*9][0];
                            K2[1][1]=parameters[1+t2*9][0];
                            K2[2][2]=1.0;
                            K2[0][2]=parameters[2+t2*9][0];
                            K2[1][2]=parameters[3+t2*9][0];
                           
                            // r1, r2 and r3 are reused across iterations. Every branch writes the
                            // same five cells of each, so the other four stay zero from
                            // allocation. Writing any further cell would carry over into later
                            // observations.
                            r2[0][0]=1.0;
                            r2[1][1]=Math.cos(parameters[6+t2*9][0]);
                            r2[2][2]=Math.cos(parameters[6+t2*9][0]);
                            r2[1][2]=Math.sin(parameters[6+t2*9][0]);
                            r2[2][1]=-Math.sin(parameters[6+t2*9][0]);
		      
                            // The rotation is nested as r3·(r2·r1). Rotations do not commute, so
                            // this order must be the same everywhere the rotation is built.
                            r1[1][1]=1.0;
                            r1[0][0]=Math.cos(parameters[7+t2*9][0]);
                            r1[2][2]=Math.cos(parameters[7+t2*9][0]);
                            r1[0][2]=-Math.sin(parameters[7+t2*9][0]);
                            r1[2][0]=Math.sin(parameters[7+t2*9][0]);
		   
                            r3[2][2]=1.0;
                            r3[0][0]=Math.cos(parameters[8+t2*9][0]);
                            r3[1][1]=Math.cos(parameters[8+t2*9][0]);
                            r3[0][1]=Math.sin(parameters[8+t2*9][0]);
                            r3[1][0]=-Math.sin(parameters[8+t2*9][0]);
		      
                            // When t1 is the free frame, its rotation parameters are never read
                            // and its rotation acts as the identity, so only t2's rotation,
                            // inverted, remains.
                            R1=MatrixUtils.invert(MatrixUtils.multiply(r3,MatrixUtils.multiply(r2,r1,null,false,false,true),null,false,false,true));
		   	
                        }
                    else
                        {
                            if(t2==freeFrame)
                                {
			  
                                    K1[0][0]=parameters[0+t2*9][0];
                                    K1[1][1]=parameters[1+t2*9][0];
                                    K1[2][2]=1.0;
                                    K1[0][2]=parameters[2+t2*9][0];
                                    K1[1][2]=parameters[3+t2*9][0]; 
                                    K2[0][0]=parameters[0+t1*9][0];
                                    K2[1][1]=parameters[1+t1*9][0];
                                    K2[2][2]=1.0;
                                    K2[0][2]=parameters[2+t1*9][0];
                                    K2[1][2]=parameters[3+t1*9][0];
                                     
                                    r2[0][0]=1.0;
                                    r2[1][1]=Math.cos(parameters[6+t1*9][0]);
                                    r2[2][2]=Math.cos(parameters[6+t1*9][0]);
			   
                                    r2[1][2]=Math.sin(parameters[6+t1*9][0]);
                                    r2[2][1]=-Math.sin(parameters[6+t1*9][0]);
		      
                                    r1[1][1]=1.0;
                                    r1[0][0]=Math.cos(parameters[7+t1*9][0]);
                                    r1[2][2]=Math.cos(parameters[7+t1*9][0]);
                                    r1[0][2]=-Math.sin(parameters[7+t1*9][0]);
                                    r1[2][0]=Math.sin(parameters[7+t1*9][0]);
		   
                                    r3[2][2]=1.0;
                                    r3[0][0]=Math.cos(parameters[8+t1*9][0]);
                                    r3[1][1]=Math.cos(parameters[8+t1*9][0]);
                                    r3[0][1]=Math.sin(parameters[8+t1*9][0]);
                                    r3[1][0]=-Math.sin(parameters[8+t1*9][0]);
		      
                                    // Here t2 is the free frame, so t1's rotation is used without
                                    // inversion.
                                    R1=(MatrixUtils.multiply(r3,MatrixUtils.multiply(r2,r1,null,false,false,true),null,false,false,true));
                                }
                            else
                                {
				  
                                    K1[0][0]=parameters[0+t2*9][0];
                                    K1[1][1]=parameters[1+t2*9][0];
                                    K1[2][2]=1.0;
                                    K1[0][2]=parameters[2+t2*9][0];
                                    K1[1][2]=parameters[3+t2*9][0]; 
			   
                                    K2[0][0]=parameters[0+t1*9][0];
                                    K2[1][1]=parameters[1+t1*9][0];
                                    K2[2][2]=1.0;
                                    K2[0][2]=parameters[2+t1*9][0];
                                    K2[1][2]=parameters[3+t1*9][0];
			    		    
                                    r2[0][0]=1.0;
                                    r2[1][1]=Math.cos(parameters[6+t2*9][0]);
                                    r2[2][2]=Math.cos(parameters[6+t2*9][0]);
                                    r2[1][2]=Math.sin(parameters[6+t2*9][0]);
                                    r2[2][1]=-Math.sin(parameters[6+t2*9][0]);
		      
                                    r1[1][1]=1.0;
                                    r1[0][0]=Math.cos(parameters[7+t2*9][0]);
                                    r1[2][2]=Math.cos(parameters[7+t2*9][0]);
                                    r1[0][2]=-Math.sin(parameters[7+t2*9][0]);
                                    r1[2][0]=Math.sin(parameters[7+t2*9][0]);
		   
                                    r3[2][2]=1.0;
                                    r3[0][0]=Math.cos(parameters[8+t2*9][0]);
                                    r3[1][1]=Math.cos(parameters[8+t2*9][0]);
                                    r3[0][1]=Math.sin(parameters[8+t2*9][0]);
                                    r3[1][0]=-Math.sin(parameters[8+t2*9][0]);
		      
                                    // RR1 must be computed before r1, r2 and r3 are overwritten
                                    // with t1's angles below.
                                    double [][]RR1=MatrixUtils.invert(MatrixUtils.multiply(r3,MatrixUtils.multiply(r2,r1,null,false,false,true),null,false,false,true));
							    
                                    r2[0][0]=1.0;
                                    r2[1][1]=Math.cos(parameters[6+t1*9][0]);
                                    r2[2][2]=Math.cos(parameters[6+t1*9][0]);
                                    r2[1][2]=Math.sin(parameters[6+t1*9][0]);
                                    r2[2][1]=-Math.sin(parameters[6+t1*9][0]);
			     
                                    r1[1][1]=1.0;
                                    r1[0][0]=Math.cos(parameters[7+t1*9][0]);
                                    r1[2][2]=Math.cos(parameters[7+t1*9][0]);
                                    r1[0][2]=-Math.sin(parameters[7+t1*9][0]);
                                    r1[2][0]=Math.sin(parameters[7+t1*9][0]);
				  
                                    r3[2][2]=1.0;
                                    r3[0][0]=Math.cos(parameters[8+t1*9][0]);
                                    r3[1][1]=Math.cos(parameters[8+t1*9][0]);
                                    r3[0][1]=Math.sin(parameters[8+t1*9][0]);
                                    r3[1][0]=-Math.sin(parameters[8+t1*9][0]);
			     
                                    // Neither frame is free, so the relative rotation is the
                                    // inverse of t2's rotation times t1's rotation.
                                    R1=MatrixUtils.multiply(RR1,MatrixUtils.multiply(r3,MatrixUtils.multiply(r2,r1,null,false,false,true),null,false,false,true),null,false,false,true);
				  				
                                }
                        }

		   
                    // K2 must be invertible, so fx and fy of that frame type must be nonzero.
                    SimpleMatrix Pt=(new SimpleMatrix(K2)).invert();
		   
                    // homography mapping points of frame type t1 to frame type t2
                    double [][]H=MatrixUtils.multiply(K1,MatrixUtils.multiply(R1,MatrixUtils.toArray(Pt),null,false,false,true),null,false,false,true);
		   
                    // Point j of template1Positions[i] is paired with point j of
                    // template2Positions[i], which must hold at least as many points.
                    for(int j=0; j<template1Positions[i].length; j++){
				
                            xd1=(template1Positions[i][j][0]-parameters[2+t1*9][0]);
                            yd1=(template1Positions[i][j][1]-parameters[3+t1*9][0]);
                            // The radius is divided by thetas1[i], so a zero theta gives an
                            // infinite or NaN radius and spoils the whole sum.
                            rd1=Math.sqrt(xd1*xd1+yd1*yd1)/thetas1[i];

                            // d = 1 - k1 - k2 + k1·r² + k2·r⁴ equals 1 when r is 1, so a point at
                            // distance thetas1[i] from the centre is left in place. With k1=0.1,
                            // k2=0.01 and r=0.5, d = 0.89 + 0.025 + 0.000625 = 0.915625.
                            d=(1.0-parameters[4+9*t1][0]-parameters[5+9*t1][0]+parameters[4+9*t1][0]*rd1*rd1+parameters[5+9*t1][0]*rd1*rd1*rd1*rd1);
			
                            x1[0]=d*xd1+parameters[2+t1*9][0];
                            x1[1]=d*yd1+parameters[3+t1*9][0];
                           
                            xd2=(template2Positions[i][j][0]-parameters[2+t2*9][0]);
                            yd2=(template2Positions[i][j][1]-parameters[3+t2*9][0]);
                            rd2=Math.sqrt(xd2*xd2+yd2*yd2)/thetas2[i];
                            d=(1.0-parameters[4+9*t2][0]-parameters[5+9*t2][0]+parameters[4+9*t2][0]*rd2*rd2+parameters[5+9*t2][0]*rd2*rd2*rd2*rd2);
                            PointProjector.project(H,x1,x2);
			
                            // The projected point is pushed back out by dividing by d, and that d
                            // was taken at the observed template2 point, not at the projected one.
                            // With cx=320, projected x=420 and d=0.9, x becomes 320 + 100/0.9 ≈
                            // 431.1.
                            x2[0]=(x2[0]-parameters[2+t2*9][0])/d+parameters[2+t2*9][0];
                            x2[1]=(x2[1]-parameters[3+t2*9][0])/d+parameters[3+t2*9][0];

                            x2[0]=(template2Positions[i][j][0]-x2[0]);
                            x2[1]=(template2Positions[i][j][1]-x2[1]);
                            sum += (x2[0]*x2[0]+x2[1]*x2[1]);
                        }

                    // This counts points, not observation pairs, so the result is RMS per point.
                    numObservations+=template1Positions[i].length;
                }
            // With no points this is 0/0 and returns NaN. Two points with residuals (3,4) and
            // (0,0) give sqrt(25/2) ≈ 3.54.
            return Math.sqrt(sum/numObservations);

        }
	
   
    
    /**
     * Builds the same residuals as computeRmsError and sums them into a least-squares cost. If the
     * model changes, the two methods must stay in step.
     */
    private double computeCost( double[][][] template1Positions, double[][][] template2Positions, double[][] parameters,
				double[] thetas2, double[] thetas1, Object [][]observations, int [] frameTypes, int freeFrame )
	{		
            double []xc=new double[2];
            double e,d;
            double xd1,yd1,xd2,yd2;
            int t1,t2;
            double sum = 0.0;
             double [][]R=null;
             double []x1=new double[2];
             double [][]K1=new double[3][3]; 
     
             double [][]K2=new double[3][3];

                double [][]r1=new double[3][3];
                double [][]r2=new double[3][3];
                double [][]r3=new double[3][3];

                for(int i=0; i<template1Positions.length; i++ )
                    {
			t2=frameTypes[(int)((Integer)observations[i][1]).intValue()]-1;
			t1=frameTypes[(int)((Integer)observations[i][0]).intValue()]-1;
		   
			// Same three cases as computeRmsError: the free frame contributes no rotation of its
			// own.
			if(t1==freeFrame)
			    {
			  
				K1[0][0]=parameters[0+t1*9][0];
				K1[1][1]=parameters[1+t1*9][0];
				K1[2][2]=1.0;
				K1[0][2]=parameters[2+t1*9][0];
				K1[1][2]=parameters[3+t1*9][0]; 
			   
				K2[0][0]=parameters[0+t2*9][0];
				K2[1][1]=parameters[1+t2*9][0];
				K2[2][2]=1.0;
				K2[0][2]=parameters[2+t2*9][0];
				K2[1][2]=parameters[3+t2*9][0];
									   
				r2[0][0]=1.0;
				r2[1][1]=Math.cos(parameters[6+t2*9][0]);
				r2[2][2]=Math.cos(parameters[6+t2*9][0]);
				r2[1][2]=Math.sin(parameters[6+t2*9][0]);
				r2[2][1]=-Math.sin(parameters[6+t2*9][0]);
		      
				r1[1][1]=1.0;
				r1[0][0]=Math.cos(parameters[7+t2*9][0]);
				r1[2][2]=Math.cos(parameters[7+t2*9][0]);
				r1[0][2]=-Math.sin(parameters[7+t2*9][0]);
				r1[2][0]=Math.sin(parameters[7+t2*9][0]);

				r3[2][2]=1.0;
				r3[0][0]=Math.cos(parameters[8+t2*9][0]);
				r3[1][1]=Math.cos(parameters[8+t2*9][0]);
				r3[0][1]=Math.sin(parameters[8+t2*9][0]);
				r3[1][0]=-Math.sin(parameters[8+t2*9][0]);

				R=MatrixUtils.invert(MatrixUtils.multiply(r3,MatrixUtils.multiply(r2,r1,null,false,false,true),null,false,false,true));
			    }
			else
			    {
				if(t2==freeFrame)
				    {
				  
					K1[0][0]=parameters[0+t2*9][0];
					K1[1][1]=parameters[1+t2*9][0];
					K1[2][2]=1.0;
					K1[0][2]=parameters[2+t2*9][0];
					K1[1][2]=parameters[3+t2*9][0]; 
				       
					K2[0][0]=parameters[0+t1*9][0];
					K2[1][1]=parameters[1+t1*9][0];
					K2[2][2]=1.0;
					K2[0][2]=parameters[2+t1*9][0];
					K2[1][2]=parameters[3+t1*9][0];
					    							    
					r2[0][0]=1.0;
					r2[1][1]=Math.cos(parameters[6+t1*9][0]);
					r2[2][2]=Math.cos(parameters[6+t1*9][0]);
					r2[1][2]=Math.sin(parameters[6+t1*9][0]);
					r2[2][1]=-Math.sin(parameters[6+t1*9][0]);
					   
					r1[1][1]=1.0;
					r1[0][0]=Math.cos(parameters[7+t1*9][0]);
					r1[2][2]=Math.cos(parameters[7+t1*9][0]);
					r1[0][2]=-Math.sin(parameters[7+t1*9][0]);
					r1[2][0]=Math.sin(parameters[7+t1*9][0]);

					r3[2][2]=1.0;
					r3[0][0]=Math.cos(parameters[8+t1*9][0]);
					r3[1][1]=Math.cos(parameters[8+t1*9][0]);
					r3[0][1]=Math.sin(parameters[8+t1*9][0]);
					r3[1][0]=-Math.sin(parameters[8+t1*9][0]);

					R=MatrixUtils.multiply(r3,MatrixUtils.multiply(r2,r1,null,false,false,true),null,false,false,true);
				    }
				else
				    {
				  
					K1[0][0]=parameters[0+t2*9][0];
					K1[1][1]=parameters[1+t2*9][0];
					K1[2][2]=1.0;
					K1[0][2]=parameters[2+t2*9][0];
					K1[1][2]=parameters[3+t2*9][0]; 
			   
					K2[0][0]=parameters[0+t1*9][0];
					K2[1][1]=parameters[1+t1*9][0];
					K2[2][2]=1.0;
					K2[0][2]=parameters[2+t1*9][0];
					K2[1][2]=parameters[3+t1*9][0];
			    		    
					r2[0][0]=1.0;
					r2[1][1]=Math.cos(parameters[6+t2*9][0]);
					r2[2][2]=Math.cos(parameters[6+t2*9][0]);
					r2[1][2]=Math.sin(parameters[6+t2*9][0]);
					r2[2][1]=-Math.sin(parameters[6+t2*9][0]);
		      
					r1[1][1]=1.0;
					r1[0][0]=Math.cos(parameters[7+t2*9][0]);
					r1[2][2]=Math.cos(parameters[7+t2*9][0]);
					r1[0][2]=-Math.sin(parameters[7+t2*9][0]);
					r1[2][0]=Math.sin(parameters[7+t2*9][0]);

					r3[2][2]=1.0;
					r3[0][0]=Math.cos(parameters[8+t2*9][0]);
					r3[1][1]=Math.cos(parameters[8+t2*9][0]);
					r3[0][1]=Math.sin(parameters[8+t2*9][0]);
					r3[1][0]=-Math.sin(parameters[8+t2*9][0]);

					// Must be computed before r1, r2 and r3 are overwritten with t1's angles
					// below.
					double [][]R1=MatrixUtils.invert(MatrixUtils.multiply(r3,MatrixUtils.multiply(r2,r1,null,false,false,true),null,false,false,true));
					    
					r2[0][0]=1.0;
					r2[1][1]=Math.cos(parameters[6+t1*9][0]);
					r2[2][2]=Math.cos(parameters[6+t1*9][0]);
					r2[1][2]=Math.sin(parameters[6+t1*9][0]);
					r2[2][1]=-Math.sin(parameters[6+t1*9][0]);
			     
					r1[1][1]=1.0;
					r1[0][0]=Math.cos(parameters[7+t1*9][0]);
					r1[2][2]=Math.cos(parameters[7+t1*9][0]);
					r1[0][2]=-Math.sin(parameters[7+t1*9][0]);
					r1[2][0]=Math.sin(parameters[7+t1*9][0]);

					r3[2][2]=1.0;
					r3[0][0]=Math.cos(parameters[8+t1*9][0]);
					r3[1][1]=Math.cos(parameters[8+t1*9][0]);
					r3[0][1]=Math.sin(parameters[8+t1*9][0]);
					r3[1][0]=-Math.sin(parameters[8+t1*9][0]);
					
					R=MatrixUtils.multiply(R1,MatrixUtils.multiply(r3,MatrixUtils.multiply(r2,r1,null,false,false,true),null,false,false,true),null,false,false,true);
				}
			    }
		   
			SimpleMatrix Pt=(new SimpleMatrix(K2)).invert();
			
			// homography mapping points of frame type t1 to frame type t2
			double [][]H=MatrixUtils.multiply(K1,MatrixUtils.multiply(R,MatrixUtils.toArray(Pt),null,false,false,true),null,false,false,true);
		
			for(int j=0; j<template1Positions[i].length; j++){
			     
			    xd1=(template1Positions[i][j][0]-parameters[2+t1*9][0]);
			    yd1=(template1Positions[i][j][1]-parameters[3+t1*9][0]);
			    e=Math.sqrt(xd1*xd1+yd1*yd1)/thetas1[i];
			    
			    d=(1.0-parameters[4+9*t1][0]-parameters[5+9*t1][0]+parameters[4+9*t1][0]*e*e+parameters[5+9*t1][0]*e*e*e*e);
			    
			    x1[0]=d*xd1+parameters[2+t1*9][0];
			    x1[1]=d*yd1+parameters[3+t1*9][0];
			    xd2=(template2Positions[i][j][0]-parameters[2+t2*9][0]);
			    yd2=(template2Positions[i][j][1]-parameters[3+t2*9][0]);
			    
			    // e is reused for the template2 radius, so the d below belongs to frame type t2.
			    e=Math.sqrt(xd2*xd2+yd2*yd2)/thetas2[i]; 
			    
			    d=(1.0-parameters[4+9*t2][0]-parameters[5+9*t2][0]+parameters[4+9*t2][0]*e*e+parameters[5+9*t2][0]*e*e*e*e);
				      
			    PointProjector.project(H,x1,xc);

			    xc[0]=(xc[0]-parameters[2+t2*9][0])/d+parameters[2+t2*9][0];
			    xc[1]=(xc[1]-parameters[3+t2*9][0])/d+parameters[3+t2*9][0];

			    xc[0]=(template2Positions[i][j][0]-xc[0]);
			    xc[1]=(template2Positions[i][j][1]-xc[1]);
			    sum = sum + xc[0]*xc[0]+xc[1]*xc[1];
			}
                    }

            // The 0.5 factor makes the gradient of this cost equal Jᵀr for residual vector r with
            // Jacobian J.
            return 0.5*sum;
	}

    @Override
    public void done() {
        // done() runs on the event thread after doInBackground returns. Clearing the field
        // releases this worker's reference to the observation data.
        observations = null;
    }

    @Override
    protected Object doInBackground() {
        // Runs on a worker thread, not the event thread. The returned value is what get() yields.
        return runCalibration();
    }

    }
