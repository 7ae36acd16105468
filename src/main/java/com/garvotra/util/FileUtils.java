package com.garvotra.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * File, zip and image helpers.
 *
 * This class also runs inside the stand-alone updater process, whose class path holds only
 * updater.jar (see {@link Updater#launchUpdater(File, String, String)}), so it must not use
 * General, Settings or any other library than log4j.
 */
public class FileUtils
{
	public static Logger log = Logger.getLogger(FileUtils.class);

	/**
	 * Extracts the zip into the directory that holds it, creating sub-directories as needed
	 * and overwriting existing files.
	 *
	 * @param zipFile the zip file
	 * @throws IOException if the zip cannot be read or a file cannot be written
	 */
	public static void unzipFile(File zipFile) throws IOException
	{
		File targetDir = zipFile.getAbsoluteFile().getParentFile();
		String targetPath = targetDir.getCanonicalPath() + File.separator;

		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try
		{
			ZipEntry entry = null;
			while ((entry = zis.getNextEntry()) != null)
			{
				File outFile = new File(targetDir, entry.getName());
				// An entry must stay inside the target directory
				if (!outFile.getCanonicalPath().startsWith(targetPath))
				{
					throw new IOException("The zip entry " + entry.getName() + " lies outside " + targetPath);
				}

				if (entry.isDirectory())
				{
					outFile.mkdirs();
				}
				else
				{
					if (outFile.getParentFile() != null)
					{
						outFile.getParentFile().mkdirs();
					}
					OutputStream out = new FileOutputStream(outFile);
					try
					{
						copy(zis, out);
					}
					finally
					{
						out.close();
					}
				}
				zis.closeEntry();
			}
		}
		finally
		{
			zis.close();
		}
	}

	/**
	 * Deletes the file. A directory is deleted with everything in it.
	 *
	 * @return true if the file no longer exists
	 */
	public static boolean deleteFile(File file)
	{
		if (file == null)
		{
			return false;
		}
		if (file.isDirectory())
		{
			return deleteDir(file);
		}
		if (file.exists() && !file.delete())
		{
			log.warn("Could not delete " + file);
		}
		return !file.exists();
	}

	/**
	 * Deletes the directory, everything in it, and the directory itself.
	 *
	 * @return true if the directory no longer exists
	 */
	public static boolean deleteDir(File dir)
	{
		if (dir == null)
		{
			return false;
		}
		File[] children = dir.listFiles();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				if (children[i].isDirectory() && !Files.isSymbolicLink(children[i].toPath()))
				{
					deleteDir(children[i]);
				}
				else
				{
					children[i].delete();
				}
			}
		}
		if (dir.exists() && !dir.delete())
		{
			log.warn("Could not delete " + dir);
		}
		return !dir.exists();
	}

	/**
	 * Copies everything under src into dest, creating directories as needed and overwriting
	 * existing files. Errors are logged and the copy goes on with the next file.
	 */
	public static void copyDir(File src, File dest)
	{
		if (src == null || !src.isDirectory())
		{
			log.error("Cannot copy " + src + ": it is not a directory.");
			return;
		}
		dest.mkdirs();
		File[] children = src.listFiles();
		if (children == null)
		{
			return;
		}
		for (int i = 0; i < children.length; i++)
		{
			File target = new File(dest, children[i].getName());
			if (children[i].isDirectory())
			{
				copyDir(children[i], target);
			}
			else
			{
				copyFile(children[i], target);
			}
		}
	}

	/**
	 * Copies one file, overwriting dest. Errors are logged.
	 */
	public static void copyFile(File src, File dest)
	{
		try
		{
			if (dest.getParentFile() != null)
			{
				dest.getParentFile().mkdirs();
			}
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException ioe)
		{
			log.error("Error copying " + src + " to " + dest + ": " + ioe.getMessage(), ioe);
		}
	}

	public static int getImageHeight(String imagePath) throws Exception
	{
		return readImage(imagePath).getHeight();
	}

	public static int getImageWidth(String imagePath) throws Exception
	{
		return readImage(imagePath).getWidth();
	}

	/**
	 * Writes a scaled copy of an image. A maximum of -1 leaves that dimension free; the aspect
	 * ratio is kept and the image is never enlarged. The format follows the thumbnail's file
	 * extension (png when it has none).
	 *
	 * @param origPath      the image to scale
	 * @param thumbnailPath where the scaled image is written
	 * @param maxWidth      the largest width, or -1
	 * @param maxHeight     the largest height, or -1
	 * @param deleteOrig    true to delete the original afterwards
	 */
	public static void resizeImage(String origPath, String thumbnailPath, int maxWidth, int maxHeight, boolean deleteOrig) throws Exception
	{
		BufferedImage original = readImage(origPath);
		int width = original.getWidth();
		int height = original.getHeight();

		double scale = 1.0;
		if (maxWidth > 0 && width > maxWidth)
		{
			scale = Math.min(scale, (double)maxWidth / width);
		}
		if (maxHeight > 0 && height > maxHeight)
		{
			scale = Math.min(scale, (double)maxHeight / height);
		}
		int newWidth = Math.max(1, (int)Math.round(width * scale));
		int newHeight = Math.max(1, (int)Math.round(height * scale));

		String format = "png";
		int dot = thumbnailPath.lastIndexOf('.');
		if (dot > -1 && dot < thumbnailPath.length() - 1)
		{
			format = thumbnailPath.substring(dot + 1).toLowerCase();
		}
		boolean opaque = format.equals("jpg") || format.equals("jpeg") || format.equals("bmp");

		BufferedImage scaled = new BufferedImage(newWidth, newHeight, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		try
		{
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(original, 0, 0, newWidth, newHeight, null);
		}
		finally
		{
			g.dispose();
		}

		File thumbnail = new File(thumbnailPath);
		if (!ImageIO.write(scaled, format, thumbnail))
		{
			throw new IOException("No image writer for the format \"" + format + "\" of " + thumbnailPath);
		}

		if (deleteOrig && !new File(origPath).getCanonicalPath().equals(thumbnail.getCanonicalPath()))
		{
			new File(origPath).delete();
		}
	}

	private static BufferedImage readImage(String imagePath) throws Exception
	{
		BufferedImage image = ImageIO.read(new File(imagePath));
		if (image == null)
		{
			throw new IOException("Not a readable image: " + imagePath);
		}
		return image;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}
}
