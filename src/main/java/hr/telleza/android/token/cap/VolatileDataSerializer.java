package hr.telleza.android.token.cap;

import app.codec.Log;

import hr.telleza.android.AppFlags;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Serialization proxy class for the volatile token data (the ATC value).
 */
final class VolatileDataSerializer implements Externalizable
{
    /**
     * Reference to the token for state data retrieval
     */
    private CapToken token;

    /**
     * Ctor creating the serializers specific to given token
     *
     * @param token tokenCard to fetch freeable data from
     */
    VolatileDataSerializer(CapToken token)
    {
        this.token = token;
    }

    /**
     * Reads the freeable settings data into the token from memory
     *
     * @param in input to read object data from
     */
    @Override
    public final void readExternal(ObjectInput in) throws IOException
    {
        if (AppFlags.debugEnabled)
        {
            Log.debug("CAPTOKEN", "Read cap getVolatileDataSerializator token from file");
        }
        // restore the ATC value
        token.atcValue = in.readInt();
        if (AppFlags.debugEnabled)
        {
            Log.debug("CAPTOKEN", "Read cap getVolatileDataSerializator token from file success");
            System.out.println(this);
        }
    }

    /**
     * Writes the freeable settings data to memory
     *
     * @param out output to write the object data to
     */
    @Override
    public final void writeExternal(ObjectOutput out) throws IOException
    {
        if (AppFlags.debugEnabled)
        {
            Log.debug("CAPTOKEN", "Write cap getVolatileDataSerializator token to file");
        }
        // save the ATC value
        out.writeInt(token.atcValue);
        if (AppFlags.debugEnabled)
        {
            Log.debug("CAPTOKEN", "Write cap getVolatileDataSerializator token to file success");
            System.out.println(this);
        }
    }
}
