/*
 * Runs an interactive evolution of animated GRN images. main builds nine random networks, and each
 * one gets a GeneratorThread. That thread keeps a grid of GRN copies, evolves every copy one step
 * per frame, paints the resulting frame into that network's image and button, and auto-saves
 * frames 0 and 25. Clicking an image stops and joins all threads, mutates the chosen network into
 * nine children, increments generation and starts fresh threads. The static arrays img, grn,
 * button and threads are shared by index between the GUI listeners and the threads.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Interactive evolution of animated GRN images: the user picks one of nine, which is mutated to form the next generation.
 */
public class VideoEvolver
{
	
	static final int nbProteins=6;
	static final int nbOutput=3;
	/**
	 * Chance, checked separately for each id, enhancer, inhibiter, beta and delta of a child, that
	 * the value is replaced by a random one.
	 */
	static final double mutRate=0.1;
	static int generation=0;
	static int width=100;
	static int height=100;
	/**
	 * Each grid cell is drawn as a pxDuplication-by-pxDuplication block, so the 100-by-100 grid
	 * fills a 200-by-200 image.
	 */
	static int pxDuplication=2;
	static String folderName;
	static boolean autoSave=true;

	static BufferedImage[] img=new BufferedImage[16]; // An array of images because of the multithreaded computing
	static GRNModel[] grn=new GRNModel[9]; // Also an array of genomes
	
	static JButton[] button=new JButton[9];
	static JFrame frame=new JFrame();
	static JPanel panel=new JPanel(new GridLayout(4,3));
	
	static GeneratorThread[] threads = new GeneratorThread[9];
	
	//Thread which does a nbOutput-output image of the evolved organism.
	public static class GeneratorThread extends Thread
	{
		public int id;
		static Integer sync=new Integer(0);
		static Lock locker=new ReentrantLock();
		/**
		 * Written by the selection listener on the GUI thread and read once per frame by run();
		 * volatile makes the stop request visible to the thread.
		 */
		public volatile boolean keepGoing=true;
		public int currentImg=0;
		
		public GeneratorThread(int index)
		{
			super();
			id=index;
			keepGoing=true;
		}
		
		@Override
		public void run()
		{
			// Each cell keeps its own GRN copy between frames, so successive frames show the
			// networks evolving further instead of restarting.
			GRNModel[][] grnMatrix=new GRNModel[width][height];
			for(int x=0; x<width; x++)
				for(int y=0; y<height; y++)
				{
					grnMatrix[x][y] = grn[id].copy();
					grnMatrix[x][y].proteins.get(0).concentration = 0.1*x/width;
					grnMatrix[x][y].proteins.get(1).concentration = 0.1*y/width;
				}
				
			currentImg = 0;
			// The flag is checked only between frames, so a stop request lets the current frame
			// finish first.
			while(keepGoing)
			{
				switch(nbOutput)
				{
				case 1:
					{
					double[][] mat1 = new double[width][height];
					double maxConc1 = 0;
					
					for(int x=0; x<width; x++)
						for(int y=0; y<height; y++)
						{
							grnMatrix[x][y].evolve(1);
							mat1[x][y] = grnMatrix[x][y].proteins.get(2).concentration;
							maxConc1 = Math.max(maxConc1, mat1[x][y]);
						}
					
					// Scales by the frame's own maximum, so brightness is normalized again on
					// every frame.
					maxConc1 = 255.0/maxConc1;
					
					for(int x=0; x<width; x++)
						for(int y=0; y<height; y++)
							for(int i=0; i<pxDuplication; i++)
								for(int j=0; j<pxDuplication; j++)
									img[id].setRGB(x*pxDuplication+i, y*pxDuplication+j, new Color((int)(mat1[x][y]*maxConc1), (int)(mat1[x][y]*maxConc1),(int)(mat1[x][y]*maxConc1)).getRGB());
					break;
					}
				case 3:
					{
					double[][][] mat3 = new double[width][height][3];
					double[] maxConc3 = {0,0,0};
					
					for(int x=0; x<width; x++)
						for(int y=0; y<height; y++)
						{
							grnMatrix[x][y].evolve(1);
							mat3[x][y][0] = grnMatrix[x][y].proteins.get(2).concentration;
							mat3[x][y][1] = grnMatrix[x][y].proteins.get(3).concentration;
							mat3[x][y][2] = grnMatrix[x][y].proteins.get(4).concentration;
							
							maxConc3[0] = Math.max(maxConc3[0], mat3[x][y][0]);
							maxConc3[1] = Math.max(maxConc3[1], mat3[x][y][1]);
							maxConc3[2] = Math.max(maxConc3[2], mat3[x][y][2]);
						}
					
					// Each value is at most its channel's maximum, so multiplying by 255 and
					// dividing by that maximum gives at most 255.
					for(int x=0; x<width; x++)
						for(int y=0; y<height; y++)
							for(int i=0; i<pxDuplication; i++)
								for(int j=0; j<pxDuplication; j++)
									img[id].setRGB(x*pxDuplication+i, y*pxDuplication+j, new Color(
											(int)(mat3[x][y][0]*255.0/maxConc3[0]), 
											(int)(mat3[x][y][1]*255.0/maxConc3[1]),
											(int)(mat3[x][y][2]*255.0/maxConc3[2])
										).getRGB());
					break;
					}
				}
				
				button[id].setIcon(new ImageIcon(img[id]));
				
				// Autosave frames 0 and 25
				if(autoSave && (currentImg==0 || currentImg==25))
				{
					(new SaveActionListener(id)).actionPerformed(null);
				}
				
				currentImg++;
			}
		}
		
	}
	
	private static class SelectActionListener implements ActionListener
	{
		public int id;
		
		public SelectActionListener(int index)
		{
			super();
			id=index;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			for(GeneratorThread gt : threads)
				gt.keepGoing=false; // request a swift ending of the generation
			// Waits for the current frames, so no old thread saves or paints over the new ones
			for(GeneratorThread gt : threads)
				try
				{
					gt.join();
				}
				catch(InterruptedException ex)
				{
					ex.printStackTrace();
				}
			
			// Incremented before the new threads start, so their files carry the new generation
			// number.
			generation++;
			
			//Update 'grn' so that it reflects the mutations done on 'id'-th organism
			GRNModel selectedGRN = grn[id];
			// The parent was captured in selectedGRN before this loop because grn[id] itself is
			// replaced when im equals id.
			for(int im=0; im<grn.length; im++)
			{
				// Each child protein keeps its parent's type and starts at 1/(2+3+6) = 1/11.
				Vector<GRNProtein> p=new Vector<GRNProtein>(11);
				for(int j=0; j<selectedGRN.proteins.size(); j++)
					p.add(new GRNProtein(
							Math.random()<mutRate ? (int)(Math.random()*32) : selectedGRN.proteins.get(j).id,
							selectedGRN.proteins.get(j).type,
							1.0/(2+nbOutput+nbProteins),
							Math.random()<mutRate ? (int)(Math.random()*32) : selectedGRN.proteins.get(j).enhancer,
							Math.random()<mutRate ? (int)(Math.random()*32) : selectedGRN.proteins.get(j).inhibiter
						));
				// Mutated beta and delta are drawn from 0.5 to 2.0, a narrower range than the 0.25
				// to 2.0 used in main.
				grn[im] = new GRNModel(p,
						Math.random()<mutRate ? (Math.random()*1.5+0.5) : selectedGRN.beta,
						Math.random()<mutRate ? (Math.random()*1.5+0.5) : selectedGRN.delta
					);
			}

			//Launch the threads
			for(int im=0; im<grn.length; im++)
			{
				threads[im] = new GeneratorThread(im);
				threads[im].start();
			}
			
			frame.setTitle("Generation " + generation);
		}
	}
	
	private static class SaveActionListener implements ActionListener
	{

		public int id;
		
		public SaveActionListener(int index)
		{
			super();
			id=index;
		}
		/**
		 * The event argument is never read, which is why run() can call this method with null.
		 */
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				ImageIO.write(img[id], "png", new File(folderName + "/img_"+generation+"_"+id+".png"));
				grn[id].writeToFile(folderName + "/img_"+generation+"_"+id+".grn");
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) throws Exception
	{
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		// Each run writes into its own folder, named by its start time.
		folderName = "video_evo_"+dateFormat.format(new Date());
		new File(folderName).mkdir();
		
		for(int im=0; im<grn.length; im++)
		{
			img[im] = new BufferedImage(width*pxDuplication, height*pxDuplication,BufferedImage.TYPE_INT_RGB);
			
			int i=0;
			// Positions matter: run() sets proteins 0 and 1 as inputs and reads 2 to 4 as red,
			// green and blue. Each protein starts at 1/(2+nbOutput+nbProteins) = 1/11, with id,
			// enhancer and inhibiter in 0..31.
			Vector<GRNProtein> p=new Vector<GRNProtein>(9);
			
			// Two input proteins, three output proteins (R, G, B), then nbProteins others
			
			p.add(new GRNProtein((int)(Math.random()*32),GRNModel.INPUT,1.0/(2+nbOutput+nbProteins),(int)(Math.random()*32),(int)(Math.random()*32)));
			p.add(new GRNProtein((int)(Math.random()*32),GRNModel.INPUT,1.0/(2+nbOutput+nbProteins),(int)(Math.random()*32),(int)(Math.random()*32)));
			
			for(i=0; i<nbOutput; i++)
				p.add(new GRNProtein((int)(Math.random()*32),GRNModel.OUTPUT,1.0/(2+nbOutput+nbProteins),(int)(Math.random()*32),(int)(Math.random()*32)));
			
			for(i=0; i<nbProteins; i++)
				p.add(new GRNProtein((int)(Math.random()*32),9,1.0/(2+nbOutput+nbProteins),(int)(Math.random()*32),(int)(Math.random()*32)));

			// beta and delta start uniformly between 0.25 and 2.0.
			grn[im] = new GRNModel(p, Math.random()*(1.75)+0.25, Math.random()*(1.75)+0.25);
		}
		
		// Fill the GUI
		
		for(int i=0; i<grn.length; i++)
		{
			button[i] = new JButton(new ImageIcon(img[i]));
			button[i].addActionListener(new SelectActionListener(i));
			panel.add(button[i]);
		}
		
		// Threads start only after all buttons exist, because run() calls button[id].setIcon.
		for(int im=0; im<grn.length; im++)
		{
			threads[im] = new GeneratorThread(im);
			threads[im].start();
		}
		
		JPanel savePanel=new JPanel(new GridLayout(3,3));
		for(int i=0; i<grn.length; i++)
		{
			JButton b=new JButton("Save "+i);
			b.addActionListener(new SaveActionListener(i));
			savePanel.add(b);
		}
		
		panel.add(savePanel);
		
		JButton cmdSaveAll=new JButton("Save all");
		cmdSaveAll.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				for(int i=0; i<grn.length; i++)
				{
					try {
						// These files go to the working directory, not folderName, and use the
						// same names as the per-image saves.
						grn[i].writeToFile("img_"+generation+"_"+i+".grn");
						ImageIO.write(img[i], "png", new File("img_"+generation+"_"+i+".png"));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		panel.add(cmdSaveAll);
		
		// The 4-by-3 grid holds the nine image buttons, then the panel of save buttons, then the
		// save-all button.
		frame.add(panel);
		frame.setTitle("Generation 0");
		frame.setPreferredSize(new Dimension(660,900));
		frame.setLocation(500,100);
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
}
