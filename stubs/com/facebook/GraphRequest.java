// Stand-in for the Facebook SDK's GraphRequest (com.facebook). Nothing is sent: a request answers
// with the JSON a test or run registered for its graph path (setAnswer), else with an error and no
// data. The callback runs on the main looper, as with the real asynchronous request.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private static final Map<String, String> answers = new HashMap<String, String>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    public GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    /**
     * Registers the JSON (an object, or an array) that requests for graphPath answer with; null
     * removes it. A JSON object with a "data" array also answers array requests with that array.
     */
    public static synchronized void setAnswer(String graphPath, String json) {
        if (json == null) {
            answers.remove(graphPath);
        } else {
            answers.put(graphPath, json);
        }
    }

    public static synchronized void clearAnswers() {
        answers.clear();
    }

    private static synchronized String answerFor(String graphPath) {
        return answers.get(graphPath);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONArray(), response);
                }
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public String getGraphPath() {
        return graphPath;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * This returns nothing, whereas the SDK returns the started GraphRequestAsyncTask.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = makeResponse();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse makeResponse() {
        String json = answerFor(graphPath);
        if (json == null) {
            return new GraphResponse(this, null, null,
                    new FacebookRequestError("No answer registered for graph path " + graphPath));
        }
        try {
            if (json.trim().startsWith("[")) {
                return new GraphResponse(this, null, new JSONArray(json), null);
            }
            JSONObject object = new JSONObject(json);
            // In the SDK, getJSONArray stays null for an object answer, and newMyFriendsRequest
            // reads the "data" field itself; here the "data" array also goes into the response.
            return new GraphResponse(this, object, object.optJSONArray("data"), null);
        } catch (JSONException e) {
            return new GraphResponse(this, null, null, new FacebookRequestError(e.getMessage()));
        }
    }
}
