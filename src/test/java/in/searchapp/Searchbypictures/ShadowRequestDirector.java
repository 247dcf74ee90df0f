package in.searchapp.Searchbypictures;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultRequestDirector;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Stands in for Google's and TinEye's servers, which can't be reached here: answers each request
 * of Apache HttpClient (method and absolute URL) from the answers a test registers, follows
 * redirects with the director's own redirect strategy and leaves the final host and request in
 * the context as the real client does. A request without an answer fails as an unreachable
 * server does. Requests to 127.0.0.1 (the tests' own image server) go out for real. Tests use it with @Config(shadows = ShadowRequestDirector.class).
 */
@Implements(value = DefaultRequestDirector.class, isInAndroidSdk = false)
public class ShadowRequestDirector {
	private static final Map<String, String[]> answers = new ConcurrentHashMap<String, String[]>();
	/** Every request sent, redirects included, in order. */
	public static final List<HttpRequest> requests = new CopyOnWriteArrayList<HttpRequest>();

	@RealObject
	private DefaultRequestDirector director;

	/** Answers {@code method url} with status 200 and the page. */
	public static void answer(String method, String url, String page) {
		answers.put(method + " " + url, new String[] { "200", page, null });
	}

	/** Answers {@code method url} with the status and a Location header. */
	public static void redirect(String method, String url, int status, String location) {
		answers.put(method + " " + url, new String[] { String.valueOf(status), "", location });
	}

	public static void reset() {
		answers.clear();
		requests.clear();
	}

	/** The absolute URLs of the requests sent, in order. */
	public static String sentUrl(int index) {
		return ((HttpUriRequest) requests.get(index)).getURI().toString();
	}

	@Implementation
	protected HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
			throws IOException, HttpException {
		if ("127.0.0.1".equals(target.getHostName())) {
			return Reflector.reflector(DirectorReflector.class, director).execute(target, request, context);
		}
		RedirectStrategy redirectStrategy = ReflectionHelpers.getField(director, "redirectStrategy");
		HttpUriRequest current = (HttpUriRequest) request;
		HttpHost host = target;
		try {
			for (int hop = 0; hop < 10; hop++) {
				requests.add(current);
				URI uri = current.getURI();
				String[] answer = answers.get(current.getMethod() + " " + uri);
				if (answer == null) {
					throw new IOException("no answer for " + current.getMethod() + " " + uri);
				}
				HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, Integer.parseInt(answer[0]), "");
				response.setEntity(new StringEntity(answer[1], "UTF-8"));
				if (answer[2] != null) {
					response.setHeader("Location", answer[2]);
				}
				RequestWrapper sent = new RequestWrapper(current);
				sent.setURI(new URI(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())));
				context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, host);
				context.setAttribute(ExecutionContext.HTTP_REQUEST, sent);
				if (!redirectStrategy.isRedirected(current, response, context)) {
					return response;
				}
				current = redirectStrategy.getRedirect(current, response, context);
				host = URIUtils.extractHost(current.getURI());
			}
			throw new IOException("too many redirects");
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@ForType(DefaultRequestDirector.class)
	interface DirectorReflector {
		@Direct
		HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, HttpException;
	}
}
