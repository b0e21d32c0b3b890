/*
 * Downloads a named .cfg properties file from the activation server and passes the parsed
 * Properties to the app controller through setExternalConfig. The constructor splits the
 * activation code into a key id (first 8 characters) and key material (the rest). run() builds the
 * download URL and, in encrypted mode, posts an RSA-wrapped, AES-encrypted session key. It then
 * parses the reply, decrypting a "Custom.Crypted" body with that session key. Every failure leaves
 * run() as a TaskException whose message comes from ResponseMessageHandler.
 */
package hr.telleza.android.activation;

import hr.telleza.android.AppContract;
import hr.telleza.android.AppFlags;
import hr.telleza.android.crypto.CryptoUtils;
import hr.telleza.android.remoting.HttpTransport;
import hr.telleza.android.remoting.protocol.OpenResponse;
import hr.telleza.android.remoting.protocol.handler.ResponseMessageHandler;
import hr.telleza.android.task.CallbackTask;
import hr.telleza.android.task.TaskException;
import hr.telleza.android.utils.Base64;
import hr.telleza.android.utils.ByteArray;
import app.codec.Log;
import app.remoting.util.RemotingUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Properties;
import java.util.Random;

import javax.crypto.Cipher;

/** Download osnovnog config.cfg fajla! */
class ConfigDownloadTask extends CallbackTask implements Runnable
{
	/** Class tag */
	private static final String TAG = ConfigDownloadTask.class.getSimpleName();
	/** Application controller */
	private AppContract app;
	/** Key ID za sastavljanje URL-a */
	private String keyId;
	/** Key Material za enkripciju zahtjeva */
	private String keyMaterial;
	/** Checksum */
	private String checksum;
	/** Ime config fajla */
	private String configName = null;
	/** Osnovni dio URL adrese */
	private String baseUrl = null;
	/** Enkriptirani config */
	private boolean encrypted;
	/** RSA javni kljuc (modulus-exponent) za enkripciju zahtjeva */
	private String rsaKey;
	/** Nonce koji se dodaje ispred enkriptiranog zahtjeva */
	private String nonce;
	
	/** 
	 * Konstruktor sa definiranjem parametara za dohvat config fajla.
	 */
	ConfigDownloadTask(AppContract app, String activationCode, String webTrustUser, String serverAddress, String fileName, boolean encrypted, String rsaKey, String nonce)
	{
		super(null);
		// The activation code needs at least 8 characters or substring throws; e.g. "0A1B2C3Dxyz"
		// gives keyId "0A1B2C3D" and keyMaterial "xyz". In encrypted mode keyId is also passed to
		// hexStringToByteArray.
		this.keyId  = activationCode.substring(0, 8);
		this.keyMaterial = activationCode.substring(8);
		this.app = app;
		this.checksum = "c7d5833bf4c07daf5b537987be4d127bff5ebad5";
		// Points the inherited runnable field at this instance, since super received null.
		this.runnable = this;	
		
		this.configName = fileName;
		this.baseUrl    = serverAddress;
		this.encrypted  = encrypted;
		this.rsaKey     = rsaKey;
		this.nonce		= nonce;
	}
	
	@Override
	public void run()
	{
		try
		{
			/** Ukloniti /PS i /PS/ sufikse s adrese servera */
			String urlBase;
			// Strips a trailing "/PS/" (4 characters) or "/PS" (3 characters), so "srv/PS/" and
			// "srv/PS" both become "srv" before "/d/..." is appended.
			if((urlBase = this.baseUrl).endsWith("/PS/")) urlBase = urlBase.substring(0, urlBase.length() - 4);
			else if(urlBase.endsWith("/PS")) urlBase = urlBase.substring(0, urlBase.length() - 3);
			
			/** Pripremiti URL! */
			String urlTemplate = String.format("%s/d/<CONFIG_ID>/%s.cfg", urlBase, this.configName);
			String url;
			
			/** Nasumicni prefiks od 32 znamenke ispred keyId-a */
			int limit = 32;
			// The config id is 32 random decimal digits followed by keyId, so an 8-character keyId
			// yields a 40-character path segment: base/d/<40 chars>/name.cfg.
			Random random = new SecureRandom();
			StringBuilder builder = new StringBuilder(limit + keyId.length());
			while(limit-- > 0) builder.append(random.nextInt(10));
			builder.append(this.keyId);
			
			url = urlTemplate.replace("<CONFIG_ID>", builder.toString());
			
			HttpTransport transport;
			// Both branches pass base64=false. Encrypted mode uses POST, and HttpTransport adds
			// the p= platform parameter only for GET, so it is appended to the URL here. Plain
			// mode uses GET and lets the transport append it.
			if(encrypted)
			{
				if(AppFlags.debugEnabled) Log.debug(TAG, "Encrypted Call is enabled");
				try
				{
					url += ((url.contains("?")) ? "&" : "?") + "p=" + URLEncoder.encode(Base64.encode(this.app.getPlatformInfo().getBytes("UTF-8")));	
				}
				catch(Exception e)
				{
					// Fallback if UTF-8 encoding throws; the platform default charset is used
					// instead.
					url += ((url.contains("?")) ? "&" : "?") + "p=" + URLEncoder.encode(Base64.encode(this.app.getPlatformInfo().getBytes()));
				}
				
				if(AppFlags.debugEnabled) Log.debug(TAG, "Encrypted Config url: " + url);
				transport = new HttpTransport(url, false, true, this.app.getPlatformInfo());
			}
			else
			{
				if(AppFlags.debugEnabled) Log.debug(TAG, "Config url: " + url);
				transport = new HttpTransport(url, false, false, this.app.getPlatformInfo());
			}
		
			/** Preuzeti config.cfg */
			byte[] buffer = null;
			// p_key remains null unless encryption succeeds. It is the same key later used to
			// decrypt a "Custom.Crypted" reply.
			byte[] p_key = null;
			
			if(encrypted) try
			{
				byte[] _keyId = RemotingUtils.hexStringToByteArray(this.keyId);
				
				/** Encrypt request */
				p_key = CryptoUtils.generateRandomKeys()[0];
				// Request body chain: random key plus binary keyId, AES-encrypted under
				// sha1Truncated(keyMaterial), then RSA/PKCS#1 encrypted, then prefixed by the
				// 8-byte nonce and Base64-encoded.
				ByteArray key = new ByteArray(ByteArray.concat(p_key, _keyId));
				byte[] aesKey = CryptoUtils.sha1Truncated(keyMaterial);
				byte[] p_buffer = CryptoUtils.aesEncrypt(aesKey, key.getBytes(), true);			
				
				// rsaKey is "hexModulus-hexExponent"; e.g. "ab12-10001" gives modulus 0xab12 and
				// exponent 65537. A missing "-" throws, which lands in the catch below.
				String[] modexp = this.rsaKey.split("-");		
				RSAPublicKeySpec pubKey = new RSAPublicKeySpec(new BigInteger(modexp[0], 16), new BigInteger(modexp[1], 16));
				RSAPublicKey rsaPublicKey = (RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(pubKey);
	            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	            cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
	            p_buffer = cipher.doFinal(p_buffer);
	            
	            // ByteBuffer writes big-endian, so nonce "1" becomes seven zero bytes then 0x01. A
	            // non-numeric nonce makes parseLong throw.
	            byte[] nonceBytes = ByteBuffer.allocate(8).putLong(Long.parseLong(nonce)).array();
	            p_buffer = ByteArray.concat(nonceBytes, p_buffer);
	            
	            buffer = transport.exchange(new ByteArray(Base64.encode(p_buffer).getBytes())); 
			}
			catch(Exception e)
			{
				// Any failure while building the encrypted request falls back to an exchange with
				// no body, still as a POST.
				buffer = transport.exchange(null);
			}
			else buffer = transport.exchange(null);
			
			/** Proveriti uspesnost dohvata */
			if(buffer == null)
			{
				int code = transport.getResultCode();
				String message = transport.getResultMessage();
				// HttpTransport reports 500 when the request failed with FileNotFoundException.
				// Here that is turned into code 1008 with an invalid-activation-code message.
				if(transport.getResultCode() == 500)
				{
					code = 1008;
					message = "neispravan aktivacijski kod";
				}
				throw new TaskException(code, message);
			}
			
			Properties properties = new Properties();
			InputStream in = null;
			
			/** Pokusati proparsirati Properties */
			try
			{
				InputStream raw = new ByteArrayInputStream(buffer);
				String line;
				// Lines are joined without separators, so the body becomes one string. It is only
				// used to detect and extract the "Custom.Crypted" value.
				BufferedReader reader = new BufferedReader(new InputStreamReader(raw));
				line = reader.readLine();
				StringBuffer temp = new StringBuffer();
				while(line != null)
				{
					temp.append(line);
					line = reader.readLine();
				}
				
				if(temp.indexOf("Custom.Crypted") >= 0)
				{
					// The value after "Custom.Crypted =" is Base64-decoded and AES-decrypted with
					// p_key. The result is Base64-decoded again to yield the properties text.
					byte[] decrypted = CryptoUtils.aesDecrypt(p_key, Base64.decode(temp.toString().replaceFirst("Custom.Crypted\\s*=\\s*", "")), true);
					String text = new String(decrypted);
					byte[] decoded = Base64.decode(text);
					text = new String(decoded);
					in = new ByteArrayInputStream(text.getBytes());
				}
			}
			catch(Exception e)
			{
				// Read or decryption errors become code -1; the outer catch passes that code
				// through unchanged.
				throw new TaskException(-1, e.getMessage());
			}
			
			// Without the marker, the raw response bytes are loaded as properties directly.
			if(in == null)in = new ByteArrayInputStream(buffer);
			
			try
			{
				// Properties.load(InputStream) decodes as ISO-8859-1.
				properties.load(in);
			}
			catch(Exception e)
			{
				throw new TaskException(-1, e.getMessage());
			}
			finally
			{
				try
				{
					if(in != null) in.close();
				} 
				catch (Exception e) {}
			}
	
			/** Registrirati Properties u Appu! */
			this.app.setExternalConfig(properties);
		}
		catch(Exception e)
		{
			// run() cannot throw checked exceptions, so TaskException is unchecked here. For a
			// TaskException the message is replaced by the handler's status message for its code;
			// any other exception is rethrown with code -1.
			String message = RemotingUtils.emptyStringToNull(e.getMessage() , true);
			if(e instanceof TaskException)
			{
				/** Dohvatiti poruku statusa kroz handler odgovora */
				OpenResponse response = new ResponseMessageHandler(this.app, null).decorateResponse(new OpenResponse(((TaskException)e).code, message));
				message = response.statusMessage;
			}
			
			throw new TaskException(e instanceof TaskException ? ((TaskException)e).code : -1, message);
		}
	}
}
