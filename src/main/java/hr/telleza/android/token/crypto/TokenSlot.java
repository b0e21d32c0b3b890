package hr.telleza.android.token.crypto;

import hr.telleza.android.token.oath.SlotData;

import java.util.Arrays;

/**
 * Data structure for storing data from single slot.
 */
public final class TokenSlot extends SlotData
{

	
//---------------------------------------------------------------------------
//
// MEMBERS
//
//---------------------------------------------------------------------------
	
	
	/*
	 * Initialization vector.
	 */
	byte[] iv;
	
	/*
	 * Volatile slot data, stored together with the event counter.
	 */
	byte[] checksum;
	
	

//---------------------------------------------------------------------------
//
// PUBLIC METHODS
//
//---------------------------------------------------------------------------
	
	
	@Override
	public final void wipeSecret() {
		super.wipeSecret();
		if (iv != null) {
			Arrays.fill(iv, (byte)0);
			iv = null;
		}
	}
	

		

	
}
