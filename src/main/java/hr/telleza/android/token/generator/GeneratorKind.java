package hr.telleza.android.token.generator;

/**
 * How a challenge/response generator takes its input: with or without the time, with or without
 * the flagged seed (bit 13).
 */
final class GeneratorKind {
    static final int DEFAULT = 0;
    static final int FLAGGED = 1;
    static final int TIMED = 2;
    static final int TIMED_FLAGGED = 3;
}
