/*
 * Pulls three text values out of an image resource. decodeResource opens the raw resource, decodes
 * it to a Bitmap and passes it to decodeCredentials, which visits pixels in an order seeded from
 * the centre pixel and builds 5-bit codes from each visited pixel's lowest bit. Each code becomes
 * a hex digit, and each 'G'-ended run of digits is converted by parseHexString and stored in
 * clientId, clientSecret and apiKey, in that order. The getters return whatever was stored, which
 * is null until decoding reaches that value.
 */
package com.raltatia.datacollection.credentials;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.raltatia.datacollection.helpers.Logger;

import java.io.InputStream;

public class CredentialsDecoder {

  private String clientId;
  private String clientSecret;
  private String apiKey;

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public String getApiKey() {
    return apiKey;
  }

  public void decodeResource(Context context, int resourceId) {
    if (context == null) {
      Logger.log("ExceptionsProcessor", "decode: context is null");
      return;
    }

    Resources resources = context.getResources();
    InputStream inputStream = resources.openRawResource(resourceId);
    // If the stream is not a decodable image, decodeStream returns null and decodeCredentials then
    // throws a NullPointerException, which CredentialsManager.load catches as a RuntimeException.
    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

    decodeCredentials(bitmap);
  }

  // Reads three hex-encoded values hidden in the lowest bit of pseudo-randomly chosen pixels;
  // each value is terminated by the character 'G'.
  private void decodeCredentials(Bitmap bitmap) {
    int height = bitmap.getHeight();
    int width = bitmap.getWidth();

    int pixel = bitmap.getPixel(width / 2, height / 2);
    // The seed is the low 12 bits of the centre pixel, so 0..4095; for example 0xFF123456 gives
    // 0x456 = 1110.
    int nextHashCode = (pixel & 0xFFF);

    StringBuilder stringBuilder = new StringBuilder();
    int itemCounter = 0;
    while (true) {
      int code = 0;
      int bitIndex = 0;
      // Five non-black pixels make one code, least significant bit first.
      while (bitIndex < 5) {
        // The index stays in 0..30268 and maps to x = n % width, y = n / width. For example, seed
        // 1110 gives 189810 % 30269 = 8196, which is pixel (96, 81) in a 100-pixel-wide image.
        nextHashCode = (nextHashCode * 171) % 30269;
        pixel = bitmap.getPixel(nextHashCode % width, nextHashCode / width);
        // black pixels carry no bit and are skipped
        if ((pixel & 0xFFFFFF) == 0) {
          continue;
        }
        if ((pixel & 0x1) != 0) {
          code += (1 << bitIndex);
        }
        bitIndex++;
      }
      char ch;
      // Codes 0..9 give '0'..'9' and 10 and up give 'A' onward, so code 16 is 'G', the terminator.
      if (code >= 10) {
        ch = (char) (65 + (code - 10));
      } else {
        ch = (char) (48 + code);
      }
      if (ch == 'G') {
        if (itemCounter == 0) {
          clientId = parseHexString(stringBuilder.toString());
        } else if (itemCounter == 1) {
          clientSecret = parseHexString(stringBuilder.toString());
        } else {
          apiKey = parseHexString(stringBuilder.toString());
        }
        itemCounter++;

        if (itemCounter == 3) {
          break;
        }
        stringBuilder = new StringBuilder();
      } else {
        stringBuilder.append(ch);
      }
    }
    // Only reached after all three values are found; the bitmap must not be used afterwards.
    bitmap.recycle();
  }

  private String parseHexString(String src) {
    int length = src.length();
    // Each pair of hex digits becomes one char, so "4142" gives "AB". Empty or odd-length input
    // gives null, and a digit beyond 'F' throws NumberFormatException, which is logged, and null
    // is returned.
    if (length == 0 || length % 2 != 0) {
      return null;
    }
    try {
      StringBuilder result = new StringBuilder();
      int counter = 0;
      while (counter < length) {
        result.append((char) Integer.decode("0x"
            + src.charAt(counter++)
            + src.charAt(counter++)).intValue());
      }
      return result.toString();
    } catch (NumberFormatException numberFormatException) {
      Logger.logError("ExceptionsProcessor", numberFormatException);
    }
    return null;
  }
}
