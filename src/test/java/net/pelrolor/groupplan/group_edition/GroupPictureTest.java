/*
 * Tests of picking a group picture. The change-picture button opens a list dialog, and these tests
 * use item 1 as the gallery, item 2 as the camera and item 0 as the Facebook photo picker. Every
 * path ends with CropImage started for result, which open and giveBack play through. On save, the
 * picture is uploaded and the backend serves a square image whose side is the shorter side of the
 * source. Each test runs with external storage mounted and clears the Facebook answers it stubbed.
 */
package net.pelrolor.groupplan.group_edition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.facebook.GraphRequest;
import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.group_edition.fbphotopicker.FBPhotoPickerActivity;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import eu.janmuller.android.simplecropimage.CropImage;

@RunWith(RobolectricTestRunner.class)
public class GroupPictureTest extends GroupEditionTestBase {

    @Before
    public void mountStorage() {
        // Reports external storage as mounted and creates its directory before each test, so any
        // path under it can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
    }

    @After
    public void clearFacebook() {
        // GraphRequest answers are static, so clearing them keeps one test's stubs from reaching
        // the next.
        GraphRequest.clearAnswers();
    }

    @Test
    public void galleryPictureIsCroppedSquareAndUploadedWhenTheGroupIsSaved() throws Exception {
        CreateGroupeActivity edit = editScreen("Tomás");
        choosePictureSource(edit, 1);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery's answer is faked with the Uri of a 90 x 60 PNG.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image(90, 60))));
        // The explicit type argument is needed because giveBack takes a plain Activity, which
        // leaves T with nothing to be inferred from.
        giveBack(this.<CropImage>open(edit));

        edit.findViewById(R.id.btnCreateGroup).performClick();
        waitFor(edit::isFinishing);
        assertEquals(str(R.string.image_upload_succes), ShadowToast.getTextOfLatestToast());
        // The result hands back the local file Uri of the picture, not the uploaded URL.
        assertTrue(shadowOf(edit).getResultIntent().getStringExtra("GroupPic").startsWith("file://"));
        // 90 x 60 cropped square gives 60, the shorter side, on the backend.
        assertSquarePicture(serverGroup(AppController.getInstance().getGroupId()), 60);
    }

    @Test
    public void cameraPhotoIsCroppedOnlyWhenTheCameraWroteIt() throws Exception {
        CreateGroupeActivity edit = editScreen("Diego");
        choosePictureSource(edit, 2);
        ShadowActivity.IntentForResult capture = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera reports success but has written nothing to its output file, so the app must
        // start no crop screen.
        shadowOf(edit).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(edit).getNextStartedActivityForResult());

        choosePictureSource(edit, 2);
        capture = shadowOf(edit).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The second time, a 50 x 80 PNG is moved to the output path, as if the camera had written
        // it. The move must succeed or the test stops here.
        assertTrue(image(50, 80).renameTo(new File(output.getPath())));
        shadowOf(edit).receiveResult(capture.intent, Activity.RESULT_OK, null);
        CropImage crop = open(edit);
        // The crop screen gets the camera file's path. The defaults 0 and 1 differ, so the aspect
        // check also fails if either extra is missing.
        assertEquals(output.getPath(), crop.getIntent().getStringExtra("image-path"));
        assertEquals(crop.getIntent().getIntExtra("aspectX", 0), crop.getIntent().getIntExtra("aspectY", 1));
    }

    @Test
    public void facebookPhotoIsDownloadedCroppedAndUploadedWithTheNewGroup() throws Exception {
        User owner = logInNewUser("Sara");
        // The other user's group exists only so an 80 x 120 image can be uploaded, which gives the
        // fake Facebook photo a URL the backend really serves.
        int other = server.addGroup(server.addUser(uniqueEmail(), "secret1", null, "Otra", 1, 25),
                "Fotos", "Madrid", 40.4, -3.7);
        String photoUrl = new JSONObject((String) call("uploadgrouphoto", image(80, 120).getPath(), "" + other))
                .getJSONObject("group").getString("profile_picture");
        // The stubbed "me" answer holds one photo whose source is that uploaded URL.
        GraphRequest.setAnswer("me", "{\"photos\":{\"data\":[{\"id\":\"9\",\"source\":\"" + photoUrl + "\"}]}}");

        // Mode 15 with no "groupData" starts the screen for a new group.
        CreateGroupeActivity create = start(CreateGroupeActivity.class, new Intent().putExtra("groupMode", 15));
        ((EditText) create.findViewById(R.id.nameEdt)).setText("Las de Sara");
        ((EditText) create.findViewById(R.id.cityTx)).setText("Madrid");
        ((EditText) create.findViewById(R.id.groupDescEdt)).setText("De cine");
        create.findViewById(R.id.btnAddMembers).performClick();
        ShadowActivity.IntentForResult r = shadowOf(create).getNextStartedActivityForResult();
        ArrayList<User> members = new ArrayList<>();
        members.add(owner);
        members.add(new User("Clara", 1, 26));
        // The add-members screen's answer is faked with the owner and Clara. Clara has no account
        // on the server.
        shadowOf(create).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("members", members));

        choosePictureSource(create, 0);
        FBPhotoPickerActivity picker = open(create);
        GridView grid = (GridView) picker.findViewById(R.id.fbPhotoGrid);
        // The picker fills its grid from the Graph answer asynchronously. One photo is expected.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        giveBack(picker);
        // After the picker returns, the photo is fetched before the crop starts. peek leaves the
        // entry queued for open to take.
        waitFor(() -> shadowOf(create).peekNextStartedActivityForResult() != null);
        giveBack(this.<CropImage>open(create));

        while (nextStarted(create) != null) {
            // drop the screens started before saving; only the one saving starts counts
        }
        create.findViewById(R.id.btnCreateGroup).performClick();
        // Creating a group ends by starting MainActivity rather than finishing with a result, so
        // the test waits for that start.
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        Intent main = nextStarted(create);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Group held = serverGroup(Integer.parseInt(AppController.getUserGroupId()));
        // 80 x 120 cropped square gives 80.
        assertSquarePicture(held, 80);
        // The new group reaches MainActivity as JSON under "groupData". Its id and picture must
        // match the server's, and it must hold the owner and Clara.
        Group sent = new Gson().fromJson(main.getStringExtra("groupData"), Group.class);
        assertEquals(held.getId(), sent.getId());
        assertEquals(held.getProfile_picture(), sent.getProfile_picture());
        assertEquals(2, sent.getMembers().size());
    }

    /**
     * The group gets one friend besides the owner, because the edit screen refuses a group of one
     * when saving.
     */
    private CreateGroupeActivity editScreen(String ownerName) {
        User owner = logInNewUser(ownerName);
        int id = server.addGroup(owner.getId(), "Grupo+de+" + ownerName, "Madrid", 40.4, -3.7,
                server.addUser(uniqueEmail(), "secret1", null, "Amigo", 2, 30));
        Group group = serverGroup(id);
        group.setDescription("Con foto");
        return start(CreateGroupeActivity.class, editIntent(group));
    }

    private static void choosePictureSource(Activity screen, int item) {
        screen.findViewById(R.id.changePic).performClick();
        // The item index picks the picture source on the latest dialog, which is the one the click
        // just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** A real PNG file of the given size. */
    private static File image(int width, int height) throws Exception {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 60, 30));
        // Temporary files go in the app's cache directory. PNG is lossless, so the quality of 100
        // has no effect.
        File f = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The group's picture is served by the backend and is a side x side image. */
    private static void assertSquarePicture(Group held, int side) throws Exception {
        String url = held.getProfile_picture();
        // The picture must be hosted by the backend, under the path that swaps "/api/" in the API
        // URL for "/uploads/", and not be a local file.
        assertTrue(url, url.startsWith(server.getApiUrl().replace("/api/", "/uploads/")));
        try (InputStream in = new URL(url).openStream()) {
            // The image is decoded with the JVM's ImageIO, so its size is read from the served
            // bytes and not through Android's Bitmap.
            BufferedImage picture = ImageIO.read(in);
            assertEquals(side, picture.getWidth());
            assertEquals(side, picture.getHeight());
        }
    }
}
