/*
 * Computes a response to one challenge string according to bit flags. Bits 9 and 15 decide whether
 * the current time is used, and bit 13 adds the flagged variant. Every generate call builds a
 * fresh CalcState and KeyBuffer and fills their first four bytes with 32. It then validates the
 * challenge and zeroes those bytes where bits 14 or 12 are set, before handing the challenge and
 * time slot to generateResponse. onTimeChanged replaces the clock offset that later calls use.
 */
package hr.telleza.android.token.generator;

import hr.telleza.android.token.TimeListener;
import hr.telleza.android.utils.CharArray;

import java.util.Date;

public final class ChallengeResponseGenerator extends ResponseCalculator implements TimeListener {
    /**
     * Milliseconds added to the system clock; onTimeChanged can replace it at any time.
     */
    private long timeOffset;

    public ChallengeResponseGenerator(int flags, long timeOffset) {
        this.timeOffset = 0;
        this.flags = flags;
        this.timeOffset = timeOffset;
    }

    @Override
    public final void onTimeChanged(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    @Override
    protected final boolean isBit9Set() {
        boolean retval = true;

        // 512 is 1 << 9.
        if((this.flags & 512) == 0) {
            retval = false;
        }

        return retval;
    }

    @Override
    protected final boolean isBit15Set() {
        boolean retval = true;

        // 32768 is 1 << 15.
        if((this.flags & 32768) == 0) {
            retval = false;
        }

        return retval;
    }

    @Override
    protected final boolean isBit13Set() {
        boolean retval = true;

        // 8192 is 1 << 13.
        if((this.flags & 8192) == 0) {
            retval = false;
        }

        return retval;
    }

    private int getGeneratorKind() {
        int mode;

        // Either bit 9 or bit 15 makes the kind timed, and bit 13 picks the flagged form. For
        // example, flags 8704 (512 + 8192) give TIMED_FLAGGED.
        if(!this.isBit9Set() && !this.isBit15Set()) {
            if(this.isBit13Set()) {
                mode = GeneratorKind.FLAGGED;
            } else {
                mode = GeneratorKind.DEFAULT;
            }
        } else {
            if(this.isBit13Set()) {
                mode = GeneratorKind.TIMED_FLAGGED;
            } else {
                mode = GeneratorKind.TIMED;
            }
        }

        return mode;
    }

    @Override
    final void init(KeyState keyState, FieldTable spec, FieldDescriptor desc) {
        super.init(keyState, spec, desc);
    }

    @Override
    public final CharArray generate(String data) {
        // Stays null for untimed kinds, so timeSlot stays 0.
        Date now = null;
        long timeSlot = 0L;

        String[] serialParts = new String[]{data};

        if(this.getGeneratorKind() == GeneratorKind.TIMED_FLAGGED || this.getGeneratorKind() == GeneratorKind.TIMED) {
            now = new Date(System.currentTimeMillis() + this.timeOffset);
        }

        // New objects on each call keep one challenge's state out of the next.
        this.state = new CalcState(this);
        this.key = new KeyBuffer(this);

        // Both the seed and the key buffer start at 32 in bytes 0 to 3, and the checks below zero
        // them only when bits 14 or 12 are set.
        for(int i = 0; i < 4; ++i) {
            this.key.seed[i] = (byte)32;
            this.key.setByte(i, (byte) 32);
        }

        this.validateChallenges(serialParts);

        if(this.isBit14Set()) {
            this.key.seed[0] = (byte)0;
            this.key.seed[1] = (byte)0;
            this.key.seed[2] = (byte)0;
            this.key.seed[3] = (byte)0;
        }

        if(this.isBit12Set()) {
            this.key.setByte(0, (byte) 0);
            this.key.setByte(1, (byte) 0);
            this.key.setByte(2, (byte) 0);
            this.key.setByte(3, (byte) 0);
        }

        if(now != null) {
            // Division binds tighter than the shift, so the seconds are divided by 8. For example,
            // 1,000,000,000,000 ms gives 1,000,000,000 s and slot 125,000,000.
            timeSlot = now.getTime()/1000L >> 3;
        }

        return this.generateResponse(serialParts, timeSlot);
    }
}
