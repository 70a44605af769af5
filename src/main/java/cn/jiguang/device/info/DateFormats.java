/*
 * Turns the source strings into two date patterns and one public pattern once, during class
 * initialisation, and formats the current time with either array pattern. The static block fills
 * the private array and the public field before any method of the class can run, so the format
 * methods never see an unfilled array.
 */
package cn.jiguang.device.info;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormats {
  /**
   * Holds the two patterns; index 1 backs formatDefault and index 0 backs formatAlternate.
   */
  private static final String[] strings;
  public static String pattern;

  static {
    // Each character is XORed with one of five keys chosen by its position modulo 5, so positions
    // 0 and 5 share a key; the flag alternates between the end-of-array check and transforming one
    // character.
    String[] arr = new String[2];
    String acc = "";
    int state = -1;
    int idx = 0;
    outer:
    while (true) {
      char[] data = acc.toCharArray();
      int len = data.length;
      int i = 0;
      boolean flag = false;
      while (true) {
        if (flag) {
          int j = i;
          while (true) {
            char c = data[i];
            int key;
            switch (j % 5) {
              case     0:
                key = 'l';
                break;
              case     1:
                key = 'j';
                break;
              case     2:
                key = 0x11;
                break;
              case     3:
                key = 'a';
                break;
              default:
                key = '-';
            }
            data[i] = (char) (c ^ key);
            j++;
            if (len != 0) break;
            i = len;
          }
          i = j;
          flag = false;
        } else {
          if (len <= i) {
            String s = new String(data);
            String interned = s.intern();
            // state starts at -1, so the first pass stores slot 0, moves to slot 1 and restarts
            // the outer loop; the second pass stores slot 1 and publishes the array.
            if (state != 0) {
              arr[idx] = interned;
              acc = "";
              state = 0;
              idx = 1;
              continue outer;
            }
            arr[idx] = interned;
            strings = arr;
            break;
          }
          flag = true;
        }
      }
      break;
    }

    // Builds the public pattern with the same five-key cycle, separately from the array above.
    char[] data = "".toCharArray();
    int len = data.length;
    int i = 0;
    boolean flag = false;
    while (true) {
      if (flag) {
        int j = i;
        while (true) {
          char c = data[i];
          int key;
          switch (j % 5) {
            case     0:
              key = 'l';
              break;
            case     1:
              key = 'j';
              break;
            case     2:
              key = 0x11;
              break;
            case     3:
              key = 'a';
              break;
            default:
              key = '-';
          }
          data[i] = (char) (c ^ key);
          j++;
          if (len != 0) break;
          i = len;
        }
        i = j;
        flag = false;
      } else {
        if (len <= i) {
          String s = new String(data);
          pattern = s.intern();
          break;
        }
        flag = true;
      }
    }
  }

  /**
   * A new SimpleDateFormat is created per call, so no formatter instance is shared between
   * threads; it uses the default locale and time zone.
   */
  public static String formatDefault() {
    return new SimpleDateFormat(strings[1]).format(new Date());
  }

  public static String formatAlternate() {
    return new SimpleDateFormat(strings[0]).format(new Date());
  }
}
