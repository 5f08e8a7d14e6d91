// Stand-in for the device's SoundPool decoder: Robolectric's SoundPool takes every load and never
// reports it finished. This one reports each file load on the main looper, as the device does once
// it has decoded the file: loaded if it is a RIFF/WAVE file, failed otherwise (through ShadowSoundPool.notifyPathLoaded).
// A path that does not open is never reported (the device's load answers 0 and reports nothing).
package sound;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileInputStream;

@Implements(SoundPool.class)
public class SoundPoolDecoder extends ShadowSoundPool {
	@Override
	@Implementation
	protected int load(String path, int priority) {
		int id = super.load(path, priority);
		if (!new File(path).isFile()) {
			return id;
		}
		boolean decoded;
		try (FileInputStream in = new FileInputStream(path)) {
			byte[] head = new byte[12];
			decoded = in.read(head) == 12 && new String(head, 0, 4).equals("RIFF") && new String(head, 8, 4).equals("WAVE");
		} catch (Exception e) {
			decoded = false;
		}
		boolean success = decoded;
		new Handler(Looper.getMainLooper()).post(() -> notifyPathLoaded(path, success));
		return id;
	}
}
