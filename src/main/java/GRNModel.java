import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Scanner;
import java.util.Vector;

/**
 * A gene regulatory network. Input proteins (type 2) hold what the caller sets; every step the
 * regulators (inputs and type 9) enhance and inhibit the others (outputs, type 3, and type 9),
 * whose concentrations then sum to 1.
 */
public class GRNModel
{
	static final int INPUT = 2;
	static final int OUTPUT = 3;
	
	public Vector<GRNProtein> proteins;
	public double beta;
	public double delta;
	
	/**
	 * weights[i][j] is the net signal of regulator j on protein i per unit of j, 0 where j does
	 * not regulate i. It depends only on the tags, types and beta, so copies share it.
	 */
	private double[][] weights;
	
	public GRNModel(Vector<GRNProtein> proteins, double beta, double delta)
	{
		this.proteins = proteins;
		this.beta = beta;
		this.delta = delta;
	}
	
	/**
	 * Affinities are 32 minus the distance between tags; each is taken relative to the largest in
	 * the model, so exp() stays at most 1.
	 */
	private void bind()
	{
		if(weights != null)
			return;
		int n = proteins.size(), regulators = 0, maxEnhance = 0, maxInhibit = 0;
		for(GRNProtein j : proteins)
			if(j.type != OUTPUT)
			{
				regulators++;
				for(GRNProtein i : proteins)
					if(i.type != INPUT)
					{
						maxEnhance = Math.max(maxEnhance, 32 - Math.abs(i.id - j.enhancer));
						maxInhibit = Math.max(maxInhibit, 32 - Math.abs(i.id - j.inhibiter));
					}
			}
		double[][] w = new double[n][n];
		for(int i=0; i<n; i++)
			for(int j=0; j<n; j++)
			{
				GRNProtein target = proteins.get(i), source = proteins.get(j);
				if(target.type != INPUT && source.type != OUTPUT)
					w[i][j] = (Math.exp(beta * (32 - Math.abs(target.id - source.enhancer) - maxEnhance))
							- Math.exp(beta * (32 - Math.abs(target.id - source.inhibiter) - maxInhibit))) / regulators;
			}
		weights = w;
	}
	
	public void reset()
	{
		for(GRNProtein p : proteins)
			p.concentration = 1.0/proteins.size();
	}
	
	public void evolve(int steps)
	{
		bind();
		int n = proteins.size();
		GRNProtein[] p = proteins.toArray(new GRNProtein[n]);
		double[] c = new double[n];
		for(int step=0; step<steps; step++)
		{
			for(int i=0; i<n; i++)
				c[i] = p[i].concentration;
			double sum = 0;
			for(int i=0; i<n; i++)
				if(p[i].type != INPUT)
				{
					double signal = 0;
					for(int j=0; j<n; j++)
						signal += weights[i][j] * c[j];
					p[i].concentration = Math.max(0, c[i] + delta * signal);
					sum += p[i].concentration;
				}
			if(sum > 0)
				for(int i=0; i<n; i++)
					if(p[i].type != INPUT)
						p[i].concentration /= sum;
		}
	}
	
	/**
	 * A deep copy of the proteins; the weights are shared.
	 */
	public GRNModel copy()
	{
		bind();
		Vector<GRNProtein> p = new Vector<GRNProtein>(proteins.size());
		for(GRNProtein prot : proteins)
			p.add(new GRNProtein(prot));
		GRNModel grn = new GRNModel(p, beta, delta);
		grn.weights = weights;
		return grn;
	}
	
	/**
	 * Text file: beta and delta, then one line per protein: id, type, concentration, enhancer,
	 * inhibiter.
	 */
	public void writeToFile(String fileName) throws IOException
	{
		PrintWriter out = new PrintWriter(fileName);
		out.println(beta + " " + delta);
		for(GRNProtein p : proteins)
			out.println(p.id + " " + p.type + " " + p.concentration + " " + p.enhancer + " " + p.inhibiter);
		out.close();
	}
	
	public static GRNModel loadFromFile(String fileName) throws IOException
	{
		Scanner in = new Scanner(new File(fileName)).useLocale(Locale.ROOT);
		double beta = in.nextDouble(), delta = in.nextDouble();
		Vector<GRNProtein> proteins = new Vector<GRNProtein>();
		while(in.hasNextInt())
			proteins.add(new GRNProtein(in.nextInt(), in.nextInt(), in.nextDouble(), in.nextInt(), in.nextInt()));
		in.close();
		return new GRNModel(proteins, beta, delta);
	}
}
