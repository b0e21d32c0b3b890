/*
 * Writes an OathToken's serial and slot list to a stream and rebuilds them from one, working
 * directly on the token's fields. The layout is a version int (written as 1), the serial, a slot
 * count, one record per slot, then a block holding each slot's secretLength in the same order.
 * readExternal must read the fields in exactly the order and types writeExternal uses. Strings
 * that may be null go through OathToken's nullable UTF helpers.
 */
package hr.telleza.android.token.oath;

import hr.telleza.android.AppFlags;
import app.codec.Log;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

final class FixedDataSerializator implements Externalizable {
  
  /**
   * Token whose serial and slots this serializer fills on read and takes from on write.
   */
  private OathToken token;
  
  FixedDataSerializator( final OathToken oathToken ) {
    this.token = oathToken;
  }

  @Override
  public final void readExternal(ObjectInput in) throws IOException {
    
    if (AppFlags.debugEnabled) {
    	
    	Log.debug("OATHTOKEN", "Read oath getFixedDataSerializator token from file");
    	Log.verbose("OATHTOKEN", "input available=" + in.available());
    }

    // Read only to keep the stream aligned; nothing below depends on its value.
    final int version = in.readInt();
    token.serial = in.readUTF();

    final int len = in.readInt();
    // Each record becomes a new SlotData added after any slots the token already holds.
    for ( int i = 0; i < len; i++ ) {

      final SlotData slot = new SlotData();
      if (AppFlags.debugEnabled) {
      	
      	Log.debug("OATHTOKEN","try to read slot " + (i + 1) );
      	Log.verbose("OATHTOKEN", "input available=" + in.available());
			}

      slot.type = in.readInt();
      slot.hasCheckDigit = in.readBoolean();
      slot.algorithm = OathToken.readNullableUtf( in );
      slot.index = in.readInt();
      slot.digits = in.readInt();
      slot.counter = in.readLong();
      slot.ocraSuite = OathToken.readNullableUtf( in );
      
      // The secret is length-prefixed; readFully throws if fewer bytes remain than that length.
      int secretLength = in.readInt();
      slot.secret = new byte[secretLength];
      in.readFully( slot.secret, 0, secretLength );
      
      slot.truncationOffset = in.readInt();
      
      this.token.slots.addElement( slot );
    }
    
    // The lengths block is read only while available() reports bytes; a slot it does not reach
    // keeps secretLength 0, which verifyKey treats as no trimming.
    for ( int i = 0; i < len; i++ ) {
      
      if ( in.available() > 0 ) {

        final SlotData slot = (SlotData) this.token.slots.elementAt( i );
        slot.secretLength = in.readInt();
      }
    }

    if (AppFlags.debugEnabled) {
    	
    	Log.debug("OATHTOKEN", "Read oath getFixedDataSerializator token from file sucess!");
    	Log.verbose("OATHTOKEN", "input available=" + in.available());
    	Log.debug("OATHTOKEN", this.toString());
    }
    
  }

  @Override
  public final void writeExternal(ObjectOutput out) throws IOException {

    if (AppFlags.debugEnabled)
    	Log.debug("OATHTOKEN", "Write oath getFixedDataSerializator token to file");

    // Version marker that the reader consumes and ignores.
    out.writeInt( 1 );
    out.writeUTF( this.token.serial );

    // write slots data
    final int slotslen = this.token.slots.size();
    out.writeInt( slotslen );
    for ( int i = 0; i < slotslen; i++ ) {

      final SlotData slot = (SlotData) this.token.slots.elementAt( i );
      out.writeInt( slot.type );
      out.writeBoolean( slot.hasCheckDigit );
      OathToken.writeNullableUtf( out, slot.algorithm );
      out.writeInt( slot.index );
      out.writeInt( slot.digits );
      out.writeLong( slot.counter );
      OathToken.writeNullableUtf( out, slot.ocraSuite );
      
      // Writes whatever bytes the slot holds at this moment, so the slot must have a non-null
      // secret.
      final byte [] secret = slot.secret;
      out.writeInt( secret.length );
      out.write( secret );
      out.writeInt( slot.truncationOffset );
      
    }
    
    // The lengths go after all records, matching the reader's second loop.
    for ( int i = 0; i < slotslen; i++ ) {
      final SlotData slot = (SlotData) this.token.slots.elementAt( i );
      out.writeInt( slot.secretLength );
    }
    
    if (AppFlags.debugEnabled) {
    	
    	Log.debug("OATHTOKEN", "Write oath getFixedDataSerializator token to file sucess!");
    	Log.debug("OATHTOKEN", this.toString());
    }


  }

}
