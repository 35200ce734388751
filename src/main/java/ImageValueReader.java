import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/*
 * Read RGB values from the command line and write them to an image.
 */
public class ImageValueReader
{

	public static void main(String[] args) throws Exception
	{
		System.err.println(args.length + " " + args[0]);
		BufferedImage img=new BufferedImage(100, 100,BufferedImage.TYPE_INT_RGB);
		for(int i=0; i<args.length; i+=3)
		{
			System.err.println(i/300 + " ; " + ((i/3)%100));
			// Each triple of arguments is one pixel, filled column by column: triple k goes to
			// (k/100, k%100). A trailing partial triple throws.
			img.setRGB(i/300, (i/3)%100, new Color(Integer.parseInt(args[i]), Integer.parseInt(args[i+1]), Integer.parseInt(args[i+2])).getRGB());
		}
		ImageIO.write(img, "png", new File("img.png"));
	}
}
