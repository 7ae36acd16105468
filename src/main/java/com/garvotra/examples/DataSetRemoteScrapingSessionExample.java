/*
 * Runs the "Slashdot" scrape on a server on this computer, takes the DATASET variable as a
 * DataSet, and prints each record's key=value pairs, with a rule of equals signs before the first
 * record and after each one.
 */
package com.garvotra.examples;

import com.garvotra.common.DataRecord;
import com.garvotra.common.DataSet;
import com.garvotra.scraper.RemoteScrapingSession;

import java.util.Enumeration;
import java.util.Iterator;

public class DataSetRemoteScrapingSessionExample
{
	public static void main(String[] args)
	{
		try
		{			
			// The server's ServerPort on this computer: 8778 unless given as the first argument.
			int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8778;
			RemoteScrapingSession remoteSession = new RemoteScrapingSession("Slashdot", "localhost", port);
			remoteSession.scrape();
			// The cast throws ClassCastException if DATASET holds another type, and a null value
			// fails at getAllDataRecords(); either way the catch below prints only the message.
			DataSet ds = (DataSet) remoteSession.getVariable("DATASET");
			DataRecord tmpDataRecord = null;
			Enumeration keys = null;
			Object key = null;
			System.out.println("============================================================================");
			for(Iterator i = ds.getAllDataRecords().iterator(); i.hasNext();)
			{
				tmpDataRecord = (DataRecord)i.next();
				for(keys = tmpDataRecord.keys(); keys.hasMoreElements();)
				{
					key = keys.nextElement();				
					System.out.println(key + "=" + tmpDataRecord.get(key));
					
				}
				System.out.println("============================================================================");	
			}
			remoteSession.disconnect();
		}
		catch(Exception e)
		{
			System.err.println(e.getMessage());
		}
	}
}
