package in.searchapp.Searchbypictures;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * A web server on 127.0.0.1 (a free port) that serves the files a test puts on it, with their
 * content type; other paths answer 404. image() makes real PNG, JPEG, GIF or BMP bytes.
 */
public class ImageServer {
	private final HttpServer server;
	private final Map<String, Object[]> files = new ConcurrentHashMap<String, Object[]>();
	/** While set, requests wait until it opens (at most 5 s): a slow server. */
	public volatile CountDownLatch gate;

	public ImageServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				if (gate != null) gate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			Object[] file = files.get(exchange.getRequestURI().getPath());
			byte[] body = file == null ? new byte[0] : (byte[]) file[1];
			if (file != null && file[0] != null) {
				exchange.getResponseHeaders().set("Content-Type", (String) file[0]);
			}
			exchange.sendResponseHeaders(file == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
	}

	/** Serves the bytes at the path and returns the file's URL. */
	public String put(String path, String contentType, byte[] body) {
		files.put(path, new Object[] { contentType, body });
		return url(path);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	/** An image of one colour in the format ImageIO names ("png", "jpg", "gif", "bmp"). */
	public static byte[] image(String format, int width, int height, Color color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(image, format, os);
		return os.toByteArray();
	}
}
