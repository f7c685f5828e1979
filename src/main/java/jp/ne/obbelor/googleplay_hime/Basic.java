/*
 * Static helpers for the app: reading a URL query value, Base64 and AES encoding, copying a string
 * array one element shorter or longer, cutting a float to text, listing the images of an HTML
 * page, and showing an OK dialog. None keeps state beyond the two constants.
 */
package jp.ne.obbelor.googleplay_hime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Basic {

	private static final String CIPHER_KEY = "HIME_KEY_16BYTES";
	
	/**
	 * Group 1 is the src value, quoted or not, up to a quote, whitespace or '>'; tags match in any
	 * letter case.
	 */
	private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*?src\\s*=\\s*[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);
	
	// the raw value of "name=" in the url, up to the next '&' or the end; "" when there is none
	public static String Url_Parameter(String url, String name) {
		int start = url.indexOf(name + "=");
		if (start < 0) {
			return "";
		}
		// Skips past "name=": for "a?x=1&y=2" and "y" the value starts at '2' and runs to the end,
		// giving "2". The value comes back undecoded.
		start += name.length() + 1;
		int end = url.indexOf("&", start);
		if (end < 0) {
			end = url.length();
		}
		return url.substring(start, end);
	}

	public static String Base64_Encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] Cipher_Encode(byte[] data) {
		try {
			// Any failure here, including a missing AES provider, surfaces as a RuntimeException.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CIPHER_KEY.getBytes(), "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String[] ArrayDelete(String[] array, int index) {
		// index must lie within 0..length-1 or arraycopy throws; {"a","b","c"} with index 1 gives
		// {"a","c"}.
		String[] result = new String[array.length - 1];
		System.arraycopy(array, 0, result, 0, index);
		System.arraycopy(array, index + 1, result, index, array.length - index - 1);
		return result;
	}

	public static String[] ArrayInsert(String[] array, String value) {
		String[] result = new String[array.length + 1];
		System.arraycopy(array, 0, result, 0, array.length);
		result[array.length] = value;
		return result;
	}

	// cut, not rounded, to the given number of decimal places
	public static String Float_Cut(float value, int digits) {
		// String.valueOf gives the float's short decimal form, so 3.149f with 2 digits gives
		// "3.14", -1.29f with 1 gives "-1.2", and 1.5f with 3 gives "1.500".
		return new BigDecimal(String.valueOf(value)).setScale(digits, BigDecimal.ROUND_DOWN).toPlainString();
	}

	public static String Html_ImageList(String html) {
		StringBuilder sb = new StringBuilder("<html><body><ul>");
		Matcher m = IMG_SRC.matcher(html);
		while (m.find()) {
			// Each src appears both as the image and as its caption; no match leaves an empty
			// list.
			sb.append("<li><img src=\"" + m.group(1) + "\"><br>" + m.group(1) + "</li>");
		}
		sb.append("</ul></body></html>");
		return sb.toString();
	}

	public static void showDialog(Activity activity, String title, String message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		ad.show();
	}
}
