/*
 * Stand-in for the vendor's update server, which the workbench asks in Check for updates
 * (ModelMainFrame, CHECK_FOR_UPDATES) and downloads the update from. The real server is not part
 * of this code base. This one is started with a folder and a port
 * (java -cp "$CP" example.vendor.updates.UpdateServer FOLDER PORT) and answers from the folder,
 * also requests sent to it as an HTTP proxy (absolute URLs), which is how the settings
 * ExternalProxyHost/ExternalProxyPort point the check at it. A request for the name of a zip in
 * the folder gets the zip; the check (.../index2.php?version=...) gets, for the newest
 * update-VERSION.zip newer than the version asked about, the line "URL VERSION SIZE CHECKSUM",
 * with "|" and the lines of update-VERSION.txt (joined by <br>) when that file is there, else
 * "No updates"; anything else is not found.
 */
package example.vendor.updates;

import com.garvotra.util.General;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer
{
	private static final Pattern ZIP = Pattern.compile("update-(.+)\\.zip");

	public static void main(String[] args) throws Exception
	{
		start(new File(args[0]), Integer.parseInt(args[1]));
	}

	/** Starts the server on the port (0: a free one) and returns it. */
	public static HttpServer start(File folder, int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException
	{
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		String directory = path.substring(0, path.lastIndexOf('/') + 1);
		File requested = new File(folder, path.substring(directory.length()));
		byte[] body = "No updates".getBytes(StandardCharsets.UTF_8);
		if (ZIP.matcher(requested.getName()).matches() && requested.isFile())
		{
			body = Files.readAllBytes(requested.toPath());
		}
		else if (!requested.getName().equals("index2.php"))
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		else
		{
			Matcher asked = Pattern.compile("(?:^|&)version=([^&]*)").matcher(String.valueOf(uri.getQuery()));
			String version = asked.find() ? asked.group(1) : "0";
			File newest = null;
			for (File file : folder.listFiles())
			{
				Matcher zip = ZIP.matcher(file.getName());
				if (zip.matches() && isNewer(zip.group(1), version))
				{
					newest = file;
					version = zip.group(1);
				}
			}
			if (newest != null)
			{
				String host = uri.getAuthority() != null ? uri.getAuthority() : exchange.getRequestHeaders().getFirst("Host");
				long length = newest.length();
				String size = length < 1048576 ? (length + 1023) / 1024 + "KB" : String.format("%.1fMB", length / 1048576.0);
				File changeLog = new File(folder, "update-" + version + ".txt");
				body = ("http://" + host + directory + newest.getName() + " " + version + " " + size + " " + General.getCheckSum(newest)
						+ (changeLog.isFile() ? "|" + String.join("<br>", Files.readAllLines(changeLog.toPath())) : "")).getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** Compares the dot-separated numbers of two versions (other characters left out). */
	private static boolean isNewer(String version, String than)
	{
		String[] a = version.split("\\.");
		String[] b = than.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++)
		{
			int x = i < a.length ? Integer.parseInt("0" + a[i].replaceAll("\\D", "")) : 0;
			int y = i < b.length ? Integer.parseInt("0" + b[i].replaceAll("\\D", "")) : 0;
			if (x != y)
			{
				return x > y;
			}
		}
		return false;
	}
}
