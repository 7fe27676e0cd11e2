/*
 * Reads a float column as integer text, or gives an empty string when the column is null or holds
 * the marker value.
 */
package export;

import android.database.Cursor;

import app.ui.DisplayFormat;

public final class CursorFloats {
    public static String readFloatOrEmpty(Cursor cursor, int columnIndex) {
        if (!cursor.isNull(columnIndex)) {
            float value = cursor.getFloat(columnIndex);
            // -100000 marks a missing value
            if (value != -100000.0F) {
                return DisplayFormat.formatInteger(value);
            }
        }
        return "";
    }
}
