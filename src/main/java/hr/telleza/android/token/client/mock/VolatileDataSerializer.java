/*
 * Defines an Externalizable that takes a MockToken but keeps nothing from it; its writeExternal
 * and readExternal leave the given stream untouched, so nothing is written or read.
 */
package hr.telleza.android.token.client.mock;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;

final class VolatileDataSerializer implements Externalizable {
    VolatileDataSerializer(MockToken token) {
    }

    @Override
    public final void writeExternal(ObjectOutput stream) {
    }

    @Override
    public final void readExternal(ObjectInput stream) {
    }
}
