package net.pelrolor.groupplan.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import net.pelrolor.groupplan.app.AppController;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The Class BasicTask implements an importing of more frequently used methods
 * and properties used by other tasks.
 * 
 */
public abstract class BasicTask extends AsyncTask<String, Integer, Object> {

	/**
	 * Listener to report asynchronous work results to.
	 */
	protected CompleteListener mCompleteListener;

	/**
	 * Context with which listener is associated with. For UI tasks provide
	 * Activity otherwise use getApplicationContext() to get application.
	 */
	protected Context mContext;
	/**
	 * Kept on the instance across calls: if a response carries cookies but none match, the value
	 * from an earlier call, or null, is what gets stored.
	 */
	private String guid;

	/**
	 * Instantiates a new basic task, that accepts call on complete listener.
	 * 
	 * @param pCompleteListener
	 *            the p complete listener
	 * @param context
	 *            the context
	 */
	public BasicTask(CompleteListener pCompleteListener, Context context) {
		mCompleteListener = pCompleteListener;
		mContext = context;
	}

	/**
	 * Posts a multipart entity and stores the returned session cookie.
	 * 
	 * 
	 * @param url
	 *            API URL
	 * @param entity
	 *            MultipartEntityBuilder
	 * 
	 * @return status code and response body
	 */
	public String[] getResponceByMultipart(String url,
			MultipartEntityBuilder entity) {
		// Only IOException is caught; on that path both slots stay null, so callers must check
		// before parsing.
		String[] resp = new String[2];
		HttpClient httpClient = new DefaultHttpClient();
		// Bound through the context so cookies set by the response are collected here and can be
		// read after execute.
		CookieStore cookieStore = new BasicCookieStore();
		// Create local HTTP context
		HttpContext localContext = new BasicHttpContext();
		// Bind custom cookie store to the local context
		localContext.setAttribute("http.cookie-store", cookieStore);
		HttpPost httpPost = new HttpPost(url);
		try {
			// add data for POST
			httpPost.setEntity(entity.build());

			// Pass local context as a parameter
			HttpResponse response = httpClient.execute(httpPost, localContext);
			resp[0] = "" + response.getStatusLine().getStatusCode();
			resp[1] = EntityUtils.toString(response.getEntity());

			System.out.println("Initial set of cookies:");
			List<Cookie> cookies = cookieStore.getCookies();
			if (cookies.isEmpty()) {
				System.out.println("cookies None");
			} else {
				for (Cookie ck : cookies) {
					// Matches any name containing the text, not just an exact name; if several
					// match, the last one wins.
					if (ck.getName().contains("PHPSESSID")) {
						guid = ck.getValue();
					}
				}
				// Reached only when the response set at least one cookie; with none, the stored
				// session value is left unchanged.
				AppController.getInstance().setCookie(guid);
			}
		} catch (IOException e) {

			e.printStackTrace();
		}
		return resp;
	}

	/**
	 * Posts a multipart entity with the session cookie.
	 * 
	 * 
	 * @param url
	 *            API URL
	 * @param entity
	 *            MultipartEntityBuilder
	 * 
	 * @return status code only
	 */
	public String[] postMultipart(String url, MultipartEntityBuilder entity) {
		// The response body is never read, so resp[1] is always null.
		CookieStore cookieStore = new BasicCookieStore();
		String[] resp = new String[2];

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();

		HttpPost httpPost = new HttpPost(url);

		BasicClientCookie cookie = new BasicClientCookie("PHPSESSID",
				AppController.getInstance().getCookie());
		try {
			// add data for POST
			httpPost.setEntity(entity.build());

			// set domain and path
			cookie.setDomain(Uri.parse(url).getHost());
			cookie.setPath("/");
			cookieStore.addCookie(cookie);
			((AbstractHttpClient) httpClient).setCookieStore(cookieStore);

			// Pass local context as a parameter
			HttpResponse response = httpClient.execute(httpPost, localContext);

			resp[0] = "" + response.getStatusLine().getStatusCode();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return resp;
	}

	/**
	 * Posts a multipart entity with the session cookie.
	 * 
	 * 
	 * @param url
	 *            API URL
	 * @param entity
	 *            MultipartEntityBuilder
	 * 
	 * @return status code and response body
	 */
	public String[] getResponceByMultipartLogged(String url,
			MultipartEntityBuilder entity) {
		CookieStore cookieStore = new BasicCookieStore();
		String[] resp = new String[2];

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();

		HttpPost httpPost = new HttpPost(url);

		BasicClientCookie cookie = new BasicClientCookie("PHPSESSID",
				AppController.getInstance().getCookie());
		try {
			// add data for POST
			httpPost.setEntity(entity.build());

			// set domain and path
			cookie.setDomain(Uri.parse(url).getHost());
			cookie.setPath("/");
			cookieStore.addCookie(cookie);
			((AbstractHttpClient) httpClient).setCookieStore(cookieStore);

			// Pass local context as a parameter
			HttpResponse response = httpClient.execute(httpPost, localContext);

			resp[0] = "" + response.getStatusLine().getStatusCode();
			resp[1] = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resp;
	}

	/**
	 * Posts a JSON body with the session cookie.
	 * 
	 * 
	 * @param url
	 *            API URL
	 * @param json
	 *            JSON body
	 * 
	 * @return status code
	 */
	public String getResponceByJsonParam(String url, String json) {
		CookieStore cookieStore = new BasicCookieStore();
		// Stays empty when the request fails, so callers see "" instead of a status code.
		String resp = "";

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();

		HttpPost httpPost = new HttpPost(url);

		BasicClientCookie cookie = new BasicClientCookie("PHPSESSID",
				AppController.getInstance().getCookie());
		// An explicit header on the request is sent instead of the entity's own text/plain content
		// type.
		httpPost.setHeader("Content-type", "application/json");
		try {
			// add data for POST
			httpPost.setEntity(new StringEntity(json, "UTF-8"));

			// set domain and path
			cookie.setDomain(Uri.parse(url).getHost());
			cookie.setPath("/");
			cookieStore.addCookie(cookie);
			((AbstractHttpClient) httpClient).setCookieStore(cookieStore);

			// Pass local context as a parameter
			HttpResponse response = httpClient.execute(httpPost, localContext);

			resp = "" + response.getStatusLine().getStatusCode();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resp;
	}

	/**
	 * Posts a JSON body with the session cookie.
	 * 
	 * 
	 * @param url
	 *            API URL
	 * @param json
	 *            JSON body
	 * 
	 * @return status code and response body
	 */
	public String[] getJsonResponceByJsonParam(String url, String json) {
		CookieStore cookieStore = new BasicCookieStore();
		String[] resp = new String[2];
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();

		HttpPost httpPost = new HttpPost(url);

		BasicClientCookie cookie = new BasicClientCookie("PHPSESSID",
				AppController.getInstance().getCookie());

		httpPost.setHeader("Content-type", "application/json");

		try {
			// add data for POST
			httpPost.setEntity(new StringEntity(json, "UTF-8"));

			// set domain and path
			cookie.setDomain(Uri.parse(url).getHost());
			cookie.setPath("/");
			cookieStore.addCookie(cookie);
			((AbstractHttpClient) httpClient).setCookieStore(cookieStore);

			// Pass local context as a parameter
			HttpResponse response = httpClient.execute(httpPost, localContext);

			resp[0] = "" + response.getStatusLine().getStatusCode();
			resp[1] = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {

			e.printStackTrace();
		}
		return resp;
	}

	/**
	 * Posts a JSON body with the session cookie.
	 * 
	 * 
	 * @param url
	 *            API URL
	 * @param json
	 *            JSON body
	 * 
	 * @return status code and response body
	 */
	public String[] createNewGroup(String url, String json) {
		CookieStore cookieStore = new BasicCookieStore();
		String[] resp = new String[2];
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();

		HttpPost httpPost = new HttpPost(url);

		BasicClientCookie cookie = new BasicClientCookie("PHPSESSID",
				AppController.getInstance().getCookie());

		httpPost.setHeader("Content-type", "application/json");
		try {
			// add data for POST
			httpPost.setEntity(new StringEntity(json, "UTF-8"));

			cookie.setDomain(Uri.parse(url).getHost());
			cookie.setPath("/");
			cookieStore.addCookie(cookie);
			((AbstractHttpClient) httpClient).setCookieStore(cookieStore);
			// Pass local context as a parameter
			HttpResponse response = httpClient.execute(httpPost, localContext);
			resp[0] = "" + response.getStatusLine().getStatusCode();
			resp[1] = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {

			e.printStackTrace();
		}
		return resp;
	}

	/**
	 * Sends a JSON body with PUT and the session cookie.
	 * 
	 * @param url
	 *            API URL
	 * @param json
	 *            JSON body
	 * 
	 * @return status code
	 */
	public String getResponceByJsonParamPutMethod(String url, String json) {
		// PUT counterpart of getResponceByJsonParam: only the status code is returned, and it is
		// "" on IOException.
		CookieStore cookieStore = new BasicCookieStore();
		String resp = "";
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPut httpPut = new HttpPut(url);
		BasicClientCookie cookie = new BasicClientCookie("PHPSESSID",
				AppController.getInstance().getCookie());

		httpPut.setHeader("Content-type", "application/json");
		try {
			// add data for PUT
			httpPut.setEntity(new StringEntity(json, "UTF-8"));
			cookie.setDomain(Uri.parse(url).getHost());
			cookie.setPath("/");
			cookieStore.addCookie(cookie);
			((AbstractHttpClient) httpClient).setCookieStore(cookieStore);
			HttpResponse response = httpClient.execute(httpPut, localContext);
			resp = "" + response.getStatusLine().getStatusCode();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return resp;
	}

	/**
	 * Posts a multipart entity (e.g. an image) with the session cookie.
	 * 
	 * @param url
	 * @param entity
	 * @return status code and response body
	 */
	public String[] uploadImage(String url, MultipartEntityBuilder entity) {
		String[] resp = new String[2];
		HttpClient httpClient = new DefaultHttpClient();
		CookieStore cookieStore = new BasicCookieStore();
		// Create local HTTP context
		HttpContext localContext = new BasicHttpContext();
		// Bind custom cookie store to the local context
		localContext.setAttribute("http.cookie-store", cookieStore);
		HttpPost httpPost = new HttpPost(url);

		BasicClientCookie cookie = new BasicClientCookie("PHPSESSID",
				AppController.getInstance().getCookie());
		try {

			// add data for POST
			httpPost.setEntity(entity.build());

			cookie.setDomain(Uri.parse(url).getHost());
			cookie.setPath("/");
			cookieStore.addCookie(cookie);
			((AbstractHttpClient) httpClient).setCookieStore(cookieStore);
			// Pass local context as a parameter
			HttpResponse response = httpClient.execute(httpPost, localContext);
			resp[0] = "" + response.getStatusLine().getStatusCode();
			resp[1] = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {

			e.printStackTrace();
		}
		return resp;
	}

	/**
	 * get response by passing url
	 * 
	 * @param url
	 * @return status code and response body
	 * @throws ClientProtocolException
	 * @throws IOException
	 */

	public String[] getResponceSimple(String url)
			throws ClientProtocolException, IOException {
		// Unlike the other methods, this one passes IO failures to the caller instead of returning
		// empty slots.
		CookieStore cookieStore = new BasicCookieStore();
		InputStream is = null;
		Log.d("url", url);
		String[] resp = new String[2];
		DefaultHttpClient client = new DefaultHttpClient();

		HttpParams httpParameters = new BasicHttpParams();
		// 30000 ms means 30 s to connect and 30 s of read inactivity; only this method sets
		// timeouts, and the others use the client defaults.
		int timeoutConnection = 30000;
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		client.setParams(httpParameters);
		// set domain and path
		try {
			BasicClientCookie cookie = new BasicClientCookie("PHPSESSID",
					AppController.getInstance().getCookie());

			cookie.setDomain(Uri.parse(url).getHost());
			cookie.setPath("/");
			cookieStore.addCookie(cookie);
			client.setCookieStore(cookieStore);

			HttpGet httpGet = new HttpGet(url);
			// Executed without a context, so the client's store set above supplies the session
			// cookie.
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();

			resp[0] = "" + statusLine.getStatusCode();
			StringBuilder builder = new StringBuilder();
			is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String data = null;
			while ((data = reader.readLine()) != null) {
				// Every line, the last included, gets '\n', so a body like "a\nb" comes back as
				// "a\nb\n".
				builder.append(data + '\n');
			}
			resp[1] = builder.toString();
			return resp;
		} finally {
			// Runs on success and on failure, so the stream and the connection manager are
			// released either way.
			try {
				if (is != null) {
					is.close();
				}
				client.getConnectionManager().shutdown();

			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}
}
