package hr.telleza.android.token.cap;

import app.codec.Log;

import hr.telleza.android.AppFlags;
import hr.telleza.android.token.TokenException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Serializator class for serialization of cap token state data into memory (persistent or volatile).
 */
final class FixedDataSerializer implements Externalizable
{
    /**
     * Reference to the token for state data retrieval
     */
    private CapToken token;

    /**
     * Ctor that creates serialization proxy for data in memory
     *
     * @param token tokenCard holding a state to be saved in file
     */
    FixedDataSerializer(CapToken token)
    {
        this.token = token;
    }

    /**
     * Reads the token state data from serialized data source
     *
     * @param in input to read object data from
     */
    @Override
    public final void readExternal(ObjectInput in) throws IOException
    {
        if (AppFlags.debugEnabled)
        {
            Log.debug("CAPTOKEN", "Read cap getFixedDataSerializator token from file");
        }
        // we restore the state and configuration of token
        int type = in.readInt();
        switch (type)
        {
            case 1:
                if (token.state == null)
                {
                    token.state = new TokenCardData(in);
                }
                else
                {
                    token.state.readExternal(in);
                }
                break;
            default:
                throw new TokenException(type, "Unknown token type " + type);
        }
        if (AppFlags.debugEnabled)
        {
            Log.debug("CAPTOKEN", "Read cap getFixedDataSerializator token from file success");
        }
    }

    /**
     * Writes the token state data to memory (persistent or volatile)
     *
     * @param out output to write the object data to
     */
    @Override
    public final void writeExternal(ObjectOutput out) throws IOException
    {
        if (AppFlags.debugEnabled)
        {
            Log.debug("CAPTOKEN", "Write cap getFixedDataSerializator token to file");
        }
        // save transaction state and configuration of token
        out.writeInt(1);
        token.state.writeExternal(out);
        if (AppFlags.debugEnabled)
        {
            Log.debug("CAPTOKEN", "Write cap getFixedDataSerializator token to file success");
        }
    }
}
