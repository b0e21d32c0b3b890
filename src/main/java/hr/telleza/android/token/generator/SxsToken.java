/*
 * A multi-slot token in which each GeneratorContext is paired with the KeyState at the same index.
 * findSlot selects a slot by mode: 1 for OTP, 2 for challenge/response and 3 for MAC, as the error
 * messages name them. The stream constructor loads the fixed data through FixedDataSerializer,
 * while eventCount and lastSecond go through VolatileDataSerializer. applyKey encrypts and
 * verifyKey decrypts every slot's key and iv under a caller key, then re-initialises the contexts.
 * Counter OTPs and onTimeChanged notify the single registered listener.
 */
package hr.telleza.android.token.generator;

import app.codec.Log;
import app.remoting.util.RemotingUtils;
import hr.telleza.android.AppFlags;
import hr.telleza.android.crypto.CryptoUtils;
import hr.telleza.android.token.TimeListener;
import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenEventListener;
import hr.telleza.android.utils.CharArray;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public final class SxsToken extends Token implements TimeListener {
   String tokenId = null;
   GeneratorContext[] slots = null;
   KeyState[] keys = null;
   /**
    * Next counter value for event OTPs; getPin post-increments it and VolatileDataSerializer
    * persists it.
    */
   long eventCount = 0L;
   /**
    * Only one listener is kept, because addEventListener replaces the previous one.
    */
   private TokenEventListener listener;
   /**
    * Last whole second seen by onTimeChanged; it also seeds challenge/response generators when
    * fixed data is read.
    */
   long lastSecond = 0L;

   public SxsToken(ObjectInput in) throws IOException, ClassNotFoundException {
      super((byte)0);
      // Reads only the fixed data, so eventCount and lastSecond are still 0 at this point.
      this.getStateData().readExternal(in);
   }

   @Override
   public Externalizable getStateData() {
      // Each call returns a new serializer bound to this token; it holds no state other than the
      // token.
      return new FixedDataSerializer(this);
   }

   @Override
   public Externalizable getSettingsData() {
      return new VolatileDataSerializer(this);
   }

   /**
    * Decrypts the key of each slot that has both a context and a key state, and its iv when
    * present, under k. It zero-fills the replaced ciphertext arrays and re-inits the context. k
    * itself is zero-filled at the end, so the caller's array is wiped, and true is returned on
    * every path.
    */
   @Override
   public boolean verifyKey(byte[] k) {
      KeyState[] s = this.keys;
      GeneratorContext[] c = this.slots;

      for(int i = 0; i < s.length; ++i) {
         if (s[i] != null && c[i] != null) {
            byte[] enc;
            if (AppFlags.debugEnabled) {
               Log.debug("SXSTOKEN", "aDES key " + i + " before decrypt ");
            }

            enc = s[i].key;
            s[i].key = CryptoUtils.desDecrypt(k, s[i].key);
            Arrays.fill(enc, (byte)0);
            if (AppFlags.debugEnabled) {
               Log.debug("SXSTOKEN", "aDES key " + i + " after decrypt ");
            }

            if (s[i].iv != null) {
               if (AppFlags.debugEnabled) {
                  Log.debug("SXSTOKEN", "TripleDES key " + i + " before decrypt ");
               }

               enc = s[i].iv;
               s[i].iv = CryptoUtils.desDecrypt(k, s[i].iv);
               Arrays.fill(enc, (byte)0);
               if (AppFlags.debugEnabled) {
                  Log.debug("SXSTOKEN", "TripleDES key " + i + " after decrypt ");
               }
            }

            c[i].init(s[i]);
         }
      }

      Arrays.fill(k, (byte)0);
      return true;
   }

   /**
    * The inverse of verifyKey: encrypts every slot's key and iv under k, zero-fills the plain
    * arrays it replaces, re-inits each context, and then wipes k.
    */
   @Override
   public boolean applyKey(byte[] k) {
      KeyState[] s = this.keys;
      GeneratorContext[] c = this.slots;

      for(int i = 0; i < s.length; ++i) {
         if (AppFlags.debugEnabled) {
            Log.debug("SXSTOKEN", "aDES key " + i + " before encrypt ");
         }

         byte[] enc = s[i].key;
         s[i].key = CryptoUtils.desEncrypt(k, s[i].key);
         Arrays.fill(enc, (byte)0);
         if (AppFlags.debugEnabled) {
            Log.debug("SXSTOKEN", "aDES key " + i + " after encrypt ");
         }

         if (s[i].iv != null) {
            if (AppFlags.debugEnabled) {
               Log.debug("SXSTOKEN", "TripleDES key " + i + " before encrypt ");
            }

            enc = s[i].iv;
            s[i].iv = CryptoUtils.desEncrypt(k, s[i].iv);
            Arrays.fill(enc, (byte)0);
            if (AppFlags.debugEnabled) {
               Log.debug("SXSTOKEN", "TripleDES key " + i + " after encrypt ");
            }
         }

         c[i].init(s[i]);
      }

      Arrays.fill(k, (byte)0);
      return true;
   }

   @Override
   public String getSerialNumber() {
      return this.tokenId;
   }

   @Override
   public int getTokenType() {
      // Returns the maximum length of field 0 in the MAC slot's table, and throws when no mode 3
      // slot has a key state.
      int i = this.findSlot(3);
      if (i >= 0) {
         return this.slots[i].table.getMaxLength(0);
      } else {
         throw new RuntimeException("No such application (MAC)");
      }
   }

   @Override
   public void addEventListener(TokenEventListener l) {
      this.listener = l;
   }

   /**
    * Only nulls the id and both arrays; reset is the method that zero-fills key material.
    */
   void clearState() {
      this.tokenId = null;
      this.slots = null;
      this.keys = null;
   }

   /**
    * Copies each slot, in index order, into a SerializedState. Every index must hold both a
    * context and a key state, and the generator must be a ResponseCalculator. Any exception here,
    * including a null entry or a failed cast, is logged and rethrown as IOException.
    */
   SerializedToken toSerializedState() throws IOException {
      Vector<SerializedState> vc = new Vector<SerializedState>();

      for(int i = 0; i < this.slots.length; ++i) {
         try {
            SerializedState d;
            (d = new SerializedState()).key = this.keys[i].key;
            d.iv = this.keys[i].iv;
            d.serial = this.keys[i].serial;
            FieldTable ft;
            d.minLengths = new int[(ft = this.slots[i].table).size];
            d.maxLengths = new int[ft.size];
            d.checkDigits = new boolean[ft.size];

            for(int j = 0; j < ft.size; ++j) {
               d.minLengths[j] = ft.getMinLength(j);
               d.maxLengths[j] = ft.getMaxLength(j);
               d.checkDigits[j] = ft.hasCheckDigit(j);
            }

            d.checkDigitMode = ft.checkDigitMode;
            d.appendCheckDigit = this.slots[i].responseFormat.appendCheckDigit;
            d.responseLength = this.slots[i].responseFormat.length;
            d.outputMode = this.slots[i].responseFormat.outputMode;
            d.generatorFlags = ((ResponseCalculator)this.slots[i].generator).getFlags();
            d.mode = this.slots[i].mode;
            vc.addElement(d);
         } catch (Exception e) {
            if (AppFlags.debugEnabled) {
               Log.error("SXSTOKEN", e.getMessage(), e);
            }
            throw new IOException(e);
         }
      }

      SerializedState[] s = new SerializedState[vc.size()];

      for(int i = 0; i < s.length; ++i) {
         s[i] = vc.elementAt(i);
      }

      return new SerializedToken(this.tokenId, s);
   }

   /**
    * Returns the first index whose context has the requested mode and whose key state exists, or
    * -1 when there is none.
    */
   private int findSlot(int mode) {
      for(int i = 0; i < this.slots.length; ++i) {
         if (this.slots[i] != null && this.slots[i].mode == mode && this.keys[i] != null) {
            return i;
         }
      }

      return -1;
   }

   // 26624 marks an event (counter) based generator, anything else is time based
   static int resolveGeneratorKind(long flags) {
      if (flags == 26624L) {
         return 2;
      } else {
         return 1;
      }
   }

   /**
    * Unlike findSlot, this tolerates a null slots array, as left by clearState.
    */
   boolean hasChallengeSlot() {
      if (this.slots == null) {
         return false;
      } else {
         for(int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i] != null && this.slots[i].mode == 2 && this.keys[i] != null) {
               return true;
            }
         }

         return false;
      }
   }

   @Override
   public int getKeyLength() {
      return 16;
   }

   /**
    * Zero-fills and then nulls every key and iv; the contexts and the token id are kept.
    */
   @Override
   public void reset() {
      KeyState[] arr = this.keys;
      int len = arr.length;

      for(int i = 0; i < len; ++i) {
         KeyState d;
         if ((d = arr[i]).key != null) {
            Arrays.fill(d.key, (byte)0);
            d.key = null;
         }

         if (d.iv != null) {
            Arrays.fill(d.iv, (byte)0);
            d.iv = null;
         }
      }

   }

   @Override
   public String toString() {
      // Builds the full slot dump only when debugging is enabled; otherwise it returns the
      // superclass text.
      if (AppFlags.debugEnabled) {
         StringBuffer buf = new StringBuffer();
         buf.append("SxSToken\n");
         buf.append("TokenID " + this.tokenId + "\n");
         buf.append("Otp event count " + this.eventCount + "\n");

         for(int i = 0; i < RemotingUtils.nullSafeLength(this.slots); ++i) {
            buf.append("Slot" + i + "\n");
            buf.append(this.slots[i].mode + "\n");
            buf.append(RemotingUtils.byteArrayToHexString(this.keys[i].key) + "\n");
            buf.append(RemotingUtils.byteArrayToHexString(this.keys[i].iv) + "\n");
            buf.append(this.keys[i].enabled + "\n");
            buf.append(this.keys[i].serial + "\n");
         }

         return buf.toString();
      } else {
         return super.toString();
      }
   }

   /**
    * Uses the mode 1 slot. resolveGeneratorKind on its flags chooses between a time OTP from the
    * current date and a counter OTP from eventCount.
    */
   @Override
   public CharArray getPin() {
      int index = this.findSlot(1);
      if (index >= 0) {
         CharArray otp = null;
         int kind = resolveGeneratorKind(((ResponseCalculator)this.slots[index].generator).getFlags());
         if (kind == 1) {
            otp = this.slots[index].generator.generate(new Date());
         } else if (kind == 2) {
            // Post-increment: with eventCount 5, this OTP uses 5 and the token then holds 6. The
            // listener is then told, and any exception it throws is logged and swallowed.
            otp = this.slots[index].generator.generate(this.eventCount++);
            if (this.listener != null) {
               try {
                  this.listener.eventCountUpdated(this);
               } catch (Exception e) {
                  if (AppFlags.debugEnabled) {
                     Log.error("SXSTOKEN", e.getMessage(), e);
                  }
               }
            }
         }

         return otp;
      } else {
         throw new RuntimeException("No such application (OTP)");
      }
   }

   /**
    * Runs the mode 2 slot's context on data. The missing-slot exception is thrown after the try,
    * so its message is kept. Any failure inside generate becomes a RuntimeException that quotes
    * the length of data.
    */
   @Override
   public CharArray getChallenge(String data) {
      String message;
      try {
         int index = this.findSlot(2);
         if (index >= 0) {
            return this.slots[index].generate(data);
         }
         message = "No such application (CHHALENGE/RESPONSE)";
      } catch (Exception e) {
         if (AppFlags.debugEnabled) {
            Log.error("SXSTOKEN", e.getMessage(), e);
         }
         message = "Invalid challenge for chall/resp function, challenge length = " + data.length();
      }

      throw new RuntimeException(message);
   }

   /**
    * Follows the same pattern as getChallenge, but for the mode 3 (MAC) slot; its failure message
    * reuses the challenge wording.
    */
   @Override
   public CharArray getResponse(String data) {
      String message;
      try {
         int index = this.findSlot(3);
         if (index >= 0) {
            return this.slots[index].generate(data);
         }
         message = "No such application (MAC)";
      } catch (Exception e) {
         if (AppFlags.debugEnabled) {
            Log.error("SXSTOKEN", e.getMessage(), e);
         }
         message = "Invalid challenge for chall/resp function, challenge length = " + data.length();
      }

      throw new RuntimeException(message);
   }

   @Override
   public void onTimeChanged(long miliseconds) {
      long cSecond = miliseconds / 1000L;
      // A positive time under one second counts as second 1: 500 ms gives 1 instead of 0, while
      // exactly 0 stays 0.
      if (miliseconds > 0L && miliseconds < 1000L) {
         cSecond = 1L;
      }

      if (this.slots != null) {
         GeneratorContext[] arr = this.slots;
         int len = arr.length;

         for(int i = 0; i < len; ++i) {
            GeneratorContext r;
            // Generators that track time receive the raw milliseconds, not the rounded second.
            if ((r = arr[i]).generator instanceof TimeListener) {
               ((TimeListener)r.generator).onTimeChanged(miliseconds);
            }
         }
      }

      // The listener fires once per new second. Calls at 1200 ms and 1900 ms both give second 1,
      // so only the first one notifies.
      if (cSecond != this.lastSecond) {
         this.lastSecond = cSecond;
         if (this.listener != null) {
            try {
               this.listener.eventCountUpdated(this);
            } catch (Exception e) {
               if (AppFlags.debugEnabled) {
                  Log.error("SXSTOKEN", e.getMessage(), e);
               }
            }
         }
      }

   }
}
