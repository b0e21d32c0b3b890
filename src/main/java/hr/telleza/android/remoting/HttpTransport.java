/*
 * Performs one HTTP request per exchange call over HttpURLConnection and returns the whole
 * response body, or null on failure. Each call records the outcome in resultCode/resultMessage.
 * The constructor fixes the URL, Base64 request encoding, POST versus GET, and platform info.
 * exchange optionally Base64-encodes the outgoing body, writes it, then reads the body into a
 * buffer sized from Content-Length. The connection and streams live in fields so the synchronized
 * closeStreams can release them; exchange calls it both before and after its work. Static counters
 * accumulate byte counts across every instance.
 */
package hr.telleza.android.remoting;

import app.codec.Log;

import hr.telleza.android.AppFlags;
import hr.telleza.android.stream.Base64InputStream;
import hr.telleza.android.stream.FixedBufferOutputStream;
import hr.telleza.android.stream.LengthLimitedStream;
import hr.telleza.android.utils.Base64;
import hr.telleza.android.utils.ByteArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Abstrakcija transporta putem HTTP protokola! */
public class HttpTransport
{
	/** Url za slanje */
	private String url;

	/** 
	 * Da li koristiti Base64 kodiranje?
	 */
	private boolean base64;

	/** 
	 * Koristiti li POST ili GET request?
	 * Default je POST!
	 */
	private boolean post;
	
	/**
	 * Information regarding client application and platform.
	 * This should be send as GET parameter.
	 */
	private String platformInfo;
	
	/** User Agent */
	private String userAgent = "Android/Sony/D5803/D5803/Sony/Android 22/Release 5.1.1/0";
	
	/** Eventualni dodatni suffix za User Agent */
	public String appVersion;

	/** HTTP konekcija */
	private HttpURLConnection connection;
	/** Input Stream */
	private InputStream inputStream;
	/** Output Stream */
	private OutputStream outputStream;
	/** Busy flag */
	private boolean busy;
	/** The result code */
	public int resultCode;
	/** The HTTP error message */
	public String resultMessage;

	/** Konstruktor */
	public HttpTransport(String url)
	{
		// Defaults: Base64 request encoding on, POST, and no platform info.
		this(url, true, true, null);
	}

	/** Konstruktor */
	public HttpTransport(String url, boolean base64, boolean asPost, String platformInfo)
	{
		this.url = url;
		this.base64 = base64;
		this.post = asPost;
		this.platformInfo = platformInfo;
	}

	/** Zatvaranje streamova i prekidanje komunikacije! */
	public final synchronized void closeStreams()
	{
		// Each resource is closed in its own try, so a failure closing one still closes the rest.
		// Nulling the fields afterwards makes a repeated call a no-op.
		if(this.inputStream != null)
			try{this.inputStream.close();}catch(Exception e){
				if(AppFlags.debugEnabled) Log.warn("REMOTING", e.getMessage(), e);
			}
		if(this.outputStream != null)
			try{this.outputStream.close();}catch(Exception e){
				if(AppFlags.debugEnabled) Log.warn("REMOTING", e.getMessage(), e);
			}

		if(this.connection != null)
			try{this.connection.disconnect();}catch(Exception e){
				if(AppFlags.debugEnabled) Log.warn("REMOTING", e.getMessage(), e);
			}

		inputStream = null;
		outputStream = null;
		connection = null;
	}

	/** Informacije o rezultatnom kodu zahtjeva nakon zavrsetka obrade requesta */
	public final int getResultCode()
	{
		// The value is -1 while unset, 0 after HTTP 200 with a non-empty body, or the HTTP status
		// for other readable responses. On exceptions it is 1002, 500, 1000 or 1003, as set in
		// exchange's catch.
		return resultCode;
	}

	/** Informacije o rezultatnoj poruci zahtjeva nakon zavrsetka obrade requesta */
	public final String getResultMessage()
	{
		return resultMessage;
	}

	/** Statistika: zadnje poslano */
	private static long lastSent;
	/** Statistika: zadnje primljeno */
	private static long lastReceived;

	/**
	 * Running totals of lastSent and lastReceived over every exchange of every instance.
	 */
	private static long totalSent;
	private static long totalReceived;

	/** 
	 * HTTP Exchange buffer (request<->response)
	 * Input buffer is recycled after sending!
	 */
	public synchronized byte[] exchange(ByteArray transmitBuffer)
	{
		int bytesRead = -1;
		this.busy = false;
		byte[] buffer = null;

		try
		{
			this.busy = false;
			// Cleared each call so a previous exchange's result cannot be read as this one's.
			this.resultCode = -1;
			this.resultMessage = null;

			closeStreams();

			InputStream transmitStream = null;
			bytesRead = -1;
			String requestUrl = this.url;
			if(AppFlags.debugEnabled) Log.debug("REMOTING", "orginal URL: " + url);

			if(AppFlags.debugEnabled) Log.debug("REMOTING", "sending " + ((transmitBuffer == null) ? "<null>" : transmitBuffer.toString()));
			// Only GET requests get the p= parameter here; POST callers must put it in the URL
			// themselves.
			if(!this.post && (this.platformInfo != null))
			{
				try
				{
					requestUrl += ((this.url.contains("?")) ? "&" : "?") + "p=" + URLEncoder.encode(Base64.encode(this.platformInfo.getBytes("UTF-8")));	
				}
				catch(Exception e)
				{
					requestUrl += ((this.url.contains("?")) ? "&" : "?") + "p=" + URLEncoder.encode(Base64.encode(this.platformInfo.getBytes()));
				}
			}
			
			if(AppFlags.debugEnabled) Log.debug("REMOTING", "used URL: " + requestUrl);
			URL url = new URL(requestUrl);
			// 2<<10 = 2048 bytes. This size serves as the copy chunk, the BufferedInputStream size
			// and the hex-logging threshold.
			byte[] bufferedBytes = new byte[2<<10];

			connection = (HttpURLConnection)url.openConnection();
			if(AppFlags.debugEnabled) Log.verbose("REMOTING", "connection opened!");
			connection.setUseCaches(false);

			int transmitLength = -1;
			if(transmitBuffer != null)
			{
				if(AppFlags.debugEnabled) Log.info("REMOTING", "sending " + transmitBuffer.getLength() + " bytes");
				transmitStream = new ByteArrayInputStream(transmitBuffer.getBytes());
				transmitLength = transmitBuffer.getLength();
				// In Base64 mode the encoded length replaces the raw length, and it decides below
				// whether any body is written.
				if(this.base64)
				{
					transmitStream = new Base64InputStream(transmitStream);
					transmitLength = ((Base64InputStream)transmitStream).encodedLength;
					if(AppFlags.debugEnabled) Log.info("REMOTING", "sending " + transmitLength + " b64 bytes");
				}
			}

			if(AppFlags.debugEnabled) Log.info("REMOTING", "sending payload size: " + transmitLength + " bytes");

			// Sets a JVM-wide system property, so it affects every later connection in the
			// process, not just this one.
			System.setProperty("http.keepAlive", "false");
			if(AppFlags.debugEnabled) Log.debug("REMOTING", "used user agent " + ((this.appVersion == null) ? this.userAgent : (this.userAgent + this.appVersion)));
			connection.setRequestProperty("User-Agent", (this.appVersion == null) ? this.userAgent : (this.userAgent + this.appVersion));
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setUseCaches(false);
			if(this.post)
			{
				connection.setRequestProperty("Content-Type", "text/plain");
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
			}
			else
			{
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
			}

			//write data to output stream
			if(transmitLength > 0)
			{
				// The output stream is opened only for a positive length. A null or empty buffer
				// sends no body, even for POST.
				this.outputStream = connection.getOutputStream();
				if(AppFlags.debugEnabled) Log.debug("REMOTING", "output stream opened");
				while(true)
				{
					bytesRead = transmitStream.read(bufferedBytes, 0, bufferedBytes.length);
					if (bytesRead == -1)
					{
						break;
					}
					else
					{
						if(AppFlags.debugEnabled) Log.verbose("REMOTING", "Writing " + bytesRead + " to " + this.url);
						this.outputStream.write(bufferedBytes, 0, bytesRead);
					}
				}

				if(AppFlags.debugEnabled) Log.debug("REMOTING", "Writing DONE!");
				//close the transmit stream
				try
				{
					transmitStream.close();
				}
				catch (Exception e) {}

				lastSent = transmitLength;
				totalSent += lastSent;
				
				// The caller's ByteArray is recycled only when a body was actually sent.
				transmitBuffer.recycle();
			}

			int contentLength;

			this.inputStream = connection.getInputStream();
			if(AppFlags.debugEnabled) Log.debug("REMOTING", "input stream opened.");

			//get content length
			contentLength = connection.getContentLength();
			if(AppFlags.debugEnabled) Log.debug("REMOTING", "input stream opened. content-lengt: " + contentLength);
			// With no Content-Length (e.g. chunked), the whole body is read into memory and its
			// size used instead; a 5000-byte reply gives contentLength 5000.
			if(contentLength == -1) contentLength = (this.inputStream = new ByteArrayInputStream(this.inputStream.readAllBytes())).available();
			if(AppFlags.debugEnabled) Log.debug("REMOTING", "Available for read " + contentLength);
			//Statistics!!!
			lastReceived = contentLength;
			totalReceived += lastReceived;

			if(AppFlags.debugEnabled) Log.info("REMOTING", "receiving payload size: " + contentLength + " bytes");
			//create a new buffered input stream
			this.inputStream = new BufferedInputStream(this.inputStream, bufferedBytes.length);

			//read entire body
			int bytesToRead = contentLength;
			if(AppFlags.debugEnabled) Log.info("REMOTING", "reading " + bytesToRead + " bytes");
			// In Base64 mode the body stream is wrapped in a LengthLimitedStream, and its limit
			// field becomes the buffer size.
			if(base64) bytesToRead = ((LengthLimitedStream)(this.inputStream = new LengthLimitedStream(this.inputStream, bytesToRead))).limit;

			// The buffer is sized exactly bytesToRead, and FixedBufferOutputStream fills it. A
			// length of 0 gives an empty array, which a 200 response rejects below.
			buffer = new byte[bytesToRead];
			bytesRead = 0;
			FixedBufferOutputStream fnout = new FixedBufferOutputStream(buffer);
			while(true)
			{
				bytesRead = this.inputStream.read(bufferedBytes, 0, bufferedBytes.length);
				if (bytesRead == -1)
				{
					break;
				}
				else
				{
					if(AppFlags.debugEnabled) Log.verbose("REMOTING", "Reading " + bytesRead + " from " + this.url);
					fnout.write(bufferedBytes, 0, bytesRead);
				}
			}
			if(AppFlags.debugEnabled)
			{
				Log.debug("REMOTING", "aprox buffer size " + bytesToRead + ", decoded size " + fnout.size());
				if(bytesToRead < (2<<10))Log.debug("REMOTING", ByteArray.toHex(buffer));
			}
			
			// The status is checked only after the body is read. HttpURLConnection throws from
			// getInputStream for error statuses, so those reach the catch. A non-200 success or
			// redirect status returns the buffer with resultCode set to that status.
			if(this.connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				if(bytesToRead <= 0) throw new Exception("Zero bytes recieved");
				this.resultCode = 0;
			}
			else
			{
				this.resultCode = this.connection.getResponseCode();
				this.resultMessage = this.connection.getResponseMessage();
			}			
		}
		catch(Exception ex)
		{
			if(AppFlags.debugEnabled) Log.error("REMOTING", ex.getMessage(), ex);
			
			// Classification: "certificate" in the class name or message gives 1002. If no
			// non-empty buffer exists, FileNotFoundException gives 500 and anything else gives
			// 1000. An allocated buffer gives 1003. buffer is then nulled, so every exception
			// returns null.
			String exceptionMessage = (ex.getClass().getName() + ex.getMessage()).toLowerCase();
			if(exceptionMessage.indexOf("certificate") >= 0)
			{
				this.resultCode = 1002;
			}
			else
			{
				if((buffer == null) || (buffer.length == 0))
				{
					if(ex instanceof FileNotFoundException)
					{
						this.resultCode = 500;
					}
					else
					{
						this.resultCode = 1000;
					}
				}
				else this.resultCode = 1003;
			}
			buffer = null;
		}
		finally
		{
			// Runs on success and failure alike, so the connection is never left open between
			// calls.
			closeStreams();
		}


		return buffer;
	}
}
