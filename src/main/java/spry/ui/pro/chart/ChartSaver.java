/*
 * Exports a list of Swing components, mostly chart panels, to a PDF or to one combined PNG image.
 * The public save methods ask for a destination with a file chooser and store its directory in
 * user preferences. PDF output is handed to PDFWriter. For PNG output, each component is rendered
 * into a BufferedImage and the images are tiled into a grid by ImageCombiner. Private helpers size
 * components by their "SIZE" client property for page layouts, and a SwingWorker turns
 * "chartsWritten" events into percentage progress.
 */
package spry.ui.pro.chart;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.title.TextTitle;

import spry.ui.util.ImageCombiner;
import spry.util.FileUtils;
import spry.util.PDFWriter;

public class ChartSaver {
	/**
	 * Shared preferences node; chooseFile writes the chosen directory into it under the key
	 * "SaveDirectory".
	 */
	private static Preferences prefs = Preferences.userNodeForPackage(CombinedChartSaveAsListener.class);


	/**
	 * Replaces chart titles when panels are rendered for a multi-chart PDF page.
	 */
	private static Font altTitleFont = new Font("SansSerif", Font.BOLD, 14);
	//smaller font for legend
	private static Font altLegendFont = new Font("SansSerif", Font.PLAIN, 8);

	public ChartSaver() {
	}

	/**
	 * Returns without saving if the chooser is cancelled or the plots-per-page dialog is closed.
	 */
	public static void doSaveAsPdf(List<JComponent> panels) {
		File file = chooseFile("pdf", ChartPanel.localizationResources.getString("PDF_Files"));
		if (file == null) {
			return;
		}
		//ask how many per page only when there are more than two
		int plotsPerPage = 1;
		// One or two panels all go on a single page. For example, five panels prompt the user,
		// while two panels give two per page.
		if(panels.size() > 2)
			plotsPerPage = selectPlotsPerPage();
		else
			plotsPerPage = panels.size(); 
		// selectPlotsPerPage returns -1 when its dialog is closed.
		if (plotsPerPage == -1) {
			return;
		}
		doSaveAsPdf(panels, file, plotsPerPage, true);
	}


	/**
	 * Writes on the caller's thread and passes null where SaveProgressTracker passes itself, so no
	 * progress is reported. Page sizing comes from PDFWriter.getMaxJPanelSize over all panels.
	 */
	public static void doSaveAsPdf(List<JComponent> panels, File file, int plotsPerPage, boolean saveInBackground) {
		PDFWriter.write(PDFWriter.getImageFromJComponentFunction(panels), file.getAbsolutePath(), plotsPerPage, null, panels.size(), PDFWriter.getMaxJPanelSize(panels));
	}

	/**
	 * Runs the PDF write off the event thread and registers itself with PDFWriter as the listener
	 * for progress events.
	 */
	private static class SaveProgressTracker extends SwingWorker<File, JComponent> implements PropertyChangeListener{
		List<JComponent> panels;
		File file;
		int plotsPerPage;

		public SaveProgressTracker(List<JComponent> panels, File file, int plotsPerPage){
			this.panels = panels;
			this.file = file;
			this.plotsPerPage = plotsPerPage;
		}

		protected File doInBackground() throws Exception {
			File f =  PDFWriter.write(PDFWriter.getImageFromJComponentFunction(panels), file.getAbsolutePath(), plotsPerPage, this, panels.size(),PDFWriter.getMaxJPanelSize(panels));

			// Sets progress to 100 once the write returns, whatever the last event reported.
			setProgress(100);
			return f;
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if(evt.getPropertyName().equals("chartsWritten")){
				Integer chartsWritten = (Integer) evt.getNewValue();
				// For example, 3 of 8 charts written gives round(37.5) = 38. The clamp matters
				// because SwingWorker rejects progress above 100.
				int progress = (int)Math.round(100.0 * chartsWritten / panels.size());
				if(progress > 100) progress = 100;
				setProgress(progress);
			}
			if(evt.getPropertyName().equals("finished")){

			}
		}
	}
	/**
	 * Given a list of all the images/ChartPanels to be saved to pdf combine them into a single 
	 * image so that we can fit multiple charts on a page
	 */
	private static BufferedImage getPageImage(int plotsPerPage, List<JComponent> nextList){
		//choose number of columns
		int plotsPerRow = plotsPerPage <= 2 ? 1 : 2;
		// Grid shapes: 1 gives 1x1, 2 gives one column by two rows, 4 gives 2x2, 6 gives 2x3 and 8
		// gives 2x4. Any other count above 2 falls back to 2x2.
		int rows = 2;

		if(plotsPerPage == 1) rows = 1;
		else if(plotsPerPage == 6) rows = 3;
		else if(plotsPerPage == 8) rows = 4;
		List<BufferedImage> imagesInPage = getImageListForPdf(nextList, plotsPerRow, rows);
		return ImageCombiner.combineImages(imagesInPage, plotsPerRow);
	}

	private static List<BufferedImage> getImageListForPdf(List<JComponent> nextList, int plotsPerRow, int rows){
		List<BufferedImage> imageList = Lists.newArrayList();

		int maxWidth = 832;
		// With two plots per row, each column is 416 px wide.
		int imageWidth = maxWidth / plotsPerRow;

		for(JComponent p : nextList){
			if(p instanceof ChartPanel){
				ChartPanel cp = (ChartPanel) p;
				JFreeChart chart = cp.getChart();
				// This changes the panel's own chart object, not a copy.
				chart.setTitle(new TextTitle(chart.getTitle().getText(), altTitleFont));
				if(chart.getLegend() != null){
					chart.getLegend().setItemFont(altLegendFont);
				}
			}
			ChartHelper.ChartSize size = (ChartHelper.ChartSize) p.getClientProperty("SIZE");
			//default to small
			if(size == null) size = ChartHelper.ChartSize.Small;
			// The width scales by the size factor; for example, a factor of 2 at 416 px gives 832.
			int thisWidth = imageWidth * size.getSize();
			//never wider than the page
			if(thisWidth > maxWidth ) thisWidth = maxWidth;
			// A component that has not been laid out reports height 0, so the size preset's height
			// is used instead.
			int useHeight = p.getHeight();
			if(useHeight == 0) 
				useHeight = size.getHeight();


			System.out.format("This width %d maxWidth %d height %d use %d\n",  thisWidth, maxWidth, p.getHeight(), useHeight);
			BufferedImage nextImage = getJPanelImage(p, thisWidth, useHeight );
			imageList.add(nextImage);
		}

		return imageList;
	}

	private static List<BufferedImage> getPngChartImageList(List<JComponent> panels){
		List<BufferedImage> chartImages = Lists.newArrayList();
		for(JComponent panel : panels){
			if(panel instanceof ChartPanel){
				ChartPanel chartPanel = (ChartPanel) panel;
				// Chart panels are redrawn by JFreeChart at their current on-screen size; other
				// components are painted as they are.
				chartImages.add(chartPanel.getChart().createBufferedImage(panel.getWidth(), panel.getHeight()));
			}
			else{
				chartImages.add(getJPanelImage(panel, panel.getWidth(), panel.getHeight()));
			}
		}
		return chartImages;
	}

	private static  File chooseFile(String fileType, String fileTypeDesc){

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(getDefaultDir());

		FileNameExtensionFilter filter = new FileNameExtensionFilter(fileTypeDesc, fileType);
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		int option = fileChooser.showSaveDialog(null);
		if ( option == JFileChooser.APPROVE_OPTION ) {
			String filename = fileChooser.getSelectedFile().getPath();
			//add suffix if the filename doesn't add it by default
			if (!filename.endsWith(fileType)){
				filename = filename + "." + fileType;
			}
			
			prefs.put("SaveDirectory", fileChooser.getSelectedFile().getParent());
			return new File(filename);
		}
		return null;
	}

	private static int selectPlotsPerPage(){
		Integer[] choices = {1,2,4};

		// Returns the index of the chosen button, or -1 if the dialog is closed; the index is then
		// mapped through choices.
		int rtn =   JOptionPane.showOptionDialog(null, "Select plots per page", "Select plots per page", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, choices, 6);
		if(rtn == -1) return -1;
		return  choices[rtn];

	}

	private static BufferedImage getJPanelImage(JComponent panel, int w, int h){
		panel.setPreferredSize(new Dimension(w, h));

		// TYPE_INT_RGB starts out black, so the white fill keeps areas the component leaves
		// unpainted white.
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		panel.printAll(g);
		return bi;
	}

	private static File getDefaultDir()
	{

		File lastDirectory = FileUtils.getLastDirectory();

		return lastDirectory;
	}




	public static void doSaveAsPng(List<JComponent> panels) throws IOException{

		// A cancelled chooser gives null, and doSave then writes nothing.
		File destFile = chooseFile("png", ChartPanel.localizationResources.getString("PNG_Image_Files"));

		doSave("png", panels, destFile);
	}

	public static void doSaveAsPng(List<JComponent> panels, File destFile) throws IOException{
		doSave("png", panels, destFile);
	}


	private static void doSave(String fileType, List<JComponent> panels, File destFile) throws IOException{
		if(destFile != null){
			ImageIO.write(getCombinedImages(panels), fileType, destFile);
		}
	}
	private static BufferedImage getCombinedImages(List<JComponent> panels){
		// Uses a near-square grid; for example, five panels give ceil(sqrt 5) = 3 columns.
		return getCombinedImages(panels, (int) Math.ceil(Math.sqrt(panels.size())));
	}
	private static BufferedImage getCombinedImages(List<JComponent> panels, int cols){

		List<BufferedImage> chartImages = getPngChartImageList(panels);
		return ImageCombiner.combineImages(chartImages, cols);
	}

}
