/*
 * Stand-in for Android's media session service, which Robolectric lacks: createSession gives an
 * in-process session. A controller call name(packageName, args...) goes to the session callback's
 * onName(packageName, pid, uid, args...); the metadata, playback state and flags that the session
 * sets are kept for its controllers and handed to their callbacks.
 */
package host;

import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaSessionManager.class)
public class MediaSessionServiceShadow extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle info) {
        Session session = new Session(callback);
        return (ISession) Proxy.newProxyInstance(ISession.class.getClassLoader(),
                new Class<?>[] {ISession.class, ISessionController.class}, session);
    }

    private static final class Session implements InvocationHandler {
        private final MediaSession.CallbackStub mCallback;
        private final IBinder mBinder = new Binder();
        private final List<ISessionControllerCallback> mListeners = new ArrayList<>();
        private MediaMetadata mMetadata;
        private PlaybackState mState;
        private long mFlags;

        Session(MediaSession.CallbackStub callback) {
            mCallback = callback;
        }

        /** One proxy is both the session and its controller; an unhandled call returns a zero. */
        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Exception {
            Class<?> returns = method.getReturnType();
            Object result = returns == IBinder.class ? mBinder : handle(self, method.getName(), args);
            return result == null && returns.isPrimitive() && returns != void.class
                    ? Array.get(Array.newInstance(returns, 1), 0) : result;
        }

        private Object handle(Object self, String name, Object[] args) throws Exception {
            switch (name) {
                case "getController": return self;
                case "getMetadata": return mMetadata;
                case "getPlaybackState": return mState;
                case "getFlags": return mFlags;
                case "getPackageName": return RuntimeEnvironment.getApplication().getPackageName();
                case "registerCallback": return mListeners.add((ISessionControllerCallback) args[1]);
                case "unregisterCallback": return mListeners.remove(args[0]);
                case "setFlags": return mFlags = (int) args[0];
                case "setMetadata":
                    mMetadata = (MediaMetadata) args[0];
                    for (ISessionControllerCallback listener : mListeners) listener.onMetadataChanged(mMetadata);
                    return null;
                case "setPlaybackState":
                    mState = (PlaybackState) args[0];
                    for (ISessionControllerCallback listener : mListeners) listener.onPlaybackStateChanged(mState);
                    return null;
                case "destroySession":
                    for (ISessionControllerCallback listener : mListeners) listener.onSessionDestroyed();
                    return null;
            }
            String on = "on" + name.replaceFirst("^send", "");
            for (Method target : MediaSession.CallbackStub.class.getMethods()) {
                if (target.getName().equalsIgnoreCase(on) && target.getParameterCount() == args.length + 2) {
                    Object[] targetArgs = new Object[args.length + 2];
                    targetArgs[0] = args[0];
                    targetArgs[1] = Process.myPid();
                    targetArgs[2] = Process.myUid();
                    System.arraycopy(args, 1, targetArgs, 3, args.length - 1);
                    return target.invoke(mCallback, targetArgs);
                }
            }
            // A call with no case above and no matching callback, such as setQueue, is dropped
            // here and returns zero or null, so controllers never see a queue, unlike Android's
            // session service, which keeps the queue for controllers and reports it to their
            // callbacks.
            return null;
        }
    }

    /** Lets the real MediaController run over the session above. */
    @Implements(MediaController.class)
    public static class Controller {
    }

    /** Lets the real MediaController.TransportControls run over the session above. */
    @Implements(MediaController.TransportControls.class)
    public static class Controls {
    }
}
