/*
 * Saves and restores the per-slot values that change with use, namely each slot's event counter
 * and checksum. The stream holds a version number, a slot count, and then one counter and checksum
 * pair per slot. readExternal creates no slots and updates owner.slots by position instead. Those
 * slots must therefore already be loaded, in the order they were saved, before this runs.
 */
package hr.telleza.android.token.crypto;

import app.codec.Log;
import app.remoting.util.RemotingUtils;
import hr.telleza.android.AppFlags;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

final class VolatileDataSerializer implements Externalizable
{


  private OathDfe7Token owner;


//---------------------------------------------------------------------------
//
// CONSTRUCTORS
//
//---------------------------------------------------------------------------

	VolatileDataSerializer(OathDfe7Token owner)
	{
		this.owner = owner;
	}
  

  
//---------------------------------------------------------------------------
//
// PUBLIC METHODS
//
//---------------------------------------------------------------------------
  
/**
 * Deserializes volatile part of the token state data (event counters and checksums).
 * @param s serialization stream
 */
  @Override
  public final void readExternal(ObjectInput s) throws IOException
  {
      // Logging runs only when debugging is enabled.
      if (AppFlags.debugEnabled)
        Log.debug("OATHTOKEN_DFE7", "Read oath DFE getVolatileDataSerializator token from file");

	// version, not used
	RemotingUtils.readFromDataInput(s);

    // If this count is larger than the number of loaded slots, elementAt fails partway through,
    // after earlier slots have already been updated.
    int size = ((Integer)RemotingUtils.readFromDataInput(s)).intValue();


    for(int i=0;i<size;i++){
        // The slot at position i is updated in place, which overwrites the counter and checksum
        // set when the fixed data was read.
        TokenSlot slot = (TokenSlot)owner.slots.elementAt(i);
        slot.counter = ((Long)RemotingUtils.readFromDataInput(s)).longValue();
        slot.checksum = (byte[])RemotingUtils.readFromDataInput(s);
    }
    if (AppFlags.debugEnabled) {
        Log.debug("OATHTOKEN_DFE7", "Read oath DFE getVolatileDataSerializator token from file sucess!");
        Log.debug("OATHTOKEN_DFE7", toString());
    }

  }



  /**
   * Serializes volatile part of the token state data (event counters and checksums).
   * @param s serialization stream
   */
  @Override
  public final void writeExternal(ObjectOutput s) throws IOException
  {
    if (AppFlags.debugEnabled) {
        Log.debug("OATHTOKEN_DFE7", "Write oath DFE getVolatileDataSerializator token to file");
    }
	
	// The reader skips this version number without checking it.
	int version = 1;
    RemotingUtils.writeToDataOutput(s, version);

    int size = owner.slots.size();
    RemotingUtils.writeToDataOutput(s, size);
    for(int i=0;i<size;i++){
        TokenSlot slot = (TokenSlot)owner.slots.elementAt(i);
    	  // The counter is written before the checksum for each slot, matching the read order
    	  // above.
    	  RemotingUtils.writeToDataOutput(s, slot.counter);//Long
        RemotingUtils.writeToDataOutput(s, slot.checksum);//byte[]
    }
    if (AppFlags.debugEnabled) {
        Log.debug("OATHTOKEN_DFE7", "Write oath DFE getVolatileDataSerializator token to file sucess!");
        Log.debug("OATHTOKEN_DFE7", toString());
    }

  }
  
  
}
