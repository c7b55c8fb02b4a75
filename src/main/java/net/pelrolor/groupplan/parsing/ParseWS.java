/*
 * Fetches the groups array from the base URL on a background thread, then logs each group's name
 * on the UI thread. doInBackground stores the array in jArray for onPostExecute to read. It always
 * returns true, so a null jArray, not the result, marks a failed fetch.
 */
package net.pelrolor.groupplan.parsing;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import net.pelrolor.groupplan.utils.Urls;

public class ParseWS extends AsyncTask<String, Void, Boolean> {

	private static final String url = Urls.BASE_URL;
	JSONArray jArray;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Nothing was parsed, e.g. when the download failed
		if (jArray == null) {
			return;
		}
		for (int i = 0; i < jArray.length(); i++) {
			try {
				JSONObject jObject = jArray.getJSONObject(i);
				// Each element is read in its own try, so an entry without "name" is logged as an
				// error and the rest still print.
				Log.i("Response From JSON", jObject.getString("name"));
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		JSONParser jParser = new JSONParser();
		jArray = jParser.getJSONFromUrl(url);
		return true;
	}

}
