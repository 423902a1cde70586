package app.api;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Client of the app's backend server: pro status, price, orders, sign-in and trade checks. Each call
 * POSTs form fields to serverUrl + path and reads a JSON answer; it blocks, so callers run it off the
 * main thread.
 */
public class BandOneApi {
	/** The server's base address, the one setting: system property "bandone.server", else this machine. */
	public static String serverUrl = System.getProperty("bandone.server", "http://127.0.0.1:8080");

	/** 1 pro, 0 not, negative when the server can't answer. */
	public static int getUserVip(int userId) {
		JSONObject answer = call("/user/vip", "id", String.valueOf(userId));
		return answer == null ? -1 : answer.optInt("vip", -1);
	}

	/** The price of pro in fen, 0 or less on failure. */
	public static int getVipPrice() {
		JSONObject answer = call("/vip/price");
		return answer == null ? -1 : answer.optInt("price", -1);
	}

	/** The order string for the Alipay SDK, or null. */
	public static String createAlipayOrder(int userId) {
		JSONObject answer = call("/order/alipay", "id", String.valueOf(userId));
		return answer == null ? null : answer.optString("order", null);
	}

	/** appid, partnerid, prepayid, noncestr, timestamp, package, sign and trade_no of a WeChat Pay order, or null. */
	public static Map<String, String> createWxpayOrder(int userId, String ip) {
		JSONObject answer = call("/order/wxpay", "id", String.valueOf(userId), "ip", ip);
		if (answer == null || !answer.has("prepayid")) {
			return null;
		}
		Map<String, String> params = new HashMap<String, String>();
		for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
			String key = keys.next();
			params.put(key, answer.optString(key));
		}
		return params;
	}

	/** The user id of a QQ openid, 0 or less on failure. */
	public static int loginQq(String openId) {
		return login("/login/qq", openId);
	}

	/** The user id of a WeChat login token, 0 or less on failure. */
	public static int loginWeChat(String token) {
		return login("/login/wechat", token);
	}

	/** Each verify passes a paid trade to the server, which then updates the user's pro status; true when it accepts it. */
	public static boolean verifyAlipayTrade(String tradeNo) {
		return verify("/verify/alipay", tradeNo);
	}

	public static boolean verifyQqPayTrade(String serialNumber) {
		return verify("/verify/qqpay", serialNumber);
	}

	public static boolean verifyWxPayTrade(String tradeNo) {
		return verify("/verify/wxpay", tradeNo);
	}

	/** This device's first IPv4 address that is not a loopback one, else 127.0.0.1. */
	public static String getLocalIp(Context context) {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "127.0.0.1";
	}

	private static int login(String path, String credential) {
		JSONObject answer = call(path, "key", credential);
		return answer == null ? -1 : answer.optInt("id", -1);
	}

	private static boolean verify(String path, String trade) {
		JSONObject answer = call(path, "trade", trade);
		return answer != null && answer.optBoolean("paid", false);
	}

	/** POSTs name/value pairs; the JSON answer when the server answers 200, else null. */
	private static JSONObject call(String path, String... fields) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i + 1 < fields.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
						.append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				text.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(text.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
