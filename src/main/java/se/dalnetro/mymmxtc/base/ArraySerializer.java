package se.dalnetro.mymmxtc.base;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for saving arrays of serializable objects to permanent storage
 * Usage:
 *      ArraySerializer<MyObject> serializer = new ArraySerializer<>();
 *      List<MyObject> myObjectList = new ArrayList<>();
 *      serializer.save("filename", myObjectList);
 * and for loading:
 *      ArraySerializer<MyObject> serializer = new ArraySerializer<>();
 *      List<MyObject> myObjectList = serializer.load("filename");
 */

public class ArraySerializer<T> extends Serializer {

    // Constructor
    public ArraySerializer() {
        super();
    }

    /**
     * File layout: a big-endian 4-byte item count, then for each item a 4-byte length and its
     * bytes, then a 4-byte marker of 404. Errors are only logged, so a failed save may leave a
     * partial file.
     */
    public void save(String filename, List<T> myList) {
        Log.d("myMMXtc", "ArraySerializer saving " + myList.size() + " items");
        FileOutputStream fos = null;
        try {
            fos = myMMXtcApplication.getContext().openFileOutput(filename, Context.MODE_PRIVATE);

            // Save number of items first (for later loading)...
            fos.write(ByteBuffer.allocate(4).putInt(myList.size()).array());
            for (T item: myList) {
                byte [] bytes = toBytes(item);  // Turn object into bytes
                fos.write(ByteBuffer.allocate(4).putInt(bytes.length).array()); // Save the length of the bytes for loading
                fos.write(bytes);   // Save the actual bytes
            }
            fos.write(ByteBuffer.allocate(4).putInt(404).array()); // Write an "end of file" marker
        } catch (Exception ex) {
            Log.d("myMMXtc", "failed to save data: " + ex.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException ioex) {}
            }
        }
    }

    /**
     * Never returns null. A missing file or any failure returns the items read up to that point,
     * which may be an empty list.
     */
    public List<T> load(String filename) {
        List<T> myList = new ArrayList<>();
        FileInputStream fis = null;

        try {
            Context context = myMMXtcApplication.getContext();
            File directory = context.getFilesDir();
            if (directory.exists()) {
                try {
                    fis = context.openFileInput(filename);
                    // This relies on the layout written by save, in the same order.
                    int numItems = getBufferElementSize(fis);   // How many items do we expect to find in the array?
                    Log.d("myMMXtc", "ArraySerializer loading " + numItems + " items");
                    for (int i = 0; i < numItems; i++) {
                        int nextSize = getBufferElementSize(fis);   // Buffer size for the next object
                        byte[] bytes = new byte[nextSize];
                        fis.read(bytes);                            // Read the actual bytes for the next object
                        Object object = fromBytes(bytes);           // Recreate the object from its bytes
                        // Items that come back null are skipped, so the result can be shorter than
                        // the stored count.
                        if (object != null) {
                            // This cast is unchecked, so an item of the wrong type fails only
                            // where it is later used as T.
                            myList.add((T)object);                  // Finally, add the object to the array
                        }
                    }
                } catch (FileNotFoundException fnfe) {
                    Log.d("myMMXtc", "file not found: " + fnfe);
                }
            }
        } catch (Exception ex) {
            Log.d("myMMXtc", "failed to load data", ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioex) {
                    // We'll ignore this exception
                }
            }
        }

        return myList;
    }

}
