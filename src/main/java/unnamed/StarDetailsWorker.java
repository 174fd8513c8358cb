/*
 * Runs a GaussianStarAnalyser on the shared executor and polls it until it finishes. It then
 * writes each star's fitted Gaussian result into the owner's rawStars rows, overwriting them in
 * place. Each rejected star's row is replaced with a zeroed float[29], and the owner's counts are
 * updated. The owner's rawStars, starCount, dimensions and iteration settings must be set before
 * execute. analyseStars returns true only when at least 6 stars survive, and done logs the
 * outcome.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import talbeVik.ConsoleWindow;

public class StarDetailsWorker extends SwingWorker
{
    /**
     * Passed unchanged to the analyser.
     */
    boolean flag;
    final StarAnalyzer owner;

    public StarDetailsWorker(StarAnalyzer owner, boolean flag)
    {
        super();
        this.owner = owner;
        this.flag = flag;
    }

    protected Boolean analyseStars()
    {
        // cancel(true) marks this worker cancelled, so the next line returns false.
        if (owner.rawStars == null) cancel(true);

        if (isCancelled()) return false;

        GaussianStarAnalyser task = new GaussianStarAnalyser(owner.rawStars, StarAnalyzer.luminanceMap, owner.width, owner.height, owner.iterationCount, flag, owner.hasSeedStars);

        ExecutorHub.executor.submit(task);

        // Polls every 100 ms. An interrupt, such as cancel(true) on this worker, cancels the
        // analysis and leaves the loop.
        while (!task.isDone())
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                task.cancel(true);
                break;
            }
        }

        Object[][] starDetails = null;

        try
        {
            // Each row holds the fitted parameter column matrix, the error as a Double and an
            // error code as an Integer. A null row means the star has no result.
            starDetails = (Object[][]) task.get();

            ConsoleWindow.writeLine("3) ANALYSE STARS: "+owner.imageName+": performed & collecting 2D general gaussian star profile regression and IW centroiding on all stars successfully");
        }
        catch (InterruptedException e1)
        {
            ConsoleWindow.writeLine("3) ANALYSE STARS: "+owner.imageName+": performing 2D general gaussian star profile regression and centroiding on all stars was interrupted");

            cancel(true);
        }
        catch (ExecutionException e2)
        {
            ConsoleWindow.writeLine("3) ANALYSE STARS: "+owner.imageName+": performing 2D general gaussian star profile regression and centroiding on all stars encountered an execution exception");

            ErrorReporter.report(e2, "StarAnalyser");

            cancel(true);
        }
        catch (CancellationException e3)
        {
            ConsoleWindow.writeLine("3) ANALYSE STARS: "+owner.imageName+": performing 2D general gaussian star profile regression and centroiding on all stars encountered was cancelled");

            cancel(true);
        }

        task = null;

        // Each failure branch above calls cancel(true). Returning here keeps the loop below from
        // reading a null starDetails.
        if (isCancelled())
        {
            return false;
        }

        int invalidStarCounter = 0;
        int validStarCounter = 0;
        // starDetails and rawStars must each have at least starCount rows.
        for (int m = 0; m < owner.starCount; m++)
        {
            if (starDetails[m] == null)
            {
                // Rejected stars keep their index as an all-zero row rather than being removed, so
                // rawStars keeps its length.
                owner.rawStars[m] = new float[29];
                invalidStarCounter++;
            }
            else
            {
                int flagOK = 1;

                double[][] P = (double[][]) starDetails[m][0];//the fitted parameters are always a 2D double array
                double errorI = (Double) starDetails[m][1];
                int errorCode = (Integer) starDetails[m][2];

                // An error code of 0 is treated as a failed fit and rejected.
                if (errorCode == 0)
                {
                    owner.rawStars[m] = new float[29];

                    invalidStarCounter++;

                    flagOK = 0;

                    continue;
                }
                else
                {
                    owner.rawStars[m][10] = (float) P[0][0];
                    owner.rawStars[m][11] = (float) P[1][0];
                    owner.rawStars[m][12] = (float) P[2][0];
                    // The fitted offsets in P[1] and P[2] are added to the stored position, so the
                    // fit refines columns 1 and 2 instead of replacing them.
                    owner.rawStars[m][1] = owner.rawStars[m][1] + owner.rawStars[m][11];//x centroid
                    owner.rawStars[m][2] = owner.rawStars[m][2] + owner.rawStars[m][12];//y
                    owner.rawStars[m][13] = 0.0f;
                    owner.rawStars[m][14] = 0.0f;
                    owner.rawStars[m][15] = 0.0f;
                    // P[4] and P[5] are squared widths. sqrt gives sigma, and 2.35482 converts
                    // sigma to FWHM. For example, P[4] = 4 gives sigma 2 and FWHM of about 4.71.
                    owner.rawStars[m][16] = (float) Math.sqrt(P[4][0]);//sigX
                    owner.rawStars[m][17] = (float) Math.sqrt(P[5][0]);//sigY
                    owner.rawStars[m][18] = (float) (Math.sqrt(P[4][0]) * 2.3548200130462646);//fwhmX
                    owner.rawStars[m][19] = (float) (Math.sqrt(P[5][0]) * 2.3548200130462646);//fwhmY
                    owner.rawStars[m][20] = (float) P[3][0];
                    owner.rawStars[m][21] = (float) errorI;
                    owner.rawStars[m][22] = errorCode;

                    float r1, r2;

                    // r1 becomes the larger FWHM and r2 the smaller, so the size tests below do
                    // not depend on orientation.
                    if (owner.rawStars[m][18] >= owner.rawStars[m][19])
                    {
                        r1 = owner.rawStars[m][18];//bigger
                        r2 = owner.rawStars[m][19];
                    }
                    else
                    {
                        r1 = owner.rawStars[m][19];//bigger
                        r2 = owner.rawStars[m][18];
                    }

                    // If either FWHM is under 1.1, the star is rejected.
                    boolean ratioIsBad = r2 < 1.1 | r1 < 1.1;// stars thinner than 1.1 pixels

                    if (ratioIsBad)
                    {
                        owner.rawStars[m] = new float[29];

                        invalidStarCounter++;

                        flagOK = 0;

                        continue;
                    }

                    // Without seed stars, only the wider axis is capped, at 40. With seed stars,
                    // the narrower axis is capped, at 10. For example, FWHMs of 12 and 5 pass both
                    // tests.
                    if (!owner.hasSeedStars)
                    {
                        if (r1 > 40)
                        {
                            owner.rawStars[m] = new float[29];

                            invalidStarCounter++;

                            flagOK = 0;

                            continue;
                        }
                    }
                    else
                    {
                        if (r2 > 10)
                        {
                            owner.rawStars[m] = new float[29];

                            invalidStarCounter++;

                            flagOK = 0;

                            continue;
                        }
                    }

                    float meanFWHM = (float) ((owner.rawStars[m][18] + owner.rawStars[m][19]) / 2.0);

                    // For example, FWHMs of 4 and 2 give a mean of 3 and 0.5 * 1 = 0.5, while
                    // FWHMs of 8 and 4 give 0.5 * 0.5 = 0.25. Larger stars score lower.
                    owner.rawStars[m][9] = r2 / r1 * (float) (3.0 / meanFWHM);//axis ratio, scaled with star size

                    // A negative P[4] or P[5] makes sqrt return NaN. NaN fails every comparison
                    // above, so it slips past those tests and is caught only here.
                    if (Float.isNaN(owner.rawStars[m][9]))
                    {
                        owner.rawStars[m] = new float[29];

                        invalidStarCounter++;

                        flagOK = 0;

                        continue;
                    }

                    if (meanFWHM < 1)
                    {
                        owner.rawStars[m] = new float[29];

                        invalidStarCounter++;

                        flagOK = 0;

                        continue;
                    }

                    if (flagOK == 1) validStarCounter++;
                }
            }

            // Rows updated before cancellation keep their new values.
            if (isCancelled())
            {
                return false;
            }
        }

        starDetails = null;

        ConsoleWindow.writeLine("3) ANALYSE STARS: "+owner.imageName+": removed "+invalidStarCounter+" star candidates stars from the initial star candidates"+System.lineSeparator()+
                "3) ANALYSE STARS: "+owner.imageName+": "+validStarCounter+" star candidates left");

        // After this, starCount counts only the accepted stars. rawStars still holds the zeroed
        // rejected rows at their original indices.
        owner.psfSampleCount=invalidStarCounter;

        owner.candidateCount=validStarCounter;

        owner.starCount=owner.candidateCount;

        // The counts above are already stored when fewer than 6 stars make this return false.
        if (owner.starCount < 6)
        {
            return false;
        }

        return true;
    }

    @Override
    public void done()
    {
        try
        {
            // get rethrows any failure of analyseStars. Success is logged whenever it returns
            // normally, even when the result is false.
            Boolean b = (Boolean) get();

            ConsoleWindow.writeLine("3) ANALYSE STARS: "+owner.imageName+": got all star details succesfully");
        }
        catch (InterruptedException e1)
        {
            ConsoleWindow.writeLine("3) ANALYSE STARS: "+owner.imageName+": getting all star details was interrupted");
        }
        catch (ExecutionException e2)
        {
            ConsoleWindow.writeLine("3) ANALYSE STARS: "+owner.imageName+": getting all star details encountered an execution exception");

            ErrorReporter.report(e2, "StarDetailsWorker");
        }
        catch (CancellationException e3)
        {
            ConsoleWindow.writeLine("3) ANALYSE STARS: "+owner.imageName+": getting all star details was cancelled");
        }
    }

    @Override
    protected Object doInBackground()
    {
        // The Boolean from analyseStars becomes the result that done reads through get.
        return analyseStars();
    }
}
