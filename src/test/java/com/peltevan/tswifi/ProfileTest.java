/*
 * Checks MyInfoActivity, the photo viewer SpaceImageDetailActivity, EditInfoActivity,
 * OtherInfoActivity and MyFensiActivity against user records saved through AVUser and AVObject.
 * The profile helper fills a user's fields, writes small JPEG files into the cache dir as head and
 * album photos, and saves the user; stored and album read the saved record again by phone number,
 * so the assertions see what the screens wrote. Camera, gallery and crop steps are played by
 * reading the intent a screen started for a result, writing a JPEG where that intent's output Uri
 * points, and feeding a result back with receiveResult. Photo grids are read as rows of tiles
 * under R.id.auto_photo_big_bj, where the add tile shows R.mipmap.my_pic.
 */
package com.peltevan.tswifi;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static com.peltevan.tswifi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** My info and its photos, the photo viewer, edit info, another user's page, my fans. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * PHONE is the account that logs in; OTHER is the second account whose page or follows are
	 * checked.
	 */
	static final String PHONE = "13800138000", OTHER = "13900139000";

	@Before
	public void setUp() {
		reset();
	}

	/** A small JPEG at that place, standing for the camera's, the gallery's or the crop's picture. */
	static File image(File file) throws Exception {
		// Parent directories are created so output paths chosen by a screen, such as a crop or
		// camera output, can be written into new folders.
		file.getParentFile().mkdirs();
		// ImageIO.write returns false when no writer handles "jpg", so the assertion catches a
		// missing file as soon as it happens; the picture is an 8 by 8 RGB image.
		assertTrue(ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file));
		return file;
	}

	static AVFile photo(String name) throws Exception {
		File f = image(new File(RuntimeEnvironment.getApplication().getCacheDir(), name));
		// The AVFile points at the local file; the same name reuses the same cache file.
		return AVFile.withAbsoluteLocalPath(name, f.getPath());
	}

	/** An account with a full profile, a head image and the given number of album photos. */
	static AVUser profile(String phone, String name, int photos) throws Exception {
		AVUser u = user(phone, name, "pw");
		// user_sex "1" is the value the info screen is expected to show with R.mipmap.my_woman.
		u.put("user_sex", "1");
		u.put("user_school", "一中");
		u.put("user_email", "laowang@example.com");
		u.put("user_sign", "你好");
		u.put("user_address", "北京");
		u.put("user_head", photo("head.jpg"));
		List<AVFile> album = new ArrayList<>();
		// Album files are named p0.jpg, p1.jpg and so on, one per requested photo; zero photos
		// saves an empty list.
		for (int i = 0; i < photos; i++) {
			album.add(photo("p" + i + ".jpg"));
		}
		u.put("user_img", album);
		u.save();
		return u;
	}

	static AVUser stored(String phone) throws Exception {
		// Reads the saved record again instead of keeping a user object, so values written by the
		// screens are what the tests compare.
		return new AVQuery<AVUser>("_User").whereEqualTo("mobilePhoneNumber", phone).getFirst();
	}

	@SuppressWarnings("unchecked")
	static List<AVFile> album(String phone) throws Exception {
		return stored(phone).getList("user_img");
	}

	static ViewGroup row(Activity screen, int grid, int i) {
		// Takes child i of the grid, then its auto_photo_big_bj group, whose children are the
		// tiles of that row.
		return ((ViewGroup) screen.findViewById(grid)).getChildAt(i).findViewById(R.id.auto_photo_big_bj);
	}

	static int res(ImageView v) {
		// Gives the resource id the drawable was built from, which tells the add tile
		// (R.mipmap.my_pic) apart from a loaded photo.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static ShadowActivity.IntentForResult next(Activity screen) {
		// The last intent the screen started for a result, with its request code.
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	@Test
	public void myInfoShowsFieldsSexHeadAndPhotosWithTheAddTile() throws Exception {
		AVUser me = profile(PHONE, "老王", 4);
		login(PHONE);
		MyInfoActivity info = open(MyInfoActivity.class);
		idle();
		assertEquals("老王", text(info, R.id.info_name));
		assertEquals("20", text(info, R.id.info_age));
		assertEquals("北京", text(info, R.id.info_loction));
		assertEquals("一中", text(info, R.id.info_school_name));
		assertEquals("laowang@example.com", text(info, R.id.info_email_name));
		assertEquals("你好", text(info, R.id.info_qm_name));
		TextView age = info.findViewById(R.id.info_age);
		// Index 2 of getCompoundDrawables is the right-hand drawable, here the sex icon for
		// user_sex "1".
		assertEquals(R.mipmap.my_woman, shadowOf(age.getCompoundDrawables()[2]).getCreatedFromResId());
		// Rows hold three tiles: four photos fill a first row with three and a second row with the
		// fourth photo plus the add tile, so there are two rows.
		assertEquals(2, ((ViewGroup) info.findViewById(R.id.myinfo_auto_bj)).getChildCount());
		assertEquals(3, row(info, R.id.myinfo_auto_bj, 0).getChildCount()); // three photos, no add tile
		ViewGroup row = row(info, R.id.myinfo_auto_bj, 1);
		assertEquals(2, row.getChildCount());
		assertEquals(R.mipmap.my_pic, res((ImageView) row.getChildAt(1)));
		row.getChildAt(0).performClick();
		Intent view = started(info);
		assertEquals(SpaceImageDetailActivity.class.getName(), view.getComponent().getClassName());
		// Tapping the fourth photo sends its URL, album index 3, with a sum of 4 for the viewer's
		// counter.
		assertEquals(album(PHONE).get(3).getUrl(), view.getStringExtra("images"));
		assertEquals(4, view.getIntExtra("sum", 0));
		info.findViewById(R.id.info_head_image).performClick();
		Intent head = started(info);
		assertEquals(stored(PHONE).getAVFile("user_head").getUrl(), head.getStringExtra("images"));
		// The head image opens the same viewer, marked with header "0".
		assertEquals("0", head.getStringExtra("header"));
	}

	@Test
	public void myInfoWithoutAPhotoListShowsTheAddTileAndReloads() throws Exception {
		AVUser me = user(PHONE, "老王", "pw");
		// Saving null makes the photo list field absent, which the screen must treat like an empty
		// album.
		me.put("user_img", null); // a user whose photo list field is absent
		me.save();
		login(PHONE);
		ActivityController<MyInfoActivity> screen = Robolectric.buildActivity(MyInfoActivity.class).setup();
		MyInfoActivity info = screen.get();
		idle();
		ViewGroup grid = info.findViewById(R.id.myinfo_auto_bj);
		// The first tile is kept so the reload can be detected by a new child replacing it.
		View first = grid.getChildAt(0);
		click(info, R.id.info_right);
		// Pausing and resuming stands in for coming back from the editor; the page is expected to
		// load the user again on resume.
		screen.pause().resume(); // back from the editor, the page reloads
		waitFor(() -> grid.getChildAt(0) != null && grid.getChildAt(0) != first);
		// With no photos the grid is one row holding only the add tile.
		assertEquals(1, grid.getChildCount());
		assertEquals(R.mipmap.my_pic, res((ImageView) row(info, R.id.myinfo_auto_bj, 0).getChildAt(0)));
	}

	@Test
	public void addPhotoFromTheAlbumThroughCropAndUpload() throws Exception {
		profile(PHONE, "老王", 0);
		login(PHONE);
		MyInfoActivity info = open(MyInfoActivity.class);
		idle();
		// An empty album shows a single row with only the add tile.
		assertEquals(1, row(info, R.id.myinfo_auto_bj, 0).getChildCount());
		row(info, R.id.myinfo_auto_bj, 0).getChildAt(0).performClick();
		assertTrue(info.popWindow.isShowing());
		info.popWindow.getContentView().findViewById(R.id.chose_pic).performClick();
		ShadowActivity.IntentForResult pick = next(info);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Uri picked = Uri.fromFile(image(new File(info.getCacheDir(), "picked.jpg")));
		// The gallery answer is a file Uri to a real JPEG, which the screen must pass on to the
		// crop step.
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = next(info);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picked, crop.intent.getData());
		// The crop intent's "output" extra names where the cropped picture goes, so a JPEG is
		// written there before the crop result is delivered.
		image(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()));
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		waitFor(() -> "照片上传成功！".equals(toast()));
		// After the upload the row holds the new photo plus the add tile, and the pop-up window is
		// closed.
		waitFor(() -> row(info, R.id.myinfo_auto_bj, 0).getChildCount() == 2);
		assertFalse(info.popWindow.isShowing());
		List<AVFile> album = album(PHONE);
		assertEquals(1, album.size());
		// The saved photo's URL is a file Uri in these tests, so the uploaded file must exist on
		// disk.
		assertTrue(new File(Uri.parse(album.get(0).getUrl()).getPath()).isFile());
	}

	@Test
	public void viewerShowsCounterAndDeletesThePhoto() throws Exception {
		profile(PHONE, "老王", 2);
		login(PHONE);
		List<AVFile> before = album(PHONE);
		MyInfoActivity info = open(MyInfoActivity.class);
		idle();
		row(info, R.id.myinfo_auto_bj, 0).getChildAt(0).performClick();
		SpaceImageDetailActivity viewer = open(SpaceImageDetailActivity.class, started(info));
		// The counter reads position over total: the first of two photos shows "1/2".
		assertEquals("1/2", text(viewer, R.id.smooth_num));
		// The progress bar disappears once the picture has loaded, after which the image view must
		// have a drawable.
		waitFor(() -> viewer.findViewById(R.id.image_progress_bar).getVisibility() == View.GONE);
		assertNotNull(((ImageView) viewer.findViewById(R.id.smooth_imgae_id)).getDrawable());
		click(viewer, R.id.smooth_text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("删除成功！", toast());
		assertTrue(viewer.isFinishing());
		List<AVFile> after = album(PHONE);
		assertEquals(1, after.size());
		// Deleting the first photo leaves only the second one in the saved list.
		assertEquals(before.get(1).getUrl(), after.get(0).getUrl());
		// The deleted photo's local file is removed as well.
		assertFalse(new File(Uri.parse(before.get(0).getUrl()).getPath()).exists());
	}

	@Test
	public void editInfoRefusesBadEmailAndSaves() throws Exception {
		profile(PHONE, "老王", 0);
		login(PHONE);
		MyInfoActivity info = open(MyInfoActivity.class);
		idle();
		click(info, R.id.info_right);
		EditInfoActivity edit = open(EditInfoActivity.class, started(info));
		assertEquals("老王", text(edit, R.id.edit_info_userName));
		assertEquals("laowang@example.com", text(edit, R.id.edit_info_email_tex));
		type(edit, R.id.edit_info_email_tex, "laowang@");
		click(edit, R.id.edit_save_next);
		// "laowang@" has no domain, so saving is refused with a toast and the editor stays open.
		assertEquals("无效邮件地址", toast());
		assertFalse(edit.isFinishing());
		type(edit, R.id.edit_info_email_tex, "xw@example.com");
		type(edit, R.id.edit_info_userName, "小王");
		type(edit, R.id.edit_info_school_tex, "二中");
		click(edit, R.id.edit_save_next);
		assertEquals("信息更新成功！", toast());
		assertTrue(edit.isFinishing());
		AVUser me = stored(PHONE);
		assertEquals("小王", me.getString("user_name"));
		assertEquals("xw@example.com", me.getString("user_email"));
		assertEquals("二中", me.getString("user_school"));
		// Fields the editor did not change, the signature and sex, must keep their stored values.
		assertEquals("你好", me.getString("user_sign"));
		assertEquals("1", me.getString("user_sex"));
	}

	@Test
	public void editInfoKeepsTheUnknownSexAndTakesAnOrdinaryEmail() throws Exception {
		AVUser me = profile(PHONE, "老王", 0);
		me.put("user_sex", "2");
		me.save();
		login(PHONE);
		// The editor is opened directly with the stored user as its "user" extra instead of going
		// through MyInfoActivity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditInfoActivity.class).putExtra("user", stored(PHONE));
		EditInfoActivity edit = open(EditInfoActivity.class, intent);
		idle();
		// An address with dots, a hyphen, a digit and upper-case letters in a multi-part domain
		// must be accepted and stored exactly as typed.
		type(edit, R.id.edit_info_email_tex, "lao.wang-1@Mail.Example.info");
		click(edit, R.id.edit_save_next);
		assertEquals("信息更新成功！", toast());
		// user_sex "2" is neither of the values tied to the sex icons, and saving must keep it
		// unchanged.
		assertEquals("2", stored(PHONE).getString("user_sex"));
		assertEquals("lao.wang-1@Mail.Example.info", stored(PHONE).getString("user_email"));
	}

	@Test
	public void editInfoChangesTheHeadFromTheCamera() throws Exception {
		profile(PHONE, "老王", 0);
		login(PHONE);
		String oldHead = stored(PHONE).getAVFile("user_head").getUrl();
		MyInfoActivity info = open(MyInfoActivity.class);
		idle();
		click(info, R.id.info_right);
		EditInfoActivity edit = open(EditInfoActivity.class, started(info));
		// External storage is set as mounted before the camera option is chosen, since the photo's
		// output path is expected on external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(edit, R.id.chose_image_head);
		edit.popWindow.getContentView().findViewById(R.id.take_photo).performClick();
		ShadowActivity.IntentForResult camera = next(edit);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		image(new File(shot.getPath()));
		// The camera result carries no data; the screen has to use the EXTRA_OUTPUT Uri it chose
		// itself.
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = next(edit);
		// The crop step must start from the camera's picture.
		assertEquals(shot, crop.intent.getData());
		image(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()));
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		waitFor(() -> "头像更新成功！".equals(toast()));
		String head = stored(PHONE).getAVFile("user_head").getUrl();
		// The new head is a different file from the old one and exists on disk.
		assertNotEquals(oldHead, head);
		assertTrue(new File(Uri.parse(head).getPath()).isFile());
		assertNotNull(((ImageView) edit.findViewById(R.id.edit_info_head)).getDrawable());
	}

	@Test
	public void otherPageShowsProfileFollowsUnfollowsAndMessages() throws Exception {
		AVUser me = user(PHONE, "老王", "pw");
		AVUser other = profile(OTHER, "老李", 1);
		login(PHONE);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherInfoActivity.class).putExtra("username", OTHER);
		OtherInfoActivity page = open(OtherInfoActivity.class, intent);
		idle();
		assertEquals("老李", text(page, R.id.info_title_name));
		assertEquals("一中", text(page, R.id.other_info_school_name));
		assertEquals(1, row(page, R.id.other_info_auto_bj, 0).getChildCount());
		// "关注Ta" means not following yet; after the tap the button reads "取消关注" and a tswifi_fans
		// row links the other user to the follower.
		assertEquals("关注Ta", text(page, R.id.attened));
		click(page, R.id.attened);
		assertEquals("关注成功", toast());
		assertEquals("取消关注", text(page, R.id.attened));
		AVQuery<AVObject> rows = new AVQuery<>("tswifi_fans").whereEqualTo("user_id", other).whereEqualTo("fans_user", me);
		assertEquals(1, rows.find().size());

		// A fresh page reads the follow state from the stored row, so it opens already showing
		// "取消关注".
		OtherInfoActivity again = open(OtherInfoActivity.class, intent);
		idle();
		assertEquals("取消关注", text(again, R.id.attened));
		click(again, R.id.attened);
		assertEquals("已取消关注", toast());
		assertEquals("关注Ta", text(again, R.id.attened));
		// Unfollowing deletes the row that following created.
		assertEquals(0, rows.find().size());
		click(again, R.id.send_msg);
		Intent chat = started(again);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(OTHER, chat.getStringExtra("userId"));
		// The chat screen gets the other user's phone number as userId and their name as userNick.
		assertEquals("老李", chat.getStringExtra("userNick"));
	}

	@Test
	public void otherPageOfAnUnknownUsernameIgnoresFollowAndMessage() throws Exception {
		user(PHONE, "老王", "pw");
		login(PHONE);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherInfoActivity.class).putExtra("username", OTHER);
		OtherInfoActivity page = open(OtherInfoActivity.class, intent);
		idle();
		// No user has this phone number, so both taps must do nothing: no screen is started and
		// the follow button stays enabled.
		click(page, R.id.attened);
		click(page, R.id.send_msg);
		assertNull(started(page));
		assertTrue(page.findViewById(R.id.attened).isEnabled());
	}

	@Test
	public void myFansAreListedAndOpenTheirPages() throws Exception {
		AVUser me = user(PHONE, "老王", "pw");
		AVUser li = user(OTHER, "老李", "pw");
		AVUser zhang = user("13700137000", "老张", "pw");
		follow(li, me);
		follow(zhang, me);
		// The user's own follow of zhang is not a fan of the user, so the list must hold only li
		// and zhang.
		follow(me, zhang);
		login(PHONE);
		MyFensiActivity fans = open(MyFensiActivity.class);
		idle();
		ListView list = fans.findViewById(R.id.fensi_list);
		assertEquals(2, list.getAdapter().getCount());
		AVObject first = (AVObject) list.getAdapter().getItem(0);
		AVObject second = (AVObject) list.getAdapter().getItem(1);
		// Concatenating the names checks the order: li first, then zhang.
		assertEquals("老李老张", first.getString("user_name") + second.getString("user_name"));
		// Position 1 is zhang, so his page opens with his phone number as the username.
		list.performItemClick(null, 1, 1);
		Intent page = started(fans);
		assertEquals(OtherInfoActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("13700137000", page.getStringExtra("username"));
	}

	/** A follow row as OtherInfoActivity saves it. */
	static void follow(AVUser fan, AVUser followed) throws Exception {
		AVObject row = new AVObject("tswifi_fans");
		// user_id is the followed user and fans_user the follower, the same fields the other-page
		// test queries.
		row.put("user_id", followed);
		row.put("fans_user", fan);
		row.save();
	}
}
