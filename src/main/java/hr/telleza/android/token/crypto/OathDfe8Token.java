package hr.telleza.android.token.crypto;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * The DFE8 token. Its slots hold the same data as the DFE7 token's (secret and
 * initialization vector, DES encrypted), so it is read, written and locked as
 * OathDfe7Token does.
 */
public class OathDfe8Token extends OathDfe7Token {

	protected OathDfe8Token() {
	}

	public OathDfe8Token(ObjectInput s) throws IOException, ClassNotFoundException
	{
		super(s);
	}
}
