package com.peltevan.tswifi.untils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static com.peltevan.tswifi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The helpers the screens call. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void sharedBeansAddUpAndGiveEachAtLeastOne() {
		assertEquals(Arrays.asList(10), BeanHelper.getSharebeans(10, 1));
		assertEquals(Arrays.asList(1, 1, 1), BeanHelper.getSharebeans(3, 3));
		assertTrue(BeanHelper.getSharebeans(10, 0).isEmpty());
		for (int round = 0; round < 200; round++) {
			int people = 2 + round % 7;
			List<?> shares = BeanHelper.getSharebeans(people + round % 23, people);
			assertEquals(people, shares.size());
			int sum = 0;
			for (Object share : shares) {
				assertTrue(shares.toString(), (Integer) share >= 1);
				sum += (Integer) share;
			}
			assertEquals(people + round % 23, sum);
		}
	}

	@Test
	public void emailIsCachedAndKeptInPreferences() {
		Cache.setUser_Email("ming@tswifi.example", ctx);
		Cache.setUser_Email(null, ctx);
		assertEquals("ming@tswifi.example", Cache.getUser_Email(ctx));
		assertEquals("ming@tswifi.example", ctx.getSharedPreferences("tswifi", Context.MODE_PRIVATE).getString("user_email", null));
	}

	@Test
	public void imageCacheKeepsTheFirstBitmapOfAnAddress() {
		AMApCloudImageCache cache = new AMApCloudImageCache();
		Bitmap first = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		cache.putBitmap("http://127.0.0.1/a.png", first);
		cache.putBitmap("http://127.0.0.1/a.png", Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888));
		cache.putBitmap("http://127.0.0.1/b.png", null);
		assertSame(first, cache.getBitmap("http://127.0.0.1/a.png"));
		assertNull(cache.getBitmap("http://127.0.0.1/b.png"));
		assertNull(cache.getBitmap(""));
		cache.putBitmap("http://127.0.0.1/c.png", Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888)); // 4 MB each
		cache.putBitmap("http://127.0.0.1/d.png", Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888));
		assertNull(cache.getBitmap("http://127.0.0.1/c.png")); // past the 5 MB
		assertNotNull(cache.getBitmap("http://127.0.0.1/d.png"));
	}

	@Test
	public void mapErrorsAreToastedByCode() {
		ToastUtil.showerror(ctx, 1804);
		assertEquals("未知主机 - UnKnowHostException", toast());
		ToastUtil.showerror(ctx, 42);
		assertEquals("查询失败：42", toast());
	}

	@Test
	public void offlineRequestsAreNotSent() {
		reset();
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final boolean[] answered = new boolean[1];
		TextHttpResponseHandler handler = new TextHttpResponseHandler() {
			public void onSuccess(int status, Header[] headers, String body) { answered[0] = true; }
			public void onFailure(int status, Header[] headers, String body, Throwable t) { answered[0] = true; }
		};
		RequestParams params = new RequestParams();
		params.put("type", "a");
		HttpClientHelper.post(ctx, MyKeys.MYCODE, params, handler);
		assertEquals("网络不可用，请检查网络设置！", toast());
		assertEquals("0", Cache.getcache(ctx, "is_login"));
		HttpClientHelper.get(ctx, MyKeys.MYCODE, handler);
		idle();
		assertFalse(answered[0]);
	}
}
