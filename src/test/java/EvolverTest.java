/*
 * Drives the Evolver window through its static Swing components, making every click on the event
 * thread with invokeAndWait so the assertions run only after the clicks return. open starts the
 * window once for the whole class and sets the size slider. reset runs before each test and puts
 * the history, check boxes, quality slider and video flag back to a known state, so the tests do
 * not depend on their order. The helpers are shared by the tests: breed picks images and asks for
 * the next generation, and count checks the files that a generation left in the run's folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Evolver window under a display (Xvfb), with 4 images of 48 px. Each test starts from a
 * reset window.
 */
public class EvolverTest
{
	@BeforeClass
	public static void open() throws Exception
	{
		Evolver.main(new String[0]);
		SwingUtilities.invokeAndWait(() -> {
			Evolver.sizeSlider.setValue(1);
		});
	}
	
	@Before
	public void reset() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// With no current icon node there is nothing to clear, so the reset button is only
			// clicked when one exists.
			if(Evolver.currentIconNode != null)
				Evolver.reset.doClick();
			Evolver.videoChkBox.setSelected(false);
			Evolver.surroundingChkBox.setSelected(true);
			Evolver.qualitySlider.setValue(1);
			Evolver.generateVideo = false;
		});
	}
	
	/** Files of this run's folder for the given generation and extension. */
	static int count(int generation, String ext)
	{
		// The trailing underscore in the prefix keeps generations apart: "img_1_" does not match
		// "img_10_0.png".
		return VideoEvolverTest.count(new File(Evolver.folderName), "img_" + generation + "_", ext);
	}
	
	/** Picks the given images, then presses the button. */
	static void breed(int... picks) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			for(int i : picks)
				Evolver.buttons.get(i).doClick();
			// Next generation is clicked even when picks is empty; seedBreedAndReset relies on
			// that to check that nothing changes.
			Evolver.nextGen.doClick();
		});
	}
	
	@Test
	public void seedBreedAndReset() throws Exception
	{
		// A new seed writes one .png and one .grn for each of the four images of the current
		// generation.
		SwingUtilities.invokeAndWait(() -> Evolver.newSeed.doClick());
		int generation = Evolver.generation;
		assertEquals(4, count(generation, ".png"));
		assertEquals(4, count(generation, ".grn"));
		
		// with nothing picked, Next generation changes nothing
		breed();
		assertEquals(generation, Evolver.generation);
		
		breed(0, 1);
		assertEquals("Generation " + (generation + 1), Evolver.frame.getTitle());
		assertEquals(4, count(generation + 1, ".png"));
		assertEquals(4, count(generation + 1, ".grn"));
		// Breeding adds the new generation as a child of the first node under the root.
		assertEquals(1, Evolver.rootNode.getChildAt(0).getChildCount());
		
		Evolver.reset.doClick();
		assertEquals(0, Evolver.rootNode.getChildCount());
		assertFalse(Evolver.nextGen.isEnabled());
	}
	
	@Test
	public void videoBacktrackReplacesTheAnimations() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// The video box is ticked before the seed, so the run's folder name takes the
			// video_evo_ prefix.
			Evolver.videoChkBox.doClick();
			Evolver.newSeed.doClick();
		});
		assertTrue(Evolver.folderName.startsWith("video_evo_"));
		breed(0);
		Evolver.GenerationNode first = (Evolver.GenerationNode) Evolver.rootNode.getChildAt(0);
		SwingUtilities.invokeAndWait(() -> {
			Rectangle r = Evolver.historyTreePanel.getPathBounds(new TreePath(first.getPath()));
			// A single MOUSE_CLICKED is sent 5 px inside the row of the first generation, which
			// makes that node current again.
			Evolver.historyTreePanel.dispatchEvent(new MouseEvent(Evolver.historyTreePanel, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 1, false));
		});
		assertTrue(Evolver.currentIconNode == first);
		// This counts the live VideoGeneratorThread instances after backtracking: one for each of
		// the four images.
		int running = 0;
		for(Thread t : Thread.getAllStackTraces().keySet())
			if(t instanceof Evolver.VideoGeneratorThread)
				running++;
		assertEquals(4, running);
		
		breed(1);
		// Breeding from the backtracked node adds a second branch beside the earlier child.
		assertEquals(2, first.getChildCount());
	}
	
	@Test
	public void qualityAndInputsShapeTheImages() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// Surrounding inputs are turned off before seeding, so the saved model has only the
			// two XY inputs.
			Evolver.surroundingChkBox.setSelected(false);
			Evolver.newSeed.doClick();
		});
		// XY inputs only: proteins 0 and 1 are inputs, the outputs follow
		GRNModel grn = GRNModel.loadFromFile(Evolver.folderName + "/img_" + Evolver.generation + "_0.grn");
		assertEquals(2, grn.proteins.get(1).type);
		assertEquals(3, grn.proteins.get(2).type);
		
		SwingUtilities.invokeAndWait(() -> {
			Evolver.qualitySlider.setValue(2);
			Evolver.reapplyQuality.doClick();
		});
		// The quality change renders in the background, so this polls every 100 ms, about 10 s at
		// most, until image 3 (the last) reaches 60 px, up from 48.
		for(int i=0; i<100 && Evolver.images[3].getWidth() != 60; i++)
			Thread.sleep(100);
		assertEquals(60, Evolver.images[3].getWidth());
	}
}
