package hr.telleza.android.token.client.mock;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;

final class MockTokenSnapshotB implements Externalizable {
    MockTokenSnapshotB(MockToken token) {
    }

    @Override
    public final void writeExternal(ObjectOutput stream) {
    }

    @Override
    public final void readExternal(ObjectInput stream) {
    }
}
