/*
 * Creates and maintains the local SQLite store for client loans, their invoices, collectors and
 * key-value settings, and answers raw queries as JSON text. SQLiteOpenHelper calls onCreate for a
 * new file, or onUpgrade when the stored version is older, and then onOpen on every open. A fresh
 * database therefore gets the full schema at once, while older ones are patched column by column.
 * queryToJson goes through getReadableDatabase, which runs that sequence on its first call.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClientDatabaseHelper extends SQLiteOpenHelper {

    public static final int NO_FLAGS = 0;

    /**
     * Only stores the name and version; the file is not opened or created until the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public ClientDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        // Client ids are text, and calendario and historial hold JSON array text that starts as
        // '[]'. cobrador defaults to 'Principal', the same name seeded into cobradores below.
        database.execSQL("CREATE TABLE IF NOT EXISTS clientes (\n    id TEXT PRIMARY KEY,\n    nombre TEXT NOT NULL,\n    cedula TEXT,\n    telefono TEXT,\n    direccion TEXT,\n    cobrador TEXT NOT NULL DEFAULT 'Principal',\n    monto REAL NOT NULL,\n    interes REAL NOT NULL,\n    semanas INTEGER NOT NULL,\n    cargo REAL DEFAULT 0,\n    fechaInicio TEXT NOT NULL,\n    total REAL NOT NULL,\n    balance REAL NOT NULL,\n    cobrado REAL DEFAULT 0,\n    estado TEXT NOT NULL DEFAULT 'activo',\n    calendario TEXT NOT NULL DEFAULT '[]',\n    historial TEXT NOT NULL DEFAULT '[]',\n    tipo TEXT DEFAULT 'san',\n    frecuencia TEXT DEFAULT 'semanal',\n    owner_id TEXT DEFAULT '',\n    terminos_aceptados INTEGER DEFAULT 1,\n    terminos_fecha TEXT DEFAULT '',\n    created_at TEXT DEFAULT CURRENT_TIMESTAMP\n)");
        database.execSQL("CREATE TABLE IF NOT EXISTS facturas (\n    id TEXT PRIMARY KEY,\n    numero TEXT UNIQUE NOT NULL,\n    fecha TEXT NOT NULL,\n    cliente_id TEXT NOT NULL,\n    cliente_nombre TEXT,\n    monto REAL NOT NULL,\n    balance_anterior REAL NOT NULL,\n    balance_nuevo REAL NOT NULL,\n    cobrador TEXT,\n    nota TEXT,\n    owner_id TEXT DEFAULT '',\n    created_at TEXT DEFAULT CURRENT_TIMESTAMP\n)");
        database.execSQL("CREATE TABLE IF NOT EXISTS cobradores (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    nombre TEXT NOT NULL UNIQUE,\n    activo INTEGER DEFAULT 1\n)");
        database.execSQL("CREATE TABLE IF NOT EXISTS config (\n    key TEXT PRIMARY KEY,\n    value TEXT NOT NULL\n)");
        // OR IGNORE against the unique nombre means a rerun cannot add a second default collector.
        database.execSQL("INSERT OR IGNORE INTO cobradores (nombre) VALUES ('Principal')");
        // Settings are keyed by their primary key, so OR IGNORE keeps any value already stored
        // instead of resetting it.
        database.execSQL("INSERT OR IGNORE INTO config (key, value) VALUES ('businessName', 'SAN PRO')");
        database.execSQL("INSERT OR IGNORE INTO config (key, value) VALUES ('businessPhone', '')");
        database.execSQL("INSERT OR IGNORE INTO config (key, value) VALUES ('businessAddress', '')");
        database.execSQL("INSERT OR IGNORE INTO config (key, value) VALUES ('currencySymbol', '$')");
        database.execSQL("INSERT OR IGNORE INTO config (key, value) VALUES ('receiptFooter', 'Gracias por su pago. SAN PRO')");
    }

    @Override
    public final void onOpen(SQLiteDatabase database) {
        // The ALTERs below run on every open, after any create or upgrade. On a database made by
        // onCreate each one fails with a duplicate column error; on an older one it adds the
        // column, and existing rows get its default.
        super.onOpen(database);
        // Columns may already exist; failures are ignored on purpose
        try {
            database.execSQL("ALTER TABLE clientes ADD COLUMN tipo TEXT DEFAULT 'san'");
        } catch (Exception ignored) {
        }
        try {
            database.execSQL("ALTER TABLE clientes ADD COLUMN frecuencia TEXT DEFAULT 'semanal'");
        } catch (Exception ignored) {
        }
        try {
            database.execSQL("ALTER TABLE clientes ADD COLUMN owner_id TEXT DEFAULT ''");
        } catch (Exception ignored) {
        }
        try {
            database.execSQL("ALTER TABLE clientes ADD COLUMN terminos_aceptados INTEGER DEFAULT 1");
        } catch (Exception ignored) {
        }
        try {
            database.execSQL("ALTER TABLE clientes ADD COLUMN terminos_fecha TEXT DEFAULT ''");
        } catch (Exception ignored) {
        }
        try {
            database.execSQL("ALTER TABLE facturas ADD COLUMN owner_id TEXT DEFAULT ''");
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only databases stored before version 2 are rebuilt: each table is copied into a new
        // table, the old one is dropped and the copy is renamed. Each table has its own try, so a
        // failure with clients still lets the invoice rebuild run.
        if (oldVersion < 2) {
            try {
                database.execSQL("CREATE TABLE IF NOT EXISTS clientes_v2 (\n    id TEXT PRIMARY KEY,\n    nombre TEXT NOT NULL,\n    cedula TEXT,\n    telefono TEXT,\n    direccion TEXT,\n    cobrador TEXT NOT NULL DEFAULT 'Principal',\n    monto REAL NOT NULL,\n    interes REAL NOT NULL,\n    semanas INTEGER NOT NULL,\n    cargo REAL DEFAULT 0,\n    fechaInicio TEXT NOT NULL,\n    total REAL NOT NULL,\n    balance REAL NOT NULL,\n    cobrado REAL DEFAULT 0,\n    estado TEXT NOT NULL DEFAULT 'activo',\n    calendario TEXT NOT NULL DEFAULT '[]',\n    historial TEXT NOT NULL DEFAULT '[]',\n    tipo TEXT DEFAULT 'san',\n    frecuencia TEXT DEFAULT 'semanal',\n    owner_id TEXT DEFAULT '',\n    terminos_aceptados INTEGER DEFAULT 1,\n    terminos_fecha TEXT DEFAULT '',\n    created_at TEXT DEFAULT CURRENT_TIMESTAMP\n)");
                // CAST turns an old id such as 7 into '7'. Columns left out of the list, like
                // tipo, owner_id and the terminos pair, take their defaults, and OR IGNORE skips a
                // row whose cast id is already present.
                database.execSQL("INSERT OR IGNORE INTO clientes_v2 (id, nombre, cedula, telefono, direccion, cobrador, monto, interes, semanas, cargo, fechaInicio, total, balance, cobrado, estado, calendario, historial) SELECT CAST(id AS TEXT), nombre, cedula, telefono, direccion, cobrador, monto, interes, semanas, cargo, fechaInicio, total, balance, cobrado, estado, calendario, historial FROM clientes");
                database.execSQL("DROP TABLE clientes");
                database.execSQL("ALTER TABLE clientes_v2 RENAME TO clientes");
            } catch (Exception ignored) {
            }
            try {
                database.execSQL("CREATE TABLE IF NOT EXISTS facturas_v2 (\n    id TEXT PRIMARY KEY,\n    numero TEXT UNIQUE NOT NULL,\n    fecha TEXT NOT NULL,\n    cliente_id TEXT NOT NULL,\n    cliente_nombre TEXT,\n    monto REAL NOT NULL,\n    balance_anterior REAL NOT NULL,\n    balance_nuevo REAL NOT NULL,\n    cobrador TEXT,\n    nota TEXT,\n    owner_id TEXT DEFAULT '',\n    created_at TEXT DEFAULT CURRENT_TIMESTAMP\n)");
                // cliente_id is cast too, so an invoice for old client 7 still points at the
                // client now stored as '7'.
                database.execSQL("INSERT OR IGNORE INTO facturas_v2 (id, numero, fecha, cliente_id, cliente_nombre, monto, balance_anterior, balance_nuevo, cobrador, nota) SELECT CAST(id AS TEXT), numero, fecha, CAST(cliente_id AS TEXT), cliente_nombre, monto, balance_anterior, balance_nuevo, cobrador, nota FROM facturas");
                database.execSQL("DROP TABLE facturas");
                database.execSQL("ALTER TABLE facturas_v2 RENAME TO facturas");
            } catch (Exception ignored) {
            }
        }
    }

    // Runs a raw query and returns the rows as a JSON array string, or a JSON object with an "error" key on failure
    public final synchronized String queryToJson(String sql, String[] selectionArgs) {
        // The method is synchronized, so callers sharing this helper run one query at a time.
        SQLiteDatabase readableDatabase = getReadableDatabase();
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery(sql, selectionArgs);
            String[] columnNames = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                int columnCount = cursor.getColumnCount();
                for (int column = 0; column < columnCount; column++) {
                    String columnName = columnNames[column];
                    // SQLite types each value, not each column, so one column can come out as a
                    // number in one row and text in another.
                    switch (cursor.getType(column)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(columnName, JSONObject.NULL);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            // Integers become longs, so a stored 1 for terminos_aceptados appears
                            // as 1, not true.
                            row.put(columnName, cursor.getLong(column));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(columnName, cursor.getDouble(column));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(columnName, cursor.getString(column));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            // Blob bytes are never returned; the cell holds the fixed text [BLOB]
                            // instead.
                            row.put(columnName, "[BLOB]");
                            break;
                        default:
                            break;
                    }
                }
                array.put(row);
            }
            // With no matching rows this is the string [].
            return array.toString();
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject error = new JSONObject();
            String message = e.getMessage();
            try {
                // Some exceptions carry no message, so a fixed text keeps the error value
                // non-null.
                error.put("error", message == null ? "Database query error" : message);
            } catch (JSONException jsonException) {
                throw new RuntimeException(jsonException);
            }
            return error.toString();
        } finally {
            // cursor stays null when rawQuery itself threw; otherwise it is closed on both the
            // success return and the error return.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
