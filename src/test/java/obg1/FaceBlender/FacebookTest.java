/*
 * Picks both faces from Facebook friends, blends them, and posts the result, with a local HTTP
 * server serving the friends' pictures. serveTwoFriends registers Ann and Bob with picture URLs on
 * that server. openFriends and takeFriend walk the friends screen and pass its result back to the
 * new-blend screen. Facebook.getPosted records each post: its tags, its picture bytes and its
 * access token. The last test checks that friend pictures are read back from the app's cache
 * folder, and that a cached copy 48 hours old is deleted.
 */
package obg1.FaceBlender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.privirel.andromix.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

/** Posting a blend to Facebook, and a face from a Facebook friend. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends AppTest
{
	/**
	 * Started fresh before each test and stopped after it, so no test reuses another's port.
	 */
	private HttpServer server;

	/** Two friends whose pictures a loopback server serves. */
	@Before
	public void serveTwoFriends() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below to build the URLs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// /1.jpg gets a blue picture with a yellow face, and any other path a green picture
			// with a red face. Both are 100x100.
			boolean first = exchange.getRequestURI().getPath().equals("/1.jpg");
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			picture(100, 100, first ? Color.BLUE : Color.GREEN, first ? Color.YELLOW : Color.RED).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, jpeg.size());
			exchange.getResponseBody().write(jpeg.toByteArray());
			exchange.close();
		});
		server.start();
		String address = "http://127.0.0.1:" + server.getAddress().getPort();
		Facebook.addFriend("1", "Ann", address + "/1.jpg");
		Facebook.addFriend("2", "Bob", address + "/2.jpg");
	}

	@After
	public void stopServer()
	{
		// A delay of 0 stops it at once. The cache test stops it early as well, to force a cache
		// read.
		server.stop(0);
	}

	/** Taps a face's Facebook button: the friends screen, with its rows' pictures shown. */
	private static FriendsListActivity openFriends(NewBlendActivity newBlend, int button) throws InterruptedException
	{
		click(newBlend, button);
		FriendsListActivity friends = next(newBlend, FriendsListActivity.class);
		ListView list = (ListView) friends.findViewById(R.id.list);
		// Rows wait until both exist and the second row's image has left the CENTER scale type; a
		// picture taken from the cache shows CENTER_CROP.
		idleUntil(() -> list.getChildCount() == 2 && ((ImageView) list.getChildAt(1).findViewById(R.id.image)).getScaleType() != ImageView.ScaleType.CENTER);
		return friends;
	}

	private static void takeFriend(NewBlendActivity newBlend, int button, int row) throws InterruptedException
	{
		FriendsListActivity friends = openFriends(newBlend, button);
		// next() consumed the plain started intent; this reads the separate for-result record,
		// whose intent receiveResult needs.
		Intent request = shadowOf(newBlend).getNextStartedActivityForResult().intent;
		shadowOf((ListView) friends.findViewById(R.id.list)).performItemClick(row);
		// The friends screen finishes on its own once the chosen picture is ready.
		idleUntil(friends::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(friends).getResultCode());
		shadowOf(newBlend).receiveResult(request, Activity.RESULT_OK, shadowOf(friends).getResultIntent());
	}

	@Test
	public void friendsFacesAskToPostAndYesPostsTheBlendWithBothTaggedThenAgainWithoutLogin() throws Exception
	{
		NewBlendActivity newBlend = startNewBlend();
		takeFriend(newBlend, R.id.ImageViewFaceBook1, 0);
		takeFriend(newBlend, R.id.ImageViewFaceBook2, 1);
		// The friend's picture is saved into the slot at its 100-pixel width.
		assertEquals(100, decode(PhotoStorage.getFilePath(PhotoStorage.FaceBFileName)).getWidth());
		// After the swap Bob is in slot A and Ann in slot B, which is why tag uid 2 comes first
		// below.
		click(newBlend, R.id.ButtonSwap);
		ResultActivity result = blend(newBlend);

		// Faces from friends bring up the post prompt. Its positive button posts the blend with
		// both friends tagged.
		shownDialog(result.getString(R.string.dialog_fb_post_prompt)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> Facebook.getPosted().size() == 1);
		Bundle post = Facebook.getPosted().get(0);
		assertEquals("[{\"tag_uid\":\"2\",\"x\":50,\"y\":50},{\"tag_uid\":\"1\",\"x\":50,\"y\":50}]", post.getString("tags"));
		byte[] picture = post.getByteArray("picture");
		assertEquals(100, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());

		ResultTest.menu(result, R.string.menu_post_facebook);
		idleUntil(() -> Facebook.getPosted().size() == 2);
		// The menu's second post carries the same token as the first, so no new login was needed.
		assertArrayEquals(post.getByteArray("access_token"), Facebook.getPosted().get(1).getByteArray("access_token"));
	}

	@Test
	public void aBlendOfGalleryFacesPostsFromTheMenuAfterLoginWithoutTags() throws Exception
	{
		// A saved session that expired a second ago makes the menu post go through a login first.
		Facebook expired = new Facebook("YOUR_FACEBOOK_APP_ID");
		expired.setAccessToken("expired");
		expired.setAccessExpires(System.currentTimeMillis() - 1000);
		SessionStore.save(expired, RuntimeEnvironment.getApplication());
		ResultActivity result = blend(newBlendWithTwoFaces());
		// Gallery faces have no friends to tag, so no prompt appears.
		assertNull(shownDialog(result.getString(R.string.dialog_fb_post_prompt)));

		ResultTest.menu(result, R.string.menu_post_facebook);
		idleUntil(() -> Facebook.getPosted().size() == 1);
		assertFalse(Facebook.getPosted().get(0).containsKey("tags"));
		// The posted picture is the blend at the gallery pictures' 640 width.
		assertEquals(640, BitmapFactory.decodeByteArray(Facebook.getPosted().get(0).getByteArray("picture"), 0,
				Facebook.getPosted().get(0).getByteArray("picture").length).getWidth());
	}

	@Test
	public void friendsPicturesComeFromTheCacheFolderForUnderTwoDays() throws Exception
	{
		NewBlendActivity newBlend = startNewBlend();
		// The first open downloads both pictures into the cache folder. After that the server goes
		// down.
		openFriends(newBlend, R.id.ImageViewFaceBook1).finish();
		server.stop(0);

		ListView list = (ListView) openFriends(newBlend, R.id.ImageViewFaceBook1).findViewById(R.id.list);
		// With the server gone, the row still shows a picture, taken from the cache.
		assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) list.getChildAt(0).findViewById(R.id.image)).getScaleType());

		File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "1.jpg");
		// Moving the cached file back exactly 48 hours makes it stale: it is deleted, and the
		// failed download leaves the error drawable.
		assertTrue(cached.setLastModified(System.currentTimeMillis() - 48L * 60 * 60 * 1000));
		list = (ListView) openFriends(newBlend, R.id.ImageViewFaceBook1).findViewById(R.id.list);
		assertEquals(R.drawable.error, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
		assertFalse(cached.exists());
	}
}
