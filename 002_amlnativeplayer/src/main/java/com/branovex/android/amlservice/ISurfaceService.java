/*
 * Holds the binder contract between the player and a separate decoding service, with both ends of
 * the wire. Stub is extended by the service and turns each incoming transaction back into a method
 * call. Proxy, which asInterface returns for a remote binder, writes each call into a Parcel and
 * sends it. Both sides must agree on the interface token, the transaction code of each method, and
 * the order in which arguments and results are written and read; changing any of these on one side
 * alone breaks the calls. Every Proxy call passes flags 0, so it waits for the service's reply and
 * rethrows any exception that the reply reports.
 */
package com.branovex.android.amlservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.view.Surface;

/**
 * The binder interface of the AmLogic decoding service (the external app's
 * com.branovex.android.amlservice.RemoteService). The player opens the hardware decoder on the
 * PIDs and formats of the stream, gives it the surface and the shared memory of its input buffers,
 * then signals or injects the elementary stream data and reads back the decoder's PTS. Written as
 * the aidl tool would generate it from the service's interface.
 */
public interface ISurfaceService extends IInterface {

    /** Opens the decoder on the given formats and PIDs. */
    void open(int videoFormat, int videoPid, int audioFormat, int audioPid, int subtitleFormat, int subtitlePid) throws RemoteException;

    /** Closes the decoder. */
    void close() throws RemoteException;

    /** Switches the audio stream of the open decoder. */
    void setInjectAudio(int audioPid, int audioFormat) throws RemoteException;

    /** Starts or resumes taking stream data. */
    void resumeInject() throws RemoteException;

    /** Pauses taking stream data. */
    void pauseInject() throws RemoteException;

    /** Stops taking stream data. */
    void stopInject() throws RemoteException;

    /** The surface the video is shown on. */
    void setSurface(Surface surface) throws RemoteException;

    /** The shared memory the video buffers are written to. */
    void setVideoSharedMemory(SharedMemory sharedMemory) throws RemoteException;

    /** The shared memory the audio buffers are written to. */
    void setAudioSharedMemory(SharedMemory sharedMemory) throws RemoteException;

    /** Video data is ready in the shared memory. */
    void signalVideoBufferReady(int region, int offset, int length) throws RemoteException;

    /** Audio data is ready in the shared memory. */
    void signalAudioBufferReady(int region, int offset, int length) throws RemoteException;

    /** Video data, copied. */
    void injectVideoBuffer(byte[] data) throws RemoteException;

    /** Audio data, copied. */
    void injectAudioBuffer(byte[] data) throws RemoteException;

    /** Puts the PTS of the video being shown in pts[0]. */
    void getVideoPts(long[] pts) throws RemoteException;

    /** Puts the PTS of the audio being played in pts[0]. */
    void getAudioPts(long[] pts) throws RemoteException;

    /** The service side: a Binder that unparcels each call and hands it to the implementation. */
    abstract class Stub extends Binder implements ISurfaceService {

        /**
         * The proxy writes this token first, and enforceInterface checks it on the service.
         * attachInterface also registers the local implementation under it, so it must be
         * identical on both ends.
         */
        private static final String DESCRIPTOR = "com.branovex.android.amlservice.ISurfaceService";

        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION in the order of the methods, and
         * they are each call's identity on the wire. Renumbering one on a single side would send
         * calls to the wrong method.
         */
        static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setInjectAudio = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_resumeInject = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_pauseInject = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_stopInject = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setSurface = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setVideoSharedMemory = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setAudioSharedMemory = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_signalVideoBufferReady = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_signalAudioBufferReady = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_injectVideoBuffer = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_injectAudioBuffer = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getVideoPts = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getAudioPts = IBinder.FIRST_CALL_TRANSACTION + 14;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it, which
            // is how asInterface skips the proxy for a binder in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface of a binder: the local implementation when the binder is one, else a proxy
         * that makes the calls through the binder; null for a null binder.
         */
        public static ISurfaceService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A remote binder yields null here and falls through to a new Proxy; the instanceof
            // test also rejects a local object registered for another interface.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISurfaceService) {
                return (ISurfaceService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the platform's query for the descriptor. It is answered
            // before enforceInterface because the caller sends no token with it.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the user range go to Binder's own handling without the token check.
            if (code < IBinder.FIRST_CALL_TRANSACTION || code > IBinder.LAST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            // A parcel whose token differs from DESCRIPTOR makes enforceInterface throw a
            // SecurityException, so no argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                // The arguments are read in exactly the order Proxy.open writes them: video
                // format, video PID, audio format, audio PID, subtitle format, subtitle PID.
                case TRANSACTION_open: {
                    int _videoFormat = data.readInt();
                    int _videoPid = data.readInt();
                    int _audioFormat = data.readInt();
                    int _audioPid = data.readInt();
                    int _subtitleFormat = data.readInt();
                    int _subtitlePid = data.readInt();
                    open(_videoFormat, _videoPid, _audioFormat, _audioPid, _subtitleFormat, _subtitlePid);
                    // writeNoException writes the success header that the proxy's readException
                    // consumes before it looks at any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_close: {
                    close();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setInjectAudio: {
                    // Here the PID comes before the format, the reverse of the pairs in open, and
                    // Proxy.setInjectAudio writes them in this same order.
                    int _audioPid = data.readInt();
                    int _audioFormat = data.readInt();
                    setInjectAudio(_audioPid, _audioFormat);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resumeInject: {
                    resumeInject();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pauseInject: {
                    pauseInject();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopInject: {
                    stopInject();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSurface: {
                    // readTypedObject first reads the presence flag that writeTypedObject wrote,
                    // so a null surface sent by the proxy arrives as null.
                    Surface _surface = data.readTypedObject(Surface.CREATOR);
                    setSurface(_surface);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVideoSharedMemory: {
                    // A SharedMemory crosses the binder as a file descriptor in the parcel, so
                    // both processes end up with the same memory region.
                    SharedMemory _sharedMemory = data.readTypedObject(SharedMemory.CREATOR);
                    setVideoSharedMemory(_sharedMemory);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setAudioSharedMemory: {
                    SharedMemory _sharedMemory = data.readTypedObject(SharedMemory.CREATOR);
                    setAudioSharedMemory(_sharedMemory);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_signalVideoBufferReady: {
                    // The three ints locate data within the memory passed through
                    // setVideoSharedMemory; only the numbers cross the binder, not the data.
                    int _region = data.readInt();
                    int _offset = data.readInt();
                    int _length = data.readInt();
                    signalVideoBufferReady(_region, _offset, _length);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_signalAudioBufferReady: {
                    int _region = data.readInt();
                    int _offset = data.readInt();
                    int _length = data.readInt();
                    signalAudioBufferReady(_region, _offset, _length);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_injectVideoBuffer: {
                    // createByteArray allocates a new array from the parcel's contents, so the
                    // implementation works on its own copy. A null array written by the proxy
                    // comes back as null.
                    byte[] _data = data.createByteArray();
                    injectVideoBuffer(_data);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_injectAudioBuffer: {
                    byte[] _data = data.createByteArray();
                    injectAudioBuffer(_data);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getVideoPts: {
                    // Only the length of the caller's array arrives. The service fills a fresh
                    // array of that length, which is then sent back whole.
                    long[] _pts = new long[data.readInt()];
                    getVideoPts(_pts);
                    reply.writeNoException();
                    // The result follows the no-exception header, which is the order in which the
                    // proxy reads them back.
                    reply.writeLongArray(_pts);
                    return true;
                }
                case TRANSACTION_getAudioPts: {
                    long[] _pts = new long[data.readInt()];
                    getAudioPts(_pts);
                    reply.writeNoException();
                    reply.writeLongArray(_pts);
                    return true;
                }
                // Codes in the user range beyond the last method fall to Binder's default
                // handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** The client side: each call is parceled and sent through the binder of the service. */
        private static final class Proxy implements ISurfaceService {

            /**
             * The service's binder, which receives every transaction this proxy sends.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so handing it to asInterface again yields another
                // proxy rather than a local object.
                return remote;
            }

            @Override
            public void open(int videoFormat, int videoPid, int audioFormat, int audioPid, int subtitleFormat, int subtitlePid) throws RemoteException {
                // Parcels come from the platform pool and are recycled in the finally block even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first so that enforceInterface on the service can check it
                    // before any argument is read.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(videoFormat);
                    _data.writeInt(videoPid);
                    _data.writeInt(audioFormat);
                    _data.writeInt(audioPid);
                    _data.writeInt(subtitleFormat);
                    _data.writeInt(subtitlePid);
                    // Flags 0 make this a two-way call that blocks until the service has run open
                    // and replied.
                    remote.transact(Stub.TRANSACTION_open, _data, _reply, 0);
                    // readException throws here any exception the service reported, so a failure
                    // on the service side surfaces as an exception from this method.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void close() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_close, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setInjectAudio(int audioPid, int audioFormat) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The PID is written before the format, matching the read order in the
                    // TRANSACTION_setInjectAudio case.
                    _data.writeInt(audioPid);
                    _data.writeInt(audioFormat);
                    remote.transact(Stub.TRANSACTION_setInjectAudio, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resumeInject() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_resumeInject, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pauseInject() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_pauseInject, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopInject() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_stopInject, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setSurface(Surface surface) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // With flags 0, writeTypedObject writes a null marker for a null surface, or a
                    // present marker followed by the surface.
                    _data.writeTypedObject(surface, 0);
                    remote.transact(Stub.TRANSACTION_setSurface, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setVideoSharedMemory(SharedMemory sharedMemory) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The memory object is written the same way as the surface, which
                    // readTypedObject on the service side expects.
                    _data.writeTypedObject(sharedMemory, 0);
                    remote.transact(Stub.TRANSACTION_setVideoSharedMemory, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setAudioSharedMemory(SharedMemory sharedMemory) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedObject(sharedMemory, 0);
                    remote.transact(Stub.TRANSACTION_setAudioSharedMemory, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void signalVideoBufferReady(int region, int offset, int length) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the position of the data is sent; the bytes themselves must already be
                    // in the memory given through setVideoSharedMemory.
                    _data.writeInt(region);
                    _data.writeInt(offset);
                    _data.writeInt(length);
                    remote.transact(Stub.TRANSACTION_signalVideoBufferReady, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void signalAudioBufferReady(int region, int offset, int length) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same layout as the video signal: region, offset, then length.
                    _data.writeInt(region);
                    _data.writeInt(offset);
                    _data.writeInt(length);
                    remote.transact(Stub.TRANSACTION_signalAudioBufferReady, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void injectVideoBuffer(byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The whole array is copied into the parcel on every call, unlike the signal
                    // calls, which pass only positions within shared memory.
                    _data.writeByteArray(data);
                    remote.transact(Stub.TRANSACTION_injectVideoBuffer, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void injectAudioBuffer(byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Like the video variant, each call copies the full array across the binder.
                    _data.writeByteArray(data);
                    remote.transact(Stub.TRANSACTION_injectAudioBuffer, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getVideoPts(long[] pts) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only pts.length is sent; the service answers with an array of that same
                    // length.
                    _data.writeInt(pts.length);
                    remote.transact(Stub.TRANSACTION_getVideoPts, _data, _reply, 0);
                    _reply.readException();
                    // readLongArray fills pts in place and requires the returned length to match.
                    // This holds because the Stub allocates an array of exactly the length sent.
                    _reply.readLongArray(pts);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getAudioPts(long[] pts) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Works like getVideoPts: the length is sent, and the reply's array is copied
                    // into pts.
                    _data.writeInt(pts.length);
                    remote.transact(Stub.TRANSACTION_getAudioPts, _data, _reply, 0);
                    _reply.readException();
                    _reply.readLongArray(pts);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
