/*
 * Stand-in (not the real service): the shared secret between the app-store billing stand-ins
 * (stubs/com/tornetia/billing/google, stubs/com/amazon/inapp/purchasing) and the API server
 * stand-in. The stores sign each purchase they issue; the server's iap_process accepts only
 * receipts whose signature checks out.
 */
package server;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StoreReceipts {

	private static final String KEY = "tornetia-store-stand-in";

	private StoreReceipts() {
	}

	/** HMAC-SHA256 of data, as lowercase hex. */
	public static String sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder sb = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean verify(String data, String signature) {
		return data != null && sign(data).equals(signature);
	}
}
