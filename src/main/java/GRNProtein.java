/**
 * One protein of a GRN. Its type says its role (2: input, 3: output, 9: regulatory); id is the
 * tag that other proteins bind to, enhancer and inhibiter are the tags it binds with. All three
 * tags lie in 0..31.
 */
public class GRNProtein
{
	public int id;
	public int type;
	public int enhancer;
	public int inhibiter;
	public double concentration;
	
	public GRNProtein(int id, int type, double concentration, int enhancer, int inhibiter)
	{
		this.id = id;
		this.type = type;
		this.concentration = concentration;
		this.enhancer = enhancer;
		this.inhibiter = inhibiter;
	}
	
	public GRNProtein(GRNProtein p)
	{
		this(p.id, p.type, p.concentration, p.enhancer, p.inhibiter);
	}
}
