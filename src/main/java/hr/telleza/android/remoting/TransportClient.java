/*
 * Encodes each OpenRequest as nested DER, sends it over the HttpTransport and decodes the answer
 * into an OpenResponse. Errors never propagate: they become an error response, built either with a
 * fixed code or from the transport's own result.
 */
package hr.telleza.android.remoting;

import app.codec.Log;

import hr.telleza.android.AppFlags;
import hr.telleza.android.der.DerCodec;
import hr.telleza.android.remoting.protocol.OpenRequest;
import hr.telleza.android.remoting.protocol.OpenResponse;
import hr.telleza.android.utils.ByteArray;

/**
 * Implementacija klijenta za slanje OpenRemote pozivima putem HTTP
 * protokola.
 */
public final class TransportClient extends RemotingClient
{
	/** Interni HTTP transport */
	private HttpTransport transport;

	/** Konstruktor za klijenta! */
	public TransportClient(HttpTransport transport)
	{
		super();
		this.transport = transport;
	}

	/**
	 * Serijalizacija requesta u DER i slanje putem transporta.
	 */
	@Override
	protected final synchronized OpenResponse sendRequest(OpenRequest request)
	{
		// Stays null until exchange returns, which tells a decoding failure apart from a transport
		// failure in the catch block.
		byte[] buffer = null;

		try
		{
			if(AppFlags.debugEnabled) Log.debug("REMOTING", request.toString());
			// The outer sequence holds protocolVersion, a header sequence and the inputs; absent
			// statistics or signature become null entries.
			ByteArray reqBuffer = new ByteArray(DerCodec.encode(new Object[]{
				request.protocolVersion, new Object[]{
				request.clientVersion, 
				request.downloadId, 
				request.serviceName, 
				request.methodName, 
				request.nextResponse, 
				((request.requestStatistics == null) ? null : new Object[]{
				request.requestStatistics.lastRequestId, 
				request.requestStatistics.lastRequestDuration, 
				request.requestStatistics.totalLoginTime, 
				request.requestStatistics.cummulativeFCN}), 
				((request.digitalSignature == null) ? null : new Object[]{
				request.digitalSignature.timestamp, 
				request.digitalSignature.inputLength, 
				request.digitalSignature.mac}), 
				request.keyCodeHash, 
				request.requireServerTime, 
				request.requestId, 
				request.requestVariables}, 
				request.inputs}, true));				

			/** Odmah obrisati operacijske buffere */
			request.clearBuffers();

			buffer = this.transport.exchange(reqBuffer);
			// The request bytes are recycled right after sending.
			reqBuffer.recycle();

			OpenResponse response = new OpenResponse(buffer);
			if(AppFlags.debugEnabled) Log.debug("REMOTING", response.toString());
			return response;
		}
		catch(Throwable ex)
		{
			if(AppFlags.debugEnabled) Log.error("REMOTING", ex.getMessage(), ex);
			// Bytes came back but OpenResponse could not parse them, giving status 1004; otherwise
			// the transport's result code and message are reported.
			if(buffer != null) return new OpenResponse(1004);
			else return new OpenResponse(this.transport.getResultCode(), this.transport.getResultMessage());
		}
	}

	/** Zatvaranje klijenta! */
	@Override
	public final synchronized void close()
	{
		transport.closeStreams();
	}
}
