/*
 * Produces one-time codes from a list of slots, each picked by its type: type 1 for getPin (HOTP
 * or TOTP through OtpGenerator), type 2 for getChallenge, and type 3 for getResponse and
 * getTokenType (OCRA through OcraCalculator). applyKey encrypts slot secrets in place and
 * verifyKey decrypts them, using secretLength to drop padding. Counters and the clock offset
 * change as codes are made and time updates arrive, and each change is reported to the single
 * registered listener. Persistence is split into state data (serial and slots) and settings data
 * (counters and offset), each written by a serializer bound to this token.
 */
package hr.telleza.android.token.oath;

import hr.telleza.android.AppFlags;
import hr.telleza.android.crypto.CryptoUtils;
import hr.telleza.android.token.TimeListener;
import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenEventListener;
import hr.telleza.android.utils.ByteArray;
import hr.telleza.android.utils.CharArray;

import app.codec.Log;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Vector;

public class OathToken extends Token implements TimeListener {

  public OathToken() {
  }

  /**
   * Reads the token state from the given input.
   */
  public OathToken(final ObjectInput in) throws IOException,
                                        ClassNotFoundException {
    // Only the fixed state is read here; counters and the time offset belong to the
    // getSettingsData format.
    super( (byte) 0 );
    this.getStateData().readExternal( in );
  }
  
  /**
   * Returns the position of the first slot with that type. With slot types [1, 3], type 3 gives 1,
   * while type 2 leaves result at 2, equal to the size, and throws; an empty list always throws.
   */
  private int findSlotIndex(int type ) {
    
    int result = 0;
    for ( int i = 0; i < slots.size(); i++ ) {
      
      final SlotData slot = (SlotData) slots.elementAt( i );
      if ( slot.type == type ) 
        break;
      
      result++;
    }

    if ( result == slots.size() )
      throw new RuntimeException( "Slot data for authentication type \"" + type + "\" not found" );
    
    return result;
  }
  
  /**
   * Parses the two digits after the question format letter in the text after the last colon. For
   * "OCRA-1:HOTP-SHA1-6:QN08" the postfix is "qn08", index 0, and substring(2, 4) gives 8.
   */
  private static int getQuestionLength(final SlotData slot) {

    int qLength = 0;
    final String ocraSuiteLower = slot.ocraSuite.toLowerCase();
    final String postfix = ocraSuiteLower.substring( ocraSuiteLower.lastIndexOf( ':' ) + 1 );
    final int index = postfix.indexOf( "q" );
    if ( index == -1 )
      throw new RuntimeException( "Mandatory Q missing in OCRA suite" );
    qLength = Integer.parseInt( postfix.substring( index + 2, index + 4 ) );
    return qLength;
  }

  @Override
  public boolean applyKey( byte[] key ) {

    for ( int i = 0; i < slots.size(); i++ ) {
      
      final SlotData slot = (SlotData) slots.elementAt( i );
      
      // encrypt it
      if (AppFlags.debugEnabled) 
      	Log.debug("OATHTOKEN", "secret " + i + " before encrypt");
      
      // An existing length is kept; otherwise the plain length is recorded before padding so
      // verifyKey can cut the padding off later.
      if ( slot.secretLength <= 0 )
        slot.secretLength = slot.secret.length;
      
      final byte [] secret = CryptoUtils.padWithRandom(slot.secret);
      // The plain bytes are zeroed once the padded copy exists, leaving only the encrypted form in
      // the slot.
      Arrays.fill( slot.secret, (byte) 0 );
      
      if (AppFlags.debugEnabled) 
      	Log.debug("OATHTOKEN", "secret " + i + " before encrypt after padding");
      
      slot.secret = CryptoUtils.desEncrypt( key, secret, false);
      Arrays.fill( secret, (byte) 0 );

      if (AppFlags.debugEnabled) 
      	Log.debug("OATHTOKEN", ("secret " + i + " after encrypt"));
    }
    
    // The caller's key array is zeroed, so it cannot be used again after this call.
    Arrays.fill( key, (byte) 0 );
    return true;
  }

  @Override
  public boolean verifyKey( byte[] key ) {

    for ( int i = 0; i < slots.size(); i++ ) {
      
      final SlotData slot = (SlotData) slots.elementAt( i );
      if ( AppFlags.debugEnabled )
      	Log.debug("OATHTOKEN", "secret " + i + " before decrypt");
      
      byte [] secret = CryptoUtils.desDecrypt( key, slot.secret, false );
      
      if (AppFlags.debugEnabled)
      	Log.debug("OATHTOKEN", "secret " + i + " after decrypt before trim");
      
      // With secretLength 0 the decrypted bytes, padding included, become the secret unchanged.
      if ( slot.secretLength > 0 ) {
        
        final byte [] secret2 = ByteArray.subarray( secret, 0, slot.secretLength );
        Arrays.fill( secret, (byte) 0 );
        secret = secret2;
      }
      // The ciphertext array is zeroed before the slot takes the decrypted bytes.
      Arrays.fill( slot.secret, (byte) 0 );
      slot.secret = secret;

      if (AppFlags.debugEnabled)
      	Log.debug("OATHTOKEN", "secret " + i + " after decrypt");
    }
    
    Arrays.fill( key, (byte) 0 );
    return true;
  }

  private CharArray generateFromData( String[] data ) {

    final long nowInMillis = System.currentTimeMillis();
    final int index = findSlotIndex( 3 );
    final SlotData slot = (SlotData) slots.elementAt( index );
    // fails if the suite has no question
    getQuestionLength( slot );
    
    String sTep = null;

    final StringBuffer sb = new StringBuffer();
    // Only data[0] is read, so any further elements are ignored; a null first element throws.
    for ( int i = 0; i <= 0; i++ ) {
      sTep = data[i];
      if ( sTep == null )
        throw new NullPointerException( "MAC data is null" );
      
      sb.append( sTep );
    }

    long time = 0;
    final boolean hasTime = slot.usesTimestamp();
    final boolean hasCounter = slot.usesCounter();
    
    if ( hasTime ) {
      
      // timeOffset is in seconds. For suite "OCRA-1:HOTP-SHA1-6:QN08-T1M" the step is 60, so
      // 1,000,000,020 seconds gives time 16,666,667.
      final long now = ( nowInMillis / 1000 + timeOffset )/* time in seconds from epoch */;
      time = now / slot.timeStepSeconds();
    }

    // time is passed even when it stays 0; OcraCalculator writes it into the data only when the
    // suite has a T field.
    final CharArray result = OcraCalculator.generateOcra( slot.ocraSuite, slot.secret, String.valueOf(slot.counter),
        sb.toString(), null, null, Long.valueOf( time ), false );
    // The counter is advanced after use, so the next call signs the following value.
    if ( hasCounter ) {
      slot.counter++;
      this.notifyListener();
    }

    return result;
  }


  @Override
  public final int getTokenType() {
    
    final int index = findSlotIndex( 3 );
    final SlotData slot = (SlotData) slots.elementAt( index );
    // Returns the question length of the type 3 slot, for example 8 for a "QN08" suite.
    return getQuestionLength( slot );
  }

  @Override
  final public String getSerialNumber() {
    return serial;
  }

  @Override
  public final void addEventListener( TokenEventListener adapter ) {
    // Replaces any earlier listener; passing null stops notifications.
    this.listener = adapter;
  }




  private TokenEventListener listener;
  public String serial;
  /**
   * Holds SlotData objects; both serializers match records to slots by position, so the order
   * matters.
   */
  public Vector slots = new Vector();
	/**
	 * Seconds added to local clock seconds before dividing by a time step; package-private so
	 * VolatileDataSerializator can read and set it.
	 */
	long timeOffset = 0L;
	
  @Override
  public Externalizable getStateData() {
    // Each call returns a new serializer tied to this token rather than a snapshot.
    return new FixedDataSerializator( this );
  }

  @Override
  public Externalizable getSettingsData() {
    return new VolatileDataSerializator( this );
  }
  
  private void notifyListener() {

    // A failing listener is only logged in debug mode, so code generation still returns its
    // result.
    if ( this.listener != null ) {
      try {
        this.listener.eventCountUpdated( this );
      } catch ( final Exception cex ) {
        if ( AppFlags.debugEnabled )
          Log.warn("OATHTOKEN",  "notifyCounterChanged", cex );
      }
    }
  }
  
  static String readNullableUtf( final ObjectInput in ) throws IOException {
    
    String result = in.readUTF();
    // The marker is matched ignoring case, so a stored "<NULL>" also comes back as null.
    if ( "<null>".equalsIgnoreCase( result ) )
      result = null;
    return result;
  }
  
  static void writeNullableUtf( final ObjectOutput out, String value ) throws IOException {
    // Blank strings are stored as the marker too, so they read back as null.
    if ( value == null || value.trim().length() == 0 )
      value = "<null>";
    out.writeUTF( value );
  }

	@Override
	public int getKeyLength() {
		return 16;
	}

	@Override
	public final void reset() {
	  for ( final Object object : this.slots ) {
	    final SlotData data = (SlotData) object;
	    data.wipeSecret();
	  }
	}

  @Override
  public final CharArray getPin() {
    
    final int index = findSlotIndex( 1 );
    final SlotData slot = (SlotData) slots.elementAt( index );
    
    long movingFactor;
    
    // For TOTP the moving factor is the current time step, e.g. (1,000,000,020 + offset 0) / 30 =
    // 33,333,334.
    if ( "TOTP".equals( slot.algorithm ) ) { // time based
      
      if ( AppFlags.debugEnabled )
     	Log.error("OATHTOKEN", "Time based OTP: timeStep: " + slot.timeStepSeconds() + "sec" );
      final long now = System.currentTimeMillis() / 1000;
      movingFactor = ( now + timeOffset ) / slot.timeStepSeconds();
    } else 
      movingFactor = slot.counter;

    final CharArray result = OtpGenerator.generateCode(slot.secret, movingFactor, slot.digits, slot.hasCheckDigit, slot.truncationOffset );
    
    // For HOTP, counter 5 produces the code for 5 and stores 6; TOTP stores the time step, and any
    // other algorithm stores the counter unchanged.
    if ( "HOTP".equals( slot.algorithm ) ) // increment the counter by one
      movingFactor++;
    
    // store the moving factor
    slot.counter = movingFactor;
    // The listener is told on every call, even when the stored counter did not change.
    notifyListener();
    return result;
  }

  @Override
  public final CharArray getChallenge(String externalChallange) {

    final int index = findSlotIndex(2);
    final SlotData slot = (SlotData) slots.elementAt( index );
    final boolean hasCounter = slot.usesCounter();
    final boolean hasTime = slot.usesTimestamp();
    long time = 0;
    final long counter = slot.counter;
    
    if ( hasTime) {
      
      final long now = ( System.currentTimeMillis() / 1000 + timeOffset )/* time in seconds from epoch */;
      time = now / slot.timeStepSeconds();
    }

    final CharArray result = OcraCalculator.generateOcra( slot.ocraSuite, slot.secret, String.valueOf(counter),
        externalChallange, null, null, ( hasTime ) ? Long.valueOf( time ) : null, false );
    if ( hasCounter ) {
      slot.counter++;
      notifyListener();
    }

    return result;
  }

  @Override
  public final CharArray getResponse(String externalChallange) {
    return generateFromData( new String [] { externalChallange } );
  }

	@Override
	public final void onTimeChanged(final long serverTimeMillis) {
		final long serverTimeSeconds = serverTimeMillis / 1000;
		// The server time in seconds becomes the offset. 5500 ms gives 5, and 0 gives 0, but any
		// value from 1 to 999 ms gives 1 rather than the 0 that division would give.
		long newOffset = (serverTimeMillis > 0L && serverTimeMillis < 1000L) ? 1L : serverTimeSeconds;
		// Only a changed offset notifies the listener, so repeated identical updates cost nothing.
		if (newOffset != timeOffset) {
			timeOffset = newOffset;
			notifyListener();
		}
	}
}
