/*
 * Runs an interactive evolution of gene regulatory networks (GRNModel) in a Swing window, where
 * each network is rendered as a picture by running one copy of it per pixel. The next-generation
 * handler seeds random networks or breeds new ones from the user's picks by crossover and
 * mutation. It then starts one image or video worker thread per slot, and each thread fills the
 * shared images array and its button. generateGenerationImage blocks until the finishedImg counter
 * reaches the generation size, then tiles the pictures into a thumbnail for a node in the history
 * tree. Clicking a tree node reloads that node's networks into the grns array for re-rendering and
 * for breeding a new branch.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTree;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class Evolver {

	/**
	 * Pairs a list of networks with one image in two public fields set by the constructor.
	 */
	public static class Generation {
		public ArrayList<GRNModel> grns;
		public BufferedImage img;

		public Generation(ArrayList<GRNModel> nGRNs, BufferedImage nImg) {
			this.grns = nGRNs;
			this.img = nImg;
		}
	}

	/**
	 * Chooses which branch the next-generation handler takes: false seeds random networks, true
	 * breeds from the current selection.
	 */
	static boolean evoHasStarted = false;

	/**
	 * Video threads loop while this is true. Handlers set it false and then wait for the threads
	 * to end before they change grns or the buttons; it is volatile so the worker threads see the
	 * change.
	 */
	static volatile boolean keepGenerating = true;

	/**
	 * Number of regulatory proteins added to each seeded network, after the input and output
	 * proteins.
	 */
	static int nbProteins = 8;
	static int nbOutput = 3;
	/**
	 * Count of input proteins at the front of each seeded network. The output proteins start at
	 * this index, so the renderers read colours from indices nbInput, nbInput+1 and nbInput+2.
	 */
	static int nbInput = 2;
	static double mutRate = 0.1; // probability of mutation
	static int nbCrossedGRN = 3; // # of GRNs produced by crossover between
									// selected grns
	static int generation = 0;

	/**
	 * Render size in pixels; the quality slider changes it, and each new worker thread reads it
	 * when it allocates its buffers.
	 */
	static int width = 240;
	static int height = 240;
	static boolean generateVideo = false;
	static boolean useXYCoord = true;
	static boolean useSurroundingColors = true;
	/**
	 * Output folder of the current run, named at seeding from the mode and a timestamp; saveGRN
	 * writes every file under it.
	 */
	static String folderName;

	static ArrayList<JButton> buttons = new ArrayList<JButton>();
	static Border buttonSelectBorder = new LineBorder(Color.red, 8);
	static Border buttonUnselectBorder = new LineBorder(Color.black, 4);

	/**
	 * Indexed by slot, like buttons and grns; both arrays are sized once in main while
	 * grnPerGeneration is 25, and the size slider only yields 4, 9, 16 or 25, so slot indices stay
	 * in bounds.
	 */
	static BufferedImage[] images;
	static GRNModel[] grns;
	static int grnPerGeneration = 25;
	/**
	 * Counts workers that have produced their first picture; generateGenerationImage polls it
	 * until it reaches grnPerGeneration, so it must be reset to 0 before the workers start.
	 */
	static AtomicInteger finishedImg = new AtomicInteger();
	/**
	 * Networks the user has toggled on, stored by reference and compared with grns entries through
	 * contains and remove.
	 */
	static ArrayList<GRNModel> selectedGRNs = new ArrayList<GRNModel>();
	static ArrayList<Thread> threads = new ArrayList<Thread>();

	static JButton nextGen = new JButton("Next generation");
	static JButton newSeed = new JButton("New seed");
	static JButton reset = new JButton("Reset");
	static JSlider crossSlider;
	static JSlider qualitySlider;
	static JSlider sizeSlider;
	static JLabel crossValue;
	static JLabel mutationValue;
	static JCheckBox xyCoordChkBox = new JCheckBox("XY Coordinates", true);
	static JCheckBox surroundingChkBox = new JCheckBox("Surrounding Colors",
			true);
	static JCheckBox videoChkBox = new JCheckBox("Generate videos");
	static JSlider mutationSlider = new JSlider(0, 100, 10);

	static JButton saveTree = new JButton("Save tree");
	static JButton loadTree = new JButton("Load tree");

	static JButton reapplyQuality;

	static JFrame frame = new JFrame();
	static JPanel buttonPanel;
	static JPanel evoPanel;
	static JScrollPane historyPanel = new JScrollPane();
	static JTree historyTreePanel = new JTree();
	/**
	 * Tree node under which the next generation is added; a click in the tree moves it, so later
	 * generations branch from the clicked node.
	 */
	static GenerationNode currentIconNode;
	static GenerationNode rootNode;
	static JPanel globalPanel = new JPanel(new BorderLayout());

	/**
	 * Animates one slot: it keeps a grid of network copies and steps each copy once per frame
	 * until keepGenerating goes false.
	 */
	public static class VideoGeneratorThread extends Thread {

		public int id;
		static Integer sync = new Integer(0);
		static Lock locker = new ReentrantLock();
		public int currentImg = 0;

		/**
		 * Holds the previous frame; its pixels feed the surrounding-colour inputs of the next
		 * frame, and it starts black, so the first frame gets all-zero colour inputs.
		 */
		public BufferedImage img = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);

		public GRNModel grn;

		public VideoGeneratorThread(int index) {
			this.id = index;
		}

		@Override
		public void run() {

			// Redraws the selection border at start, since a regenerated slot may hold a network
			// that is still in selectedGRNs.
			if (selectedGRNs.contains(grns[this.id]))
				buttons.get(id).setBorder(buttonSelectBorder);
			else
				buttons.get(id).setBorder(buttonUnselectBorder);

			this.grn = grns[this.id];

			GRNModel[][] grnMatrix = new GRNModel[width][height];
			// One independent copy per pixel; with XY inputs, protein 0 gets x/width and protein 1
			// gets y/width, scaled by .05 when colour inputs are also used, else by .1. For
			// example, x=120 of 240 gives .025 or .05.
			for (int x = 0; x < width; x++)
				for (int y = 0; y < height; y++) {
					grnMatrix[x][y] = grns[this.id].copy();
					if (useXYCoord) {
						grnMatrix[x][y].proteins.get(0).concentration = (useSurroundingColors ? .05
								: .1)
								* x / width;
						grnMatrix[x][y].proteins.get(1).concentration = (useSurroundingColors ? .05
								: .1)
								* y / width;
					}
				}
			currentImg = 0;

			while (keepGenerating) {
				double[] inputs;
				// Sets each pixel's three colour inputs to the mean red, green and blue of its 3x3
				// neighbourhood in the last frame, scaled into [0, .05]. div counts the pixels
				// inside the image, which is 9 inside, 6 on an edge and 4 at a corner.
				if (useSurroundingColors)
					for (int x = 0; x < width; x++)
						for (int y = 0; y < height; y++) {
							inputs = new double[] { 0, 0, 0 };
							int div = 0;
							for (int i = -1; i <= 1; i++)
								for (int j = -1; j <= 1; j++) {
									if (x + i >= 0 && x + i < width && y + j >= 0
											&& y + j < height) {
										Color color = new Color(
												img.getRGB(x + i, y + j));
										inputs[0] += color.getRed();
										inputs[1] += color.getGreen();
										inputs[2] += color.getBlue();
										div++;
									}
								}
							// The colour inputs follow the two XY inputs when those are on, else
							// they take indices 0 to 2.
							grnMatrix[x][y].proteins
									.get(useXYCoord ? 2 : 0).concentration = .05
									* inputs[0] / 255 / div;
							grnMatrix[x][y].proteins
									.get(useXYCoord ? 3 : 1).concentration = .05
									* inputs[1] / 255 / div;
							grnMatrix[x][y].proteins
									.get(useXYCoord ? 4 : 2).concentration = .05
									* inputs[2] / 255 / div;

						}

				// All colour inputs are set in the loop above before any pixel is written below,
				// so every pixel reads the same previous frame.
				double[][][] mat3 = new double[width][height][3];
				double[] maxConc3 = new double[] { 0, 0, 0 };
				for (int x = 0; x < width; x++)
					for (int y = 0; y < height; y++) {
						grnMatrix[x][y].evolve(1);
						mat3[x][y][0] = grnMatrix[x][y].proteins.get(nbInput).concentration;
						mat3[x][y][1] = grnMatrix[x][y].proteins.get(
								nbInput + 1).concentration;
						mat3[x][y][2] = grnMatrix[x][y].proteins.get(
								nbInput + 2).concentration;

						maxConc3[0] = Math.max(maxConc3[0], mat3[x][y][0]);
						maxConc3[1] = Math.max(maxConc3[1], mat3[x][y][1]);
						maxConc3[2] = Math.max(maxConc3[2], mat3[x][y][2]);
					}

				// Scales each channel by its own per-frame maximum, so the strongest pixel of each
				// channel maps to 255; a pixel at half the maximum gets 127.
				for (int x = 0; x < width; x++)
					for (int y = 0; y < height; y++)
						img.setRGB(
								x,
								y,
								new Color(
										(int) (mat3[x][y][0] * 255 / maxConc3[0]),
										(int) (mat3[x][y][1] * 255 / maxConc3[1]),
										(int) (mat3[x][y][2] * 255 / maxConc3[2]))
										.getRGB());

				// The array slot gets the same BufferedImage object, which later frames keep
				// overwriting.
				images[id] = img;
				buttons.get(id).setIcon(
						new ImageIcon(img.getScaledInstance(buttons.get(id)
								.getWidth() - 20, buttons.get(id).getHeight() - 20,
								Image.SCALE_FAST)));

				// only the first and the 26th frames are written to disk
				if (currentImg == 0 || currentImg == 25)
					saveGRN(id);

				// Only the first frame counts toward finishedImg, so a generation is marked ready
				// after one frame per slot while the animation goes on.
				if (++currentImg == 1)
					finishedImg.incrementAndGet();
			}
		}
	}

	/**
	 * Renders one still picture for a slot by running 25 synchronous steps over a grid of network
	 * copies, then saves it and reports completion once.
	 */
	public static class ImageGeneratorThread extends Thread {

		public int id;
		public GRNModel grn;
		public BufferedImage img;

		public ImageGeneratorThread(int index) {
			this.id = index;
			this.img = new BufferedImage(width, height,
					BufferedImage.TYPE_INT_RGB);
		}

		@Override
		public void run() {
			grn = grns[this.id].copy();
			// Steps a copy of the GRN 100 times first, so every per-pixel copy below starts from
			// that evolved state and the stored GRN renders the same each time.
			grn.evolve(100);
			// maxConc3 lives outside the step loop, so each channel is scaled by the largest value
			// seen in any step so far, not only in the current one.
			double[][][] mat3 = new double[width][height][3];
			double[] maxConc3 = new double[] { 0, 0, 0 };
			GRNModel[][] grnMatrix = new GRNModel[width][height];
			for (int x = 0; x < width; x++)
				for (int y = 0; y < height; y++) {
					grnMatrix[x][y] = grn.copy();
					if (useXYCoord) {
						grnMatrix[x][y].proteins.get(0).concentration = (useSurroundingColors ? .05
								: .1)
								* x / width;
						grnMatrix[x][y].proteins.get(1).concentration = (useSurroundingColors ? .05
								: .1)
								* y / width;
					}
				}

			for (int step = 0; step < 25; step++) {
				double[] inputs;
				// Colour inputs are read from img, which is only rewritten after the whole grid is
				// stepped, so every pixel in a step sees the previous step's picture.
				for (int x = 0; x < width; x++)
					for (int y = 0; y < height; y++) {
						if (useSurroundingColors) {
							inputs = new double[] { 0, 0, 0 };
							int div = 0;
							for (int i = -1; i <= 1; i++)
								for (int j = -1; j <= 1; j++) {
									if (x + i >= 0 && x + i < width && y + j >= 0
											&& y + j < height) {
										Color color = new Color(
												img.getRGB(x + i, y + j));
										inputs[0] += color.getRed();
										inputs[1] += color.getGreen();
										inputs[2] += color.getBlue();
										div++;
									}
								}
							grnMatrix[x][y].proteins
									.get(useXYCoord ? 2 : 0).concentration = .05
									* inputs[0] / 255 / div;
							grnMatrix[x][y].proteins
									.get(useXYCoord ? 3 : 1).concentration = .05
									* inputs[1] / 255 / div;
							grnMatrix[x][y].proteins
									.get(useXYCoord ? 4 : 2).concentration = .05
									* inputs[2] / 255 / div;
						}
						grnMatrix[x][y].evolve(1);
						mat3[x][y][0] = grnMatrix[x][y].proteins.get(nbInput).concentration;
						mat3[x][y][1] = grnMatrix[x][y].proteins.get(
								nbInput + 1).concentration;
						mat3[x][y][2] = grnMatrix[x][y].proteins.get(
								nbInput + 2).concentration;

						maxConc3[0] = Math.max(maxConc3[0],
								grnMatrix[x][y].proteins.get(nbInput).concentration);
						maxConc3[1] = Math.max(maxConc3[1],
								grnMatrix[x][y].proteins.get(nbInput + 1).concentration);
						maxConc3[2] = Math.max(maxConc3[2],
								grnMatrix[x][y].proteins.get(nbInput + 2).concentration);
					}
				for (int x = 0; x < width; x++)
					for (int y = 0; y < height; y++)
						img.setRGB(
								x,
								y,
								new Color(
										(int) (mat3[x][y][0] * 255 / maxConc3[0]),
										(int) (mat3[x][y][1] * 255 / maxConc3[1]),
										(int) (mat3[x][y][2] * 255 / maxConc3[2]))
										.getRGB());
			}
			// Publishes the picture, scales it to the button minus a 20-pixel margin, writes the
			// .png and .grn files, and then increments finishedImg last so the mosaic is built
			// only after images[id] is set.
			images[id] = img;
			buttons.get(id).setIcon(
					new ImageIcon(img.getScaledInstance(buttons.get(id)
							.getWidth() - 20, buttons.get(id).getHeight() - 20,
							Image.SCALE_FAST)));

			saveGRN(id);

			if (selectedGRNs.contains(grns[this.id]))
				buttons.get(id).setBorder(buttonSelectBorder);
			else
				buttons.get(id).setBorder(buttonUnselectBorder);

			finishedImg.incrementAndGet();
		}
	}

	/**
	 * Toggles one slot's network in or out of selectedGRNs and switches its border between the
	 * thick red and thin black ones.
	 */
	private static class SelectActionListener implements ActionListener {

		public int id;

		public SelectActionListener(int index) {
			this.id = index;
		}

		public void actionPerformed(ActionEvent e) {
			if (!selectedGRNs.contains(grns[this.id])) {
				buttons.get(id).setBorder(buttonSelectBorder);
				selectedGRNs.add(grns[this.id]);
			} else {
				buttons.get(id).setBorder(buttonUnselectBorder);
				selectedGRNs.remove(grns[this.id]);
			}
		}
	}

	/**
	 * Handles "Next generation" and, through the new-seed button, seeding; both paths fill grns,
	 * start the render threads, block until all pictures exist, and add a thumbnail node to the
	 * history tree.
	 */
	private static class NextGenActionListener implements ActionListener {
		public void actionPerformed(ActionEvent arg0) {
			// Breeding needs at least one selected network, so the click is ignored when evolution
			// has started with nothing picked.
			if (evoHasStarted && selectedGRNs.isEmpty())
				return;

			// Stops and waits for the listed threads by polling every 100 ms before grns is
			// overwritten.
			keepGenerating = false;
			for (Thread t : threads)
				while (t.isAlive()) {
					System.err.println("waiting " + t);
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			threads.clear();

			if (evoHasStarted) {

				generation++;
				frame.setTitle("Generation " + generation);
				int im = 0;
				finishedImg.set(0);
				
				ArrayList<GRNModel> grnsArray = new ArrayList<GRNModel>();

				// Crossover needs two distinct parents; the redraw loop below would not end with
				// only one selected network.
				if (selectedGRNs.size() >= 2) {

					for (; im < nbCrossedGRN; im++) {
						int parent1Index = (int) (Math.random() * selectedGRNs.size());
						int parent2Index = (int) (Math.random() * selectedGRNs.size());
						while (parent1Index == parent2Index) {
							parent2Index = (int) (Math.random() * selectedGRNs.size());
						}

						GRNModel parent1 = selectedGRNs.get(parent1Index);
						GRNModel parent2 = selectedGRNs.get(parent2Index);

						Vector<GRNProtein> proteins = new Vector<GRNProtein>();
						// One-point crossover: the child takes parent1's proteins before
						// crossPoint and parent2's from crossPoint to its end. For example,
						// crossPoint 5 with a 13-protein parent2 gives 5 proteins from parent1 and
						// 8 from parent2. beta and delta each come from a random parent.
						int crossPoint = (int) (Math.random() * Math.min(
								parent1.proteins.size(), parent2.proteins.size()));

						int i;
						for (i = 0; i < crossPoint; i++)
							proteins.add(new GRNProtein(parent1.proteins.get(i)));
						for (i = crossPoint; i < parent2.proteins.size(); i++) {
							proteins.add(new GRNProtein(parent2.proteins.get(i)));
						}

						double beta = Math.random() < .5 ? parent1.beta : parent2.beta;
						double delta = Math.random() < .5 ? parent1.delta : parent2.delta;
						grns[im] = new GRNModel(proteins, beta, delta);
						
						grnsArray.add(grns[im]);

						// keepGenerating was cleared above, so it is raised again before each
						// video thread starts.
						if (generateVideo) {
							keepGenerating = true;
							VideoGeneratorThread t = new VideoGeneratorThread(im);
							threads.add(t);
							t.start();
						} else {
							ImageGeneratorThread t = new ImageGeneratorThread(im);
							threads.add(t);
							t.start();
						}
					}
				}
				// Remaining slots are mutated copies of a random selected GRN. The handler
				// returns at once with no selection, so at least one GRN is picked.
				for (; im < grnPerGeneration; im++) {
					GRNModel selectedGRN = selectedGRNs.get((int) (Math.random() * selectedGRNs.size()));
					Vector<GRNProtein> p = new Vector<GRNProtein>();
					// Copies every protein with concentration 0 and the same type; id, enhancer
					// and inhibiter are each replaced, independently with probability mutRate, by
					// a random value in [0, 32).
					for (int j = 0; j < selectedGRN.proteins.size(); j++) {
						p.add(new GRNProtein(
								(Math.random() < mutRate ? (int) (Math.random() * 32)
										: selectedGRN.proteins.get(j).id),
								selectedGRN.proteins.get(j).type,
								0.,
								(Math.random() < mutRate ? (int) (Math.random() * 32)
										: selectedGRN.proteins.get(j).enhancer),
								(Math.random() < mutRate ? (int) (Math.random() * 32)
										: selectedGRN.proteins.get(j).inhibiter)));
					}
					// beta and delta are each redrawn in [0.5, 2.0) with probability mutRate.
					grns[im] = new GRNModel(
							p,
							(Math.random() < mutRate ? Math.random() * 1.5 + .5
									: selectedGRN.beta),
							(Math.random() < mutRate ? Math.random() * 1.5 + .5
									: selectedGRN.delta));
					grns[im].reset();

					grnsArray.add(grns[im]);
					
					if (generateVideo) {
						keepGenerating = true;
						VideoGeneratorThread t = new VideoGeneratorThread(im);
						threads.add(t);
						t.start();
					} else {
						ImageGeneratorThread t = new ImageGeneratorThread(im);
						t.start();
					}
				}
				
				// Blocks until every slot has reported, then stores the 30-pixel mosaic as a child
				// of the current node and makes that child current, so the next generation extends
				// this branch.
				BufferedImage img = generateGenerationImage();
				GenerationNode nextNode = new GenerationNode("Click to backtrack", true, new ImageIcon(img), grnsArray);
				currentIconNode.add(nextNode);
				((DefaultTreeModel) historyTreePanel.getModel()).reload();
				TreePath tp = new TreePath(currentIconNode.getPath());
				historyTreePanel.expandPath(tp);
				currentIconNode = nextNode;
				
				selectedGRNs.clear();
			} 
			
			else {

				// Input count is derived from the checkboxes: 2 for XY coordinates plus 3 for
				// surrounding colours, so 0, 2, 3 or 5.
				nbInput = 0;
				if (useXYCoord)
					nbInput += 2;
				if (useSurroundingColors)
					nbInput += 3;

				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

				if (generateVideo)
					folderName = "video_evo_";
				else
					folderName = "img_evo_";
				folderName += dateFormat.format(new Date());

				new File(folderName).mkdir();

				finishedImg.set(0);
				
				ArrayList<GRNModel> grnsArray = new ArrayList<GRNModel>();
				
				for (int im = 0; im < grnPerGeneration; im++) {

					// Each seeded network lists its input proteins first, then the three outputs,
					// then nbProteins regulatory ones; the renderers depend on this order when
					// they index inputs from 0 and outputs from nbInput.
					Vector<GRNProtein> p = new Vector<GRNProtein>(nbProteins + nbOutput);
					for (int i = 0; i < nbInput; i++)
						p.add(new GRNProtein((int) (Math.random() * 32), GRNModel.INPUT, 0., (int) (Math
								.random() * 32), (int) (Math.random() * 32)));
					for (int i = 0; i < nbOutput; i++)
						p.add(new GRNProtein((int) (Math.random() * 32), GRNModel.OUTPUT, 0., (int) (Math
								.random() * 32), (int) (Math.random() * 32)));
					for (int i = 0; i < nbProteins; i++)
						p.add(new GRNProtein((int) (Math.random() * 32),
								9, 0., (int) (Math.random() * 32),
								(int) (Math.random() * 32)));
					// Seeded beta and delta are drawn in [0.25, 2.0).
					grns[im] = new GRNModel(p, Math.random() * 1.75 + .25, Math.random() * 1.75 + .25);
					grns[im].reset();
					
					grnsArray.add(grns[im]);
				}

				threads.clear();
				for (int im = 0; im < grnPerGeneration; im++) {
					if (generateVideo) {
						keepGenerating = true;
						VideoGeneratorThread t = new VideoGeneratorThread(im);
						threads.add(t);
						t.start();
					} else {
						ImageGeneratorThread t = new ImageGeneratorThread(im);
						threads.add(t);
						t.start();
					}
				}

				// The seed generation's thumbnail becomes a new child of the hidden root, so each
				// new seed starts its own top-level branch.
				BufferedImage img = generateGenerationImage();
				currentIconNode = new GenerationNode("Click to backtrack", true, new ImageIcon(img), grnsArray);
				rootNode.add(currentIconNode);
				((DefaultTreeModel) historyTreePanel.getModel()).reload();
				TreePath tp = new TreePath(currentIconNode.getPath());
				historyTreePanel.expandPath(tp);

				selectedGRNs.clear();
				evoHasStarted = true;
				
				// Settings that change the network layout or render mode are locked until reset;
				// quality is locked only for videos.
				sizeSlider.setEnabled(false);
				videoChkBox.setEnabled(false);
				xyCoordChkBox.setEnabled(false);
				surroundingChkBox.setEnabled(false);
				if(generateVideo)
					qualitySlider.setEnabled(false);
				
				nextGen.setEnabled(true);
			}
		}
	}

	/**
	 * Polls every 100 ms until finishedImg reaches grnPerGeneration, then tiles the pictures
	 * row-major into a square of 30x30 thumbnails with 1-pixel gaps. For 25 slots, sqrtGRN is 5
	 * and the mosaic is 5*31+1 = 156 pixels on a side, with slot i*5+j at row i and column j.
	 */
	private static BufferedImage generateGenerationImage() {
		
		while (finishedImg.get() < grnPerGeneration)
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		int width = 30, height = 30;
		int sqrtGRN = (int) Math.sqrt(grnPerGeneration);
		BufferedImage img = new BufferedImage(sqrtGRN
				* (width + 1) + 1, sqrtGRN * (height + 1) + 1,
				BufferedImage.TYPE_INT_RGB);

		for (int i = 0; i < sqrtGRN; i++)
			for (int j = 0; j < sqrtGRN; j++)
				img.getGraphics().drawImage(images[i * sqrtGRN + j],
						j * (width + 1) + 1, i * (height + 1) + 1, width,
						height, null);
		
		return img;
	}

	/**
	 * Writes slot id as folderName/img_<generation>_<id>.png and .grn; failures are printed and do
	 * not stop the render.
	 */
	private static void saveGRN(int id) {
		try {
			ImageIO.write(images[id], "png", new File(folderName
					+ "/img_" + generation + "_" + id + ".png"));
			grns[id].writeToFile(folderName + "/img_" + generation
					+ "_" + id + ".grn");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static class GenerationMouseListener implements MouseListener {

		/**
		 * Maps the click to a tree row; a hit makes that node current, stops and joins running
		 * threads, loads the node's stored networks into grns by slot, re-renders them, and clears
		 * the selection.
		 */
		public void mouseClicked(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			TreePath tp = historyTreePanel.getPathForLocation(x, y);
			if (tp != null) {
				GenerationNode clickedNode = (GenerationNode) tp.getLastPathComponent();
				if (clickedNode != null) {
					currentIconNode = clickedNode;
					historyTreePanel.expandPath(new TreePath(currentIconNode.getPath()));
					ArrayList<GRNModel> nodeGRNs = currentIconNode.grns;
					// Stops the running animations, which would otherwise keep painting the same
					// buttons.
					keepGenerating = false;
					for (Thread t : threads)
						try {
							t.join();
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					threads.clear();
					for (int i = 0; i < Evolver.grnPerGeneration; i++) {
						Evolver.grns[i] = nodeGRNs.get(i);
						if (generateVideo) {
							keepGenerating = true;
							VideoGeneratorThread t = new VideoGeneratorThread(i);
							threads.add(t);
							t.start();
						}
						else
							new ImageGeneratorThread(i).start();
					}
					
					selectedGRNs.clear();
				}
			}

		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

	}

	/**
	 * Adds one selectable button per slot to buttonPanel, with the slot index bound into its
	 * listener; buttonPanel must already exist.
	 */
	static void createButtons() {
		
		
		for(int i=0;i<grnPerGeneration;i++) {
			final JButton nBut = new JButton();
			nBut.addActionListener(new SelectActionListener(i));
			nBut.setFocusable(false);
			nBut.setBorder(buttonUnselectBorder);
			buttonPanel.add(nBut);
			buttons.add(nBut);
		}
	}

	/**
	 * Stops the threads, clears the selection, icons and history tree, and unlocks the settings so
	 * the next seed uses fresh choices.
	 */
	static class ResetActionListener implements ActionListener {

		public void actionPerformed(ActionEvent event) {
			keepGenerating = false;
			for (Thread t : threads)
				while (t.isAlive()) {
					System.err.println("waiting " + t);
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			selectedGRNs.clear();

			for (JButton b : buttons) {
				b.setIcon(null);
				b.setBorder(buttonUnselectBorder);
			}
			// The root's children are removed, so all saved generations are dropped from the tree.
			currentIconNode = rootNode;
			currentIconNode.setIcon(null);
			currentIconNode.removeAllChildren();
			((DefaultTreeModel) historyTreePanel.getModel()).reload();
			
			evoHasStarted = false;
			
			sizeSlider.setEnabled(true);
			videoChkBox.setEnabled(true);
			xyCoordChkBox.setEnabled(true);
			surroundingChkBox.setEnabled(true);
			qualitySlider.setEnabled(true);
			
			nextGen.setEnabled(false);
		}
	}

	/**
	 * Builds the window: the button grid in the centre, the settings panels along the bottom and
	 * the history tree with a logo on the left. Evolution starts only through the new-seed button,
	 * since nextGen begins disabled.
	 */
	public static void main(String[] args) throws Exception {
		images = new BufferedImage[grnPerGeneration];
		grns = new GRNModel[grnPerGeneration];

		// buttons...
		buttonPanel = new JPanel(new GridLayout((int) Math.sqrt(grnPerGeneration), (int) Math
				.sqrt(grnPerGeneration)));
		createButtons();

		// panel
		evoPanel = new JPanel();
		evoPanel.setLayout(new BoxLayout(evoPanel, BoxLayout.X_AXIS));

		// input parameters...
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("GRN inputs"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		panel.setMaximumSize(new Dimension(0, 500));

		// use xy coordinates
		xyCoordChkBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				useXYCoord = xyCoordChkBox.isSelected();
			}
		});
		panel.add(xyCoordChkBox);

		// use surrounding colors
		surroundingChkBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				useSurroundingColors = surroundingChkBox.isSelected();
			}
		});
		panel.add(surroundingChkBox);

		evoPanel.add(panel);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);

		// size
		panel = new JPanel(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("# images per generation"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		panel.setMaximumSize(new Dimension(0, 500));

		// Slider positions 1 to 4 map to side lengths 2 to 5, that is 4, 9, 16 or 25 images,
		// matching the labels below.
		sizeSlider = new JSlider(1, 4, 1);
		Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
		labelTable.put(1, new JLabel("4"));
		labelTable.put(2, new JLabel("9"));
		labelTable.put(3, new JLabel("16"));
		labelTable.put(4, new JLabel("25"));
		sizeSlider.setMajorTickSpacing(1);
		sizeSlider.setPaintTicks(true);
		sizeSlider.setLabelTable(labelTable);
		sizeSlider.setPaintLabels(true);
		sizeSlider.setSnapToTicks(true);
		sizeSlider.setValue(4);
		sizeSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {

				// Keeps the crossover share when the size changes: 6 of 25 is a ratio of .24, and
				// switching to 9 images gives round(2.16) = 2 crossovers.
				float currentCrossRatio = (float) nbCrossedGRN / grnPerGeneration;

				int sqrtGRN = sizeSlider.getValue() + 1;
				grnPerGeneration = sqrtGRN * sqrtGRN;

				// Rebuilds the button grid at the new side length; the old buttons are discarded,
				// so button indices again match slots 0 to grnPerGeneration-1.
				buttonPanel.removeAll();
				globalPanel.remove(buttonPanel);

				buttonPanel = new JPanel(new GridLayout(sqrtGRN, sqrtGRN));
				buttons.clear();
				createButtons();
				globalPanel.add(buttonPanel, BorderLayout.CENTER);

				crossSlider.setMaximum(grnPerGeneration);
				crossSlider.setMajorTickSpacing(sqrtGRN);
				crossSlider.setLabelTable(crossSlider.createStandardLabels(sqrtGRN));
				crossSlider.setPaintLabels(true);
				
				nbCrossedGRN = Math.round(currentCrossRatio * grnPerGeneration);
				crossSlider.setValue(nbCrossedGRN);

				// Row height tracks the mosaic height, so 25 images give 30*5+10 = 160 pixels for
				// a 156-pixel thumbnail.
				historyTreePanel.setRowHeight((int) (30 * Math.sqrt(grnPerGeneration) + 10));
			}
		});
		panel.add(sizeSlider);

		videoChkBox.setSelected(generateVideo);
		videoChkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				generateVideo = videoChkBox.isSelected();
				if (generateVideo)
					nbInput = 5;
				else
					nbInput = 2;
			}
		});
		panel.add(videoChkBox);

		evoPanel.add(panel);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);

		// image quality
		panel = new JPanel(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Image quality"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		panel.setMaximumSize(new Dimension(0, 500));

		qualitySlider = new JSlider(1, 5, 1);
		qualitySlider.setMajorTickSpacing(1);
		qualitySlider.setMinorTickSpacing(1);
		qualitySlider.setPaintTicks(true);
		qualitySlider.setPaintLabels(true);
		qualitySlider.setSnapToTicks(true);
		qualitySlider.setValue(5);
		qualitySlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// quality 5 gives full 240px resolution, lower values divide it
				width = 240 / (6 - qualitySlider.getValue());
				// Gives 48, 60, 80, 120 or 240 pixels for quality 1 to 5.
				height = width;
			}
		});
		panel.add(qualitySlider);

		reapplyQuality = new JButton("Apply image quality");
		reapplyQuality.addActionListener(new ActionListener() {
			// Re-renders the current grns at the present size with still-image threads, waits for
			// all of them, and swaps the current tree node's thumbnail.
			public void actionPerformed(ActionEvent arg0) {
				finishedImg.set(0);
				for (int i = 0; i < grnPerGeneration; i++) {
					new ImageGeneratorThread(i).start();
				}
				BufferedImage img = generateGenerationImage();
				currentIconNode.icon = new ImageIcon(img);
				((DefaultTreeModel) historyTreePanel.getModel()).reload();
				TreePath tp = new TreePath(currentIconNode.getPath());
				historyTreePanel.expandPath(tp);
			}
		});
		panel.add(reapplyQuality);

		evoPanel.add(panel);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);

		// evolution controls
		panel = new JPanel(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder("Evolution controls"), BorderFactory
				.createEmptyBorder(5, 5, 5, 5)));
		panel.setMaximumSize(new Dimension(0, 500));
		nextGen.addActionListener(new NextGenActionListener());
		nextGen.setEnabled(false);
		panel.add(nextGen);

		newSeed.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Clearing the flag first makes the shared handler take its seeding branch; the
				// event argument is not read there.
				evoHasStarted = false;
				(new NextGenActionListener()).actionPerformed(null);
			}
		});
		panel.add(newSeed);

		reset.addActionListener(new ResetActionListener());
		panel.add(reset);

		nextGen.setAlignmentX(0.5f);
		newSeed.setAlignmentX(0.5f);
		reset.setAlignmentX(0.5f);

		evoPanel.add(panel);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		
		// crossovers
		panel = new JPanel(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Crossovers"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		panel.setMaximumSize(new Dimension(0, 500));

		// Starts at a quarter of the generation, so 6 of 25.
		nbCrossedGRN = (int) (.25 * grnPerGeneration);
		crossValue = new JLabel("#Crossovers per generation (" + nbCrossedGRN + ")");
		panel.add(crossValue);
		crossSlider = new JSlider(0, grnPerGeneration, nbCrossedGRN);
		crossSlider.setMajorTickSpacing((int) Math.sqrt(grnPerGeneration));
		crossSlider.setMinorTickSpacing(1);
		crossSlider.setPaintTicks(true);
		crossSlider.setPaintLabels(true);
		crossSlider.setSnapToTicks(true);
		crossSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				nbCrossedGRN = crossSlider.getValue();
				crossValue.setText("#Crossovers per generation (" + nbCrossedGRN + ")");
			}
		});
		panel.add(crossSlider);

		evoPanel.add(panel);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		
		// mutations
		panel = new JPanel(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Mutations"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		panel.setMaximumSize(new Dimension(0, 500));

		mutationValue = new JLabel("Mutation rate (" + mutRate * 100 + "%)");
		panel.add(mutationValue);
		mutationSlider.setMajorTickSpacing(25);
		mutationSlider.setMinorTickSpacing(5);
		mutationSlider.setPaintTicks(true);
		mutationSlider.setPaintLabels(true);
		mutationSlider.setSnapToTicks(true);
		mutationSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The slider's 0 to 100 percent becomes a probability from 0 to 1.
				mutRate = mutationSlider.getValue() / 100.;
				mutationValue.setText("Mutation rate (" + mutationSlider.getValue()
						+ "%)");
			}
		});
		panel.add(mutationSlider);

		evoPanel.add(panel);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);

		// Invisible root with no networks; seed generations hang under it.
		rootNode = new GenerationNode("", true, null, null);
		historyTreePanel = new JTree(rootNode);
		historyTreePanel.putClientProperty("JTree.lineStyle", "Angled");
		historyTreePanel.setShowsRootHandles(true);
		historyTreePanel.setRootVisible(false);
		historyTreePanel.setRowHeight((int) (30 * Math.sqrt(grnPerGeneration) + 10));
		historyTreePanel.addMouseListener(new GenerationMouseListener());
		historyTreePanel.setCellRenderer(new IconTreeNodeRenderer());

		historyPanel = new JScrollPane();
		historyPanel.setViewportView(historyTreePanel);
		historyPanel.setPreferredSize(new Dimension(300,1024));

		final TitledBorder historyBorder = BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.BLACK), "Evolution tree");
		historyBorder.setTitleJustification(TitledBorder.CENTER);
		historyPanel.setBorder(historyBorder);

		JPanel historyLogoPanel = new JPanel(new BorderLayout());
		historyLogoPanel.add(historyPanel, BorderLayout.CENTER);
		
		// The logo is loaded as a classpath resource named logos.png.
		JLabel logoLabel = new JLabel(new ImageIcon(ClassLoader.getSystemResource("logos.png")));
		logoLabel.setOpaque(true);
		historyLogoPanel.add(logoLabel, BorderLayout.NORTH);

		// globals panel...
		globalPanel.add(buttonPanel, BorderLayout.CENTER);
		globalPanel.add(evoPanel, BorderLayout.SOUTH);
		globalPanel.add(historyLogoPanel, BorderLayout.WEST);
		// frame...
		frame.add(globalPanel);
		frame.setTitle("Generation 0");
		frame.setPreferredSize(new Dimension(1200, 1024));
		frame.setLocation(500, 100);
		frame.pack();
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
	
	
	/**
	 * Tree node that carries a generation's mosaic icon and the list of its networks in slot
	 * order, which a click restores into grns.
	 */
	static class GenerationNode extends DefaultMutableTreeNode{
		
		private static final long serialVersionUID = 1L;
		protected Icon icon;
		public ArrayList<GRNModel> grns;

		public GenerationNode() { this(null);}

		public GenerationNode(Object userObject) { this(userObject, true, null, null);}

		public GenerationNode(Object userObject, boolean allowsChildren, Icon icon, ArrayList<GRNModel> grns) {
			super(userObject, allowsChildren);
			this.icon = icon;
			this.grns = grns;

		}
		
		public void setIcon(Icon icon){
			this.icon = icon;
		}

		public Icon getIcon() {
			return icon;
		}
	}
	
	/**
	 * Draws every node with its own stored icon in place of the default folder and leaf icons; the
	 * root has no icon.
	 */
	static class IconTreeNodeRenderer extends DefaultTreeCellRenderer {
		
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			GenerationNode node = (GenerationNode) value;
			Icon icon = node.getIcon();
			setIcon(icon);
			return this;
		}
	}
	
}
