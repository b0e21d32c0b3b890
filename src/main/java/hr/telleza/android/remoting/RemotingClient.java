package hr.telleza.android.remoting;

import hr.telleza.android.remoting.protocol.OpenRequest;
import hr.telleza.android.remoting.protocol.OpenResponse;
import hr.telleza.android.remoting.protocol.handler.Handler;

import java.util.ArrayList;
import java.util.List;

/** Apstraktni remoting klijent. */
public abstract class RemotingClient
{
	/** Lista registriranih procesora! */
	List processors;

	/** Konstruktor! */
	public RemotingClient()
	{
		this.processors = new ArrayList();
	}

	/** Registracija procesora */
	public void addHandler(Handler arg)
	{
		if(arg != null) this.processors.add(arg);
	}

	/** Izvrsi remote execute! */
	public synchronized OpenResponse invoke(OpenRequest request)
	{
		/** Procesuiranje odlaznog Requesta! */
		for(int i = 0; i < this.processors.size(); i++)
		{
			request = ((Handler)this.processors.get(i)).decorateRequest(request);
		}

		OpenResponse response = sendRequest(request);

		/** Procesuiranje dolaznog odgovora! */
		for(int i = 0; i < this.processors.size(); i++)
		{
			response = ((Handler)this.processors.get(i)).decorateResponse(response);
		}

		return response;
	}

	/** Stvarno slanje OpenRequest-a! */
	protected abstract OpenResponse sendRequest(OpenRequest request);

	/** Zatvori klijenta! */
	public abstract void close();

	/** Otpusti klijenta: isto sto i close! */
	public void release()
	{
		close();
	}
}
