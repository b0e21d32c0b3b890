/*
 * Saves and restores the fixed part of an SxsToken: the keys, field tables, response formats and
 * generator settings of each slot. Writing goes through SxsToken.toSerializedState and
 * SerializedToken. Reading parses a SerializedToken and rebuilds the token's parallel slots and
 * keys arrays, then creates a generator for each stored slot and initialises its context with the
 * matching key state. The event count and the last second are handled by VolatileDataSerializer
 * instead.
 */
package hr.telleza.android.token.generator;

import app.codec.Log;
import app.remoting.util.RemotingUtils;
import hr.telleza.android.AppFlags;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

final class FixedDataSerializer implements Externalizable {
   private SxsToken token;

   FixedDataSerializer(SxsToken token) {
      this.token = token;
   }

   public final void writeExternal(ObjectOutput out) throws IOException {
      if (AppFlags.debugEnabled) {
         Log.debug("SXSTOKEN", "Write sxs getFixedDataSerializator token to file");
      }

      this.token.toSerializedState().writeExternal(out);
      if (AppFlags.debugEnabled) {
         Log.debug("SXSTOKEN", "Write sxs getFixedDataSerializator token to file sucess!");
         Log.debug("SXSTOKEN", toString());
      }

   }

   public final void readExternal(ObjectInput in) throws IOException {
      if (AppFlags.debugEnabled) {
         Log.debug("SXSTOKEN", "Read sxs getFixedDataSerializator token from file");
      }

      // Temporary holder: readExternal overwrites both constructor values with a version int it
      // ignores, the id and every slot.
      SerializedToken token = new SerializedToken(null, null);
      token.readExternal(in);
      // The old state is cleared only after the stream has been parsed, so a read failure inside
      // SerializedToken leaves the previous state in place.
      this.token.clearState();

      try {
         this.token.tokenId = token.tokenId;
         int slotCount = RemotingUtils.nullSafeLength(token.slots);
         // The slots and keys arrays stay index-aligned. A null stored slot leaves both entries
         // null, which findSlot and hasChallengeSlot skip.
         this.token.slots = new GeneratorContext[slotCount];
         this.token.keys = new KeyState[slotCount];

         for(int i = 0; i < slotCount; ++i) {
            SerializedState slot;
            if ((slot = token.slots[i]) != null) {
               this.token.keys[i] = new KeyState();
               this.token.keys[i].key = slot.key;
               // A key state counts as enabled only when its slot carries an iv.
               this.token.keys[i].enabled = slot.iv != null;
               this.token.keys[i].iv = slot.iv;
               this.token.keys[i].serial = slot.serial;
               FieldTable table = new FieldTable(slot.minLengths.length);
               table.checkDigitMode = slot.checkDigitMode;

               // The loop is driven by minLengths, so maxLengths and checkDigits are read at the
               // same indices and need equal lengths.
               for(int j = 0; j < slot.minLengths.length; ++j) {
                  table.entries[j].minLength = slot.minLengths[j];
                  table.entries[j].maxLength = slot.maxLengths[j];
                  table.entries[j].checkDigit = slot.checkDigits[j];
               }

               FieldDescriptor desc = new FieldDescriptor(slot.responseLength, slot.appendCheckDigit, slot.outputMode);
               ResponseCalculator g = null;
               // Mode 1 picks a counter or time generator from the flags. Any other mode gets a
               // challenge/response generator seeded with lastSecond in milliseconds, which is
               // still 0 when this runs from the SxsToken stream constructor.
               if (slot.mode == 1) {
                  int kind;
                  if ((kind = SxsToken.resolveGeneratorKind(slot.generatorFlags)) == 2) {
                     g = new CounterOtpGenerator((int)slot.generatorFlags);
                  } else if (kind == 1) {
                     g = new DateOtpGenerator((int)slot.generatorFlags);
                  }
               } else {
                  g = new ChallengeResponseGenerator((int)slot.generatorFlags, this.token.lastSecond * 1000L);
               }

               this.token.slots[i] = new GeneratorContext(table, desc, g);
               this.token.slots[i].mode = slot.mode;
               this.token.slots[i].init(this.token.keys[i]);
            }
         }
      } finally {
         // a token without a challenge/response slot is discarded
         if (!this.token.hasChallengeSlot()) {
            this.token.clearState();
         }

      }

      if (AppFlags.debugEnabled) {
         Log.debug("SXSTOKEN", "Read sxs getFixedDataSerializator token from file sucess!");
         Log.debug("SXSTOKEN", toString());
      }

   }
}
