package com.garvotra.util;

import com.garvotra.Settings;
import com.garvotra.scraper.ScrapingSessionNotifiable;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Class used to represent any Proxy Servers defined by the user.  It maintains all the data associated with the Proxy Server itself as well
 * as validation methods to see if the proxy server is actually alive (ie - accepting access on the selected host/port).
 *
 */
public class ProxyServer implements Comparable
{
	public static Logger log = Logger.getLogger(ProxyServer.class);

	private String host = null;
	private int port = -1;
	private String instanceID = null;
	private long responseTime = -1;
	private boolean isAlive = false;  // caches a positive liveness result until waitTillIsAlive checks the proxy again
	private boolean isBlocked = false;
	private boolean isUnavailable = false; // maximum number of waits has been reached and the proxy still could not be reached



	public ProxyServer(String proxyServer)
	{  
		if(proxyServer == null || proxyServer.length() < 1 || proxyServer.indexOf(":") == -1)
			return;

		String instanceID = null;

		if (proxyServer.indexOf(" ") != -1) {
			// Only the first two space-separated parts are used. Anything after the second space
			// is dropped.
			String[] parts = proxyServer.split(" ");
			proxyServer = parts[0];
			if (parts.length > 1)
				setInstanceID(parts[1]);
		}

		setHost(proxyServer.substring(0,proxyServer.indexOf(":")));
		// Everything after the first colon must parse as an int, or NumberFormatException
		// propagates out of the constructor.
		setPort(Integer.parseInt(proxyServer.substring(proxyServer.indexOf(":")+1)));
	}



	public String getHost()
	{ return host;	}
	private void setHost(String host)
	{ this.host = host;	}

	public int getPort()
	{ return port;	}
	private void setPort(int port)
	{ this.port = port;	}

	public String getInstanceID()
	{ return instanceID;	}
	private void setInstanceID(String instanceID)
	{ this.instanceID = instanceID;	}

	public void setResponseTime(long responseTime)
	{ this.responseTime = responseTime;	}
	public long getResponseTime()
	{ return responseTime;	}



	public String getDescription()
	{
		return (getHost() + ":" + getPort());
	}



	/**
	 * Orders by ascending response time, so sorting puts the fastest proxy first. An unmeasured
	 * proxy (-1) sorts ahead of every measured one. Anything that is not a ProxyServer compares as
	 * equal.
	 */
	public int compareTo(Object object)
	{
		if(object != null && object instanceof ProxyServer)
		{
			ProxyServer tmpProxyServer = (ProxyServer) object;

			if(tmpProxyServer.getResponseTime() == this.getResponseTime())
			{
				return 0;
			}
			else if(tmpProxyServer.getResponseTime() > this.getResponseTime())
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
		else
			return 0;
	}



	/**
	 * Validates this proxy server by establishing a connection attempt and ensuring that a connection is
	 * said to have been established to the connected proxy.  If validateHost is set, this also makes
	 * sure that the host for this proxy is seen at the external location.
	 *
	 * @param connectionTimeout - Number of seconds to wait before timing out connections and retries to validate the proxy
	 * @param validateHost - Flag indicating whether or not to validate that the expected host was seen at the target external location
	 *
	 * @return true if proxy is valid, false otherwise
	 */
	public boolean validate(int connectionTimeout, boolean validateHost)
	{
		URL validationUrl = null;

		try
		{ validationUrl = new URL(Settings.getProperties().getProperty("ProxyValidationURL", "http://anon.proxycheck.example/proxy/get_ip/")); }
		catch(MalformedURLException mfue)
		{ return false; }

		HttpClient client = new HttpClient();
		GetMethod method = new GetMethod(validationUrl.toString());
		// Retries the request up to 3 times, but not once the request has been fully sent.
		method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(3, false));

		// Route the request through this proxy to the validation host
		HostConfiguration hostConfiguration = client.getHostConfiguration();
		hostConfiguration.setProxy(getHost(), getPort());
		hostConfiguration.setHost(validationUrl.getHost(), validationUrl.getPort());
		// The timeout is given in seconds and converted to milliseconds, so 10 becomes 10000 ms.
		// The same value is used for both the connect timeout and the read timeout.
		client.getHttpConnectionManager().getConnection(hostConfiguration).getParams().setConnectionTimeout(connectionTimeout*1000);
		client.getHttpConnectionManager().getConnection(hostConfiguration).getParams().setSoTimeout(connectionTimeout*1000);

		try
		{
			// Execute the request
			long startTime = System.currentTimeMillis();
			int statusCode = client.executeMethod(method);
			long endTime = System.currentTimeMillis();

			// The measured time covers the full round trip through the proxy, including any
			// retries. It is recorded even when the status turns out not to be 200.
			setResponseTime((endTime-startTime));

			// Any status other than 200 marks the proxy blocked. Nothing in this class clears that
			// flag again.
			if(statusCode != 200)
			{
				log.debug("Error validating the proxy: "+getDescription()+". Received a status code of: "+statusCode+".");

				// This proxy is most likely blocked
				isBlocked = true;

				// Reads the body so the response is consumed before the connection is released in
				// finally.
				method.getResponseBodyAsString(); 

				return false;
			}

			String responseBody = method.getResponseBodyAsString();

			// If we're validating host, check the response here
			if(validateHost && (responseBody == null || !responseBody.equals(getHost())))
			{
					return false;
			}

			return true;
		}
		catch (HttpException e) { return false; }
		catch (IOException e) { return false; }
		finally
		{
			// Release the connection.
			method.releaseConnection();  
			client.getHttpConnectionManager().closeIdleConnections(0);
		}
	}




	/**
	 * Two proxy servers should be considered equal if host and port match
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality uses host and port only. Instance ID, response time and status flags are
		// ignored.
		if ((!(obj instanceof ProxyServer)) || obj == null)
			return false;

		ProxyServer proxyServer = (ProxyServer) obj;

		 return (proxyServer.getHost() == null ? this.getHost() == null : proxyServer.getHost().equals(this.getHost())) &&
				   proxyServer.getPort() == this.getPort();
	}

	@Override
	public int hashCode() {
		return (getHost() == null ? 0 : getHost().hashCode()) * 31 + getPort();
	}


	/**
	 * Determines whether or not this proxy is blocked (ie - a validation request through it
	 * returned a status other than 200)
	 *
	 * @return true if blocked, false otherwise
	 */
	public boolean isBlocked()
	{ return isBlocked;	}


	/**
	 * Determines whether this proxy is unavailable.  This means that the maximum number of sleeps for a proxy was reached and the
	 * system still was unable to connect to it
	 *
	 * @return true if unavailable, false otherwise
	 */
	public boolean isUnavailable()
	{ return isUnavailable;	}



	/**
	 * Attempts to determine whether this proxy is at all still alive on the supposed host and port.  If so, a
	 * TCP connect event should be allowed by examining a socket connection to this IP address.
	 *
	 * @return true if supposedly alive, false otherwise
	 */
	public boolean isAlive()
	{
		// See if we've already determined that this proxy is alive previously
		if(isAlive)
			return true;

		// Makes up to 100 connect attempts with a 10 s timeout each. A blocked result ends the
		// attempts early.
		for(int ii=0;ii<100;ii++)
		{
			Socket socket = null;

			try
			{
				socket = new Socket();
				socket.bind(null);
				socket.connect(new InetSocketAddress(getHost(), getPort()), 10000);

				if(socket.isConnected())
				{
					// Runs up to 10 validations at 10 s each. A blocked response stops them, since
					// retrying a blocked proxy will not succeed.
					for(int i=0;i<10;i++)
					{
						if(validate(10, false)) {
							// Only a positive result is cached. A false result is recomputed on
							// every call.
							isAlive = true;
							return true;
						} else if (isBlocked()) {
							break; // out of the inner loop
						}
					}

					isAlive = false;
					return false;
				}
			}
			catch(UnknownHostException uhe) { isAlive = false; return false; }
			catch(IOException ioe) { isAlive = false; return false; }
			catch(Exception e) { isAlive = false; return false; }
			finally { try { socket.close(); } catch(Exception e) { } }

			if (isBlocked()) {
				break;
			}
		}

		isAlive = false;
		return false;
	}


	/**
	 * Waits for this proxy to come back online.  This gets invoked whenever we are told that
	 * a proxy is blocked or not working properly.
	 *
	 * @return true if the proxy is up, false if not
	 */
	public boolean waitTillIsAlive(ScrapingSessionNotifiable notifiable)
	{
		// Total waiting is at least getMaximumProxyWaits() times 3 s plus the time spent in
		// isAlive(). For example, 5 waits means at least 15 s of sleeping.
		long PAUSE_TIME = 3 * 1000;  // sleep for 3 seconds between tries
		// A proxy that was alive before may have gone down since, so it is checked afresh.
		isAlive = false;
		for(int numWaits=0;numWaits<Settings.getMaximumProxyWaits();numWaits++)
		{
			if(isAlive())
				return true;
			else if(isBlocked()) {
				// A blocked proxy returns false at once, without setting isUnavailable.
				return false;
			} else {
				// sleep a while and see if we can get a connection after a bit
				try { Thread.currentThread().sleep(PAUSE_TIME); } catch(InterruptedException ie) { Thread.currentThread().interrupt(); return false; }
			}
		}

		// This is set only here, after all waits are used up, and nothing in this class resets it.
		isUnavailable = true;

		return false;
	}



	/**
	 * Intentionally does nothing.
	 */
	public void dumpToLog()
	{
	}
}
