/*
 * Checks the list API end to end. show starts ListApiActivity for result with the list data, and
 * the activity renders each row's title, subtitle, value title and picture. Tapping a row finishes
 * the activity with the row's index, which reaches the page once the result is handed back. A
 * small HTTP server serves a generated PNG as the picture. A missing listData is rejected without
 * starting anything, while an empty list still opens and BACK cancels it.
 */
package com.fenmero.app.api.list;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenmero.app.AppResources;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import host.Host;
import host.Page;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class ListViewTest {
	private static String show(Activity a, String args) throws Exception {
		// Sends show without waiting and returns the command id, so the caller can look up the
		// answer after the started activity has returned.
		String id = Page.call(Host.webView(a), Page.command("fenmero.list", "show", new JSONObject(args))).get(0);
		Host.idleFor(100);
		return id;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showListsRowsWithPicturesAndResolvesTheTappedIndex() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 bitmap compressed to PNG supplies real image bytes for the row picture.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Binding to port 0 lets the system choose a free port, which is read back through
		// getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/p.png", ex -> {
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		server.start();
		try {
			Activity a = Host.startWithPage();
			String picture = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png";
			String id = show(a, "{\"type\":8,\"title\":\"Pick\",\"listData\":[{\"title\":\"a\",\"subtitle\":\"s\",\"valuetitle\":\"v\",\"picture\":\"" + picture + "\"},{\"title\":\"b\"}]}");
			ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
			// show uses request code 1. Robolectric does not start the activity, so a
			// ListApiActivity is built from the recorded intent.
			assertEquals(1, request.requestCode);
			ListApiActivity list = Robolectric.buildActivity(ListApiActivity.class, request.intent).setup().get();
			assertEquals("Pick", list.getTitle());
			RecyclerView rows = list.findViewById(AppResources.id.fenmero_list_fragment);
			assertEquals(2, rows.getAdapter().getItemCount());
			View first = rows.getChildAt(0);
			assertEquals("a", text(first, AppResources.id.fenmero_list_item_title));
			assertEquals("s", text(first, AppResources.id.fenmero_list_item_subtitle));
			assertEquals("v", text(first, AppResources.id.fenmero_list_item_value_title));
			// Polls until the first row's image view is visible and holds a drawable, looking the
			// row up again on each check.
			assertTrue("picture loads", Host.idleUntil(() -> {
				ImageView image = rows.getChildAt(0).findViewById(AppResources.id.fenmero_list_item_image);
				return image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
			}, 10000));

			rows.getChildAt(1).performClick();
			assertTrue(list.isFinishing());
			// The list activity's result code and intent are passed back to the caller by hand,
			// and that is what resolves the show command with the tapped index: 1 for the second
			// row.
			shadowOf(a).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
			Host.idleUntil(() -> Page.answer(id) != null, 5000);
			assertEquals(1, Page.answer(id).object().getJSONObject("result").getInt("index"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void emptyOrMissingListAndBack() throws Exception {
		Activity a = Host.startWithPage();
		// type 0 without listData is rejected at once and starts no activity.
		String missing = show(a, "{\"type\":0}");
		assertEquals("nativeReject", Page.answer(missing).name);
		assertEquals(null, shadowOf(a).getNextStartedActivityForResult());

		show(a, "{\"type\":0,\"listData\":[]}");
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		assertNotNull(request);
		ListApiActivity list = Robolectric.buildActivity(ListApiActivity.class, request.intent).setup().get();
		RecyclerView rows = list.findViewById(AppResources.id.fenmero_list_fragment);
		assertEquals(0, rows.getAdapter().getItemCount());
		// Even with no rows the activity opens, and BACK finishes it as cancelled.
		Host.act(list, new JSONObject("{\"key\":\"BACK\"}"));
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}
}
