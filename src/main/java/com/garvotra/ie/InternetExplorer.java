/*
 * Runs a native browser component from Java, sending the native create, load, HTML and destroy
 * calls through one dedicated apartment thread. A static initializer loads the jie library and
 * starts that thread. The thread calls init, pumps messages until pumpMessage returns false, then
 * calls shutdown. Instance methods wrap a native doXxx call in a local Runnable and pass it to
 * postRunnable. postRunnable queues the task, signals with notifyRunnable and blocks until
 * dispatchRunnable has run it, and the caller then reads the result from the Runnable's field.
 */
package com.garvotra.ie;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.log4j.Logger;

public class InternetExplorer {
	public static int NUM_REQUESTS = 1;
	
	public static Logger log = Logger.getLogger(
			InternetExplorer.class);
	
	private static LinkedList queue;
	private static ApartmentThread apt_thread;
	/**
	 * A synchronized set, so the dispatcher's add and the poster's remove need no shared lock;
	 * each task stays here only until its own poster removes it.
	 */
	private static Set finished = Collections.synchronizedSet(new HashSet());

	static {
		// A failed library load is only reported; the queue and thread are still created, so
		// native calls made later throw UnsatisfiedLinkError.
		try {
			System.loadLibrary("jie");
		} catch (UnsatisfiedLinkError e) {
			System.err.println("InternetExplorer.<init>: " + e.getMessage());
			log.error("UnsatisfiedLinkError: " + e.getMessage(), e);
		}
		queue = new LinkedList();
		apt_thread = new ApartmentThread();
		apt_thread.start();
	}

	public static native boolean init();
	public static native void shutdown();
	private static native boolean pumpMessage();
	public static native void postQuit();
	public static native byte[] getCookieData(String url);
	public static native boolean setCookieData(String url, byte[] data);
	private static native boolean notifyRunnable();

	/**
	 * Runs r on the apartment thread and blocks the caller until it has finished, so results read
	 * from r afterwards are complete. Returns false only for a null task; an interrupted wait is
	 * logged, waiting continues until r has run, and the interrupt status is then restored.
	 */
	private static boolean postRunnable(Runnable r) {
		if (r == null)
			return false;

		synchronized (queue) {
			queue.addLast(r);
		}
			
		// The caller holds r's monitor from before the signal until wait releases it, and
		// dispatchRunnable must take that monitor to run r, so r cannot finish and notify before
		// the caller is waiting. Looping on finished.remove covers spurious wakeups.
		synchronized (r) {
			InternetExplorer.notifyRunnable();
			boolean interrupted = false;
			while (!finished.remove(r)) {
				try {
					r.wait();
				} catch (InterruptedException e) {
					log.error("InterruptedException: " + e.getMessage(), e);
					interrupted = true;
				}
			}
			if (interrupted)
				Thread.currentThread().interrupt();
		}

		return true;
	}

	/**
	 * Drains the queue in order, running each task under both the queue monitor and the task's
	 * monitor, then marks it finished and wakes its poster. Since the queue lock is held
	 * throughout, postRunnable callers on other threads block at addLast until the batch is done.
	 */
	public static void dispatchRunnable() {
		synchronized (queue) {
			while (queue.size() > 0) {
				Runnable r = null;
				if ((r = (Runnable)queue.removeFirst()) == null)
					continue;
				
				synchronized (r) {
					r.run();
					finished.add(r);
					r.notifyAll();
				}
			}
		}
	}

	private int timeout;
	private String url;
	private String referer;
	private String postData;
	private int native_context;

	public InternetExplorer() {
		timeout = -1;
		url = null;
		referer = null;
		postData = null;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	private String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public String getPostData() {
		return postData;
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}

	public void resetPostData() {
		this.postData = null;
	}

	private int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	private native boolean doCreate();

	public boolean create() {
		class Creator implements Runnable {
			public boolean successful;
			
			public void run() {
				successful = doCreate();
			}
		}
		Creator creator = new Creator();

		// The result is read only after postRunnable returns, when the apartment thread's write is
		// visible through the task's monitor.
		if (!postRunnable(creator))
			return false;
		
		return creator.successful;
	}

	private native void doDestroy();

	public void destroy() {
		class Destroyer implements Runnable {
			public void run() {
				doDestroy();
			}
		}
		Destroyer destroyer = new Destroyer();
		postRunnable(destroyer);
	}

	private native boolean doLoadURL(String url, byte[] postData, String headers);

	public native boolean waitForLoad(int timeout);

	/**
	 * Builds CRLF-terminated headers: post data "a=1" with referer "r" gives "Content-Type:
	 * application/x-www-form-urlencoded\r\nReferer: r\r\n". An empty post string still adds
	 * Content-Type but sends no body, and with neither field set the headers go as null.
	 */
	public boolean makeRequest() {
		InternetExplorer.NUM_REQUESTS++;

		StringBuffer headers = new StringBuffer();
		if (getPostData() != null) {
			headers.append("Content-Type: application/x-www-form-urlencoded\r\n");
		}
		if (getReferer() != null) {
			headers.append("Referer: " + getReferer() + "\r\n");
		}

		return loadURL(getURL(),
					   (getPostData() != null && getPostData().length() > 0) ? getPostData().getBytes() : null,
					   (headers.toString().length() > 0) ? headers.toString() : null,
					   getTimeout());
	}

	/**
	 * Starts the load on the apartment thread, then calls waitForLoad on the calling thread; if
	 * the load could not be started, it returns false without waiting.
	 */
	public boolean loadURL(String url, byte[] post_data, String headers, int timeout) {
		class Loader implements Runnable {
			private String url;
			private byte[] post_data;
			private String headers;

			boolean successful;

			public Loader(String url, byte post_data[], String headers) {
				this.url = url;
				this.post_data = post_data;
				this.headers = headers;
			}
			
			public void run() {
				successful = doLoadURL(url, post_data, headers);
			}
		}
		Loader loader = new Loader(url, post_data, headers);

		if (postRunnable(loader) && loader.successful) {
			return waitForLoad(timeout);			
		}

		return false;
	}

	private native String doGetHTML();

	public String getHTML() {
		class Getter implements Runnable {
			public String html;
			
			public void run() {
				html = doGetHTML();
			}
		}
		Getter getter = new Getter();

		if (!postRunnable(getter))
			return null;

		return getter.html;
	}

	private static class ApartmentThread extends Thread {
		public ApartmentThread() {
			super();
		}

		public void run() {
			setName("InternetExplorer.ApartmentThread");

			// An init failure is only logged, and the message loop still runs.
			if (!InternetExplorer.init()) {
				System.out.println("ApartmentThread.run: InternetExplorer.init failed");
				log.error("ApartmentThread.run: InternetExplorer.init failed");
			}

			while (InternetExplorer.pumpMessage());

			InternetExplorer.shutdown();
		}
	}
}
