import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The command-line programs, run through main in the working directory (target/).
 */
public class CommandLineTest
{
	@Test
	public void extenderRendersAFileAtAnySize() throws Exception
	{
		GRNModelTest.sample().writeToFile("ext.grn");
		Extender.main(new String[] {"ext.grn", "30", "20"});
		BufferedImage img = ImageIO.read(new File("ext_30x20.png"));
		assertEquals(30, img.getWidth());
		assertEquals(20, img.getHeight());
		HashSet<Integer> colours = new HashSet<Integer>();
		for(int x=0; x<30; x++)
			for(int y=0; y<20; y++)
				colours.add(img.getRGB(x, y));
		assertTrue(colours.size() > 1);
		
		// the region [5, 15) x [0, 10) of a 20 x 20 plane, every half unit
		img = Extender.Zoomer(GRNModelTest.sample(), 3, 5, 0, 15, 10, 20, 20, 0.5);
		assertEquals(20, img.getWidth());
		assertEquals(20, img.getHeight());
		
		// a step of one tenth does not add up exactly, yet every column is drawn. Proteins 2
		// and 3 of the sample stay dark, so they are dropped.
		GRNModel grn = GRNModelTest.sample();
		grn.proteins.remove(2);
		grn.proteins.remove(2);
		for(int nbOutput : new int[] {1, 3})
		{
			img = Extender.Zoomer(grn, nbOutput, 0, 0, 2, 2, 20, 20, 0.1);
			for(int x=0; x<img.getWidth(); x++)
				assertTrue("column " + x, img.getRGB(x, 0) != 0xff000000 || img.getRGB(x, img.getHeight() - 1) != 0xff000000);
		}
	}
	
	@Test
	public void videoMakerWritesFrames() throws Exception
	{
		GRNModelTest.sample().writeToFile("vid.grn");
		VideoMaker.main(new String[] {"vid.grn", "2", "8", "true", "false"});
		assertEquals(8, ImageIO.read(new File("video_vid.grn/frame0.png")).getWidth());
		assertTrue(new File("video_vid.grn/frame1.png").exists());
		
		// a file in another folder, with a space in its path
		new File("vid dir").mkdir();
		GRNModelTest.sample().writeToFile("vid dir/vid.grn");
		VideoMaker.main(new String[] {"vid dir/vid.grn", "1", "8"});
		assertTrue(new File("video_vid dir/vid.grn/frame0.png").exists());
	}
	
	@Test
	public void imageValuesGoInAndComeBack() throws Exception
	{
		ImageValueReader.main(new String[] {"255", "0", "0", "0", "0", "255"});
		BufferedImage img = ImageIO.read(new File("img.png"));
		assertEquals(0xff0000, img.getRGB(0, 0) & 0xffffff);
		assertEquals(0x0000ff, img.getRGB(0, 1) & 0xffffff);
		
		Files.copy(new File("img.png").toPath(), new File("demo.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out));
		try
		{
			ImageValueExtractor.main(new String[0]);
		}
		finally
		{
			System.setErr(err);
		}
		String[] lines = out.toString().split("\n");
		assertEquals(100, lines.length);
		assertTrue(lines[0].startsWith("255 0 0 0 0 255 0 0 0 "));
	}
}
