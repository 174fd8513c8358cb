package unnamed;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Least-squares fit of a radial vignetting model to sample levels {x, y, level} of a flat:
 * level(r) = exp(c0 + b1 r² + b2 r⁴ + ... + bn r^2n), r the distance from the vignetting centre
 * in units of the half diagonal. With n = 1 this is a Gaussian; the higher terms let it follow
 * the flatter centre and steeper corners of real optics. A linear fit of the logarithm gives the
 * start (centre from the quadratic term), and Gauss-Newton steps then minimise the squared
 * differences of the levels themselves. get() returns {{centre x, centre y, half diagonal},
 * {c0, b1, ..., bn}}.
 */
class ModelVignetteFunctionGaussianApproximation extends SwingWorker<Object, Void>
{
	private static final int ITERATIONS = 30;

	private final double[][] samples;
	private final int width;
	private final int height;
	private final int terms;

	ModelVignetteFunctionGaussianApproximation(double[][] samples, int width, int height, int terms)
	{
		this.samples = samples;
		this.width = width;
		this.height = height;
		this.terms = terms;
	}

	String getModelName()
	{
		return "radial Gaussian approximation, " + terms + " terms";
	}

	@Override
	protected Object doInBackground()
	{
		double radius = 0.5 * Math.hypot(width, height);
		int n = 0;
		double[] u = new double[samples.length];
		double[] v = new double[samples.length];
		double[] z = new double[samples.length];
		for (double[] s : samples)
			{
			if (s[2] > 0.0 && ! Double.isInfinite(s[2]))
				{
				u[n] = (s[0] - 0.5 * width) / radius;
				v[n] = (s[1] - 0.5 * height) / radius;
				z[n ++] = s[2];
				}
			}
		// start: the mean level (all that is left with too few samples for a shape), then a
		// log-linear fit of a Gaussian with free centre and the polynomial at that centre
		double[] p = new double[3 + terms];
		for (int i = 0; i < n; i ++) p[2] += z[i] / n;
		p[2] = (n == 0) ? 0.0 : Math.log(p[2]);
		double[] gauss = solve(n, 4, (i, row) -> { row[0] = 1; row[1] = u[i]; row[2] = v[i]; row[3] = u[i] * u[i] + v[i] * v[i]; },
				i -> Math.log(z[i]));
		if (gauss != null && gauss[3] < 0.0)
			{
			p[0] = Math.max(-1.0, Math.min(1.0, -gauss[1] / (2.0 * gauss[3])));
			p[1] = Math.max(-1.0, Math.min(1.0, -gauss[2] / (2.0 * gauss[3])));
			}
		double[] start = p;
		double[] poly = solve(n, 1 + terms, (i, row) -> {
			double r2 = sq(u[i] - start[0]) + sq(v[i] - start[1]);
			row[0] = 1;
			for (int k = 1; k <= terms; k ++) row[k] = Math.pow(r2, k);
		}, i -> Math.log(z[i]));
		if (poly != null)
			{
			System.arraycopy(poly, 0, p, 2, poly.length);
			}
		// Gauss-Newton on the levels, a step is halved while it does not lower the cost
		double cost = cost(p, u, v, z, n);
		for (int iteration = 0; iteration < ITERATIONS && ! isCancelled(); iteration ++)
			{
			double[] q = p;
			double[] step = solve(n, p.length, (i, row) -> {
				double du = u[i] - q[0], dv = v[i] - q[1], r2 = du * du + dv * dv;
				double m = model(q, r2), slope = 0.0;
				row[2] = m;
				for (int k = 1; k <= terms; k ++)
					{
					row[2 + k] = m * Math.pow(r2, k);
					slope += k * q[2 + k] * Math.pow(r2, k - 1);
					}
				row[0] = -2.0 * m * slope * du;
				row[1] = -2.0 * m * slope * dv;
			}, i -> z[i] - model(q, sq(u[i] - q[0]) + sq(v[i] - q[1])));
			if (step == null)
				{
				break;
				}
			double scale = 1.0;
			double[] next = p.clone();
			double nextCost = Double.MAX_VALUE;
			while (scale > 1e-4)
				{
				for (int k = 0; k < p.length; k ++) next[k] = p[k] + scale * step[k];
				nextCost = cost(next, u, v, z, n);
				if (nextCost < cost) break;
				scale *= 0.5;
				}
			if (! (nextCost < cost))
				{
				break;
				}
			boolean converged = (cost - nextCost) < 1e-12 * cost;
			p = next;
			cost = nextCost;
			if (converged)
				{
				break;
				}
			}
		double[] coefficients = new double[1 + terms];
		System.arraycopy(p, 2, coefficients, 0, coefficients.length);
		return new double[][] { { 0.5 * width + p[0] * radius, 0.5 * height + p[1] * radius, radius }, coefficients };
	}

	/** Model levels of the pixels x0 ≤ x < x1, y0 ≤ y < y1, row by row. */
	double[] evaluate(int x0, int x1, int y0, int y1, double[][] parameters, String modelName)
	{
		double[] values = new double[(x1 - x0) * (y1 - y0)];
		double cx = parameters[0][0], cy = parameters[0][1], radius = parameters[0][2];
		int i = 0;
		for (int y = y0; y < y1; y ++)
			{
			for (int x = x0; x < x1; x ++)
				{
				double r2 = (sq(x - cx) + sq(y - cy)) / (radius * radius);
				values[i ++] = Math.exp(polynomial(parameters[1], r2));
				}
			}
		return values;
	}

	/** The model level at the vignetting centre. */
	double centerValue(double[][] parameters, String modelName)
	{
		return Math.exp(parameters[1][0]);
	}

	private double model(double[] p, double r2)
	{
		double f = p[2];
		for (int k = 1; k <= terms; k ++) f += p[2 + k] * Math.pow(r2, k);
		return Math.exp(f);
	}

	private static double polynomial(double[] c, double r2)
	{
		double f = 0.0;
		for (int k = c.length - 1; k >= 0; k --) f = f * r2 + c[k];
		return f;
	}

	private double cost(double[] p, double[] u, double[] v, double[] z, int n)
	{
		double sum = 0.0;
		for (int i = 0; i < n; i ++) sum += sq(z[i] - model(p, sq(u[i] - p[0]) + sq(v[i] - p[1])));
		return sum;
	}

	private static double sq(double d)
	{
		return d * d;
	}

	private interface Row
	{
		void fill(int i, double[] row);
	}

	private interface Value
	{
		double of(int i);
	}

	/** Least-squares solution of the n rows, or null when there are too few or they are degenerate. */
	private static double[] solve(int n, int columns, Row rows, Value values)
	{
		if (n < columns)
			{
			return null;
			}
		SimpleMatrix a = new SimpleMatrix(n, columns);
		SimpleMatrix b = new SimpleMatrix(n, 1);
		double[] row = new double[columns];
		for (int i = 0; i < n; i ++)
			{
			rows.fill(i, row);
			for (int k = 0; k < columns; k ++) a.set(i, k, row[k]);
			b.set(i, 0, values.of(i));
			}
		try
			{
			SimpleMatrix x = a.solve(b);
			double[] out = new double[columns];
			for (int k = 0; k < columns; k ++)
				{
				out[k] = x.get(k, 0);
				if (Double.isNaN(out[k]) || Double.isInfinite(out[k])) return null;
				}
			return out;
			}
		catch (RuntimeException e)
			{
			return null;
			}
	}
}
