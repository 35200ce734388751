/*
 * Renders a gene regulatory network loaded from a file as a PNG image, with each pixel colored by
 * the network's output. Stretcher and both Zoomer methods share one per-pixel recipe. They first
 * settle a GRN for 100 steps. For each pixel they then copy that settled GRN, set proteins 0 and 1
 * from the pixel's x and y, and evolve the copy for 25 more steps. Protein 2, or proteins 2 to 4
 * for RGB, is then scaled so that its largest value maps to 255. The four-argument Zoomer measures
 * those maxima first and then hands them to the ten-argument Zoomer, which draws the image.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/*
 * Load a GRN from file (first command-line argument) and render it at the given resolution (second and third argument)
 */
public class Extender
{

	static int generation = 13;
	static int number = 6;
	
    /**
     * Selects the branch in the render methods: 1 reads protein 2 as gray, 3 reads proteins 2, 3
     * and 4 as red, green and blue, and any other value leaves the image black.
     */
    static int nbOutput = 3; // greyscale or RGB
	
	public static void main(String[] args) throws Exception
	{
		String filename = args[0];
		int width = Integer.parseInt(args[1]);
		int height = Integer.parseInt(args[2]);
		GRNModel grn = GRNModel.loadFromFile(filename);

		// Starts every protein at the same share, for example 1/11 each for eleven proteins,
		// before Stretcher settles the network.
		for(int i=0; i<grn.proteins.size(); i++)
			grn.proteins.get(i).concentration = 1.0/grn.proteins.size();
		
		BufferedImage img = Stretcher(grn, nbOutput, width, height);
		
		// Drops the last four characters of the input name, so "net.grn" rendered at 200 by 150 is
		// written as "net_200x150.png".
		ImageIO.write(img, "png", new File(args[0].substring(0, filename.length()-4)+"_"+width+"x"+height +".png"));
	}
	
	public static BufferedImage Stretcher(GRNModel grn, int nbOutput, int width, int height)
	{
		BufferedImage img=new BufferedImage(width, height,BufferedImage.TYPE_INT_RGB);
		
		// Evolves the caller's GRN itself, so the 100 settling steps also stay in grn after the
		// call returns.
		grn.evolve(100);
		switch(nbOutput)
		{
		case 1: // **** Plain grayscale ******************************************** 
			{
			double[][] mat1 = new double[width][height];
			double maxConc1=0;
			
			for(double x=0; x<width; x++)
			{
				System.out.println(x);
				for(double y=0; y<height; y++)
				{
					GRNModel currentGRN = grn.copy();
					// Inputs span 0 to just under 0.1 across the image; with width 200, column
					// x=100 gives 0.05.
					currentGRN.proteins.get(0).concentration = 0.1*x/width;
					currentGRN.proteins.get(1).concentration = 0.1*y/height;
					currentGRN.evolve(25);
					mat1[(int)x][(int)y] = currentGRN.proteins.get(2).concentration;
					maxConc1 = Math.max(maxConc1, currentGRN.proteins.get(2).concentration);
				}
			}
			// Turns the maximum into a scale factor: with a maximum of 0.4 the factor is 637.5, so
			// a concentration of 0.2 becomes gray level 127 and the maximum becomes 255.
			maxConc1 = 255.0/maxConc1;
			
			for(int x=0; x<width; x++)
				for(int y=0; y<height; y++)
					img.setRGB(x, y, new Color((int)(mat1[x][y]*maxConc1), (int)(mat1[x][y]*maxConc1),(int)(mat1[x][y]*maxConc1)).getRGB());
			break;
			}
		case 3: // **** Plain RGB ************************************************** 
			{
			double[][][] mat3 = new double[width][height][3];
			double[] maxConc3 = {0,0,0};
			
			for(double x=0; x<width; x++)
			{
				System.out.println(x);
				for(double y=0; y<height; y++)
				{
					GRNModel currentGRN = grn.copy();
					currentGRN.proteins.get(0).concentration = 0.1/width*x;
					currentGRN.proteins.get(1).concentration = 0.1/height*y;
					currentGRN.evolve(25);
					mat3[(int)x][(int)y][0] = currentGRN.proteins.get(2).concentration;
					mat3[(int)x][(int)y][1] = currentGRN.proteins.get(3).concentration;
					mat3[(int)x][(int)y][2] = currentGRN.proteins.get(4).concentration;
					maxConc3[0] = Math.max(maxConc3[0], currentGRN.proteins.get(2).concentration);
					maxConc3[1] = Math.max(maxConc3[1], currentGRN.proteins.get(3).concentration);
					maxConc3[2] = Math.max(maxConc3[2], currentGRN.proteins.get(4).concentration);
				}
			}
			
			// Each channel is divided by its own maximum, so all three reach 255 somewhere;
			// Math.min caps the result at 255.
			for(int x=0; x<width; x++)
				for(int y=0; y<height; y++)
					img.setRGB(x, y, new Color(
							Math.min(255, (int)(mat3[x][y][0]*255.0/maxConc3[0])), 
							Math.min(255, (int)(mat3[x][y][1]*255.0/maxConc3[1])),
							Math.min(255, (int)(mat3[x][y][2]*255.0/maxConc3[2]))
						).getRGB());
			break;
			}
		}
		
		return img;
	}
	
	/**
	 * Draws only the window from startX,startY to endX,endY of a width-by-height picture, sampled
	 * every definition units, using maxima that the caller supplies instead of computing its own.
	 */
	public static BufferedImage Zoomer(GRNModel grn, int nbOutput, int startX, int startY, int endX, int endY, int width, int height, double definition, double[] maxConc)
	{
		// The image has (endX-startX)/definition columns, truncated; for example startX 0, endX 50
		// and definition 0.5 give 100 columns, sampled at x = 0, 0.5, 1 and so on.
		BufferedImage img=new BufferedImage((int)((endX-startX)/definition), (int)((endY-startY)/definition),BufferedImage.TYPE_INT_RGB);
		// The 100 settling steps run on a copy here, so unlike Stretcher the caller's GRN is not
		// evolved.
		GRNModel localGRN = grn.copy();
		localGRN.evolve(100);
		
		switch(nbOutput)
		{
		case 1: // **** Plain grayscale ******************************************** 
			{
			double[][] mat1 = new double[(int)((endX-startX)/definition)][(int)((endY-startY)/definition)];
			
			// Counts pixels, not sums of steps, so a step such as 0.1 cannot drift onto a wrong pixel
			for(int i=0; i<mat1.length; i++)
			{
				double x = startX + i*definition;
				System.out.println(x);
				for(int j=0; j<mat1[i].length; j++)
				{
					double y = startY + j*definition;
					GRNModel currentGRN = localGRN.copy();
					// Dividing by the full width and height keeps the inputs in the same range
					// Stretcher uses, so the window shows a magnified part of that picture.
					currentGRN.proteins.get(0).concentration = 0.1*x/width;
					currentGRN.proteins.get(1).concentration = 0.1*y/height;
					currentGRN.evolve(25);
					mat1[i][j] = currentGRN.proteins.get(2).concentration;
				}
			}
			// Overwrites the caller's array in place, so after a grayscale call maxConc[0] holds
			// the factor 255/max rather than the maximum.
			maxConc[0] = 255.0/maxConc[0];
			
			for(int x=0; x<(int)((endX-startX)/definition); x++)
				for(int y=0; y<(int)((endY-startY)/definition); y++)
					img.setRGB(x, y, new Color((int)(mat1[x][y]*maxConc[0]), (int)(mat1[x][y]*maxConc[0]),(int)(mat1[x][y]*maxConc[0])).getRGB());
			break;
			}
		case 3: // **** Plain RGB ************************************************** 
			{
			double[][][] mat3 = new double[(int)((endX-startX)/definition)][(int)((endY-startY)/definition)][3];
			
			for(int i=0; i<mat3.length; i++)
			{
				double x = startX + i*definition;
				System.out.println(x);
				for(int j=0; j<mat3[i].length; j++)
				{
					double y = startY + j*definition;
					GRNModel currentGRN = localGRN.copy();
					currentGRN.proteins.get(0).concentration = 0.1/width*x;
					currentGRN.proteins.get(1).concentration = 0.1/height*y;
					currentGRN.evolve(25);
					mat3[i][j][0] = currentGRN.proteins.get(2).concentration;
					mat3[i][j][1] = currentGRN.proteins.get(3).concentration;
					mat3[i][j][2] = currentGRN.proteins.get(4).concentration;
				}
			}
			
			// Each channel is divided by the supplied maximum for that channel and capped at 255
			// by Math.min.
			for(int x=0; x<(int)((endX-startX)/definition); x++)
				for(int y=0; y<(int)((endY-startY)/definition); y++)
					img.setRGB(x, y, new Color(
							Math.min(255, (int)(mat3[x][y][0]*255.0/maxConc[0])), 
							Math.min(255, (int)(mat3[x][y][1]*255.0/maxConc[1])),
							Math.min(255, (int)(mat3[x][y][2]*255.0/maxConc[2]))
						).getRGB());
			break;
			}
		}
		
		return img;
	}
	
	/**
	 * Computes the output maxima and then calls the ten-argument Zoomer, which redoes the
	 * per-pixel evolution and draws the image. As a result, every pixel is evolved twice.
	 */
	public static BufferedImage Zoomer(GRNModel grn, int nbOutput, int startX, int startY, int endX, int endY, int width, int height, double definition)
	{
		BufferedImage img=new BufferedImage((int)((endX-startX)/definition), (int)((endY-startY)/definition),BufferedImage.TYPE_INT_RGB);
		GRNModel localGRN = grn.copy();
		localGRN.evolve(100);
		
		switch(nbOutput)
		{
		case 1: // **** Plain grayscale ******************************************** 
			{
			double[] maxConc = {0};
			
			for(int i=0; i<img.getWidth(); i++)
			{
				double x = startX + i*definition;
				System.out.println(x);
				for(int j=0; j<img.getHeight(); j++)
				{
					double y = startY + j*definition;
					GRNModel currentGRN = localGRN.copy();
					currentGRN.proteins.get(0).concentration = 0.1*x/width;
					currentGRN.proteins.get(1).concentration = 0.1*y/height;
					currentGRN.evolve(25);
					maxConc[0] = Math.max(maxConc[0], currentGRN.proteins.get(2).concentration);
				}
			}
			
			// The raw maximum is passed on; the called Zoomer turns it into a scale factor
			System.err.println(maxConc[0]);
			return Zoomer(grn, nbOutput, startX, startY, endX, endY, width, height, definition, maxConc);
			}
		case 3: // **** Plain RGB ************************************************** 
			{
			double[] maxConc3 = {0,0,0};
			
			// The RGB maxima come from the full width-by-height grid sampled as in Stretcher, not
			// from the zoom window.
			for(double x=0; x<width; x++)
			{
				System.out.println(x);
				for(double y=0; y<height; y++)
				{
					GRNModel currentGRN = localGRN.copy();
					currentGRN.proteins.get(0).concentration = 0.1/width*x;
					currentGRN.proteins.get(1).concentration = 0.1/height*y;
					currentGRN.evolve(25);
					maxConc3[0] = Math.max(maxConc3[0], currentGRN.proteins.get(2).concentration);
					maxConc3[1] = Math.max(maxConc3[1], currentGRN.proteins.get(3).concentration);
					maxConc3[2] = Math.max(maxConc3[2], currentGRN.proteins.get(4).concentration);
				}
			}
			
			System.err.println(maxConc3[0] + "\t" + maxConc3[1] + "\t" + maxConc3[2]);
			return Zoomer(grn, nbOutput, startX, startY, endX, endY, width, height, definition, maxConc3);
			}
		// For any nbOutput other than 1 or 3, the blank, all-black image is returned without any
		// sampling.
		default:
			return img;
		}
		
		
	}
	
	
}
