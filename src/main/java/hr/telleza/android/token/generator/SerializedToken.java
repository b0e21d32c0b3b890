package hr.telleza.android.token.generator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class SerializedToken implements Externalizable {
   String tokenId;
   SerializedState[] slots;

   public SerializedToken(String tokenId, SerializedState[] slots) {
      this.tokenId = tokenId;
      this.slots = slots;
   }

   public final void readExternal(ObjectInput in) throws IOException {
      in.readInt();
      this.tokenId = in.readUTF();
      int l = in.readInt();
      this.slots = new SerializedState[l];

      for(int i = 0; i < l; ++i) {
         this.slots[i] = new SerializedState();
         this.slots[i].readExternal(in);
      }

   }

   public final void writeExternal(ObjectOutput out) throws IOException {
      char version = '\u0000';
      out.writeInt(version);
      out.writeUTF(this.tokenId);
      int l = this.slots.length;
      out.writeInt(l);

      for(int i = 0; i < l; ++i) {
         this.slots[i].writeExternal(out);
      }

   }
}
