package bg.api.lima.classes;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

import bg.api.lima.MyApplication;

/**
 * Replaces one of the static default typefaces of {@link Typeface} with a font from the assets.
 */
public class FontsOverride {

    /**
     * Sets the Typeface static field of the given name (DEFAULT, SERIF, ...) to the asset font.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetPath) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetPath);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            MyApplication.LOG_DEBUG(FontsOverride.class, " font not replaced: " + e);
        }
    }
}
