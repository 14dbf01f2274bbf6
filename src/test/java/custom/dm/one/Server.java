package custom.dm.one;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local server on 127.0.0.1 serving one body at /file: with ranges ("ranges"), without them
 * ("plain", Range ignored), or honouring Range without saying so ("hidden"); /slow trickles it,
 * /flaky fails once each way (the first GET of the whole body gets a 302 to https with a body, the
 * first GET of a part past byte 0 breaks off after half its bytes), /redirect/N redirects N times
 * before /file, anything else is 404. Requests are recorded.
 */
public class Server
{
	public final byte[] body;
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final AtomicBoolean redirected = new AtomicBoolean(), brokenOff = new AtomicBoolean();
	private final HttpServer http;

	public Server(int size, String mode) throws IOException
	{
		body = new byte[size];
		new Random(size).nextBytes(body);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> handle(ex, mode));
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.start();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	public void stop()
	{
		http.stop(0);
	}

	private void handle(HttpExchange ex, String mode) throws IOException
	{
		String path = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("Range");
		requests.add(ex.getRequestMethod() + " " + path + " " + range + " ua=" + ex.getRequestHeaders().getFirst("User-Agent")
				+ " x=" + ex.getRequestHeaders().getFirst("X-Test") + " cookie=" + ex.getRequestHeaders().getFirst("Cookie"));
		Matcher redirect = Pattern.compile("/redirect/(\\d+)").matcher(path);
		if (redirect.matches()) {
			int n = Integer.parseInt(redirect.group(1));
			ex.getResponseHeaders().set("Location", url(n > 1 ? "/redirect/" + (n - 1) : "/file"));
			ex.sendResponseHeaders(302, -1);
			ex.close();
			return;
		}
		if (!path.equals("/file") && !path.equals("/slow") && !path.equals("/flaky")) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		int from = 0, to = body.length - 1, code = 200;
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
		if (m != null && m.matches() && !mode.equals("plain")) {
			from = Integer.parseInt(m.group(1));
			to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		}
		if (mode.equals("ranges")) {
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		}
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		if (path.equals("/flaky") && from == 0 && to == body.length - 1 && !redirected.getAndSet(true)) {
			ex.getResponseHeaders().set("Location", "https://127.0.0.1/file");
			ex.sendResponseHeaders(302, 5);
			ex.getResponseBody().write("moved".getBytes());
			ex.close();
			return;
		}
		if (path.equals("/flaky") && from > 0 && !brokenOff.getAndSet(true)) {
			ex.sendResponseHeaders(code, 0);
			ex.getResponseBody().write(body, from, (to - from + 1) / 2);
			ex.getResponseBody().flush();
			throw new IOException("the connection breaks off");
		}
		ex.sendResponseHeaders(code, to - from + 1);
		try (OutputStream out = ex.getResponseBody()) {
			for (int i = from; i <= to; i += 4096) {
				out.write(body, i, Math.min(4096, to - i + 1));
				if (path.equals("/slow")) {
					out.flush();
					Thread.sleep(50);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}
}
