/*
 * Tests rules of the cloud store that are reached through the SDK rather than through a screen.
 * CQL statements must bind parameters as values and refuse other statements. Radius queries
 * measure distance on a sphere and return the nearest row first. Queries return copies of rows and
 * can match pointer columns against a list of objects. cql() turns the SDK's callback into a call
 * that returns the error.
 */
package com.peltevan.tswifi;

import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CloudQueryCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.peltevan.tswifi.TestSupport.*;
import static org.junit.Assert.*;

/** The LeanCloud stand-in's rules that no screen of the account and profile jobs reaches. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

	@Before
	public void setUp() {
		reset();
	}

	/**
	 * Runs one CQL statement and returns its error, or null when it succeeded; single-element
	 * arrays let the anonymous callback write results that the waiting code reads.
	 */
	static AVException cql(String statement, Object... params) {
		final AVException[] error = new AVException[1];
		final boolean[] done = new boolean[1];
		AVQuery.doCloudQueryInBackground(statement, new CloudQueryCallback<AVCloudQueryResult>() {
			public void done(AVCloudQueryResult result, AVException e) {
				error[0] = e;
				done[0] = true;
			}
		}, params);
		// The callback is delivered through the main looper, so waitFor keeps idling it until done
		// is set.
		waitFor(() -> done[0]);
		return error[0];
	}

	@Test
	public void cqlBindsParametersAsValuesAndRefusesOtherStatements() throws Exception {
		AVUser a = user("13800138000", "老王", "pw");
		user("13900139000", "老李", "pw");
		// A quote-laden text bound as a parameter gives no error and is stored literally as the
		// name, not read as SQL.
		assertNull(cql("update _User set user_name=? where objectId=?", "x' or '1'='1", a.getObjectId()));
		assertEquals("x' or '1'='1", new AVQuery<>("_User").get(a.getObjectId()).getString("user_name"));
		// Statements that hard-code values or conditions, that lack a parameter, that drop the
		// table, that delete without a filter or that chain two statements all return an error.
		assertNotNull(cql("update _User set user_name='y' where objectId=? or 1=1", a.getObjectId()));
		assertNotNull(cql("update _User set user_name=? where objectId=?", "y"));
		assertNotNull(cql("drop table _User"));
		assertNotNull(cql("delete from _User"));
		assertNotNull(cql("delete from _User where objectId='" + a.getObjectId() + "'; delete from _User where 1=1"));
		// None of the refused statements touched the data: both users remain and the second keeps
		// its name.
		assertEquals(2, new AVQuery<>("_User").find().size());
		assertEquals("老李", new AVQuery<>("_User").whereEqualTo("mobilePhoneNumber", "13900139000").getFirst().getString("user_name"));
	}

	@Test
	public void withinKilometresMeasuresOnTheSphere() throws Exception {
		// at latitude 60 a degree of longitude is half a degree of latitude: 0.015 deg east is 0.83 km, 0.02 is 1.11 km
		double[][] points = {{60, 10.015}, {60, 10.02}, {60 + 0.9 / 111.2, 10}, {-60, -170}};
		// Each point is saved as a tswifi_wifi row named "lat,lon" with its geo point, so the name
		// shows which point came back.
		for (double[] p : points) {
			AVObject wifi = new AVObject("tswifi_wifi");
			wifi.put("wifi_name", p[0] + "," + p[1]);
			wifi.put("wifi_point", new AVGeoPoint(p[0], p[1]));
			wifi.save();
		}
		// A flat degrees-to-km conversion would put the 0.015° point at about 1.67 km and drop it,
		// so two results within 1 km prove the spherical measure; the far southern point is never
		// near.
		List<AVObject> near = new AVQuery<>("tswifi_wifi").whereWithinKilometers("wifi_point", new AVGeoPoint(60, 10), 1).find();
		assertEquals(2, near.size());
		// Results come nearest first: 0.83 km before the point about 0.9 km north.
		assertEquals("60.0,10.015", near.get(0).getString("wifi_name"));
		assertEquals(60 + 0.9 / 111.2, near.get(1).getAVGeoPoint("wifi_point").getLatitude(), 0);
	}

	@Test
	public void queriesGiveCopiesAndMatchPointersInLists() throws Exception {
		AVUser a = user("13800138000", "老王", "pw"), b = user("13900139000", "老李", "pw"), c = user("13700137000", "老张", "pw");
		AVUser got = new AVQuery<AVUser>("_User").get(a.getObjectId());
		// Changing the fetched object, even its objectId, must not alter the stored row, as the
		// later queries show.
		got.setObjectId("0");
		got.put("user_name", "改");
		AVUser again = new AVQuery<AVUser>("_User").whereEqualTo("objectId", a.getObjectId()).getFirst();
		assertEquals("老王", again.getString("user_name"));
		assertNull(new AVQuery<>("_User").whereEqualTo("objectId", "0").getFirst());

		// A list of user objects matches the pointer column user_id; user() saved a beans row for
		// each account, and these come back in save order, so the second row is the third
		// account's.
		List<AVObject> beans = new AVQuery<>("tswifi_beans").whereContainedIn("user_id", Arrays.asList(a, c)).find();
		assertEquals(2, beans.size());
		assertEquals("老张", beans.get(1).getAVUser("user_id").getString("user_name"));
		// whereContainedIn also matches plain string values.
		assertEquals(2, new AVQuery<>("_User").whereContainedIn("username", Arrays.asList("13900139000", "13700137000")).find().size());
	}
}
