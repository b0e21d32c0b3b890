/*
 * Computes a date-based response. The low 24 bits of keyState.serial become the first three seed
 * bytes. The date, read in GMT, is packed into five BCD bytes: year offset, month, day, hour and
 * time units. These go into the key buffer through setByteBefore before generateResponse runs.
 * Each call builds a new CalcState and KeyBuffer. The String overload always returns an empty
 * CharArray.
 */
package hr.telleza.android.token.generator;

import hr.telleza.android.utils.CharArray;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateOtpGenerator extends ResponseCalculator {
    public DateOtpGenerator(int flags) {
        this.flags = flags;
    }

    @Override
    final void init(KeyState keyState, FieldTable spec, FieldDescriptor desc) {
        super.init(keyState, spec, desc);
    }

    @Override
    public final CharArray generate(String data) {
        return CharArray.EMPTY;
    }

    @Override
    public final CharArray generate(Date date) {
        long serial = this.keyState.serial;

        TokenClock clock = new TokenClock();
        String[] serialParts = new String[]{""};

        this.state = new CalcState(this);
        this.key = new KeyBuffer(this);

        // The serial's bits above 24 are ignored. For example, 0x123456 gives seed bytes 12 34 56.
        this.key.seed[0] = (byte) ((serial & 0xFF0000L) >> 16);
        this.key.seed[1] = (byte) ((serial & 0xFF00L) >> 8);
        this.key.seed[2] = (byte) (serial & 0xFFL);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Setting the zone after setTime keeps the instant and reads the fields in GMT. The result
        // therefore does not depend on the device's time zone.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        clock.seconds = cal.get(Calendar.SECOND);
        clock.minutes = cal.get(Calendar.MINUTE);
        clock.hours = cal.get(Calendar.HOUR_OF_DAY);
        clock.dayOfMonth = cal.get(Calendar.DATE);
        // Calendar.MONTH counts from zero, so the packing below adds 1 to store January as 01.
        clock.month = cal.get(Calendar.MONTH);
        clock.year = cal.get(Calendar.YEAR);

        // Each byte packs two decimal digits, tens in the high nibble and units in the low nibble.
        // For example, day 25 gives (2<<4)+5 = 0x25. This holds only for values 0 to 99.
        this.key.setByteBefore(0, (byte) (
                ((clock.getYearOffset() / 10) << 4) + (clock.getYearOffset() % 10)));
        this.key.setByteBefore(1, (byte) (
                (((clock.month + 1) / 10) << 4) + ((clock.month + 1) % 10)));
        this.key.setByteBefore(2, (byte) (
                ((clock.dayOfMonth / 10) << 4) + (clock.dayOfMonth % 10)));
        this.key.setByteBefore(3, (byte) (
                ((clock.hours / 10) << 4) + (clock.hours % 10)));
        this.key.setByteBefore(4, (byte) (
                ((clock.getTimeUnits() / 10) << 4) + (clock.getTimeUnits() % 10)));

        return this.generateResponse(serialParts, 0L);
    }
}
