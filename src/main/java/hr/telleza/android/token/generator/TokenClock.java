/*
 * Holds calendar fields; gives years since 1900 and the position within the hour in 36-second
 * units, where 30:00 gives 50.
 */
package hr.telleza.android.token.generator;

public final class TokenClock {
   int seconds;
   int minutes;
   int hours;
   int dayOfMonth;
   int month;
   int year;

   public final int getYearOffset() {
      return this.year - 1900;
   }

   public final int getTimeUnits() {
      return (this.minutes * 60 + this.seconds) / 36;
   }
}
