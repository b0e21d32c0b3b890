/*
 * Base response generator. init keeps the field table and the response descriptor but not the key,
 * and each generate overload returns CharArray.EMPTY unless a subclass overrides it.
 */
package hr.telleza.android.token.generator;

import hr.telleza.android.utils.CharArray;

import java.util.Date;

public class TokenGenerator {
   protected FieldTable format;
   protected FieldDescriptor responseFormat;

   void init(KeyState key, FieldTable format, FieldDescriptor responseFormat) {
      this.format = format;
      this.responseFormat = responseFormat;
   }

   public CharArray generate(String challenge) {
      return CharArray.EMPTY;
   }

   public CharArray generate(Date d) {
      return CharArray.EMPTY;
   }

   public CharArray generate(long eventCount) {
      return CharArray.EMPTY;
   }
}
