/*
 * Checks GRNModel on one fixed eight-protein sample. The tests cover three things: evolve leaves
 * inputs alone and renormalises the rest, a copy runs apart from its source yet gives the same
 * numbers for the same inputs, and the text file gives every field back when it is written and
 * read under different default locales.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.Vector;

import org.junit.Test;

public class GRNModelTest
{
	/**
	 * A fixed model: 2 inputs, 3 outputs and 3 regulators (id, type, enhancer, inhibiter), every
	 * protein at the same share.
	 */
	static GRNModel sample()
	{
		// Each row is id, type, enhancer and inhibiter; the concentration given here is 0, then
		// reset sets all eight to 1/8.
		int[][] tags = {{3,2,20,9}, {28,2,11,25}, {14,3,4,30}, {22,3,17,6}, {7,3,26,13}, {19,9,2,21}, {10,9,31,15}, {25,9,8,0}};
		Vector<GRNProtein> proteins = new Vector<GRNProtein>();
		for(int[] t : tags)
			proteins.add(new GRNProtein(t[0], t[1], 0, t[2], t[3]));
		GRNModel grn = new GRNModel(proteins, 1.0, 1.0);
		grn.reset();
		return grn;
	}
	
	@Test
	public void evolveKeepsInputsAndNormalisesTheOthers()
	{
		GRNModel grn = sample();
		grn.proteins.get(0).concentration = 0.03;
		double before = grn.proteins.get(2).concentration;
		grn.evolve(10);
		assertEquals(0.03, grn.proteins.get(0).concentration, 0);
		assertEquals(1.0/8, grn.proteins.get(1).concentration, 0);
		// The 1e-9 tolerance makes this fail if protein 2 stayed within 1e-9 of 1/8.
		assertNotEquals(before, grn.proteins.get(2).concentration, 1e-9);
		double sum = 0;
		// Index 2 onward covers the six non-inputs, whose shares are divided by their sum at each
		// step.
		for(int i=2; i<grn.proteins.size(); i++)
		{
			assertTrue(grn.proteins.get(i).concentration >= 0);
			sum += grn.proteins.get(i).concentration;
		}
		assertEquals(1, sum, 1e-9);
	}
	
	@Test
	public void copyEvolvesAlone()
	{
		GRNModel grn = sample();
		GRNModel copy = grn.copy();
		copy.proteins.get(0).concentration = 0.1;
		copy.evolve(5);
		// Changing and evolving the copy must leave all eight of the original's proteins at 1/8.
		for(GRNProtein p : grn.proteins)
			assertEquals(1.0/8, p.concentration, 0);
		// the same inputs give the same run, shared weights or not
		grn.proteins.get(0).concentration = 0.1;
		grn.evolve(5);
		for(int i=0; i<grn.proteins.size(); i++)
			assertEquals(grn.proteins.get(i).concentration, copy.proteins.get(i).concentration, 0);
	}
	
	@Test
	public void fileGivesTheSameModelBack() throws Exception
	{
		GRNModel grn = sample();
		grn.evolve(3);
		// written where the decimal mark is a comma, read where it is a point
		Locale.setDefault(Locale.GERMANY);
		grn.writeToFile("model.grn");
		Locale.setDefault(Locale.US);
		GRNModel loaded = GRNModel.loadFromFile("model.grn");
		assertEquals(grn.beta, loaded.beta, 0);
		assertEquals(grn.delta, loaded.delta, 0);
		assertEquals(grn.proteins.size(), loaded.proteins.size());
		for(int i=0; i<grn.proteins.size(); i++)
		{
			GRNProtein a = grn.proteins.get(i), b = loaded.proteins.get(i);
			assertEquals(a.id, b.id);
			assertEquals(a.type, b.type);
			// A tolerance of 0 works because Double.toString output parses back to the same
			// double.
			assertEquals(a.concentration, b.concentration, 0);
			assertEquals(a.enhancer, b.enhancer);
			assertEquals(a.inhibiter, b.inhibiter);
		}
	}
}
