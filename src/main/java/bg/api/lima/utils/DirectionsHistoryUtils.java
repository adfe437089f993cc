package bg.api.lima.utils;

import android.content.Context;

import bg.api.lima.classes.DirectionsHistory;
import bg.api.lima.classes.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves and loads the route search history as a Java-serialized list in the cache directory.
 */
public class DirectionsHistoryUtils {

    private static final String CACHE_FILENAME = "directions_history_cache";

    /** Writes the list; false (and no file) on failure. */
    public static boolean saveObject(List<DirectionsHistory> obj, Context context) {
        File cacheFile = new File(context.getCacheDir(), CACHE_FILENAME);
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cacheFile));
            try {
                out.writeObject(obj);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            cacheFile.delete();
            return false;
        }
    }

    /**
     * The saved history (empty when none), also put in Singleton so the next save adds to it.
     */
    public static List<DirectionsHistory> getObject(Context context) {
        List<DirectionsHistory> list = new ArrayList<DirectionsHistory>();
        File cacheFile = new File(context.getCacheDir(), CACHE_FILENAME);
        if (cacheFile.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(cacheFile));
                try {
                    list = (List<DirectionsHistory>) in.readObject();
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Singleton.getInstance().setDirectionsHistoryList(list);
        return list;
    }
}
