package hr.telleza.android.remoting.transport;

import hr.telleza.android.remoting.HttpTransport;

/** Plain HTTP transport (Base64 over POST) to the given URL. */
public class UrlTransport extends HttpTransport
{
	public UrlTransport(String url)
	{
		super(url);
	}
}
