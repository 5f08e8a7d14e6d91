/*
 * Drives the contacts bridge from the page side under Robolectric and checks whether each command
 * was answered with nativeResolve or nativeReject, and with what JSON. contact() sends one command
 * to the contact instance API and waits for its answer, while find() goes through Host.callApi and
 * requires a resolve. Every test relies on start() having started a fresh activity and granted
 * read and write contacts permission first. findDeniedPermission withdraws that permission to
 * reach the rejection path.
 */
package com.fenmero.app.api.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import java.io.File;
import java.nio.file.Files;

import host.Host;
import host.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class ContactsTest {
	/**
	 * Fills every field that saveFindChangeAndRemove reads back, so each assertion there checks a
	 * round trip of exactly this value; the second phone's type "boat" must come back unchanged as
	 * "boat".
	 */
	private static final String TARO = "{\"displayName\":\"Taro Yamada\","
			+ "\"name\":{\"familyName\":\"Yamada\",\"givenName\":\"Taro\",\"middleName\":\"Q\",\"honorificPrefix\":\"Mr.\",\"honorificSuffix\":\"Jr.\"},"
			+ "\"nickname\":\"taro\",\"note\":\"met in Kyoto\",\"birthday\":\"1990/04/01 00:00:00\","
			+ "\"phoneNumbers\":[{\"type\":\"mobile\",\"value\":\"090-1111-2222\"},{\"type\":\"boat\",\"value\":\"03-3333-4444\"}],"
			+ "\"emails\":[{\"type\":\"work\",\"value\":\"taro@example.com\"}],"
			+ "\"addresses\":[{\"type\":\"home\",\"formatted\":\"1-2-3 Chiyoda, Tokyo\",\"streetAddress\":\"1-2-3 Chiyoda\",\"locality\":\"Tokyo\","
			+ "\"region\":\"Tokyo\",\"postalCode\":\"100-0001\",\"country\":\"Japan\"}],"
			+ "\"ims\":[{\"type\":\"skype\",\"value\":\"taro.y\"}],"
			+ "\"organizations\":[{\"type\":\"work\",\"name\":\"Fenmero\",\"department\":\"Apps\",\"title\":\"Engineer\"}],"
			+ "\"urls\":[{\"type\":\"blog\",\"value\":\"https://taro.example.com\"}]}";
	/**
	 * Set by start() before each test and shared by both helpers, which send their commands to
	 * this activity's web view.
	 */
	private Activity a;

	@Before
	public void start() throws Exception {
		a = Host.startWithPage();
		// the user allowed the app to read and write contacts
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
	}

	/**
	 * Sends one command under the fixed instance id contact-1, takes the single id Page.call
	 * returns for it, and idles up to 10000 ms until an answer exists for that id. The answer is
	 * returned without checking its name, so each caller asserts whether a resolve or a reject was
	 * expected.
	 */
	Page.Call contact(String method, JSONObject args) throws Exception {
		JSONObject command = Page.command("fenmero.contact", method, args).put("instanceId", "contact-1");
		String id = Page.call(Host.webView(a), command).get(0);
		Host.idleUntil(() -> Page.answer(id) != null, 10000);
		return Page.answer(id);
	}

	/**
	 * Parses the argument text into the find call, fails with the raw answer JSON shown unless the
	 * call resolved, and returns the result array, which is empty when nothing matches.
	 */
	JSONArray find(String args) throws Exception {
		Page.Call c = Host.callApi(a, "fenmero.contacts", "find", new JSONObject(args), 10000);
		assertEquals(c.json, "nativeResolve", c.name);
		return c.object().getJSONArray("result");
	}

	@Test
	public void saveFindChangeAndRemove() throws Exception {
		// Starting from an empty book means later counts, such as 2 for find("{}"), count only the
		// two contacts this test saves.
		assertEquals(0, find("{\"fields\":[\"*\"]}").length());
		Page.Call saved = contact("save", new JSONObject(TARO));
		assertEquals(saved.json, "nativeResolve", saved.name);
		// The resolved result of a save is the new contact's id, reused below for the change and
		// the removal.
		String id = saved.object().getString("result");
		contact("save", new JSONObject("{\"displayName\":\"Hanako Sato\",\"name\":{\"givenName\":\"Hanako\",\"familyName\":\"Sato\"},"
				+ "\"phoneNumbers\":[{\"type\":\"home\",\"value\":\"06-5555-6666\"}]}"));

		// every field the code reads
		JSONArray all = find("{\"fields\":[\"*\"],\"filter\":\"kyoto\"}");
		// Filter "kyoto" is expected to match Taro through his note "met in Kyoto" despite the
		// different case, and not to match Hanako.
		assertEquals(1, all.length());
		JSONObject taro = all.getJSONObject(0);
		assertEquals(id, taro.getString("id"));
		assertEquals("Taro Yamada", taro.getString("displayName"));
		JSONObject name = taro.getJSONObject("name");
		// Joining the five name parts into one string checks all of them in a single assertion.
		assertEquals("Yamada Taro Q Mr. Jr.", name.getString("familyName") + " " + name.getString("givenName") + " "
				+ name.getString("middleName") + " " + name.getString("honorificPrefix") + " " + name.getString("honorificSuffix"));
		assertEquals("taro", taro.getString("nickname"));
		assertEquals("met in Kyoto", taro.getString("note"));
		assertEquals("1990/04/01 00:00:00", taro.getString("birthday"));
		JSONArray phones = taro.getJSONArray("phoneNumbers");
		assertEquals("mobile 090-1111-2222", phones.getJSONObject(0).getString("type") + " " + phones.getJSONObject(0).getString("value"));
		assertEquals("boat 03-3333-4444", phones.getJSONObject(1).getString("type") + " " + phones.getJSONObject(1).getString("value"));
		assertEquals("work", taro.getJSONArray("emails").getJSONObject(0).getString("type"));
		JSONObject address = taro.getJSONArray("addresses").getJSONObject(0);
		assertEquals("home 1-2-3 Chiyoda Tokyo Tokyo 100-0001 Japan", address.getString("type") + " " + address.getString("streetAddress") + " "
				+ address.getString("locality") + " " + address.getString("region") + " " + address.getString("postalCode") + " " + address.getString("country"));
		assertEquals("skype taro.y", taro.getJSONArray("ims").getJSONObject(0).getString("type") + " " + taro.getJSONArray("ims").getJSONObject(0).getString("value"));
		JSONObject org = taro.getJSONArray("organizations").getJSONObject(0);
		assertEquals("work Fenmero Apps Engineer", org.getString("type") + " " + org.getString("name") + " " + org.getString("department") + " " + org.getString("title"));
		assertEquals("blog https://taro.example.com", taro.getJSONArray("urls").getJSONObject(0).getString("type") + " "
				+ taro.getJSONArray("urls").getJSONObject(0).getString("value"));

		// only the fields asked for; without multiple, only the first match
		JSONArray names = find("{\"fields\":[\"displayName\",\"phoneNumbers\"],\"filter\":\"0\"}");
		// Filter "0" occurs in both contacts' phone numbers, yet without multiple only one contact
		// comes back, and it has displayName but no id, because id was not among the requested
		// fields.
		assertEquals(1, names.length());
		assertFalse(names.getJSONObject(0).has("id"));
		assertTrue(names.getJSONObject(0).has("displayName"));
		// With multiple set to true the same filter yields both contacts, and an empty argument
		// object also returns both.
		assertEquals(2, find("{\"fields\":[\"displayName\",\"phoneNumbers\"],\"filter\":\"0\",\"multiple\":true}").length());
		assertEquals(2, find("{}").length());

		// a change keeps what it does not name
		assertEquals("nativeResolve", contact("save", new JSONObject().put("id", id).put("phoneNumbers",
				new JSONArray("[{\"type\":\"work\",\"value\":\"03-9999-0000\"}]"))).name);
		// The change named only phoneNumbers, so the phone list is replaced by the single new
		// entry while displayName is kept.
		taro = find("{\"fields\":[\"*\"],\"filter\":\"kyoto\"}").getJSONObject(0);
		assertEquals(1, taro.getJSONArray("phoneNumbers").length());
		assertEquals("03-9999-0000", taro.getJSONArray("phoneNumbers").getJSONObject(0).getString("value"));
		assertEquals("Taro Yamada", taro.getString("displayName"));

		// Removing Taro by id leaves only Hanako, so the filtered find drops to 0 and the
		// unfiltered one to 1.
		assertEquals("nativeResolve", contact("remove", new JSONObject().put("id", id)).name);
		assertEquals(0, find("{\"filter\":\"kyoto\",\"fields\":[\"*\"]}").length());
		assertEquals(1, find("{}").length());
	}

	@Test
	public void contactThatDoesNotExist() throws Exception {
		// Id 4242 names no contact, so remove rejects with UNKNOWN_ERROR and a save with that id
		// rejects instead of creating a contact, leaving the book empty.
		Page.Call removed = contact("remove", new JSONObject().put("id", "4242"));
		assertEquals("nativeReject", removed.name);
		assertEquals("UNKNOWN_ERROR", removed.object().getString("error"));
		assertEquals("nativeReject", contact("save", new JSONObject().put("id", "4242").put("note", "x")).name);
		assertEquals(0, find("{\"fields\":[\"*\"]}").length());
	}

	@Test
	public void photoFileOnlyFromTheAppsFolders() throws Exception {
		File photo = new File(a.getFilesDir(), "photo.jpg");
		Files.write(photo.toPath(), new byte[]{1, 2, 3});
		File prefs = new File(a.getDataDir(), "shared_prefs/private.xml");
		prefs.getParentFile().mkdirs();
		Files.write(prefs.toPath(), new byte[]{4, 5, 6});
		assertEquals("nativeResolve", contact("save", new JSONObject().put("displayName", "A")
				.put("photos", new JSONArray().put(new JSONObject().put("value", "file://" + photo)))).name);
		assertEquals("nativeReject", contact("save", new JSONObject().put("displayName", "B")
				.put("photos", new JSONArray().put(new JSONObject().put("value", prefs.getPath())))).name);
	}

	@Test
	public void findDeniedPermission() throws Exception {
		// Both the granted permission and the answer to the permission prompt are set to refuse,
		// so find must reject.
		shadowOf(a.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
		Host.permissionAnswer = false;
		Page.Call c = Host.callApi(a, "fenmero.contacts", "find", new JSONObject(), 10000);
		assertEquals("nativeReject", c.name);
	}
}
