package jp.sysavik.tracking.android.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化ツール
 *
 */
public final class Crypto {
	private Crypto() {

	}

	/** アルゴリズム種類 */
	public enum Algorithm {
		/** MD5 */
		MD5,
		/** AES */
		AES
	}

	/** AES暗号化のキー */
	private static final String AES_KEY = "AES_KEY_16_BYTES";

	/**
	 * MD5で暗号
	 *
	 * @param str 暗号化文字
	 * @return 暗号化文字（Stringで返す）
	 */
	public static String encryptMd5(String str) {
		if (str == null || str.length() == 0) {
			return null;
		}
		return encrypt(Algorithm.MD5, str);
	}

	/**
	 * AES暗号
	 *
	 * @param str 暗号化文字
	 * @return 暗号化文字（byte配列で返す）
	 */
	public static byte[] encryptAes(String str) {
		if (str == null || str.length() == 0) {
			return null;
		}
		return encrypt(Algorithm.AES, AES_KEY, str);
	}

	/**
	 * AES暗号かつBase64でエンコード
	 *
	 * @param str 暗号化文字
	 * @return 暗号化文字（Stringで返す）
	 */
	public static String encryptAesWithBase64(String str) {
		if (str == null || str.length() == 0) {
			return null;
		}
		byte[] secBytes = encrypt(Algorithm.AES, AES_KEY, str);
		return Base64.encode(secBytes);
	}

	/**
	 * 文字列を指定したアルゴリズムで暗号化
	 *
	 * @param algo 指定したアルゴリズム
	 * @param str 暗号化する文字列
	 * @return 暗号化されたハッシュ値
	 */
	private static String encrypt(Algorithm algo, String str) {
		MessageDigest md = null;
		byte[] byteArray = str.getBytes();

		try {
			md = MessageDigest.getInstance(algo.name());
			md.update(byteArray);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		return hashByte2String(md.digest());
	}

	/**
	 * 文字列を指定したアルゴリズムで暗号化
	 *
	 * @param algo 指定したアルゴリズム
	 * @param key 暗号化キー
	 * @param str 暗号化する文字列
	 * @return 暗号化されたバイト配列
	 */
	private static byte[] encrypt(Algorithm algo, String key, String str) {
		try {
			SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), algo.name());
            Cipher cipher = Cipher.getInstance(algo.name());
            cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
            return cipher.doFinal(str.getBytes());
		} catch (Exception e) {
            throw new RuntimeException(e);
        }

	}

	/**
	 * ハッシュ値を文字列に変換
	 *
	 * @param result ハッシュ値
	 * @return 変換された文字列
	 */
	private static String hashByte2String(byte[] result) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < result.length; i++) {
			if ((result[i] & 0xff) < 0x10) {
				sb.append("0" + Integer.toHexString(result[i] & 0xFF));
			}
			else {
				sb.append(Integer.toHexString(result[i] & 0xFF));
			}
		}
		return sb.toString();
	}

}
