/*
 * Saves and restores the changing part of an SxsToken. The layout is a version int, written as 1,
 * followed by eventCount and lastSecond as longs, read back in the same order.
 */
package hr.telleza.android.token.generator;

import app.codec.Log;
import hr.telleza.android.AppFlags;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

final class VolatileDataSerializer implements Externalizable {
   private SxsToken token;

   VolatileDataSerializer(SxsToken token) {
      this.token = token;
   }

   public final void writeExternal(ObjectOutput out) throws IOException {
      if (AppFlags.debugEnabled) {
         Log.debug("SXSTOKEN", "Write sxs getVolatileDataSerializator token to file");
      }

      out.writeInt(1);
      out.writeLong(this.token.eventCount);
      out.writeLong(this.token.lastSecond);
      if (AppFlags.debugEnabled) {
         Log.debug("SXSTOKEN", "Write sxs getVolatileDataSerializator token to file sucess!");
         Log.debug("SXSTOKEN", toString());
      }

   }

   public final void readExternal(ObjectInput in) throws IOException {
      if (AppFlags.debugEnabled) {
         Log.debug("SXSTOKEN", "Read sxs getVolatileDataSerializator token from file");
      }

      // The version int is read and ignored, so any written value is accepted.
      in.readInt();
      this.token.eventCount = in.readLong();

      // older data may lack the last second field
      try {
         this.token.lastSecond = in.readLong();
      } catch (Throwable e) {
         // Any Throwable, not only end of stream, resets lastSecond to 0 and keeps the eventCount
         // already read.
         this.token.lastSecond = 0L;
      }

      if (AppFlags.debugEnabled) {
         Log.debug("SXSTOKEN", "Read sxs getVolatileDataSerializator token from file sucess!");
         Log.debug("SXSTOKEN", toString());
      }

   }
}
