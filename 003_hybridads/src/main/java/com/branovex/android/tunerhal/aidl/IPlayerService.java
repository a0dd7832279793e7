/*
 * Binder interface to the tuner HAL player service, with a Stub for the service side and a Proxy
 * for the client side. A client gets an instance through Stub.asInterface. Each Proxy method
 * writes the interface token and its arguments into a Parcel, sends it with the method's
 * transaction code and reads back the exception header and any result. Stub.onTransact checks the
 * token, reads the arguments in the same order, calls the implementation and writes the reply. For
 * every code, the Proxy's write order and the Stub's read order must match exactly, and the codes
 * must match the service's numbering.
 */
package com.branovex.android.tunerhal.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.view.Surface;
import com.branovex.android.tunerhal.aidl.dvb.ByteArray;
import java.util.List;

/**
 * The binder interface of the set-top box tuner HAL's player service, as far as the hybrid ads use
 * it: an ad player instance is configured for the ad's video and audio, takes the ad's elementary
 * stream through shared memory and reports its position. Written as the aidl tool would generate it
 * from the service's interface.
 */
public interface IPlayerService extends IInterface {

    /** The shared memory the ad's video buffers are written to. */
    void setVideoSharedMemory(int instance, SharedMemory sharedMemory) throws RemoteException;

    /** The shared memory the ad's audio buffers are written to. */
    void setAudioSharedMemory(int instance, SharedMemory sharedMemory) throws RemoteException;

    /** Configures the ad video decoder of the instance on the surface. */
    void configureAdVideo(int instance, Surface surface, String mimeType, int width, int height, List<ByteArray> csd, float frameRate, int rotationDegrees, int colorTransfer, int colorRange, int colorSpace, ByteArray hdrStaticInfo, int maxWidth, int maxHeight, int maxInputSize) throws RemoteException;

    /** Configures the ad audio decoder of the instance. */
    void configureAdAudio(int instance, Surface surface, String mimeType, int sampleRate, int channelCount, List<ByteArray> csd, int maxInputSize) throws RemoteException;

    /** An ad video sample is ready in the shared memory; length 0 ends the stream. */
    void signalAdVideoBufferReady(int instance, int region, int offset, int length, long timeUs) throws RemoteException;

    /** An ad audio sample is ready in the shared memory; length 0 ends the stream. */
    void signalAdAudioBufferReady(int instance, int region, int offset, int length, long timeUs) throws RemoteException;

    /** Closes the ad player of the instance. */
    void closeAdPlayer(int instance) throws RemoteException;

    /** The playback position in microseconds of the content type (ServiceParameters.CONTENT_TYPE_*). */
    long getPosition(int instance, int contentType) throws RemoteException;

    /** The service side: a Binder that unparcels each call and hands it to the implementation. */
    abstract class Stub extends Binder implements IPlayerService {

        /**
         * Written as the token of every proxy call, checked by enforceInterface and returned for
         * INTERFACE_TRANSACTION; it must equal the service's string or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.branovex.android.tunerhal.aidl.IPlayerService";

        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION in declaration order, so
         * getPosition is FIRST_CALL_TRANSACTION + 7. Renumbering one would send its arguments to a
         * different method on a service built on this numbering.
         */
        static final int TRANSACTION_setVideoSharedMemory = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_setAudioSharedMemory = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_configureAdVideo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_configureAdAudio = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_signalAdVideoBufferReady = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_signalAdAudioBufferReady = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_closeAdPlayer = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getPosition = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            // After attachInterface, queryLocalInterface(DESCRIPTOR) on this binder returns this
            // object, so asInterface in the same process uses it directly with no proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface of a binder: the local implementation when the binder is one, else a proxy
         * that makes the calls through the binder; null for a null binder.
         */
        public static IPlayerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from another process has no local interface and returns null here, so it
            // gets a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPlayerService) {
                return (IPlayerService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder.
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answered before the token check, because this system transaction carries no
            // interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // System transactions outside the user call range go to Binder's default handling,
            // since enforceInterface would reject their parcels.
            if (code < IBinder.FIRST_CALL_TRANSACTION || code > IBinder.LAST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws a SecurityException if the token is not DESCRIPTOR, so a parcel meant for
            // another interface never reaches the switch.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_setVideoSharedMemory: {
                    int _instance = data.readInt();
                    // readTypedObject first reads a presence flag and yields null when the proxy
                    // wrote a null object.
                    SharedMemory _sharedMemory = data.readTypedObject(SharedMemory.CREATOR);
                    setVideoSharedMemory(_instance, _sharedMemory);
                    // The no-exception header comes before any result, because the Proxy's
                    // readException consumes it first.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setAudioSharedMemory: {
                    int _instance = data.readInt();
                    SharedMemory _sharedMemory = data.readTypedObject(SharedMemory.CREATOR);
                    setAudioSharedMemory(_instance, _sharedMemory);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_configureAdVideo: {
                    int _instance = data.readInt();
                    Surface _surface = data.readTypedObject(Surface.CREATOR);
                    String _mimeType = data.readString();
                    int _width = data.readInt();
                    int _height = data.readInt();
                    // Yields null when the proxy wrote a null list, since writeTypedList(null)
                    // writes a length of -1.
                    List<ByteArray> _csd = data.createTypedArrayList(ByteArray.CREATOR);
                    // From here the reads follow the proxy's writes one for one; reading a float
                    // where an int was written would shift every later argument.
                    float _frameRate = data.readFloat();
                    int _rotationDegrees = data.readInt();
                    int _colorTransfer = data.readInt();
                    int _colorRange = data.readInt();
                    int _colorSpace = data.readInt();
                    // This can be null, just like the surface.
                    ByteArray _hdrStaticInfo = data.readTypedObject(ByteArray.CREATOR);
                    int _maxWidth = data.readInt();
                    int _maxHeight = data.readInt();
                    int _maxInputSize = data.readInt();
                    configureAdVideo(_instance, _surface, _mimeType, _width, _height, _csd, _frameRate, _rotationDegrees, _colorTransfer, _colorRange, _colorSpace, _hdrStaticInfo, _maxWidth, _maxHeight, _maxInputSize);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_configureAdAudio: {
                    int _instance = data.readInt();
                    Surface _surface = data.readTypedObject(Surface.CREATOR);
                    String _mimeType = data.readString();
                    int _sampleRate = data.readInt();
                    int _channelCount = data.readInt();
                    List<ByteArray> _csd = data.createTypedArrayList(ByteArray.CREATOR);
                    int _maxInputSize = data.readInt();
                    configureAdAudio(_instance, _surface, _mimeType, _sampleRate, _channelCount, _csd, _maxInputSize);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_signalAdVideoBufferReady: {
                    int _instance = data.readInt();
                    int _region = data.readInt();
                    int _offset = data.readInt();
                    int _length = data.readInt();
                    long _timeUs = data.readLong();
                    signalAdVideoBufferReady(_instance, _region, _offset, _length, _timeUs);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_signalAdAudioBufferReady: {
                    int _instance = data.readInt();
                    int _region = data.readInt();
                    int _offset = data.readInt();
                    int _length = data.readInt();
                    long _timeUs = data.readLong();
                    signalAdAudioBufferReady(_instance, _region, _offset, _length, _timeUs);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_closeAdPlayer: {
                    int _instance = data.readInt();
                    closeAdPlayer(_instance);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPosition: {
                    int _instance = data.readInt();
                    int _contentType = data.readInt();
                    // The result goes after the exception header, matching the Proxy's
                    // readException followed by readLong.
                    long _result = getPosition(_instance, _contentType);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                default:
                    // A code inside the call range that has no case falls to Binder's default
                    // handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** The client side: each call is parceled and sent through the binder of the service. */
        private static final class Proxy implements IPlayerService {

            /**
             * The service's binder; every call is sent through it.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so passing this proxy back through asInterface gives
                // another proxy on the same binder.
                return remote;
            }

            @Override
            public void setVideoSharedMemory(int instance, SharedMemory sharedMemory) throws RemoteException {
                // Both parcels come from the Parcel pool and are returned in finally, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(instance);
                    // A null memory is written as an absent marker; otherwise a presence flag is
                    // written, followed by the object with flags 0.
                    _data.writeTypedObject(sharedMemory, 0);
                    // Flags 0 make this a synchronous call that blocks until the service has
                    // replied; transact throws RemoteException if the call cannot be delivered.
                    remote.transact(Stub.TRANSACTION_setVideoSharedMemory, _data, _reply, 0);
                    // Rethrows an exception the service side wrote into the reply; if the header
                    // says no exception, it returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setAudioSharedMemory(int instance, SharedMemory sharedMemory) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(instance);
                    _data.writeTypedObject(sharedMemory, 0);
                    remote.transact(Stub.TRANSACTION_setAudioSharedMemory, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void configureAdVideo(int instance, Surface surface, String mimeType, int width, int height, List<ByteArray> csd, float frameRate, int rotationDegrees, int colorTransfer, int colorRange, int colorSpace, ByteArray hdrStaticInfo, int maxWidth, int maxHeight, int maxInputSize) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(instance);
                    _data.writeTypedObject(surface, 0);
                    _data.writeString(mimeType);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    // A null list is written as length -1, which the Stub's createTypedArrayList
                    // turns back into null.
                    _data.writeTypedList(csd);
                    // These writes must stay in the same order as the reads in the
                    // TRANSACTION_configureAdVideo case of onTransact.
                    _data.writeFloat(frameRate);
                    _data.writeInt(rotationDegrees);
                    _data.writeInt(colorTransfer);
                    _data.writeInt(colorRange);
                    _data.writeInt(colorSpace);
                    _data.writeTypedObject(hdrStaticInfo, 0);
                    _data.writeInt(maxWidth);
                    _data.writeInt(maxHeight);
                    _data.writeInt(maxInputSize);
                    remote.transact(Stub.TRANSACTION_configureAdVideo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void configureAdAudio(int instance, Surface surface, String mimeType, int sampleRate, int channelCount, List<ByteArray> csd, int maxInputSize) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(instance);
                    _data.writeTypedObject(surface, 0);
                    _data.writeString(mimeType);
                    _data.writeInt(sampleRate);
                    _data.writeInt(channelCount);
                    _data.writeTypedList(csd);
                    _data.writeInt(maxInputSize);
                    remote.transact(Stub.TRANSACTION_configureAdAudio, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void signalAdVideoBufferReady(int instance, int region, int offset, int length, long timeUs) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(instance);
                    _data.writeInt(region);
                    _data.writeInt(offset);
                    _data.writeInt(length);
                    _data.writeLong(timeUs);
                    // The length is passed on unchanged; the interface doc gives length 0 as the
                    // end of the stream, so a 0 here is meaningful.
                    remote.transact(Stub.TRANSACTION_signalAdVideoBufferReady, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void signalAdAudioBufferReady(int instance, int region, int offset, int length, long timeUs) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(instance);
                    _data.writeInt(region);
                    _data.writeInt(offset);
                    _data.writeInt(length);
                    _data.writeLong(timeUs);
                    remote.transact(Stub.TRANSACTION_signalAdAudioBufferReady, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void closeAdPlayer(int instance) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(instance);
                    // Only the instance is sent; there is no result, but readException still waits
                    // for the service to finish.
                    remote.transact(Stub.TRANSACTION_closeAdPlayer, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getPosition(int instance, int contentType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(instance);
                    _data.writeInt(contentType);
                    remote.transact(Stub.TRANSACTION_getPosition, _data, _reply, 0);
                    _reply.readException();
                    // The return value is read inside the try, and finally recycles both parcels
                    // only after the long has been read.
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
