/*
 * Stores an int array in a named RMS record store as record 1, written as the length followed by
 * each value with DataOutputStream. load reads the array back, and data stays null when the store
 * or record is missing or unreadable. Callers then read or replace the array with getData and
 * setData, and call save to write it back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

// 一个记录仓库存一组 int：记录1 = 长度 + 各个 int
public final class SaveStore {
    private final String name;
    private int[] data;

    public SaveStore(String name) {
        this.name = name;
    }

    public final void load() {
        // Cleared first, so a failed load reports no save instead of stale values.
        this.data = null;
        RecordStore store = null;
        try {
            // With false, a missing store throws; the catch then leaves data null.
            store = RecordStore.openRecordStore(this.name, false);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            int[] values = new int[input.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = input.readInt();
            }
            input.close();
            // Assigned only after every value is read, so a truncated record never yields a
            // partial array.
            this.data = values;
        } catch (Exception e) {
            // 还没有存档
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public final int[] getData() {
        return this.data;
    }

    public final void setData(int[] data) {
        this.data = data;
    }

    public final void save() {
        // When nothing was loaded or set, save writes nothing and does not create the store.
        if (this.data == null) {
            return;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(this.name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            output.writeInt(this.data.length);
            for (int i = 0; i < this.data.length; i++) {
                output.writeInt(this.data[i]);
            }
            byte[] bytes = stream.toByteArray();
            // A non-empty store is taken to hold the data in record 1. The first save adds the
            // record, and in a new store that record gets id 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            output.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("save err: ").append(e).toString());
        }
        // The store is closed whether writing succeeded or failed.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
