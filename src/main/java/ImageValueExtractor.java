/*
 * Reads demo.png and prints every pixel's red, green and blue values to standard error, with one
 * output line for each image column (x), listing that column's pixels from top to bottom.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/*
 * Read a picture from "demo.png" and print each RGB channel
 */
public class ImageValueExtractor
{

	public static void main(String[] args) throws Exception
	{
		BufferedImage img=ImageIO.read(new File("demo.png"));
		for(int i=0; i<img.getWidth(); i++)
		{
			for(int j=0; j<img.getHeight(); j++)
			{
				Color c = new Color(img.getRGB(i, j));
				System.err.print(c.getRed() + " ");
				System.err.print(c.getGreen() + " ");
				System.err.print(c.getBlue() + " ");
			}
			System.err.println();
		}
	}
}
