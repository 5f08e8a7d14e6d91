/*
 * Holds the fixed registry of script-facing API names, each mapped to an ApiClassInfo that records
 * the implementing class and an optional create handler. The static initializer fills the map
 * once, when ApiClass is first loaded, and nothing in this class changes it afterwards. Keys are
 * lower-case dotted names, and sub-objects of one API are nested under its name, such as the file
 * system entries and readers. Only the application entry carries a create handler; every other
 * entry is built with a null handler.
 */
package com.fenmero.app.api.core;

import com.fenmero.app.api.accelerometer.Accelerometer;
import com.fenmero.app.api.application.Application;
import com.fenmero.app.api.bluetooth.Bluetooth;
import com.fenmero.app.api.camera.Camera;
import com.fenmero.app.api.capture.Capture;
import com.fenmero.app.api.compass.Compass;
import com.fenmero.app.api.connection.Connection;
import com.fenmero.app.api.console.Console;
import com.fenmero.app.api.contacts.Contacts;
import com.fenmero.app.api.contents.Contents;
import com.fenmero.app.api.database.Database;
import com.fenmero.app.api.database.DatabaseFactory;
import com.fenmero.app.api.device.Device;
import com.fenmero.app.api.filesystem.DirectoryEntry;
import com.fenmero.app.api.filesystem.DirectoryReader;
import com.fenmero.app.api.filesystem.FileEntry;
import com.fenmero.app.api.filesystem.FileReader;
import com.fenmero.app.api.filesystem.FileSystem;
import com.fenmero.app.api.filesystem.FileSystemFactory;
import com.fenmero.app.api.filesystem.FileTransfer;
import com.fenmero.app.api.filesystem.FileWriter;
import com.fenmero.app.api.gamesound.GameSound;
import com.fenmero.app.api.geolocation.GeoLocation;
import com.fenmero.app.api.globalization.Globalization;
import com.fenmero.app.api.http.Http;
import com.fenmero.app.api.keyboard.Keyboard;
import com.fenmero.app.api.launcher.Launcher;
import com.fenmero.app.api.list.ListView;
import com.fenmero.app.api.localnotification.LocalNotification;
import com.fenmero.app.api.media.Media;
import com.fenmero.app.api.media.MediaPlayer;
import com.fenmero.app.api.media.MediaRecorder;
import com.fenmero.app.api.notification.Notification;
import com.fenmero.app.api.platform.Platform;
import com.fenmero.app.api.security.Security;
import com.fenmero.app.api.simplestorage.SimpleStorage;
import com.fenmero.app.api.slidemenu.SlideMenu;
import com.fenmero.app.api.splashscreen.SplashScreen;
import com.fenmero.app.api.tab.Tab;
import com.fenmero.app.api.utilities.Utilities;
import com.fenmero.app.api.video.Video;
import com.fenmero.app.api.webview.WebView;
import com.fenmero.app.api.wifi.WiFi;

import java.util.HashMap;

/**
 * Final, with only static state, so it serves as a table and other classes in this package read
 * classInfos directly.
 */
final class ApiClass {
    /**
     * Raw, unsynchronized HashMap whose values are ApiClassInfo objects. Concurrent reads need no
     * locking only while nothing writes to it after the static initializer, so any later put would
     * need its own synchronization. A repeated key would silently replace the earlier entry, so
     * each name must stay unique.
     */
    static final HashMap classInfos = new HashMap<>();

    static {
        // The Builder has no setCreateHandler call, so build() stores null as
        // applicationCreateHandler.
        classInfos.put("fenmero.accelerometer", new ApiClassInfo.Builder(Accelerometer.class).build());
        // fenmero.application
        classInfos.put("fenmero.application",
                new ApiClassInfo.Builder(Application.class).setCreateHandler(Application::onApplicationCreate).build());
        classInfos.put("fenmero.bluetooth", new ApiClassInfo.Builder(Bluetooth.class).build());
        classInfos.put("fenmero.camera", new ApiClassInfo.Builder(Camera.class).build());
        classInfos.put("fenmero.capture", new ApiClassInfo.Builder(Capture.class).build());
        classInfos.put("fenmero.compass", new ApiClassInfo.Builder(Compass.class).build());
        classInfos.put("fenmero.connection", new ApiClassInfo.Builder(Connection.class).build());
        classInfos.put("fenmero.console", new ApiClassInfo.Builder(Console.class).build());
        // The singular "fenmero.contact" maps to the nested Contacts.Contact class and is kept
        // apart from the plural "fenmero.contacts" key for Contacts itself.
        classInfos.put("fenmero.contact", new ApiClassInfo.Builder(Contacts.Contact.class).build());
        classInfos.put("fenmero.contacts", new ApiClassInfo.Builder(Contacts.class).build());
        classInfos.put("fenmero.contents", new ApiClassInfo.Builder(Contents.class).build());
        classInfos.put("fenmero.database", new ApiClassInfo.Builder(Database.class).build());
        // Sub-object keys append the lower-cased class name to the parent API name, for example
        // DatabaseFactory under fenmero.database becomes fenmero.database.databasefactory.
        classInfos.put("fenmero.database.databasefactory", new ApiClassInfo.Builder(DatabaseFactory.class).build());
        classInfos.put("fenmero.device", new ApiClassInfo.Builder(Device.class).build());
        classInfos.put("fenmero.filesystem", new ApiClassInfo.Builder(FileSystem.class).build());
        // Each file system helper gets its own key, so every one of them is looked up by its full
        // dotted name.
        classInfos.put("fenmero.filesystem.directoryentry", new ApiClassInfo.Builder(DirectoryEntry.class).build());
        classInfos.put("fenmero.filesystem.directoryreader", new ApiClassInfo.Builder(DirectoryReader.class).build());
        classInfos.put("fenmero.filesystem.fileentry", new ApiClassInfo.Builder(FileEntry.class).build());
        classInfos.put("fenmero.filesystem.filereader", new ApiClassInfo.Builder(FileReader.class).build());
        classInfos.put("fenmero.filesystem.filesystemfactory", new ApiClassInfo.Builder(FileSystemFactory.class).build());
        classInfos.put("fenmero.filesystem.filetransfer", new ApiClassInfo.Builder(FileTransfer.class).build());
        classInfos.put("fenmero.filesystem.filewriter", new ApiClassInfo.Builder(FileWriter.class).build());
        classInfos.put("fenmero.gamesound", new ApiClassInfo.Builder(GameSound.class).build());
        classInfos.put("fenmero.geolocation", new ApiClassInfo.Builder(GeoLocation.class).build());
        classInfos.put("fenmero.globalization", new ApiClassInfo.Builder(Globalization.class).build());
        classInfos.put("fenmero.http", new ApiClassInfo.Builder(Http.class).build());
        classInfos.put("fenmero.keyboard", new ApiClassInfo.Builder(Keyboard.class).build());
        classInfos.put("fenmero.launcher", new ApiClassInfo.Builder(Launcher.class).build());
        // Key and class name differ here: "fenmero.list" maps to ListView from the list package.
        classInfos.put("fenmero.list", new ApiClassInfo.Builder(ListView.class).build());
        classInfos.put("fenmero.localnotification", new ApiClassInfo.Builder(LocalNotification.class).build());
        classInfos.put("fenmero.media", new ApiClassInfo.Builder(Media.class).build());
        classInfos.put("fenmero.media.mediaplayer", new ApiClassInfo.Builder(MediaPlayer.class).build());
        classInfos.put("fenmero.media.mediarecorder", new ApiClassInfo.Builder(MediaRecorder.class).build());
        classInfos.put("fenmero.notification", new ApiClassInfo.Builder(Notification.class).build());
        classInfos.put("fenmero.platform", new ApiClassInfo.Builder(Platform.class).build());
        classInfos.put("fenmero.security", new ApiClassInfo.Builder(Security.class).build());
        classInfos.put("fenmero.simplestorage", new ApiClassInfo.Builder(SimpleStorage.class).build());
        classInfos.put("fenmero.slidemenu", new ApiClassInfo.Builder(SlideMenu.class).build());
        classInfos.put("fenmero.splashscreen", new ApiClassInfo.Builder(SplashScreen.class).build());
        classInfos.put("fenmero.tab", new ApiClassInfo.Builder(Tab.class).build());
        classInfos.put("fenmero.utilities", new ApiClassInfo.Builder(Utilities.class).build());
        classInfos.put("fenmero.video", new ApiClassInfo.Builder(Video.class).build());
        // WebView here is the imported com.fenmero.app.api.webview class, not
        // android.webkit.WebView.
        classInfos.put("fenmero.webview", new ApiClassInfo.Builder(WebView.class).build());
        // This is the last entry, and the table lists every class explicitly, so a new API needs
        // both its import and a put here.
        classInfos.put("fenmero.wifi", new ApiClassInfo.Builder(WiFi.class).build());
    }
}
