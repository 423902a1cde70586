package stubs.server;

import app.api.BandOneApi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend server (sign-in, price, orders, licence and trade checks) that
 * app.api.BandOneApi calls, on 127.0.0.1. Each QQ openid or WeChat token logs in to a lasting user
 * id, each order gets a fresh trade number, the price is fixed; as licence and billing server it
 * answers "not pro" to every user and refuses every trade.
 */
public final class StandInServer implements HttpHandler
{
    public static final int PRICE = 1800;

    /** Each call answered: its path and form, in order, e.g. "/verify/wxpay trade=12". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static HttpServer server;
    private static final Map<String, Integer> users = new HashMap<String, Integer>();
    private static int nextTrade = 1;

    private StandInServer()
    {
    }

    /** Starts the server on a free port of 127.0.0.1, points BandOneApi.serverUrl at it and returns that address. */
    public static synchronized String start() throws Exception
    {
        stop();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new StandInServer());
        server.start();
        BandOneApi.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return BandOneApi.serverUrl;
    }

    /** Stops it; BandOneApi.serverUrl keeps the closed address, so calls fail as with the server down. */
    public static synchronized void stop()
    {
        if (server != null)
            server.stop(0);
        server = null;
    }

    @Override
    public void handle(HttpExchange exchange)
    {
        try
        {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                text.write(buffer, 0, n);
            String path = exchange.getRequestURI().getPath();
            calls.add(path + " " + URLDecoder.decode(text.toString("UTF-8"), "UTF-8"));
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : text.toString("UTF-8").split("&"))
                if (pair.indexOf('=') > 0)
                    form.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            JSONObject answer = answer(path, form);
            byte[] body = answer == null ? new byte[0] : answer.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            exchange.close();
        }
    }

    private static synchronized JSONObject answer(String path, Map<String, String> form) throws Exception
    {
        JSONObject answer = new JSONObject();
        String id = form.get("id");
        if (path.equals("/vip/price"))
            return answer.put("price", PRICE);
        if (path.equals("/user/vip"))
            return answer.put("vip", 0);
        if (path.startsWith("/verify/"))
            return answer.put("paid", false);
        if (path.startsWith("/login/"))
        {
            String key = form.get("key");
            if (key == null || key.isEmpty())
                return answer.put("id", 0);
            key = path + " " + key;
            if (!users.containsKey(key))
                users.put(key, users.size() + 1);
            return answer.put("id", users.get(key));
        }
        String trade = String.format("%014d", nextTrade);
        if (path.startsWith("/order/"))
            nextTrade++;
        if (path.equals("/order/alipay"))
            return answer.put("order", "out_trade_no=" + trade + "&total_amount=" + PRICE / 100 + ".00&user_id=" + id);
        if (path.equals("/order/wxpay"))
        {
            answer.put("appid", "YOUR_WECHAT_APP_ID").put("partnerid", "1000000000").put("prepayid", "wx" + trade);
            answer.put("noncestr", Long.toHexString(System.nanoTime())).put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            answer.put("package", "Sign=WXPay").put("trade_no", trade);
            return answer.put("sign", Integer.toHexString(answer.toString().hashCode()).toUpperCase());
        }
        return null;
    }
}
