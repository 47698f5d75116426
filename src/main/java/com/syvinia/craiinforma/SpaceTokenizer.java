/*
 * Splits autocomplete text into space-separated words for a MultiAutoCompleteTextView, which calls
 * these methods to find the word under the cursor and to close off a chosen suggestion.
 */
package com.syvinia.craiinforma;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

//Classe di utilità per identificare il "token" nel completamento automatico
//Un "token" è una parola. Dal punto della lettera in cui si sta scrivendo
//si cerca d'abord il primo spazio a sinistra. Quindi dal punto di 
//inizio si cerca d'abord il primo spazio a destra.

public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer
{
   public int findTokenStart(CharSequence text, int cursor)
   {
      // Scans left from the cursor to just after the nearest space; for "latte pan" with cursor 9
      // the result is 6.
      int i = cursor;

      while (i > 0 && text.charAt(i - 1) != ' ')
      {
         i--;
      }
      while (i < cursor && text.charAt(i) == ' ')
      {
         i++;
      }

      return i;
   }

   public int findTokenEnd(CharSequence text, int cursor)
   {
      // Returns the index of the first space at or after the cursor, or the length if there is
      // none; for "latte pan" with cursor 2 the result is 5.
      int i = cursor;
      int len = text.length();

      while (i < len)
      {
         if (text.charAt(i) == ' ')
         {
            return i;
         }
         else
         {
            i++;
         }
      }

      return len;
   }

   public CharSequence terminateToken(CharSequence text)
   {
      int i = text.length();
      
      while (i > 0 && text.charAt(i - 1) == ' ')
      {
         i--;
      }

      // Text that already ends in a space is returned as is; otherwise exactly one space is
      // appended.
      if (i < text.length())
      {
         return text;
      }
      else
      {
         // Spanned input is rebuilt as a SpannableString with its spans copied, so styling on the
         // chosen word survives the added space.
         if (text instanceof Spanned)
         {
            SpannableString sp = new SpannableString(text + " ");
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                                    Object.class, sp, 0);
            return sp;
         }
         else
         {
            return text + " ";
         }
      }
   }
}
