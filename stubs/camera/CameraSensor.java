// Stand-in for the camera's image sensor: Robolectric's Camera hands takePicture's callbacks an empty
// picture. This one hands the JPEG callback the picture that the host was given (Host.overlayCapture).
package camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraSensor extends ShadowCamera {
	public static byte[] picture = new byte[0];
	@RealObject
	private Camera camera;

	@Override
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(picture, camera);
		}
	}
}
