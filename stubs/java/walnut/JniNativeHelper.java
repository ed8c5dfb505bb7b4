// Stand-in for the engine's JNI helper class (walnut.JniNativeHelper). Loading this class loads the
// engine's stand-in library (stubs/native/engine.c, libenginestandin.so), which implements the
// engine's native methods; the library binds to the class loader of this class.
package walnut;

import android.content.Context;
import android.content.res.AssetManager;

public class JniNativeHelper {
    static {
        System.loadLibrary("enginestandin");
    }

    public static native void nativeSetContext(Context context, AssetManager assets);
}
