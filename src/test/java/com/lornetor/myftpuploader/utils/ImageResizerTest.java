/*
 * Checks ImageResizer.resize on a 400x200 PNG: a width limit of 100 gives 100x50, and a height
 * limit of 100 gives 200x100. Limits the image already fits within, or -1 for both sides, return
 * the same File object. cleanUp removes the copies it made.
 */
package com.lornetor.myftpuploader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.lornetor.myftpuploader.UploadFile;
import com.lornetor.myftpuploader.net.FtpUploadTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The fit rule: proportional, each side limited only when its limit is set, never enlarged.
 */
public class ImageResizerTest {

	private static String size(File f) throws Exception {
		BufferedImage image = ImageIO.read(f);
		return image.getWidth() + "x" + image.getHeight();
	}

	@Test
	public void scalesProportionallyToTheSetLimitsOnly() throws Exception {
		File folder = Files.createTempDirectory("images").toFile();
		File wide = new File(folder, "wide.png");
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB), "png", wide);
		// A task with no files is enough to build the resizer.
		ImageResizer resizer = new ImageResizer(new FtpUploadTask(new UploadFile[0], 1, false, false, null));

		File byWidth = resizer.resize(wide, "a/b", 100, -1, 0.75f, 0);
		assertEquals("100x50", size(byWidth));
		assertEquals("wide.png", byWidth.getName());
		// The copy keeps its file name and goes under the given relative path, here a/b.
		assertEquals("b", byWidth.getParentFile().getName());
		File byHeight = resizer.resize(wide, "", -1, 100, 0.75f, 2);
		assertEquals("200x100", size(byHeight));
		// 400x300 does not constrain a 400x200 image, and the resizer never enlarges, so it
		// returns the input itself.
		assertSame(wide, resizer.resize(wide, "", 400, 300, 0.75f, 1));
		assertSame(wide, resizer.resize(wide, "", -1, -1, 0.75f, 1));

		resizer.cleanUp();
		// Three levels up from the copy is the folder that held a/b, so this checks that cleanUp
		// removed that whole tree.
		assertFalse(byWidth.getParentFile().getParentFile().getParentFile().exists());
		assertFalse(byHeight.exists());
		wide.delete();
		folder.delete();
	}
}
