package com.garvotra.util;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.log4j.Logger;

/**
 * Accepts exported scraping sessions and scripts (.xml, .sss). It serves both the AWT
 * FileDialog (as a FilenameFilter) and JFileChooser (as a swing FileFilter, which also shows
 * directories so the user can navigate).
 */
public class XMLFilenameFilter extends javax.swing.filechooser.FileFilter implements FilenameFilter
{
	public static Logger log = Logger.getLogger(XMLFilenameFilter.class);
	
	public boolean accept(File file)
	{
		if(file == null)
		{
			return(false);
		}
		if(file.isDirectory())
		{
			return(true);
		}
		return(accept(file.getParentFile(), file.getName()));
	}

	public String getDescription()
	{
		return("Exported scraping sessions and scripts (*.xml, *.sss)");
	}

	public boolean accept(File dir, String name)
	{
		String extension = getExtension(name);
		if(extension != null)
		{
			if(extension.equals("xml") || extension.equals("sss"))
			{
				return(true);
			}
			else
			{
				return(false);
			}
		}
		return(false);
	}

	private String getExtension(String file)
	{
		String ext = null;
		int i = file.lastIndexOf('.');
		if(i > 0 && i < file.length() - 1)
		{
			ext = file.substring(i+1).toLowerCase();
		}
		return(ext);
	}
}
