/*
 * Makes a deep copy of an object by writing it with Java serialization into an in-memory byte
 * array and reading it back. The whole object graph must be serializable. On an IO or class-lookup
 * failure the error is printed and null is returned, so callers must check for null.
 */
package com.alberio.muf.crashcatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class Cloner {
    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T obj) {
        T cloneObj = null;
        ByteArrayOutputStream outStream = null;
        ObjectOutputStream objOutStream = null;
        ByteArrayInputStream inStream = null;
        ObjectInputStream objInStream = null;

        try {

            outStream = new ByteArrayOutputStream();
            objOutStream = new ObjectOutputStream(outStream);
            // If any reachable object is not serializable, this throws NotSerializableException,
            // which is an IOException; control jumps to the catch and cloneObj stays null.
            objOutStream.writeObject(obj);

            inStream = new ByteArrayInputStream(outStream.toByteArray());
            objInStream = new ObjectInputStream(inStream);
            cloneObj = (T) objInStream.readObject();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // A failing close skips the closes after it, and the failure is only printed; closing
            // byte-array streams has no effect anyway.
            try {
                if (objOutStream != null)
                    objOutStream.close();
                if (objInStream != null)
                    objInStream.close();
                if (outStream != null)
                    outStream.close();
                if (inStream != null)
                    inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cloneObj;
    }
}
