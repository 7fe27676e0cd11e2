/*
 * Writes two tracking tables into a zip stream, one entry per table, and reads such a zip back
 * into the database. Each entry holds one text line per row, with the listed columns joined by "|"
 * in the order BackupTable gives them. importZip maps the split values back onto those columns by
 * position, so both sides depend on the same column lists. Import copies each entry into a
 * temporary file in the app's files directory, then inserts its lines inside one transaction that
 * is committed only after every entry has been read.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.ui.Logger;

import de.meltefen.boatspeed.tracking.TrackingDatabase;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupManager extends TrackingDatabase {

    private Context context;

    private Logger logger = new Logger(BackupManager.class);
    /**
     * The enum constant names equal the table names, so importZip can find the table from a zip
     * entry name with valueOf. An entry with any other name throws, and the transaction is not
     * committed.
     */
    enum BackupTable {
        Location("Location","timestamp,speed,lat,lng,bearing,heeling,deleted,comment"),
        Trackingday("Trackingday","timestamp,day,deleted");

        String tableName; String[] columns;
        BackupTable(String tableName,String columns) {
            this.tableName = tableName;
            this.columns = columns.split(",");
        }
    }

    private static final Charset charset = StandardCharsets.UTF_8;

    public BackupManager(Context context) {
        super(context);
        this.context = context;
    }

    private byte[] toBytes(String s) {
        // Removes the separators from a value so it cannot break a row; for example "a|b\nc"
        // becomes "abc". A null value is written as an empty field.
        if (s!=null) s=s.replace("|","").replaceAll("\n",""); else s="";
        return s.getBytes(charset);
    }

    public void exportZip(OutputStream os) throws IOException {
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(os));
        try {
            for (BackupTable t : BackupTable.values()) {
                ZipEntry entry = new ZipEntry(t.tableName);
                zipOutputStream.putNextEntry(entry);
                // Only the listed columns are read, in that order, so cursor index i matches
                // columns[i].
                Cursor cursor = getReadableDatabase().query(t.tableName, t.columns, null, null, null, null, null);
                byte[] COLSEP = "|".getBytes(charset);
                byte[] ROWSEP = "\n".getBytes(charset);
                while (cursor.moveToNext()) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        zipOutputStream.write(toBytes(cursor.getString(i)));
                        // A row with the values x, y and z is written as x|y|z followed by a
                        // newline.
                        if (i < cursor.getColumnCount() - 1) zipOutputStream.write(COLSEP);
                        else {
                            zipOutputStream.write(ROWSEP);
                        }
                    }
                }
                cursor.close();
            }
        } finally {
            zipOutputStream.close();
        }
    }

    public void importZip(InputStream is) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(is);
        byte buffer[] = new byte[1024];
        int len;
        ZipEntry entry;
        File zip = new File(context.getFilesDir(),"zip.tmp");
        try {
            getWritableDatabase().beginTransaction();
            while ((entry=zipInputStream.getNextEntry())!=null) {
                BackupTable table = BackupTable.valueOf(entry.getName());
                try (OutputStream os = new FileOutputStream(zip)) {
                    while ((len=zipInputStream.read(buffer))>0) {
                        os.write(buffer,0,len);
                    }
                }
                BufferedReader br = new BufferedReader(new FileReader(zip));
                String line;
                while ((line=br.readLine())!=null) {
                    logger.logDebug(line);
                    String value[] = line.split("\\|");
                    ContentValues cv = new ContentValues();
                    for (int i=0; i<value.length; i++ ) {
                        cv.put(table.columns[i], value[i]);
                    }
                    // With CONFLICT_REPLACE, a row whose key already exists overwrites the stored
                    // row instead of failing the import.
                    getWritableDatabase().insertWithOnConflict(table.tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
                br.close();
            }
            getWritableDatabase().setTransactionSuccessful();
        } finally {
            getWritableDatabase().endTransaction();
            zipInputStream.close();
            zip.delete();
        }
    }
}
