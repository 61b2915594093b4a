/*
 * Plots numbers read from a serial port as a scrolling strip chart in a Swing window. The port is
 * named on the command line or picked once from a combo box, and either way openComm builds the
 * SerialCommJssc link. start waits until the GUI is built, then runs a background thread that
 * reads lines. Each line of space-separated integers is scaled into data.value, drawn as one
 * column of a circular ScrollingImage, and followed by a repaint queued on the event thread. A
 * mouse click toggles pause, which drops incoming lines without drawing them.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ScrollPlotJssc extends JPanel implements ActionListener {
	/**
	 * Static so the combo box listener and openComm share the port name; any argument other than
	 * -v sets it, and the last such argument wins.
	 */
	static String commName = null;
	/**
	 * Filled once, when the panel is built, with the port names jSSC reports.
	 */
	JComboBox<String> list = new JComboBox<String>(SerialCommJssc.getPortNames());
	SerialCommJssc comm;
	/**
	 * Toggled by mouse clicks; while true, lines are still read but not plotted.
	 */
	boolean pause = false;		
	ScrollingImage image = null;

	long handle;
	boolean verbose = false;
	/**
	 * Holds the latest sample set; min and max are the raw range that parseLine maps onto 0..1.
	 */
	class Data {
		double[] value;
		int min = 0;
		int max = 1023;
	}
    Data data = new Data();
    /**
     * Set on the event thread once the image exists, so start does not begin reading before then.
     */
    boolean viewStarted = false;
    
    public static void main(String[] args) {
        ScrollPlotJssc plot = new ScrollPlotJssc(args);
        plot.start();
    }

    public ScrollPlotJssc(String[] args) {
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-v")) {
				verbose = true;
			}
			else {
				commName = args[i];
			}
		}
        // With a port given, the program waits five seconds and opens it before building the GUI;
        // if opening fails, openComm ends the process.
        if (commName != null) {
        	sleepSeconds(5);
        	openComm();
        }
        
        setBackground(Color.black);

        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
            	pause = !pause;
            }
        });

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
        		try {
        		    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        		} catch (Exception e) { 
        			System.out.println("Unable to set look and feel"); 
        			}
                createImage();
                viewStarted = true;
                // Do our GUI setup
                JPanel content = new JPanel();
                content.setLayout(new BorderLayout(5,5));
                
                final JLabel label = new JLabel("Select a serial port for input");
                // A port given on the command line is preselected and the list locked, so the
                // listener below does not reopen it.
                if (commName != null) {
                    list.setSelectedItem(commName);
                    list.setEnabled(false);
                }
                list.setEditable(false); 
                
                list.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                    	// Choosing a port opens it and disables the list, so the choice can be made
                    	// once.
                    	commName = (String) list.getSelectedItem();
                    	list.setEnabled(false);
                    	openComm();
                    }
                });

                JPanel top = new JPanel();
                top.setLayout(new BoxLayout(top, BoxLayout.PAGE_AXIS));
                top.add(label);
                list.setAlignmentX(Component.LEFT_ALIGNMENT);
                top.add(list);
                top.setAlignmentX(Component.LEFT_ALIGNMENT);
                content.add(top,BorderLayout.PAGE_START);

                // The panel itself fills the centre, and its 600x400 preferred size sets the frame
                // size on pack.
                content.add(ScrollPlotJssc.this, BorderLayout.CENTER);
                
                setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

                JFrame frame = new JFrame("ComboBoxDemo2");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setContentPane(content);

                //Display the window.
                frame.pack();
                frame.setVisible(true);
            }
        });
    }
    
    /**
     * Opens at 115200 bit/s and exits with status -1 if the port is not open afterwards.
     */
    private void openComm() {
    	comm = new SerialCommJssc(commName, 115200);
    	if (!comm.isOpen()) { 
    		System.out.printf("Cannot open device '%s'\n", commName);
    		System.exit(-1);
  		}    
    }
    
    /**
     * Polls every 100 ms until the GUI is up, then starts an endless reader thread. Each pass
     * waits for an open port, which may arrive later from the combo box, then calls
     * actionPerformed(null) to read and plot one line; any Throwable is printed and the loop goes
     * on.
     */
    void start() {
    	while (!viewStarted) {
    		try { Thread.sleep(100); } catch (InterruptedException e) {}
    	}
        new Thread() {
			public void run() {
		    	for (;;) {
		    		try {
				    	while (comm == null || !comm.isOpen()) {
				    		sleepSeconds(.1);
				    	}
				    	actionPerformed(null);
		    		}
					catch (Throwable t) { 
						System.out.println("ERROR: " + t.getMessage());
						t.printStackTrace();
					}
		    	}
			}
		}.start();
		
	}

	/**
	 * Sized from getPreferredSize rather than the panel's current size, so the image stays 600 by
	 * 400.
	 */
	void createImage() {
        image = new ScrollingImage(getPreferredSize().width, getPreferredSize().height);
    }

    public void updateData() {
    	if (image == null) 
            createImage();
        image.add();
    }

    protected void  paintComponent(Graphics g) {
        super.paintComponent(g);
        image.paint(g);
    }
    
    static void printHex(byte[] buf, int len) {
    	System.out.printf("Buf:");
    	for (int i=0; i<len; i++) {
    		int x = buf[i] & 0x00FF;
    		System.out.printf(" %02x", x);
    	}
    	System.out.println();
    }
    
    /**
     * Called by the reader thread with a null event; readLine blocks until a full line arrives,
     * and a null line (read failure) is skipped.
     */
    public void actionPerformed(ActionEvent evt) {
        try {
            String line = comm.readLine();
            if (line != null) {
            	if (verbose)
            		System.out.println(line);
                if (!pause && parseLine(line)) {
                	updateData();
                	update();
                }
            }
        }
        catch (Exception ex) {
            System.out.println("ERROR: "+ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Splits on single spaces and scales each integer as (num - min) / (max - min); with 0..1023,
     * the line "512 1023" gives about 0.5005 and 1.0. Any token that is not an integer, including
     * the empty tokens that doubled spaces produce, rejects the whole line and returns false,
     * after data.value has already been replaced by a new array.
     */
    private boolean parseLine(String line) {
        try {
        	String[] s = line.split(" ");
        	data.value = new double[s.length];
        	for (int i=0; i<s.length; i++) {
        		int num = Integer.parseInt(s[i]);
	            data.value[i] = ((double) num - data.min) / (data.max - data.min);
        	}
            return true;
        } catch (NumberFormatException e) {
        	System.out.println("ERROR: " + line);
            return false;
        }
    }

    /**
     * The repaint is queued on the event thread because this runs on the reader thread.
     */
    void update() {
    	SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				repaint();
			}
		});
    }
    
	void sleepSeconds(double sec) {
		try { Thread.sleep((int) (sec * 1000)); } catch (InterruptedException ignore) {}
	}    

    public Dimension getPreferredSize() {
        return new Dimension(600, 400);
    }


	/**
	 * A circular buffer of columns: each add overwrites the column at dataIndex and advances it,
	 * wrapping at the image width.
	 */
	class ScrollingImage {
	    private BufferedImage displayImage;
	    private int dataIndex = 0;
	    private int numPixels;
	    int height;
		int border = 0;
	    private int ymin;
	    private int ymax;
	    private int bgColor = 0xFF000000;
	    int borderColor = 0xFF808080;
	    private int[] colors = {
	    	0xFFFF0000, 
	    	0xFF00FF00,
	    	0xFF0000FF,
	    	0xFFFFFF00,
	    	0xFFFF00FF,
	    	0xFF00FFFF
	    };

	    public ScrollingImage(int width, int height) {
	        numPixels = width;
	        this.height = height;
	        // With height 400 and border 50, ymax is 299, so the plot spans rows 50 to 349 and the
	        // border lines sit at rows 49 and 350.
	        border = 50;

	        ymin = 0;
	        ymax = height - 1 - 2*border;

	        displayImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	        
	        Graphics g = displayImage.getGraphics();
	        g.setColor(new Color(bgColor, true));
	        g.fillRect(0, 0, width, height);
	        g.dispose();
	    }

	    public void add() {
	        paint();
	        dataIndex = (dataIndex + 1) % numPixels;
	    }

	    /**
	     * Clears the whole column to the background, redraws the two border pixels, then sets one
	     * pixel per value in its series colour. The row is ymax - value*(ymax-ymin) + border, so
	     * with the default size 0 maps to row 349 and 1 to row 50, and higher values draw higher
	     * up. The index i also selects from the six-entry colours array, so each line is expected
	     * to carry six values or fewer.
	     */
	    private void paint() {
	        int x = dataIndex;
	        for (int y=0; y<height; y++)
	        	displayImage.setRGB(x, y, bgColor);
	        displayImage.setRGB(x, height-border, borderColor);
	        displayImage.setRGB(x, border-1, borderColor);
	        for (int i=0; i<data.value.length; i++) {
		        int y = (int) (ymax - data.value[i] * (ymax - ymin)) + border;
	        	displayImage.setRGB(x, y, colors[i]);
	        }
	    }

	    // Draw the image twice so the circular buffer appears to scroll left
	    public void paint(Graphics g) {
	        // Example with width 600 and dataIndex 100: the first copy puts columns 100..599, the
	        // oldest, at x 0..499, and the second puts columns 0..99, the newest, at x 500..599.
	        g.drawImage(displayImage, -dataIndex, 0, null);
	        g.drawImage(displayImage, numPixels - dataIndex, 0, null);
	    }
	}

}
