/*
 * Computes the binomial probability of n successes in k trials. The coefficient k!/(n!(k−n)!) is
 * exact BigInteger arithmetic and is divided to 40 places, then multiplied by the double term
 * p^n(1−p)^(k−n); n=2, k=4, p=0.5 gives 6·0.0625 = 0.375.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public class BinomialMath {
  // probability of n successes in k trials with success probability p
  public static double binomialProbability(int n, int k, double p) {
    final BigInteger numerator = factorial(k);
    final BigInteger denominator = factorial(n).multiply(factorial(k - n));
    return (new BigDecimal(numerator)).divide(new BigDecimal(denominator), 40, RoundingMode.HALF_UP)
        .multiply(BigDecimal.valueOf(Math.pow(p, n) * Math.pow(1 - p, k - n))).doubleValue();
  }

  /**
   * Returns 1 for any n of 1 or less, negatives included.
   */
  private static BigInteger factorial(int n) {
    BigInteger fact = BigInteger.ONE;
    for (int i = n; i > 1; i--) {
      fact = fact.multiply(BigInteger.valueOf(i));
    }
    return fact;
  }
}
