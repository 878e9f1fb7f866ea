package com.lornetor.myftpuploader.utils;

import com.lornetor.myftpuploader.net.FtpUploadTask;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Scales JPEG and PNG images down before the upload, into a temp folder of its own.
 */
public final class ImageResizer {

	private static final Object[] INTERPOLATIONS = {
		RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR,
		RenderingHints.VALUE_INTERPOLATION_BILINEAR,
		RenderingHints.VALUE_INTERPOLATION_BICUBIC };

	private FtpUploadTask task = null;

	// the temp folder, made at the first resize
	private File tempFolder = null;

	// the files and folders written, deleted by cleanUp
	private ArrayList<File> written = new ArrayList<File>();

	public ImageResizer(FtpUploadTask task) {
		this.task = task;
	}

	/**
	 * Scales the image proportionally to fit maxWidth x maxHeight (-1 = no limit).
	 * @param directory the file's remote folder, which keeps same-named files apart
	 * @param quality the JPEG quality, 0.0 to 1.0
	 * @param interpolation 0 nearest neighbour, 1 bilinear, 2 bicubic
	 * @return the file to upload: the scaled copy, or the file itself when it fits
	 */
	public File resize(File file, String directory, int maxWidth, int maxHeight, float quality, int interpolation) throws IOException {
		task.addBytesUploaded((int) file.length());
		BufferedImage image = ImageIO.read(file);
		if (image == null)
			return file;
		double scale = 1;
		if (maxWidth != -1)
			scale = Math.min(scale, (double) maxWidth / image.getWidth());
		if (maxHeight != -1)
			scale = Math.min(scale, (double) maxHeight / image.getHeight());
		if (scale >= 1)
			return file;

		int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
		boolean png = file.getName().toLowerCase().endsWith("png");
		BufferedImage scaled = new BufferedImage(width, height,
				png && image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, INTERPOLATIONS[Math.max(0, Math.min(2, interpolation))]);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();

		if (tempFolder == null) {
			tempFolder = Files.createTempDirectory("resized").toFile();
			written.add(tempFolder);
		}
		File folder = new File(tempFolder, directory);
		ArrayList<File> missing = new ArrayList<File>();
		for (File f = folder; !f.exists(); f = f.getParentFile())
			missing.add(0, f);
		written.addAll(missing);
		folder.mkdirs();
		File target = new File(folder, file.getName());
		written.add(target);
		if (png) {
			ImageIO.write(scaled, "png", target);
		} else {
			writeJpeg(scaled, target, quality);
		}
		return target;
	}

	private void writeJpeg(BufferedImage image, File target, float quality) throws IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		ImageWriter writer = writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality);
		ImageOutputStream output = ImageIO.createImageOutputStream(target);
		try {
			writer.setOutput(output);
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			output.close();
			writer.dispose();
		}
	}

	/**
	 * Deletes the files and folders written by resize, innermost first.
	 */
	public void cleanUp() {
		for (int i = written.size() - 1; i >= 0; i--) {
			if (!written.get(i).delete())
				Log.log("ImageResizer", "cleanUp()", "cannot delete " + written.get(i));
		}
		written.clear();
		tempFolder = null;
	}
}
