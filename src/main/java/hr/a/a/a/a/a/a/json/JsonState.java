/*
 * Ten int state codes, 0 through 9, kept as static constants; the private constructor stops anyone
 * from creating an instance.
 */
package hr.a.a.a.a.a.a.json;

/**
 * States of {@link JsonStreamWriter}: what was written last.
 */
final class JsonState {

	static final int START = 0;
	static final int OBJECT_START = 1;
	static final int ARRAY_START = 2;
	static final int NAME = 3;
	static final int CONTAINER_END = 4;
	static final int STRING = 5;
	static final int RAW = 6;
	static final int BOOLEAN = 7;
	static final int NULL_VALUE = 8;
	static final int COMMA = 9;

	private JsonState() {
	}
}
