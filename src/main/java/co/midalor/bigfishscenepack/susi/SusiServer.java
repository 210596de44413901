/*
 * Performs blocking HTTP requests to the account server and maps the JSON replies to typed objects
 * with Jackson. get, put and delete add a responseformat=json parameter through buildFullURL,
 * while post sends a JSON string body to host + url as given. All four pass through doHTTP, which
 * sets the shared headers, buffers and logs the reply, then calls parseResponse. One lazily
 * created instance holds a single HttpClient whose https scheme uses SusiSSLSocketFactory.
 * Failures at any step are logged and returned as null rather than thrown.
 */
package co.midalor.bigfishscenepack.susi;

import android.os.Build;
import android.text.TextUtils;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.util.GGTextUtils;
import co.midalor.util.logger.RaveLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class SusiServer {

	private static final String HOST = "https://accounts.service.example";
	private static final int PORT = 443;
	
	private static final String TAG = "SusiServer";
	
	private static final String CONTENT_TYPE_JSON = "application/json";
	private static final String CONTENT_TYPE_IMAGE = "image/jpeg";

	private static SusiServer instance;

	/**
	 * Sent with every request and built once from the device model and manufacturer.
	 */
	private String userAgent = "RaveAndroidClient/" + Build.MODEL + "/" + Build.MANUFACTURER + "/" + "1.0";
	private HttpClient client = createClient();
	/**
	 * Uses the SusiServerURL setting when it is non-null and HOST otherwise. It is read once, when
	 * the singleton is constructed.
	 */
	private String host = RaveSettings.get("BigFishSettings.General.SusiServerURL") != null ? RaveSettings.get("BigFishSettings.General.SusiServerURL") : HOST;
	private int port = PORT;

	public static SusiServer getInstance() {
		if (instance == null) {
			instance = new SusiServer();
		}
		return instance;
	}

	/**
	 * Registers an https scheme on port 443 backed by a TLS context and browser-compatible
	 * hostname checks. It then rebuilds the client around that connection manager and the first
	 * client's params. On any exception it returns null; client.execute in doHTTP then throws,
	 * that is caught, and every request returns null.
	 */
	private HttpClient createClient() {
		HttpClient newClient = new DefaultHttpClient();
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// default trust managers: server certificates are validated against the system store
			ctx.init(null, null, null);
			SSLSocketFactory ssf = new SusiSSLSocketFactory(ctx);
			ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			ClientConnectionManager ccm = newClient.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(new Scheme("https", ssf, PORT));
			newClient = new DefaultHttpClient(ccm, newClient.getParams());

		} catch (Exception ex) {
			RaveLog.e(TAG, "Unable to create HTTP/HTTPS client!", ex);
			newClient = null;
		}
		return newClient;
	}

	public <T> T get(String url, Class<T> responseType) {
		return doHTTP(new HttpGet(buildFullURL(url)), responseType);
	}

	/**
	 * Unlike get, no responseformat=json is added. A body that fails to become an entity is logged
	 * and the request is sent empty.
	 */
	public <T> T post(String url, JSONObject body, Class<T> responseType) {
		HttpPost request = new HttpPost(host + url);
		if (body != null) {
			try {
				request.setEntity(new StringEntity(body.toString(), "UTF-8"));
			} catch (Throwable t) {
				RaveLog.e(TAG, "Exception parsing post body", t);
			}
		}
		return doHTTP(request, responseType);
	}

	public <T> T put(String url, Class<T> responseType) {
		return doHTTP(new HttpPut(buildFullURL(url)), responseType);
	}

	public <T> T delete(String url, Class<T> responseType) {
		return doHTTP(new HttpDelete(buildFullURL(url)), responseType);
	}

	/**
	 * Picks the separator from whether a query already exists. Example: /a?x=1 becomes
	 * host/a?x=1&responseformat=json, and /b becomes host/b?responseformat=json.
	 */
	private String buildFullURL(String url) {
		String myUrl = host + url;
		if (myUrl.contains("?")) {
			myUrl += "&";
		} else {
			myUrl += "?";
		}
		myUrl += "responseformat=json";
		return myUrl;
	}

	private <T> T doHTTP(HttpRequestBase req, Class<T> responseType) {
		T result = null;

		// only the path is logged; the query may carry credentials
		RaveLog.i(TAG, "Performing " + req.getMethod() + " to " + req.getURI().getPath());
		
		// JSON Content-Type is set for every method, including bodiless GET and DELETE.
		req.setHeader("Content-Type", CONTENT_TYPE_JSON);
		req.addHeader("Accept-Language", Locale.getDefault().toString());
		req.addHeader("User-Agent", userAgent);

		try {

			// The handler buffers the entity so the body can be read twice: once here for logging,
			// and again by parseResponse after execute returns. The status code is logged but not
			// checked, so error bodies are parsed as well.
			HttpResponse response = client.execute(req, new ResponseHandler<HttpResponse>() {
				public HttpResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					int httpCode = response.getStatusLine().getStatusCode();
				    BufferedHttpEntity entity = new BufferedHttpEntity(response.getEntity());
				    String responseBody = EntityUtils.toString(entity);
				    RaveLog.i(TAG, "response code:" + httpCode);
					if(!TextUtils.isEmpty(responseBody)) {
						GGTextUtils.print(TAG, "response", responseBody);
					}
				    response.setEntity(entity);
				    response.setStatusLine(response.getStatusLine());
					return response;
				}
			});
			// Jackson mapping errors are IOExceptions, so, like network errors, they end in the
			// catch with result left null.
			result = parseResponse(response, responseType);
		} catch (Exception e) {
			RaveLog.e(TAG, "Error performing HTTP request", e);
		}

		return result;
	}

	/**
	 * Unknown JSON properties are ignored, so extra server fields do not fail the mapping.
	 * Example: ({"ok":1}); loses its first character and last two, leaving {"ok":1}.
	 */
	private <T> T parseResponse(HttpResponse response, Class<T> responseType) throws IOException {
		T output;
		InputStream content = response.getEntity().getContent();
		String buf = streamToString(content);

		ObjectMapper om = new ObjectMapper();
		om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// JSONP-style "( ... );" wrapper is stripped before parsing
		if (buf.startsWith("(") && buf.endsWith(");")) {
			output = om.readValue(buf.substring(1, buf.length() - 2), responseType);
		} else {
			output = om.readValue(buf, responseType);
		}
		return output;
	}

	/**
	 * Joins the lines without their line breaks, which leaves JSON intact. The reader decodes with
	 * the platform default charset, and closing it also closes the entity stream.
	 */
	String streamToString(InputStream in) throws IOException {
		StringBuilder out = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String line = br.readLine();
		while (line != null) {
			out.append(line);
			line = br.readLine();
		}
		br.close();
		return out.toString();
	}
}
