/*
 * Renders a sequence of PNG frames in which each pixel is driven by its own copy of a GRN model
 * loaded from the file named by the first argument. Further arguments set the frame count, the
 * side of the square image, and whether pixel coordinates and neighbour colours feed input
 * proteins. In each frame, neighbour colours from the previous image become inputs, every copy
 * evolves one step, and the three proteins after the inputs become red, green and blue.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class VideoMaker {
	
	static int width = 600;
	static int height = 600;
	
	static int pxDuplication = 1;

	static int nbOutput = 3;
	static int maxFrame = 500;
	static boolean useXYCoord = true;
	static boolean useSurroundingColors = true;
	
	public static void main(String[] args) throws Exception {
		if(args.length == 0) {
			System.err.println("What GRN do you want me to use?");
			System.exit(-1);
		}
		if(args.length >= 2)
			maxFrame = Integer.parseInt(args[1]);
		if(args.length >= 3)
			height = width = Integer.parseInt(args[2]);
		if(args.length >= 4)
			useXYCoord = Boolean.parseBoolean(args[3]);
		if(args.length >= 5)
			useSurroundingColors = Boolean.parseBoolean(args[4]);
		
		new File("video_" + args[0]).mkdirs();
		
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		
		System.out.println("Loading GRNs from " + args[0]);
		GRNModel grn = GRNModel.loadFromFile(args[0]);
		grn.reset();
		

		GRNModel[][] grnMatrix = new GRNModel[width][height];
		// Inputs take the lowest protein indices: x and y first, then the three colours. With both
		// options on this is 5, so outputs are proteins 5, 6 and 7.
		int nbInput = 0 + (useXYCoord ? 2 : 0) + (useSurroundingColors ? 3 : 0);
		for(int x = 0 ; x < width ; x++)
			for(int y = 0 ; y < height ; y++) {
				grnMatrix[x][y] = grn.copy();
				if(useXYCoord) {
					// Coordinates scale to at most .05, or .1 when they are the only inputs.
					grnMatrix[x][y].proteins.get(0).concentration = ((useSurroundingColors ? .05 : .1) * x) / width;
					grnMatrix[x][y].proteins.get(1).concentration = ((useSurroundingColors ? .05 : .1) * y) / width;
				}
			}
		
		System.out.println("Generating frames");
		for(int frame = 0 ; frame < maxFrame ; frame++) {
			System.out.println("\tframe " + frame);
			if(useSurroundingColors) {
				for (int x = 0; x < width; x++)
					for (int y = 0; y < height; y++) {
						double[] inputs = { 0, 0, 0 };
						int div = 0;
						// Averages the 3x3 neighbourhood clipped at the edges, so a corner pixel
						// has div 4. Frame 0 reads the still-black image.
						for (int i = -1; i <= 1; i++)
							for (int j = -1; j <= 1; j++)
								if (x + i >= 0 && x + i < width)
									if (y + j >= 0 && y + j < height) {
										Color color = new Color(img.getRGB(x + i, y + j));
										inputs[0] += color.getRed();
										inputs[1] += color.getGreen();
										inputs[2] += color.getBlue();
										div++;
									}
						// Each channel mean is divided by 255 and scaled by .05, so every colour
						// input lies in [0, .05].
						grnMatrix[x][y].proteins.get(useXYCoord ? 2 : 0).concentration = (.05 * inputs[0]/ 255.) / div;
						grnMatrix[x][y].proteins.get(useXYCoord ? 3 : 1).concentration = (.05 * inputs[1]/ 255.) / div;
						grnMatrix[x][y].proteins.get(useXYCoord ? 4 : 2).concentration = (.05 * inputs[2]/ 255.) / div;
					}
			}

			double[][][] mat3 = new double[width][height][3];
			double[] maxConc3 = { 0, 0, 0 };
			for (int x = 0; x < width; x++)
				for (int y = 0; y < height; y++) {
					grnMatrix[x][y].evolve(1);
					mat3[x][y][0] = grnMatrix[x][y].proteins.get(nbInput).concentration;
					mat3[x][y][1] = grnMatrix[x][y].proteins.get(nbInput + 1).concentration;
					mat3[x][y][2] = grnMatrix[x][y].proteins.get(nbInput + 2).concentration;
					maxConc3[0] = Math.max(maxConc3[0], mat3[x][y][0]);
					maxConc3[1] = Math.max(maxConc3[1], mat3[x][y][1]);
					maxConc3[2] = Math.max(maxConc3[2], mat3[x][y][2]);
				}

			// Each channel is scaled by its maximum over the frame, so its brightest pixel gets
			// 255.
			for (int x = 0; x < width; x++)
				for (int y = 0; y < height; y++)
					img.setRGB(x, y, new Color((int) (mat3[x][y][0] * 255. / maxConc3[0]), (int) (mat3[x][y][1] * 255. / maxConc3[1]),
							(int) (mat3[x][y][2] * 255. / maxConc3[2])).getRGB());

			ImageIO.write(img,"png",new File("video_" + args[0] + "/frame" + frame + ".png"));
		}

	}
}
