package hr.a.a.a.a.a.a.json;

import app.remoting.util.RemotingUtils;
import app.codec.Log;
import hr.a.a.a.a.a.streamproxy.ProxyException;
import hr.telleza.android.AppFlags;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class CachingStringBuilder {
	private StringBuilder buffer;
	private int threshold;
	private File cacheFile;
	private OutputStream cacheStream;
	private RemotingUtils context;
	
	CachingStringBuilder(RemotingUtils context, int minSpillSize) {
		this.context = context;
		threshold = minSpillSize;
		buffer = new StringBuilder(threshold);
	}
	
	
	
	final CachingStringBuilder append(char c) throws ProxyException {
		if (cacheStream != null) {
			try {
				cacheStream.write(String.valueOf(c).getBytes());
			} catch (IOException e) {
				if (AppFlags.debugEnabled)
					Log.error("CachingStringBuilder", "error writing to cache file",
							e);
				throw new ProxyException("error writing to cache file", e);
			}
		} else {
			buffer.append(c);
			if (buffer.length() >= threshold && context != null) {
				spillToFile();
			}
		}
		return this;
	}
	
	final CachingStringBuilder append(String s) throws ProxyException {
		if (cacheStream != null) {
			try {
				cacheStream.write(s.getBytes());
			} catch (IOException e) {
				if (AppFlags.debugEnabled)
					Log.error("CachingStringBuilder", "error writing to cache file",
							e);
				throw new ProxyException("error writing to cache file", e);
			}
		} else {
			buffer.append(s);
			if (buffer.length() >= threshold && context != null) {
				spillToFile();
			}
		}
	    return this;
	}

	@Override
	public final String toString()
	{
		if (cacheStream != null) {
			try {
				cacheStream.close();
				cacheStream = null;
			} catch (Exception e) {
				throw new RuntimeException("error writing to cache file", e);
			}
		}
		if (cacheFile != null) {
			return "\u0000stringcache_" + cacheFile.getPath();
		} else {
			return buffer.toString();
		}
	}

	private void spillToFile() throws ProxyException {
		String timestamp = String.valueOf(System.currentTimeMillis());
		if (AppFlags.debugEnabled)
			Log.debug("CachingStringBuilder", "started caching to: " + timestamp);
		cacheFile = new File(context.getCacheDir(), timestamp);
		while (cacheFile.exists()) {
			timestamp += "_";
			cacheFile = new File(context.getCacheDir(), timestamp);
		}
		try {
			cacheStream = new BufferedOutputStream(new FileOutputStream(cacheFile));
			cacheStream.write(buffer.toString().getBytes());
			buffer = null;
		} catch (Exception e) {
			if (AppFlags.debugEnabled)
				Log.error("CachingStringBuilder", "error writing to cache file",
						e);
			throw new ProxyException("error writing to cache file", e);
		}
	}

}
