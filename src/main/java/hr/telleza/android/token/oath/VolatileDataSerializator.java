/*
 * Writes and reads the part of an OathToken that changes during use: each slot's counter, in slot
 * order, and the clock offset. The layout is a version int (written as 1), the slot count, one
 * long per slot, then the offset as a long. Reading matches counters to slots by position, so the
 * token's slots must already be loaded, with at least as many entries as the stored count.
 */
package hr.telleza.android.token.oath;

import hr.telleza.android.AppFlags;
import app.codec.Log;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

final class VolatileDataSerializator implements Externalizable {

  private OathToken token;
  
  VolatileDataSerializator(final OathToken oathToken) {
    this.token = oathToken;
  }

  @Override
  public final void readExternal(ObjectInput in) throws IOException {

    if (AppFlags.debugEnabled)
    	Log.debug("OATHTOKEN", "Read oath getVolatileDataSerializator token from file");

    // Read only to keep the stream aligned.
    final int version = in.readInt();
    final int len = in.readInt();
    for ( int i = 0; i < len; i++ ) {
      // elementAt throws if the stored count exceeds the slots present.
      final SlotData slot = (SlotData) this.token.slots.elementAt( i );
      slot.counter = in.readLong();
    }

    if (AppFlags.debugEnabled) {
    	
    	Log.debug("OATHTOKEN", "Read oath getVolatileDataSerializator token from file sucess!");
    	Log.debug("OATHTOKEN", this.toString());
    }
    
    // Any failure reading the offset, such as a stream that ends after the counters, sets it to 0
    // instead of failing the load.
    try {
      this.token.timeOffset = in.readLong();
    } catch ( final Throwable ex ) {
      
      this.token.timeOffset = 0;
    }

  }

  @Override
  public final void writeExternal(ObjectOutput out) throws IOException {
    
    if (AppFlags.debugEnabled)
    	Log.debug("OATHTOKEN", "Write oath getVolatileDataSerializator token to file");

    out.writeInt(1);

    // write slots data
    final int slotslen = this.token.slots.size();
    out.writeInt(slotslen);
    for (int i = 0; i < slotslen; i++) {
      final SlotData slot = (SlotData) this.token.slots.elementAt( i );
      out.writeLong( slot.counter );
    }
    // Written last, so readers that stop after the counters still get all of them.
    out.writeLong( this.token.timeOffset );

    if (AppFlags.debugEnabled) {
    	
    	Log.debug("OATHTOKEN", "Write oath getVolatileDataSerializator token to file sucess!");
    	Log.debug("OATHTOKEN", this.toString() );
    }
    
  }
}
