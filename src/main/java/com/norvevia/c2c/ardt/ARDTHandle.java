package com.norvevia.c2c.ardt;

import android.support.annotation.NonNull;

import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ARDT Handle class
 * Main class to support
 * ARDT functions
 */
public class ARDTHandle {
    static {
        // Loaded once when the class is first used; every native method below fails with
        // UnsatisfiedLinkError if this library is not found.
        System.loadLibrary("ntil-android-c2c");
    }

    /**
     * Only the starting capacity of each listener set; the sets grow past it as more listeners are
     * added.
     */
    private static final int DEFAULT_LISTENER_SIZE = 10;
    private static ARDTHandle handle;
    /**
     * A HashSet, so adding the same listener twice still delivers each event to it once.
     */
    private HashSet<ARDTListener> listenerSet = new HashSet<>(DEFAULT_LISTENER_SIZE);
    private HashSet<ARDTEventListener> ardtEventListenerSet = new HashSet<>(DEFAULT_LISTENER_SIZE);

    // native methods implemented by the 'ntil-android-c2c' native library
    public native void initialize(int number);

    /**
     * Native entry points; their return codes and behaviour are defined by the native library, not
     * by this class.
     */
    public native void deInitialize();

    public native int getMaxSupportLine();

    public native String getVersion();

    public native int startProcess(int location);

    public native int stopProcess(int location);


    /**
     * Event codes passed as eventType to SocketEvent and ARDTEvent.
     */
    public final static int CONNECT_OK = 1;
    public final static int CONNECT_FAIL = 2;
    public final static int DISCONNECT = 3;

    /**
     * Data mode values; nothing in this class reads them.
     */
    public final static int DATA_RESTRUCTURE_MODE = 1;
    public final static int DATA_BASIC_MODE = 2;


    /**
     * Private so that instances come only from getInstance().
     */
    private ARDTHandle() {
    }

    /**
     * <b>Socket callback event function</b></br>
     * Forwards the event to every registered ARDTListener.
     *
     * @param eventType communication event
     * @param id        line number in ARDTTunnelManager
     */
    public void SocketEvent(int eventType, int id) {

        // The lock is held for the whole dispatch, so a listener callback runs while listenerSet
        // is locked. A listener that adds or removes listeners from its callback on the same
        // thread re-enters the lock and its change affects only later events.
        synchronized (listenerSet) {
            // Iterating a snapshot keeps the loop clear of ConcurrentModificationException if the
            // set changes during the callbacks.
            CopyOnWriteArrayList<ARDTListener> copyList = new CopyOnWriteArrayList<>(listenerSet);
            for (ARDTListener listener : copyList) {
                // The null check is defensive: addListener never stores null.
                if (listener != null) {
                    listener.SocketEvent(eventType, id);
                }
            }
        }
    }

    /**
     * <b>ARDT/AFTP callback event function</b></br>
     * Forwards the event to every registered ARDTEventListener.
     *
     * @param eventType communication event
     * @param info      communication event information
     */
    public void AFTPEvent(int eventType, ARDTInfo info) {

        // Same locking and snapshot pattern as SocketEvent, applied to the event listener set.
        synchronized (ardtEventListenerSet) {
            CopyOnWriteArrayList<ARDTEventListener> copyList = new CopyOnWriteArrayList<>(ardtEventListenerSet);
            for (ARDTEventListener listener : copyList) {
                if (listener != null) {
                    listener.ARDTEvent(eventType, info);
                }
            }
        }
    }

    /**
     * <b>Add ARDTListener event</b>
     *
     * @param listener ARDTListener
     */
    public void addListener(ARDTListener listener) {

        // A null listener is ignored quietly rather than stored.
        if (listener == null) {
            return;
        }

        synchronized (listenerSet) {
            listenerSet.add(listener);
        }
    }

    /**
     * <b>Remove ARDTListener event</b>
     *
     * @param listener ARDTListener
     */
    public void removeListener(ARDTListener listener) {

        synchronized (listenerSet) {
            // Removing a listener that was never added, or null, does nothing.
            if (!listenerSet.contains(listener)) {
                return;
            }
            listenerSet.remove(listener);
        }
    }

    /**
     * <b>Add ARDTEventListener event</b>
     *
     * @param listener ARDTEventListener
     */
    public void addEventListener(ARDTEventListener listener) {

        // A null listener is ignored quietly rather than stored.
        if (listener == null) {
            return;
        }

        synchronized (ardtEventListenerSet) {
            ardtEventListenerSet.add(listener);
        }
    }

    /**
     * <b>Remove ARDTEventListener event</b>
     *
     * @param listener ARDTEventListener
     */
    public void removeEventListener(ARDTEventListener listener) {

        synchronized (ardtEventListenerSet) {
            // Removing a listener that was never added, or null, does nothing.
            if (!ardtEventListenerSet.contains(listener)) {
                return;
            }
            ardtEventListenerSet.remove(listener);
        }
    }

    /**
     * <b>Get ARDTHandle instance</b></br>
     *
     * @return ARDT control instance
     */
    public static ARDTHandle getInstance() {
        // Lazy creation without synchronization. If two threads call this before the first
        // instance exists, each can build its own instance with separate listener sets.
        if (handle == null) {
            handle = new ARDTHandle();
        }
        return handle;
    }

    /**
     * <b>AFTP Initializes file transfer function</b>
     *
     * @param path the work path.
     * @return 0 if success. <0 if fail.
     */
    public int initializeFileTransfer(@NonNull String path) {
        // Every wrapper below calls through getInstance() rather than this. Calls made on any
        // instance therefore act on the shared singleton.
        return getInstance().FT_Initialize(path);
    }

    /**
     * <b>AFTP DeInitializes File transfer function</b>
     */
    public void deInitializeFileTransfer() {
        getInstance().FT_DeInitialize();
    }

    /**
     * <b>AFTP Get remote current path</b>
     *
     * @param location AFTP connection location.
     * @return 0 if query success. <0 if fail.
     */
    public int getRemoteCurrentPath(int location) {
        // The return value is only a status code; the path itself is expected to come back through
        // a callback.
        return getInstance().FT_GetRemoteCurrentPath(location);
    }

    /**
     * <b>AFTP Get remote file list</b></br>
     *
     * @param location AFTP connection location.
     * @param path     query path on remote.
     * @param pattern  file extension.
     * @return 0 if query success. <0 if fail.
     */
    public int getRemoteFileList(int location, @NonNull String path, @NonNull String pattern) {
        // The list is not returned here, only a status code; the results are expected through a
        // callback.
        return getInstance().FT_GetRemoteFileList(location, path, pattern);
    }

    /**
     * <b>AFTP Select remote file</b>
     *
     * @param location AFTP connection location.
     * @param path     path to the file on remote.
     * @return 0 if query success. <0 if fail.
     */
    public int selectRemoteFile(int location, @NonNull String path) {
        return getInstance().FT_SelectRemoteFile(location, path);
    }

    /**
     * <b>AFTP Deselect remote file</b>
     *
     * @param location AFTP connection location.
     * @return 0 if query success. <0 if fail.
     */
    public int deselectRemoteFile(int location) {
        return getInstance().FT_DeselectRemoteFile(location);
    }

    /**
     * <b>AFTP Delete remote file</b>
     *
     * @param location AFTP connection location.
     * @return 0 if query success. <0 if fail.
     */
    public int deleteRemoteFile(int location) {
        // Works on the file picked earlier with selectRemoteFile at the same location.
        return getInstance().FT_DeleteRemoteFile(location);
    }

    /**
     * <b>AFTP Move remote file</b>
     *
     * @param location AFTP connection location.
     * @return 0 if query success. <0 if fail.
     */
    public int moveRemoteFile(int location) {
        // Works on the file picked earlier with selectRemoteFile at the same location.
        return getInstance().FT_MoveRemoteFile(location);
    }

    /**
     * <b>AFTP Rename remote file</b>
     *
     * @param location AFTP connection location.
     * @return 0 if query success. <0 if fail.
     */
    public int renameRemoteFile(int location, @NonNull String name) {
        return getInstance().FT_RenameRemoteFile(location, name);
    }

    /**
     * <b>AFTP Create remote folder</b>
     *
     * @param location AFTP connection location.
     * @return 0 if query success. <0 if fail.
     */
    public int createRemoteDir(int location, @NonNull String name) {
        return getInstance().FT_CreateRemoteDir(location, name);
    }

    /**
     * <b>AFTP Get file type into string</b></br>
     *
     * @param location AFTP connection location.
     * @return Return file type of the AFTP
     */
    public String getFileTypeString(int location) {
        return getInstance().FT_GetFileTypeString(location);
    }

    /**
     * <b>AFTP Set download file</b>
     *
     * @param location         file for download
     * @param local_path       file save path
     * @param name             download file nmae
     * @param overwrite_exists is to overwrite existed same file name
     * @return 0 if setting success. <0 if fail.
     */
    public int startDownloadFile(int location, @NonNull String path,
                                 @NonNull String local_path, @NonNull String name,
                                 boolean overwrite_exists) {
        // Only queues the transfer; progress and completion are expected through ARDTEvent
        // callbacks.
        return getInstance().FT_StartDownloadFile(location, path, local_path, name, overwrite_exists);
    }


    /**
     * <b>AFTP Set download file</b>
     *
     * @param location         file for download
     * @param local_path       file save path
     * @param name             download file nmae
     * @param overwrite_exists is to overwrite existed same file name
     * @return 0 if setting success. <0 if fail.
     */
    public int startDownloadFile(int location, @NonNull String path,
                                 @NonNull String local_path, @NonNull String name ,
                                 @NonNull String ft_index, boolean overwrite_exists) {
        // Same as the five-argument form, but also passes ft_index to the native
        // FT_StartDownloadFile2.
        return getInstance().FT_StartDownloadFile2(location, path, local_path, name, ft_index, overwrite_exists);
    }

    /**
     * <b>AFTP Stop download</b></br>
     *
     * @param location the target location.
     * @return 0 if process success. <0 if fail.
     */
    public int stopDownloadFile(int location) {
        return getInstance().FT_StopDownloadFile(location);
    }

    /**
     * <b>AFTP Set upload file</b>
     *
     * @param location           file location
     * @param local_path         file save path
     * @param name               download file nmae
     * @param overwrite_existing is to overwrite existed same file name
     * @return 0 if setting success. <0 if fail.
     */
    public int startUploadFile(int location, @NonNull String path,
                               @NonNull String local_path, @NonNull String name,
                               boolean overwrite_existing) {
        return getInstance().FT_StartUploadFile(location, path, local_path, name, overwrite_existing);
    }

    /**
     * <b>AFTP Stop upload</b></br>
     *
     * @param location the target location.
     * @return 0 if process success. <0 if fail.
     */
    public int stopUploadFile(int location) {
        return getInstance().FT_StopUploadFile(location);
    }

    /**
     * <b>AFTP free file manager</b></br>
     *
     * @return 0 if process success. <0 if fail.
     */
    public int cleanFileManager() {
        return getInstance().FM_Clean();
    }

    /**
     * <b>AFTP Create local folder</b></br>
     *
     * @param path local folder path
     * @return 0 if process success. <0 if fail.
     */
    public int createLocalDir(@NonNull String path) {
        return getInstance().FM_CreateLocalDir(path);
    }

    /**
     * <b>AFTP Delete local file</b></br>
     *
     * @return 0 if process success. <0 if fail.
     */
    public int deleteLocalFile() {
        // Works on the file picked earlier with selectLocalFile.
        return getInstance().FM_DeleteLocalFile();
    }

    /**
     * <b>AFTP Deselect local file</b></br>
     *
     * @return 0 if process success. <0 if fail.
     */
    public int deselectLocalFile() {
        return getInstance().FM_DeSelectLocalFile();
    }

    /**
     * <b>AFTP Get local file list</b></br>
     *
     * @param path local folder path
     * @return 0 if process success. <0 if fail.
     */
    public int getLocalFileList(@NonNull String path,@NonNull String param) {
        return getInstance().FM_GetLocalFileList(path,param);
    }

    /**
     * <b>AFTP Move local file</b></br>
     *
     * @return 0 if process success. <0 if fail.
     */
    public int moveLocalFile() {
        // Works on the file picked earlier with selectLocalFile.
        return getInstance().FM_MoveLocalFile();
    }

    /**
     * <b>AFTP Rename local file</b></br>
     *
     * @param name new file name
     * @return 0 if process success. <0 if fail.
     */
    public int renameLocalFile(@NonNull String name) {
        return getInstance().FM_RenameLocalFile(name);
    }

    /**
     * <b>AFTP Select local file</b></br>
     *
     * @param path local file path
     * @return 0 if process success. <0 if fail.
     */
    public int selectLocalFile(@NonNull String path) {
        return getInstance().FM_SelectLocalFile(path);
    }

    /**
     * <b>AFTP Get local file path</b></br>
     *
     * @return path.
     */
    public String getLocalFilePath() {
        // Despite its name, this returns the native library's local current path.
        return getInstance().FM_GetLocalCurrentPath();
    }

    /**
     * <b>Initialize port forward </b></br>
     */
    public void initializeServiceForward() {
        getInstance().SF_Initialize();
    }

    /**
     * <b>DeInitializePortForward</b></br>
     */
    public void deInitializeServiceForward() {
        getInstance().SF_DeInitialize();
    }

    /**
     * <b>Set port forward</b></br>
     *
     * @param line_id line id
     * @return 0 if process success. <0 if fail.
     */
    public int openClient(int line_id, int port, @NonNull String ifce) {
        // Opens a forward on a local port for the given line; ifce is passed to the native side
        // unchanged.
        return getInstance().SF_OpenClient(line_id, port, ifce);
    }

    /**
     * <b>Stop port forward</b></br>
     *
     * @param line_id line id
     * @return 0 if process success. <0 if fail.
     */
    public int cancelClient(int line_id) {
        return getInstance().SF_CancelClient(line_id);
    }

    /**
     * <b>Get port forward ardt line id</b></br>
     *
     * @param line_id line id
     * @return 0 if process success. <0 if fail.
     */
    public int getARDTLineId(int line_id) {
        // Maps a service-forward line id to its ARDT line id; negative values mean failure.
        return getInstance().SF_GetARDTLineId(line_id);
    }


    // below are the file transfer, file manager and service forward interfaces

    native int FT_Initialize(String path);

    /**
     * Package-private natives; callers outside the package use the public wrappers above.
     */
    native void FT_DeInitialize();

    native int FT_GetRemoteCurrentPath(int location);

    native int FT_GetRemoteFileList(int location, String path, String ext);

    native int FT_SelectRemoteFile(int location, String path);

    native int FT_DeselectRemoteFile(int location);

    native int FT_DeleteRemoteFile(int location);

    native int FT_MoveRemoteFile(int location);

    native int FT_RenameRemoteFile(int location, String name);

    native int FT_CreateRemoteDir(int location, String name);

    native String FT_GetFileTypeString(int location);

    native int FT_StartDownloadFile(int location, String path, String local_path,
                                    String name, boolean overwrite_exists);

    native int FT_StartDownloadFile2(int location, String path, String local_path,
                                    String name, String ft_idx, boolean overwrite_exists);

    native int FT_StopDownloadFile(int location);

    native int FT_StartUploadFile(int location, String path, String local_path,
                                  String name, boolean overwrite_exists);

    native int FT_StopUploadFile(int location);

    native int FM_Clean();

    native int FM_CreateLocalDir(String path);

    native int FM_DeleteLocalFile();

    native int FM_DeSelectLocalFile();

    native int FM_GetLocalFileList(String path, String filter);

    native int FM_MoveLocalFile();

    native int FM_RenameLocalFile(String name);

    native int FM_SelectLocalFile(String path);

    native String FM_GetLocalCurrentPath();

    native void SF_Initialize();

    native void SF_DeInitialize();

    native int SF_OpenClient(int line_id, int port, String ifce);

    native int SF_CancelClient(int line_id);

    native int SF_GetARDTLineId(int line_id);
}
