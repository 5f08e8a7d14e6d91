/*
 * Connects a page's contact calls to the Android Contacts provider. The outer class registers
 * "find" with READ_CONTACTS and answers it with a list of contact maps. The nested Contact class
 * registers "save" and "remove" with read and write permission. When reading, the *Name helpers
 * turn provider type constants into strings; when saving, the *ToInt helpers turn those strings
 * back, returning -1 for anything unknown so that it is stored as a custom label. Every handler
 * settles its transaction through the inherited resolve and reject calls, reporting
 * SecurityException as "PERMISSION_DENIED" and other failures as "UNKNOWN_ERROR", then returns
 * true.
 */
package com.fenmero.app.api.contacts;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.fenmero.app.api.core.ApiBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phone Contact Get Api Implementation
 *
 */
public class Contacts extends ApiBase {

    /**
     * Registers "find" with READ_CONTACTS; the lambda passes the transaction id and the JSON
     * arguments straight to findContacts.
     */
    public Contacts(Context context) {
        super(context);
        registerMethodWithPermissions("find", (transactionId, args) -> findContacts(transactionId, args) , new String[]{Manifest.permission.READ_CONTACTS});
    }

    /**
     * Turns a provider email type into the string find reports, for example TYPE_WORK into "work".
     * find calls this only when the stored type is above zero, so a custom row (type 0) keeps its
     * own LABEL text instead; TYPE_CUSTOM and any unlisted value map to "". emailTypeToInt is the
     * reverse.
     */
    @SuppressWarnings("WeakerAccess")
    private static String emailTypeName(int emailType) {
        switch (emailType) {
            case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                return "";
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                return "home";
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                return "work";
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                return "other";
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                return "mobile";
            default:
                return "";
        }
    }

    /**
     * Phone counterpart of emailTypeName, with fax and pager names added. Any positive phone type
     * not listed here, which the provider also defines, is reported by find as an empty type,
     * because this result replaces the row's label.
     */
    @SuppressWarnings("WeakerAccess")
    private static String phoneTypeName(int phoneType) {
        switch (phoneType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                return "";
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return "home";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return "work";
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                return "other";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return "mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                return "workFax";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                return "homeFax";
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                return "pager";
            default:
                return "";
        }
    }

    /**
     * Turns a provider IM protocol constant into the type string find reports, for example
     * PROTOCOL_SKYPE into "skype"; protocols not listed come back as "". imProtocolToInt maps the
     * same nine names back.
     */
    @SuppressWarnings("WeakerAccess")
    private static String imProtocolName(int imProtocol) {
        switch (imProtocol) {
            case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
                return "aim";
            case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:
                return "msn";
            case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
                return "yahoo";
            case ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE:
                return "skype";
            case ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ:
                return "qq";
            case ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
                return "googleTalk";
            case ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ:
                return "icq";
            case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
                return "jabber";
            case ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING:
                return "netmeeting";
            default:
                return "";
        }
    }

    /**
     * Only the work and other organization types have names; any other value, including custom,
     * maps to "".
     */
    @SuppressWarnings("WeakerAccess")
    private static String organizationTypeName(int organizationType) {
        switch (organizationType)
        {
            case ContactsContract.CommonDataKinds.Organization.TYPE_WORK:
                return "work";
            case ContactsContract.CommonDataKinds.Organization.TYPE_OTHER:
                return "other";
            default:
                return "";
        }
    }

    /**
     * Postal counterpart of emailTypeName for home, work and other; unmatched values fall out of
     * the switch to the empty string below.
     */
    @SuppressWarnings("WeakerAccess")
    private static String postalTypeName(int postalType) {
        switch (postalType) {
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                return "home";
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                return "work";
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
                return "other";
        }
        return "";
    }

    /**
     * Maps the seven website types to the names that websiteTypeToInt accepts back; anything else
     * falls through to "".
     */
    @SuppressWarnings("WeakerAccess")
    private static String websiteTypeName(int websiteType) {
        switch (websiteType) {
            case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
                return "homepage";
            case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
                return "blog";
            case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
                return "profile";
            case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
                return "home";
            case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
                return "work";
            case ContactsContract.CommonDataKinds.Website.TYPE_FTP:
                return "ftp";
            case ContactsContract.CommonDataKinds.Website.TYPE_OTHER:
                return "other";
        }
        return "";
    }

    /**
     * Treats a missing value, an empty string or the literal text "null" as absent. With org.json,
     * optString(key, null) gives the fallback only when the key is missing; a JSON null arrives as
     * the four-letter string "null", so this check is what turns it back into a real null before
     * it reaches ContentValues.
     */
    @SuppressWarnings("WeakerAccess")
    static String nullIfInvalid(String str)
    {
        // Null goes first so the equals and length calls below never run on a null reference.
        if (str == null) return null;
        if (str.equals("null")) return null;
        if (str.length() < 1) return null;
        return str;
    }

    /**
     * Turns an email type string into a provider constant. Empty, null or unknown input returns
     * -1, which putType stores as TYPE_CUSTOM with the string as the label. For example "work"
     * gives TYPE_WORK, and "gym" gives -1, so the row is saved as custom with label "gym".
     */
    @SuppressWarnings("WeakerAccess")
    static int emailTypeToInt(String type)
    {
        if (!TextUtils.isEmpty(type)){
            switch (type) {
                case "home":
                    return ContactsContract.CommonDataKinds.Email.TYPE_HOME;
                case "work":
                    return ContactsContract.CommonDataKinds.Email.TYPE_WORK;
                case "other":
                    return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                case "mobile":
                    return ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
            }
        }
        return -1;
    }

    /**
     * Reverse of phoneTypeName for its seven named types. Anything else, including "", gives -1
     * and becomes a custom label in saveContact.
     */
    @SuppressWarnings("WeakerAccess")
    static int phoneTypeToInt(String type)
    {
        if (!TextUtils.isEmpty(type)){
            switch (type) {
                case "home":
                    return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                case "work":
                    return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                case "other":
                    return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                case "mobile":
                    return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                case "workFax":
                    return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
                case "homeFax":
                    return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
                case "pager":
                    return ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
            }
        }
        return -1;
    }

    /**
     * Reverse of imProtocolName. The -1 returned for an unknown or empty protocol is also the
     * provider's PROTOCOL_CUSTOM value, so saveContact writes it as the protocol and puts the
     * original text into CUSTOM_PROTOCOL.
     */
    @SuppressWarnings("WeakerAccess")
    static int imProtocolToInt(String imProtocol)
    {
        if (!TextUtils.isEmpty(imProtocol)){
            switch (imProtocol) {
                case "aim":
                    return ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
                case "msn":
                    return ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN;
                case "yahoo":
                    return ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;
                case "skype":
                    return ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE;
                case "qq":
                    return ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ;
                case "googleTalk":
                    return ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
                case "icq":
                    return ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ;
                case "jabber":
                    return ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
                case "netmeeting":
                    return ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING;
            }
        }
        return -1;
    }

    /**
     * Accepts only "work" and "other"; any other organization type string gives -1, and putType
     * then saves it as a custom label.
     */
    @SuppressWarnings("WeakerAccess")
    static int organizationTypeToInt(String organizationType)
    {
        if (!TextUtils.isEmpty(organizationType)){
            switch (organizationType) {
                case "work":
                    return ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
                case "other":
                    return ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
            }
        }
        return -1;
    }

    /**
     * Reverse of postalTypeName for home, work and other; -1 otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    static int postalTypeToInt(String type)
    {
        if (!TextUtils.isEmpty(type)){
            switch (type) {
                case "home":
                    return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
                case "work":
                    return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
                case "other":
                    return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
            }
        }
        return -1;
    }

    /**
     * Reverse of websiteTypeName for its seven names; -1 for null, empty or unknown strings.
     */
    @SuppressWarnings("WeakerAccess")
    static int websiteTypeToInt(String type)
    {
        if (!TextUtils.isEmpty(type)){
            switch (type) {
                case "homepage":
                    return ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE;
                case "blog":
                    return ContactsContract.CommonDataKinds.Website.TYPE_BLOG;
                case "profile":
                    return ContactsContract.CommonDataKinds.Website.TYPE_PROFILE;
                case "home":
                    return ContactsContract.CommonDataKinds.Website.TYPE_HOME;
                case "work":
                    return ContactsContract.CommonDataKinds.Website.TYPE_WORK;
                case "ftp":
                    return ContactsContract.CommonDataKinds.Website.TYPE_FTP;
                case "other":
                    return ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
            }
        }
        return -1;
    }

    /**
     * Fetches a URL with a GET request and returns the whole body in memory. It returns null for
     * any status other than 200, because control then falls past the try to the final return.
     * Errors while reading are rethrown after the streams are closed, and the connection is
     * disconnected on every path through the finally block.
     */
    @SuppressWarnings("WeakerAccess")
    static byte[] downloadUrl(String urlString) throws IOException {
        // The body is copied through this 1024-byte buffer into baos, so the result grows to the
        // full response size.
        byte[] buff = new byte[1024];
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        // The URL and connection are built before the try, so a malformed URL or an open failure
        // propagates without reaching the cleanup below.
        URL obj = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
        conn.setRequestMethod("GET");
        // Both timeouts are in milliseconds, so connecting and each blocking read may take at most
        // 10 seconds.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.connect();
        try {
            // Only exactly 200 yields bytes. A 204, 404 or 500 skips the read entirely and ends
            // with null, which readPhoto's caller treats as "no photo".
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                while (true) {
                    // read returns -1 at end of stream, which the check below uses to end the
                    // loop.
                    int amountRead = is.read(buff);
                    if (amountRead <= 0) {
                        break;
                    }
                    baos.write(buff, 0, amountRead);
                }


                // The stream is closed on success here; baos holds only memory.
                byte[] result = baos.toByteArray();
                is.close();
                return result;
            }
        } catch (Exception e)
        {
            // Streams are closed here when the download fails
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e1) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e1) {
                }
            }
            // Rethrowing the caught Exception still compiles under the declared IOException,
            // because Java's precise rethrow sees that the try body can only throw IOException or
            // unchecked exceptions.
            throw e;
        } finally {
            // Runs after either the return in the try or the rethrow, so the connection is
            // released before the caller gets bytes, null or an exception.
            conn.disconnect();
        }

        return null;
    }

    /**
     * Resolves a content URI to a file path by asking its provider for MediaStore's DATA column
     * and reading the first column of the first row. A null cursor raises a plain Exception, which
     * saveContact reports as UNKNOWN_ERROR.
     */
    @SuppressWarnings("WeakerAccess")
    static String getFilePathFromUri(Context context, Uri uri) throws Exception
    {

        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
        if (cursor == null) throw new Exception();
        // The result of moveToFirst is not checked, so the value read next is taken from whatever
        // position the cursor reports.
        cursor.moveToFirst();
        String filePath = cursor.getString(0);
        cursor.close();

        return filePath;
    }

    /**
     * One contact: saves it (new or changed) and removes it through the Contacts provider.
     * The page sends the contact as find returns it; "id" names a contact that exists.
     */
    public static class Contact extends ApiBase {

        /**
         * Both operations list READ_CONTACTS and WRITE_CONTACTS, and each lambda hands its call to
         * the matching private method.
         */
        public Contact(Context context) {
            super(context);
            registerMethodWithPermissions("save", (transactionId, args) -> saveContact(transactionId, args), new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS});
            registerMethodWithPermissions("remove", (transactionId, args) -> removeContact(transactionId, args), new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS});
        }

        // the raw contact of a contact id, or -1
        private long findRawContactId(String id) {
            // The contact id is a selection argument, not spliced into the SQL. Only the first
            // matching raw contact is used, so when a contact joins several raw contacts, save
            // edits just that one row set.
            Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{id}, null);
            // -1 is the "not found" value that saveContact checks before writing anything.
            long rawContactId = -1;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    rawContactId = cursor.getLong(0);
                }
                cursor.close();
            }
            return rawContactId;
        }

        /**
         * Creates a raw contact when "id" is absent, or edits the one found for it, then rewrites
         * each field group present in args. Absent keys leave stored rows untouched; present
         * single fields replace their row; present arrays replace every row of their kind. Each
         * write is its own provider call with no batch, so a failure partway leaves the earlier
         * groups saved before the transaction is rejected. On success it resolves with the contact
         * id that the raw contact now belongs to.
         */
        private boolean saveContact(String transactionId, JSONObject args) {
            ContentResolver resolver = context.getContentResolver();
            // nullIfInvalid makes an empty or "null" id count as absent, so such a call creates a
            // new contact.
            String id = args == null ? null : nullIfInvalid(args.optString("id", null));
            long rawContactId;
            try {
                if (id == null) {
                    ContentValues values = new ContentValues();
                    // A null account type and name give a raw contact that belongs to no account.
                    values.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
                    values.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
                    Uri uri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
                    // parseId reads the row id from the end of the returned URI. A null URI
                    // becomes -1 so that it is rejected just below.
                    rawContactId = uri == null ? -1 : ContentUris.parseId(uri);
                } else {
                    rawContactId = findRawContactId(id);
                }
                // Covers both a failed insert and an id with no raw contact; nothing has been
                // written yet in either case.
                if (rawContactId < 0) {
                    rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
                    return true;
                }

                // name
                JSONObject name = args.optJSONObject("name");
                // A display name alone is enough to rewrite the name row, and so is a name object
                // alone.
                String displayName = nullIfInvalid(args.optString("displayName", null));
                if (name != null || displayName != null) {
                    ContentValues values = new ContentValues();
                    // displayName is put even when null. Because replaceData deletes the old row,
                    // sending only "name" leaves the contact with no stored display name in this
                    // row.
                    values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
                    if (name != null) {
                        values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, nullIfInvalid(name.optString("familyName", null)));
                        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, nullIfInvalid(name.optString("givenName", null)));
                        values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, nullIfInvalid(name.optString("middleName", null)));
                        values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, nullIfInvalid(name.optString("honorificPrefix", null)));
                        values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, nullIfInvalid(name.optString("honorificSuffix", null)));
                    }
                    // The StructuredName row is deleted and inserted again as a whole, so name
                    // parts missing from the name object are stored as null rather than kept.
                    replaceData(rawContactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, values);
                }

                // nickname, note, birthday
                String nickname = nullIfInvalid(args.optString("nickname", null));
                // Since nullIfInvalid maps "" to null, an empty nickname skips the block and keeps
                // the stored one; this path cannot clear the field. The same holds for note and
                // birthday.
                if (nickname != null) {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.CommonDataKinds.Nickname.NAME, nickname);
                    replaceData(rawContactId, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, values);
                }
                String note = nullIfInvalid(args.optString("note", null));
                if (note != null) {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.CommonDataKinds.Note.NOTE, note);
                    replaceData(rawContactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, values);
                }
                String birthday = nullIfInvalid(args.optString("birthday", null));
                // Requires at least ten characters because the date is cut to its first ten. For
                // example "1990/04/21 00:00:00" becomes "1990/04/21", then "1990-04-21", which
                // reverses the format find produces.
                if (birthday != null && birthday.length() >= 10) {
                    // "yyyy/MM/dd 00:00:00" (as find returns it) -> "yyyy-MM-dd"
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthday.substring(0, 10).replace("/", "-"));
                    values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
                    // deleteData matches only the raw contact and MIME type, so this removes every
                    // Event row of the raw contact, not only the birthday, before inserting the
                    // single birthday row.
                    replaceData(rawContactId, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, values);
                }

                // lists
                JSONArray phones = args.optJSONArray("phoneNumbers");
                // An array that is present, even an empty one, first deletes all phone rows, so []
                // clears the phones. Entries that are not JSON objects are skipped.
                if (phones != null) {
                    deleteData(rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    for (int i = 0; i < phones.length(); i++) {
                        JSONObject phone = phones.optJSONObject(i);
                        if (phone == null) continue;
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, nullIfInvalid(phone.optString("value", null)));
                        // The type string is passed twice: once to find a known constant, and once
                        // as the label used when the lookup gives -1. For example "pager" gives
                        // TYPE_PAGER, while "car" gives TYPE_CUSTOM with label "car".
                        putType(values, phoneTypeToInt(phone.optString("type", null)), ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, phone.optString("type", null));
                        insertData(rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, values);
                    }
                }
                JSONArray emails = args.optJSONArray("emails");
                if (emails != null) {
                    deleteData(rawContactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    for (int i = 0; i < emails.length(); i++) {
                        JSONObject email = emails.optJSONObject(i);
                        if (email == null) continue;
                        ContentValues values = new ContentValues();
                        // Email.DATA1 is the column find reads back as the email "value".
                        values.put(ContactsContract.CommonDataKinds.Email.DATA1, nullIfInvalid(email.optString("value", null)));
                        putType(values, emailTypeToInt(email.optString("type", null)), ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.LABEL, email.optString("type", null));
                        insertData(rawContactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, values);
                    }
                }
                JSONArray addresses = args.optJSONArray("addresses");
                if (addresses != null) {
                    deleteData(rawContactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                    for (int i = 0; i < addresses.length(); i++) {
                        JSONObject address = addresses.optJSONObject(i);
                        if (address == null) continue;
                        ContentValues values = new ContentValues();
                        // The JSON keys here (formatted, streetAddress, locality, region,
                        // postalCode, country) are the ones find writes, so an address sent back
                        // unchanged round-trips. countryCode is not stored.
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, nullIfInvalid(address.optString("formatted", null)));
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, nullIfInvalid(address.optString("streetAddress", null)));
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, nullIfInvalid(address.optString("locality", null)));
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, nullIfInvalid(address.optString("region", null)));
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, nullIfInvalid(address.optString("postalCode", null)));
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, nullIfInvalid(address.optString("country", null)));
                        putType(values, postalTypeToInt(address.optString("type", null)), ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.LABEL, address.optString("type", null));
                        insertData(rawContactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, values);
                    }
                }
                JSONArray ims = args.optJSONArray("ims");
                if (ims != null) {
                    deleteData(rawContactId, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
                    for (int i = 0; i < ims.length(); i++) {
                        JSONObject im = ims.optJSONObject(i);
                        if (im == null) continue;
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.CommonDataKinds.Im.DATA, nullIfInvalid(im.optString("value", null)));
                        // The IM type string is the protocol, not a TYPE/LABEL pair, so putType is
                        // not used here.
                        int protocol = imProtocolToInt(im.optString("type", null));
                        values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, protocol);
                        // An unknown or missing protocol stores its text as CUSTOM_PROTOCOL, which
                        // is the column find reads when the stored protocol is not above zero.
                        if (protocol == -1) {
                            values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, nullIfInvalid(im.optString("type", null)));
                        }
                        insertData(rawContactId, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, values);
                    }
                }
                JSONArray organizations = args.optJSONArray("organizations");
                if (organizations != null) {
                    deleteData(rawContactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                    for (int i = 0; i < organizations.length(); i++) {
                        JSONObject organization = organizations.optJSONObject(i);
                        if (organization == null) continue;
                        ContentValues values = new ContentValues();
                        // The JSON "name" of an organization goes to COMPANY, matching the key
                        // find uses for that column.
                        values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, nullIfInvalid(organization.optString("name", null)));
                        values.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, nullIfInvalid(organization.optString("department", null)));
                        values.put(ContactsContract.CommonDataKinds.Organization.TITLE, nullIfInvalid(organization.optString("title", null)));
                        putType(values, organizationTypeToInt(organization.optString("type", null)), ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.LABEL, organization.optString("type", null));
                        insertData(rawContactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, values);
                    }
                }
                JSONArray urls = args.optJSONArray("urls");
                if (urls != null) {
                    deleteData(rawContactId, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                    for (int i = 0; i < urls.length(); i++) {
                        JSONObject url = urls.optJSONObject(i);
                        if (url == null) continue;
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.CommonDataKinds.Website.URL, nullIfInvalid(url.optString("value", null)));
                        // The same TYPE_CUSTOM-plus-label rule as phones applies; a type such as
                        // "portfolio" is kept as the label.
                        putType(values, websiteTypeToInt(url.optString("type", null)), ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.LABEL, url.optString("type", null));
                        insertData(rawContactId, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, values);
                    }
                }
                JSONArray photos = args.optJSONArray("photos");
                if (photos != null) {
                    // Existing photo rows go before any photo is read. If readPhoto then throws,
                    // the contact is left without photos and the transaction is rejected.
                    deleteData(rawContactId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    for (int i = 0; i < photos.length(); i++) {
                        JSONObject photo = photos.optJSONObject(i);
                        // Null entries and entries without a usable "value" are skipped rather
                        // than failing the save.
                        String value = photo == null ? null : nullIfInvalid(photo.optString("value", null));
                        if (value == null) continue;
                        // readPhoto throws for a URL isPermitted refuses or a path outside the
                        // allowed folders, which lands in the generic catch; a null result (a
                        // non-200 download or no path) only skips this entry.
                        byte[] bytes = readPhoto(value);
                        if (bytes == null) continue;
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
                        insertData(rawContactId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, values);
                    }
                }

                // The contact id is looked up after all writes, because the provider assigns a new
                // raw contact to a contact on its own. If no row is found, the transaction
                // resolves with a null id.
                Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.CONTACT_ID},
                        ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(rawContactId)}, null);
                String contactId = null;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        contactId = cursor.getString(0);
                    }
                    cursor.close();
                }
                resolveTransactionWithResult(transactionId, contactId);
            } catch (SecurityException e) {
                rejectTransactionWithResult(transactionId, "PERMISSION_DENIED");
            } catch (Exception e) {
                rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
            }
            return true;
        }

        /**
         * Deletes every raw contact whose CONTACT_ID equals the given id, so a contact joined from
         * several raw contacts loses all of them. This differs from save, which edits only the
         * first.
         */
        private boolean removeContact(String transactionId, JSONObject args) {
            String id = args == null ? null : nullIfInvalid(args.optString("id", null));
            // A missing, empty or "null" id is rejected before any provider call.
            if (id == null) {
                rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
                return true;
            }
            try {
                int count = context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                        ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{id});
                // A count of zero means no raw contact had that id, which is reported as
                // UNKNOWN_ERROR.
                if (count > 0) {
                    // Resolves without a result value, unlike save, which returns the contact id.
                    resolveTransaction(transactionId);
                } else {
                    rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
                }
            } catch (SecurityException e) {
                rejectTransactionWithResult(transactionId, "PERMISSION_DENIED");
            } catch (Exception e) {
                rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
            }
            return true;
        }

        // a known type, or a custom one with its label
        private static void putType(ContentValues values, int type, String typeColumn, String labelColumn, String label) {
            // -1 is the shared "unknown" value from the *ToInt helpers. An empty type string also
            // lands here, giving TYPE_CUSTOM with a null label, because nullIfInvalid turns ""
            // into null.
            if (type == -1) {
                values.put(typeColumn, ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM);
                values.put(labelColumn, nullIfInvalid(label));
            } else {
                values.put(typeColumn, type);
            }
        }

        /**
         * Removes every data row of one MIME type for one raw contact, passing both values as
         * selection arguments. It does not look at subtype columns such as the event type.
         */
        private void deleteData(long rawContactId, String mimeType) {
            context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
                    ContactsContract.Data.RAW_CONTACT_ID + " = ? and " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{String.valueOf(rawContactId), mimeType});
        }

        /**
         * Adds the raw contact id and MIME type to the caller's ContentValues in place before
         * inserting; the returned row URI is not used.
         */
        private void insertData(long rawContactId, String mimeType, ContentValues values) {
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, mimeType);
            context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }

        /**
         * The delete must come before the insert, or the row just inserted would be removed too.
         */
        private void replaceData(long rawContactId, String mimeType, ContentValues values) {
            deleteData(rawContactId, mimeType);
            insertData(rawContactId, mimeType, values);
        }

        // a photo's bytes from an http(s) URL that the whitelist allows, a content URI or a file path
        // in the app's files or cache folder or on the external storage
        private byte[] readPhoto(String value) throws Exception {
            // Only web URLs reach isPermitted, with the key "fenmero.contact.save". When it
            // returns false the save fails instead of skipping the photo.
            if (value.startsWith("http:") || value.startsWith("https:")) {
                if (!isPermitted(value, "fenmero.contact.save")) throw new IOException("Photo URL not allowed: " + value);
                // May return null for a non-200 status, which the caller treats as "no photo".
                return downloadUrl(value);
            }
            // A value without a known scheme is used as a file system path as it stands.
            String path = value;
            if (value.startsWith("content:")) {
                // Content URIs become a path through the provider's DATA column.
                path = getFilePathFromUri(context, Uri.parse(value));
            } else if (value.startsWith("file:")) {
                path = Uri.parse(value).getPath();
            }
            // The folder check covers plain paths and file: URIs; content URIs skip it and are
            // read from the path their provider returned.
            if (path != null && !value.startsWith("content:")) {
                boolean inside = false;
                for (File folder : new File[]{context.getFilesDir(), context.getCacheDir(), Environment.getExternalStorageDirectory()}) {
                    // Canonical paths resolve ".." and symlinks before the prefix test, and the
                    // added separator stops "/a/files2/x" from matching the folder "/a/files". A
                    // path equal to the folder itself does not match. A null folder counts as no
                    // match.
                    inside |= folder != null && new File(path).getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
                }
                // A path under none of the three folders makes the whole save fail.
                if (!inside) throw new IOException("Photo outside the app's folders: " + value);
            }
            // A null path, such as a DATA column with no value, yields null so that the caller
            // skips the entry; otherwise the whole file is read into memory.
            return path == null ? null : Files.readAllBytes(new File(path).toPath());
        }
    }

    /**
     * Lists device contacts for the page. It reads "fields", "filter" and "multiple", each in its
     * own try, so a missing key or null args leaves the defaults (no fields, no filter, single
     * match). It then walks every row of the Contacts table and runs one provider query per field
     * kind for each contact. Only the selected fields enter both the result map and the text the
     * filter searches.
     */
    private boolean findContacts(String transactionId, JSONObject args){
        JSONArray fields = null;
        try{ fields = args.getJSONArray("fields"); } catch (Exception e) {}
        String filter = null;
        try{ filter = args.getString("filter"); } catch (Exception e) {}
        boolean multiple = false;
        try{ multiple = args.getBoolean("multiple"); } catch (Exception e) {}
        // The filter and the text it is compared with are both lowercased, so matching ignores
        // case.
        if (!TextUtils.isEmpty(filter))
        {
            filter = filter.toLowerCase();
        }
        boolean getAll = false;
        HashMap<String, String> fieldsDict = new HashMap<String, String>();
        if (fields != null && fields.length() > 0){
            try{
                // "*" counts only as the first entry, and then selects every field; later entries
                // are not read.
                if (fields.getString(0).equals("*")) getAll = true;
            } catch (Exception e){}
            if (!getAll){
                try {
                    // An exception part way through ends the loop, keeping only the entries added
                    // before it.
                    for (int i = 0; i<fields.length(); i++){
                        String f = null;
                        f = fields.getString(i);
                        fieldsDict.put(f, "yes");
                    }
                } catch (Exception e) {}
            }
        }
        // With no usable field list, only the id is returned for each contact.
        if (!getAll && fieldsDict.size() < 1){
            fieldsDict.put("id", "yes");
        }

        ArrayList<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        Cursor cursor = null;
        try {
            // A null projection asks for every column, because the code below reads _ID and
            // DISPLAY_NAME by column name.
            cursor = context.getContentResolver().query(android.provider.ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }
        catch (SecurityException e)
        {
            rejectTransactionWithResult(transactionId, "PERMISSION_DENIED");
            return true;
        } catch (Exception e){
            rejectTransactionWithResult(transactionId, "UNKNOWN_ERROR");
            return true;
        }
        // A null cursor gives an empty result list, not a rejection.
        if (cursor != null){
            while (cursor.moveToNext()){
                try {
                    Map<String, Object> contact = new HashMap<String, Object>();
                    // The id is read for every contact even when it is not returned, because each
                    // query below selects rows by it.
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String compareStr = "";
                    // compareStr collects a space before each selected value. With fields
                    // ["displayName"] and filter "ann", a contact named "Anne" matches, but one
                    // whose only "ann" is in an email does not.
                    if (getAll == true || fieldsDict.containsKey("id")){
                        contact.put("id", id);
                        compareStr += " " + id;
                    }
                    String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    if (getAll == true || fieldsDict.containsKey("displayName")){
                        contact.put("displayName", displayName);
                        compareStr += " " + displayName;
                    }
                    //Name
                    Cursor nameCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.CONTACT_ID + " = " + id + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", null, null);
                    // One map is shared by all StructuredName rows, so the last row's parts end up
                    // in the result, while compareStr collects the parts of every row.
                    Map<String, Object> name = new HashMap<String, Object>();
                    while(nameCursor.moveToNext()) {
                        String familyName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                        String givenName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                        String middleName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                        String honorificPrefix = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                        String honorificSuffix = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
                        name.put("familyName", familyName);
                        name.put("givenName", givenName);
                        name.put("middleName", middleName);
                        name.put("honorificPrefix", honorificPrefix);
                        name.put("honorificSuffix", honorificSuffix);
                        if (getAll == true || fieldsDict.containsKey("name"))
                        {
                            compareStr += " " + familyName + " " + givenName + " " + middleName + " " + honorificPrefix + " " + honorificSuffix;
                            contact.put("name", name);
                        }
                    }
                    nameCursor.close();


                    //Note
                    Cursor noteCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.CONTACT_ID + " = " + id + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'", null, null);
                    // Only the first Note row is read, and likewise for birthday and nickname
                    // below.
                    if(noteCursor.moveToNext()) {
                        String note = noteCursor.getString(noteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.DATA1));
                        if (getAll == true || fieldsDict.containsKey("note"))
                        {
                            compareStr += " " + note;
                            contact.put("note", note);
                        }
                    }
                    noteCursor.close();

                    //Birthday
                    Cursor birthdayCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.CONTACT_ID + " = " + id + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' and " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, null, null);
                    // A birthday stored as "1990-04-21" is returned as "1990/04/21 00:00:00",
                    // which saveContact cuts back. The filter text uses the dashed form. A null
                    // START_DATE makes replace throw, and the inner catch then leaves the birthday
                    // out.
                    if(birthdayCursor.moveToNext()) {
                        try {
                            String birthday = birthdayCursor.getString(birthdayCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                            if (getAll == true || fieldsDict.containsKey("birthday"))
                            {
                                contact.put("birthday", birthday.replace("-", "/") + " 00:00:00");
                                compareStr += " " + birthday;
                            }
                        } catch (Exception e){}
                    }
                    birthdayCursor.close();

                    //Phone Numbers
                    Cursor phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                    // Type is the name of the stored constant when above zero; otherwise, for a
                    // custom row, it is the row's LABEL.
                    List<Map<String, Object>> phones = new ArrayList<Map<String, Object>>();
                    while(phoneCursor.moveToNext()){
                        Map<String, Object> phone = new HashMap<String, Object>();
                        String value = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        int intType = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String strType = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                        if (intType > 0){
                            strType = phoneTypeName(intType);
                        }
                        phone.put("type", strType);
                        phone.put("value", value);
                        phone.put("pref", false);
                        if (getAll == true || fieldsDict.containsKey("phoneNumbers"))
                        {
                            phones.add(phone);
                            compareStr += " " + value;
                        }
                    }
                    // The list key is always present, as an empty list when phoneNumbers was not
                    // requested; the same holds for the other list fields below. "pref" is always
                    // false.
                    contact.put("phoneNumbers", phones);
                    phoneCursor.close();

                    //Emails
                    Cursor emailCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
                    // Emails follow the same type and label rule as phones, reading the address
                    // from DATA1.
                    List<Map<String, Object>> emails = new ArrayList<Map<String, Object>>();
                    while(emailCursor.moveToNext()){
                        Map<String, Object> email = new HashMap<String, Object>();
                        String value = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                        int intType = emailCursor.getInt(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        String strType = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                        if (intType > 0){
                            strType = emailTypeName(intType);
                        }
                        email.put("type", strType);
                        email.put("value", value);
                        email.put("pref", false);
                        if (getAll == true || fieldsDict.containsKey("emails"))
                        {
                            emails.add(email);
                            compareStr += " " + value;
                        }
                    }
                    contact.put("emails", emails);
                    emailCursor.close();



                    //Addresses
                    Cursor addCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + id, null, null);
                    // Every postal column is read for each row, but only the formatted address is
                    // added to the filter text.
                    List<Map<String, Object>> addresses = new ArrayList<Map<String, Object>>();
                    while(addCursor.moveToNext()){
                        Map<String, Object> address = new HashMap<String, Object>();
                        String country = addCursor.getString(addCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        String locality = addCursor.getString(addCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        String formatted = addCursor.getString(addCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                        String postalCode = addCursor.getString(addCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        String region = addCursor.getString(addCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        String streetAddress = addCursor.getString(addCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        int intType = addCursor.getInt(addCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                        String strType = addCursor.getString(addCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
                        if (intType > 0){
                            strType = postalTypeName(intType);
                        }
                        address.put("type", strType);
                        address.put("pref", false);
                        address.put("formatted", formatted);
                        address.put("country", country);
                        // countryCode is always empty, since no provider column feeds it.
                        address.put("countryCode", "");
                        address.put("postalCode", postalCode);
                        address.put("streetAddress", streetAddress);
                        address.put("region", region);
                        address.put("locality", locality);

                        if (getAll == true || fieldsDict.containsKey("addresses"))
                        {
                            compareStr += " " + formatted;
                            addresses.add(address);
                        }
                    }
                    contact.put("addresses", addresses);
                    addCursor.close();

                    //Websites
                    Cursor wsCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.CONTACT_ID + " = " + id + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'", null, null);
                    // Website rows come from the generic Data table filtered by MIME type, unlike
                    // phones, emails and addresses, which use their own content URIs.
                    List<Map<String, Object>> websites = new ArrayList<Map<String, Object>>();
                    while(wsCursor.moveToNext()){
                        Map<String, Object> url = new HashMap<String, Object>();
                        String value = wsCursor.getString(wsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                        int intType = wsCursor.getInt(wsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                        String strType = wsCursor.getString(wsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));
                        if (intType > 0){
                            strType = websiteTypeName(intType);
                        }
                        url.put("type", strType);
                        url.put("value", value);
                        url.put("pref", false);

                        if (getAll == true || fieldsDict.containsKey("urls"))
                        {
                            compareStr += " " + value;
                            websites.add(url);
                        }
                    }
                    contact.put("urls", websites);
                    wsCursor.close();

                    //Nickname
                    Cursor nnCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + id + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'", null, null);
                    // A nickname is reported and searched only when the first Nickname row exists
                    // and the field was requested.
                    if (nnCursor.moveToNext()){
                        String nickname = nnCursor.getString(nnCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                        if (getAll == true || fieldsDict.containsKey("nickname"))
                        {
                            compareStr += " " + nickname;
                            contact.put("nickname", nickname);
                        }
                    }
                    nnCursor.close();

                    //IMs
                    Cursor imCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + id + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'", null, null);
                    // For IMs the protocol stands in for the type; when it is not above zero,
                    // CUSTOM_PROTOCOL supplies the text.
                    List<Map<String, Object>> ims = new ArrayList<Map<String, Object>>();
                    while(imCursor.moveToNext()){
                        Map<String, Object> im = new HashMap<String, Object>();
                        String value = imCursor.getString(imCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                        int intType = imCursor.getInt(imCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
                        String strType = imCursor.getString(imCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
                        if (intType > 0){
                            strType = imProtocolName(intType);
                        }
                        im.put("type", strType);
                        im.put("value", value);
                        im.put("pref", false);
                        if (getAll == true || fieldsDict.containsKey("ims"))
                        {
                            compareStr += " " + value;
                            ims.add(im);
                        }
                    }
                    contact.put("ims", ims);
                    imCursor.close();

                    //Organizations
                    Cursor orgCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + id + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'", null, null);
                    // Company, department and title all go into the filter text; the company is
                    // returned under "name", which saveContact reads back into COMPANY.
                    List<Map<String, Object>> organizations = new ArrayList<Map<String, Object>>();
                    while(orgCursor.moveToNext()){
                        Map<String, Object> organization = new HashMap<String, Object>();
                        String company = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                        String department = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                        String title = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                        int intType = orgCursor.getInt(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
                        String strType = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.LABEL));
                        if (intType > 0) {
                            strType = organizationTypeName(intType);
                        }
                        organization.put("type", strType);
                        organization.put("name", company);
                        organization.put("department", department);
                        organization.put("title", title);
                        organization.put("pref", false);
                        if (getAll == true || fieldsDict.containsKey("organizations")) {
                            compareStr += " " + company + " " + department + " " + title;
                            organizations.add(organization);
                        }
                    }
                    contact.put("organizations", organizations);
                    orgCursor.close();

                    //Photos
                    Cursor photoCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + id + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
                    // Photos are returned for every contact whatever the field list says, and
                    // never enter the filter text. The value is the row's PHOTO_URI string, typed
                    // "url".
                    List<Map<String, Object>> photos = new ArrayList<Map<String, Object>>();
                    while(photoCursor.moveToNext()){
                        try {
                            Map<String, Object> photo = new HashMap<String, Object>();
                            String uriStr = photoCursor.getString(photoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_URI));
                            photo.put("type", "url");
                            try {
                                photo.put("value", uriStr);
                                photo.put("pref", false);
                                photos.add(photo);
                            } catch (Exception e){
                            }
                        } catch (Exception e){}
                    }
                    contact.put("photos", photos);
                    photoCursor.close();


                    // Without a filter every contact is added and "multiple" has no effect. With a
                    // filter and multiple false, the loop stops after the first match, so at most
                    // one contact comes back.
                    if (TextUtils.isEmpty(filter)){
                        results.add(contact);
                    } else {
                        compareStr = compareStr.toLowerCase();
                        if (compareStr.contains(filter)){
                            results.add(contact);
                            if (multiple == false){
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            // The cursor is closed even when the loop ended early on a match, because break leaves
            // only the while loop.
            try {
                cursor.close();
            } catch (Exception e){}
        }
        // Resolves with the list of maps even when it is empty. A contact whose processing threw
        // was skipped silently by the per-contact catch.
        resolveTransactionWithResult(transactionId, results);
        return true;
    }
}
