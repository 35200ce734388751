/*
 * Opens the VideoEvolver window, waits for the nine images of generation 0, breeds from one of
 * them and saves them all. The count helper is shared with EvolverTest and tallies a folder's
 * files by name prefix and extension.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The VideoEvolver window under a display (Xvfb).
 */
public class VideoEvolverTest
{
	static int count(File dir, String prefix, String ext)
	{
		int n = 0;
		for(String name : dir.list())
			if(name.startsWith(prefix) && name.endsWith(ext))
				n++;
		return n;
	}
	
	@Test
	public void breedAndSave() throws Exception
	{
		VideoEvolver.main(new String[0]);
		File folder = new File(VideoEvolver.folderName);
		// This polls every 100 ms for about 10 s at most. isDirectory is checked first because
		// count lists the folder, which may not exist yet when main returns.
		for(int i=0; i<100 && (!folder.isDirectory() || count(folder, "img_0_", ".png") < 9); i++)
			Thread.sleep(100);
		assertEquals(9, count(folder, "img_0_", ".png"));
		
		SwingUtilities.invokeAndWait(() -> VideoEvolver.button[4].doClick());
		assertEquals("Generation 1", VideoEvolver.frame.getTitle());
		// the last cell of the window is "Save all"
		JButton saveAll = (JButton) VideoEvolver.panel.getComponent(VideoEvolver.panel.getComponentCount() - 1);
		SwingUtilities.invokeAndWait(() -> saveAll.doClick());
		// Save all writes the nine generation-1 models into the working directory, not into the
		// run's folder.
		assertEquals(9, count(new File("."), "img_1_", ".grn"));
	}
}
