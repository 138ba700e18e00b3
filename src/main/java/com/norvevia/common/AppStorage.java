/*
 * Persists a C2C account's uid and password to a file in the app's private files directory and
 * reads them back. getC2CRegisterDataFile builds the per-vid, per-device path that both
 * saveC2CRegisterData and readC2CRegisterData take. Save writes each field Base64-encoded as a
 * modified-UTF string through an ObjectOutputStream, and read reverses that in the same order.
 * Failures surface as AppStorageException carrying one of three negative codes.
 */
package com.norvevia.common;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.norvevia.common.c2c.C2CAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class AppStorage
{
    private final static String TAG = AppStorage.class.getSimpleName();

    /**
     * Each instance logs its message at error level as it is built, so callers need not log it
     * again. getErrorCode returns the code passed to the constructor.
     */
    public static class AppStorageException extends Exception
    {
        public static final int FILE_NOT_FOUND = -1;
        public static final int BAD_SERIAL_DATA = -2;
        public static final int IO_EXCEPTION = -3;
        private static final long serialVersionUID = -2319745146964163662L;

        private int errorCode = Integer.MIN_VALUE;

        public AppStorageException(String message, int errorCode)
        {
            super(message);
            this.errorCode = errorCode;
            Log.e(TAG, message);
        }

        public int getErrorCode()
        {
            return errorCode;
        }
    }

    public static File getC2CRegisterDataFile(Context context, String vid, int deviceId)
    {
        // For example, vid "abc" and deviceId 7 give "abc_7_RegConfig".
        String fileName = vid + "_" + String.valueOf(deviceId) + "_RegConfig";
        File root = context.getFilesDir();
        return new File(root, fileName);
    }

    public static C2CAccount readC2CRegisterData(File file) throws AppStorageException
    {
        if (file == null || !file.exists())
        {
            throw new AppStorageException("File is null pointer or not exists", AppStorageException.FILE_NOT_FOUND);
        }

        ObjectInputStream ois = null;
        String uid = null;
        String password = null;

        try
        {
            // The ObjectInputStream constructor reads the stream header, so a file not written by
            // saveC2CRegisterData fails here with StreamCorruptedException.
            ois = new ObjectInputStream(new FileInputStream(file));
            uid = ois.readUTF();
            // Fields must be read in the order they were written, uid first and then password. A
            // file that ends early throws EOFException, which is reported as IO_EXCEPTION.
            password = ois.readUTF();
        }
        catch (StreamCorruptedException ex)
        {
            // Both specific catches come before IOException, their superclass, so each one keeps
            // its own error code.
            throw new AppStorageException("could not get serial object", AppStorageException.BAD_SERIAL_DATA);
        }
        catch (FileNotFoundException ex)
        {
            throw new AppStorageException("File not found", AppStorageException.FILE_NOT_FOUND);
        }
        catch (IOException ex)
        {
            throw new AppStorageException("IO exception", AppStorageException.IO_EXCEPTION);
        }
        finally
        {
            if (ois != null)
            {
                try
                {
                    ois.close();
                }
                catch (IOException e)
                {
                    Log.w(TAG, "close file fail");
                }
            }
        }

        // Decoding happens only after the stream is closed. The bytes are turned back into text
        // with the platform default charset, which matches getBytes in saveC2CRegisterData.
        if (uid != null)
        {
            uid = new String(Base64.decode(uid.getBytes(), Base64.DEFAULT));
        }

        if (password != null)
        {
            password = new String(Base64.decode(password.getBytes(), Base64.DEFAULT));
        }

        return new C2CAccount(uid, password);
    }

    public static void saveC2CRegisterData(File file, C2CAccount account) throws AppStorageException
    {
        String uid = null;
        String password = null;

        if (file == null)
        {
            throw new AppStorageException("File is null pointer", AppStorageException.FILE_NOT_FOUND);
        }

        // account and both of its fields are used without null checks, so all three must be
        // non-null.
        uid = account.getUid();
        password = account.getPassword();

        ObjectOutputStream oos = null;

        try
        {
            // FileOutputStream replaces any existing content, so each save overwrites the previous
            // account.
            oos = new ObjectOutputStream(new FileOutputStream(file));
            // Base64.DEFAULT inserts line breaks into long output. Decoding with DEFAULT in
            // readC2CRegisterData accepts them.
            oos.writeUTF(new String(Base64.encode(uid.getBytes(), Base64.DEFAULT)));
            oos.writeUTF(new String(Base64.encode(password.getBytes(), Base64.DEFAULT)));
        }
        catch (FileNotFoundException ex)
        {
            throw new AppStorageException("File not found", AppStorageException.FILE_NOT_FOUND);
        }
        catch (IOException ex)
        {
            throw new AppStorageException("IO exception", AppStorageException.IO_EXCEPTION);
        }
        finally
        {
            if (oos != null)
            {
                try
                {
                    oos.close();
                }
                catch (IOException e)
                {
                    Log.w(TAG, "close file fail");
                }
            }
        }
    }
}
