/*
 * Saves and restores the fixed part of an OathDfe7Token's state, which is its serial and its list
 * of TokenSlot records. The stream holds a version number, the serial, a slot count, and then one
 * record per slot. Each record starts with a field count, followed by twelve fields in a set
 * order. readExternal builds a new TokenSlot for each record and appends it to the owner's slots,
 * while writeExternal walks the same list. Both methods must keep the same field order. The
 * volatile serializer later updates these slots by position, so the fixed data must be read first.
 */
package hr.telleza.android.token.crypto;

import app.codec.Log;
import app.remoting.util.RemotingUtils;
import hr.telleza.android.AppFlags;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

//---------------------------------------------------------------------------------------------------------------------------------
//
// Token state data externalization support
//
//---------------------------------------------------------------------------------------------------------------------------------

final class FixedDataSerializer implements Externalizable
{
    


//---------------------------------------------------------------------------
//
// MEMBERS
//
//---------------------------------------------------------------------------
    
        
    private OathDfe7Token owner;
    
    

//---------------------------------------------------------------------------
//
// CONSTRUCTORS
//
//---------------------------------------------------------------------------
    
    FixedDataSerializer(OathDfe7Token owner)
    {
        this.owner = owner;
    }
    


//---------------------------------------------------------------------------
//
// PUBLIC METHODS
//
//---------------------------------------------------------------------------
    
    @Override
    public final void readExternal(ObjectInput s) throws IOException
    {
        // Logging runs only when debugging is enabled; available() reports how many bytes can be
        // read without blocking.
        if (AppFlags.debugEnabled) {
            Log.debug("OATHTOKEN_DFE7", "Read oath DFE getFixedDataSerializator token from file");
            Log.verbose("OATHTOKEN_DFE7", "input available="+s.available());
        }

        // version, not used
        RemotingUtils.readFromDataInput(s);

        // Each value arrives as an Object and is cast to its type, so a stream whose fields are
        // out of order fails with a ClassCastException.
        owner.serial = (String)RemotingUtils.readFromDataInput(s);
        // This count decides how many slot records follow; zero leaves the owner's slots
        // unchanged.
        int size = ((Integer)RemotingUtils.readFromDataInput(s)).intValue();
        for(int i=0;i<size;i++){
            TokenSlot slot = new TokenSlot();
            if (AppFlags.debugEnabled) {
                Log.debug("OATHTOKEN_DFE7", "try to read slot "+(i+1));
                Log.verbose("OATHTOKEN_DFE7", "input available="+s.available());
            }
            // This is the number of values stored in this slot record; the twelve known fields are
            // read below, and any values beyond them are skipped.
            int length = ((Integer)RemotingUtils.readFromDataInput(s)).intValue();//number of fields
            slot.type = ((Integer)RemotingUtils.readFromDataInput(s)).intValue();
            slot.hasCheckDigit = ((Boolean)RemotingUtils.readFromDataInput(s)).booleanValue();
            slot.algorithm = (String)RemotingUtils.readFromDataInput(s);
            slot.index = ((Integer)RemotingUtils.readFromDataInput(s)).intValue();
            slot.digits = ((Integer)RemotingUtils.readFromDataInput(s)).intValue();
            slot.counter = ((Long)RemotingUtils.readFromDataInput(s)).longValue();
            slot.ocraSuite = (String)RemotingUtils.readFromDataInput(s);

            // secret and secretLength are separate fields, and both are restored exactly as they
            // were written.
            slot.secret = (byte[])RemotingUtils.readFromDataInput(s);
            slot.secretLength = ((Integer)RemotingUtils.readFromDataInput(s)).intValue();
            slot.truncationOffset = ((Integer)RemotingUtils.readFromDataInput(s)).intValue();
            slot.iv = (byte[])RemotingUtils.readFromDataInput(s);
            slot.checksum = (byte[])RemotingUtils.readFromDataInput(s);

            // Values added by a longer record layout are read and thrown away so the next record
            // starts at the right place; for example, a length of 14 skips two values after
            // checksum. A length below 12 still reads all twelve fields.
            if (length > 12) {
                Object[] future = new Object[length - 12];
                for (int j = 0; j < future.length; j++)
                    future[j] = RemotingUtils.readFromDataInput(s);
            }
            // Slots are appended in stream order, and the volatile reader depends on that order
            // when it matches slots by index.
            owner.slots.addElement(slot);
        }

        if (AppFlags.debugEnabled) {
            Log.debug("OATHTOKEN_DFE7", "Read oath DFE getFixedDataSerializator token from file sucess!");
            Log.verbose("OATHTOKEN_DFE7", "input available="+s.available());
            Log.debug("OATHTOKEN_DFE7", toString());
		}
            
    }
    
    @Override
    public final void writeExternal(ObjectOutput s) throws IOException
    {
            
        if (AppFlags.debugEnabled) {
            Log.debug("OATHTOKEN_DFE7", "Write oath DFE getFixedDataSerializator token to file");
        }
            
        // The reader consumes this version number but does not check it.
        int version = 1;
        
        RemotingUtils.writeToDataOutput(s, version);

        RemotingUtils.writeToDataOutput(s, owner.serial);

        // The slot count is written before the records so readExternal knows how many to read.
        int size = owner.slots.size();
        RemotingUtils.writeToDataOutput(s, size);

        for(int i=0;i<size;i++){
            TokenSlot slot = (TokenSlot)owner.slots.elementAt(i);
            // no additional fields are written
            Object[] future = null;
            // The field count is 12 plus the number of extra values in future, and it must equal
            // the number of values written for this record, because the reader uses it to skip
            // extras.
            RemotingUtils.writeToDataOutput(s, 12+RemotingUtils.nullSafeLength(future));
            // These twelve writes must stay in the same order as the reads in readExternal.
            RemotingUtils.writeToDataOutput(s, slot.type);
            RemotingUtils.writeToDataOutput(s, slot.hasCheckDigit);
            RemotingUtils.writeToDataOutput(s, slot.algorithm);
            RemotingUtils.writeToDataOutput(s, slot.index);
            RemotingUtils.writeToDataOutput(s, slot.digits);
            RemotingUtils.writeToDataOutput(s, slot.counter);
            RemotingUtils.writeToDataOutput(s, slot.ocraSuite);
            RemotingUtils.writeToDataOutput(s, slot.secret);
            RemotingUtils.writeToDataOutput(s, slot.secretLength);
            RemotingUtils.writeToDataOutput(s, slot.truncationOffset);
            RemotingUtils.writeToDataOutput(s, slot.iv);
            RemotingUtils.writeToDataOutput(s, slot.checksum);
            for(int j = 0;j<RemotingUtils.nullSafeLength(future);j++){
                RemotingUtils.writeToDataOutput(s, future[j]);
            }
        }
        if (AppFlags.debugEnabled) {
            Log.debug("OATHTOKEN_DFE7", "Write oath DFE getFixedDataSerializator token to file sucess!");
            Log.debug("OATHTOKEN_DFE7", toString());
        }
    }
    
}
