package hr.telleza.android.token.generator;

import hr.telleza.android.utils.CharArray;

import java.util.Date;

public class TokenGenerator {
   protected FieldTable format;
   protected FieldDescriptor window;

   void init(KeyState key, FieldTable format, FieldDescriptor window) {
      this.format = format;
      this.window = window;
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
