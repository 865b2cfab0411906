import javax.microedition.rms.RecordStore;

/**
 * Keeps one record under each name, in a RecordStore of that name. Failures come back as false
 * or null; nothing is thrown.
 */
public class SingleItemDB {

    public static boolean save(String name, byte[] data) {
        delete(name);
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * A new store numbers its first record 1.
     */
    public static byte[] load(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }
}
