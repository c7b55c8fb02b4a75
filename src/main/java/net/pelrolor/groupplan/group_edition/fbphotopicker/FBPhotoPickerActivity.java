/*
 * Loads the user's Facebook photos with one Graph "me" request and fills a grid from the response.
 * The callback clears the photos list, refills it through parsePhotos and addPhotos, and then
 * refreshes the adapter. The adapter reads that same list directly, so grid positions always match
 * list indexes. Tapping a cell finishes the screen with that photo's full-size url.
 */
package net.pelrolor.groupplan.group_edition.fbphotopicker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;

import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.custom.CustomActivity;
import net.pelrolor.groupplan.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the user's Facebook photos (those of the albums, then the top-level ones) in a grid. A tap
 * returns RESULT_OK with the photo's full-size url in "photoUrl".
 */
public class FBPhotoPickerActivity extends CustomActivity {

    public static final String TAG = FBPhotoPickerActivity.class.getSimpleName();

    /**
     * Shared by the parser, the adapter and the click listener. Index i in this list is grid
     * position i.
     */
    private ArrayList<Photo> photos = new ArrayList<Photo>();
    private PhotoAdapter adapter;
    private View progress;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fb_photo_picker);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.fb_photos_title);

        progress = findViewById(R.id.fbPhotoProgress);
        emptyView = findViewById(R.id.fbPhotoEmpty);
        GridView grid = (GridView) findViewById(R.id.fbPhotoGrid);
        adapter = new PhotoAdapter(this);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent resultData = new Intent();
                // The position indexes the same list the adapter shows. The full-size source is
                // returned, not the thumbnail.
                resultData.putExtra("photoUrl", photos.get(position).source);
                setResult(RESULT_OK, resultData);
                finish();
            }
        });

        // Runs once per creation, so a recreated activity sends the request again.
        loadPhotos();
    }

    private void loadPhotos() {
        progress.setVisibility(View.VISIBLE);
        // The spinner is shown and the empty message hidden until the callback decides which one
        // applies.
        emptyView.setVisibility(View.GONE);
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        progress.setVisibility(View.GONE);
                        // Cleared before parsing, so a response replaces the list instead of
                        // adding to it.
                        photos.clear();
                        // object is null when the request failed. The list then stays empty and
                        // the empty view is shown.
                        if (object != null) {
                            parsePhotos(object);
                        } else {
                            Log.e(TAG, "No photos from Facebook: " + response);
                        }
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
        Bundle params = new Bundle();
        // The fields parameter selects which edges and fields the response carries. parsePhotos
        // expects the albums and photos shapes described above.
        params.putString(Constants.FB_FIELDS_PARAM, Constants.FB_ALL_PHOTO_FIELDS);
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * Reads {"albums":{"data":[{"photos":{"data":[...]}}]}, "photos":{"data":[...]}}. A photo seen
     * twice (in an album and at the top level) is listed once.
     */
    private void parsePhotos(JSONObject me) {
        // One set is shared by every album and the top-level edge, so duplicates are removed
        // across all of them.
        HashSet<String> seen = new HashSet<String>();
        JSONObject albums = me.optJSONObject("albums");
        // A missing "albums" or "data" skips the albums, but the top-level photos are still read.
        JSONArray albumList = albums == null ? null : albums.optJSONArray("data");
        if (albumList != null) {
            for (int i = 0; i < albumList.length(); i++) {
                JSONObject album = albumList.optJSONObject(i);
                if (album != null) {
                    addPhotos(album.optJSONObject("photos"), seen);
                }
            }
        }
        // Read last, so album photos come first. A duplicate keeps its first, album, position.
        addPhotos(me.optJSONObject("photos"), seen);
    }

    private void addPhotos(JSONObject photoEdge, HashSet<String> seen) {
        JSONArray list = photoEdge == null ? null : photoEdge.optJSONArray("data");
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            if (p == null) {
                continue;
            }
            // A photo with no source is skipped, because a tap must return a url.
            String source = p.optString("source", "");
            if (source.isEmpty()) {
                continue;
            }
            // Falls back to the url as the key, so photos with no id are deduplicated by source.
            // When id "A" appears in an album and again at the top level, the second add returns
            // false and that copy is skipped.
            String id = p.optString("id", source);
            if (seen.add(id)) {
                String picture = p.optString("picture", "");
                // Uses the small "picture" as the thumbnail when there is one, and otherwise the
                // full source.
                photos.add(new Photo(picture.isEmpty() ? source : picture, source));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static class Photo {
        /**
         * The image the grid cell loads.
         */
        final String thumbnail;
        /**
         * The full-size url returned on tap.
         */
        final String source;

        Photo(String thumbnail, String source) {
            this.thumbnail = thumbnail;
            this.source = source;
        }
    }

    private class PhotoAdapter extends BaseAdapter {

        /**
         * Used only to find the inflater for new cells.
         */
        private Context context;

        PhotoAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Photo getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because photos have no stable numeric id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = convertView;
            if (cell == null) {
                // The cast below requires the root of fb_photo_item to be an ImageView.
                cell = LayoutInflater.from(context).inflate(R.layout.fb_photo_item, parent, false);
            }
            // Runs for new and recycled cells alike, so a reused cell always gets the image for
            // its current position.
            ImageLoader.getInstance().displayImage(getItem(position).thumbnail, (ImageView) cell,
                    AppController.getInstance().getLoaderOption());
            return cell;
        }
    }
}
