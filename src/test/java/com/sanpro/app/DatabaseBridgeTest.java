/*
 * Robolectric tests of JsBridge's SQL calls on the database MainActivity opens; LaunchedApp gives
 * each test a fresh launch. Statements go in as strings, with their arguments as JSON array text.
 * Results come back as JSON text: query rows as an array of objects, writes as a success object,
 * and failures as an error object. The last two tests close the app, write an older database file
 * by hand and launch again, to check what opening the helper does to that file.
 */
package com.sanpro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bridge's database jobs on the helper that MainActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseBridgeTest extends LaunchedApp {
    /**
     * Parameterised inserts whose nine and seven placeholders are filled, in column order, from
     * the JSON argument array.
     */
    static final String CLIENT = "INSERT INTO clientes (id, nombre, cedula, monto, interes, semanas, fechaInicio, total, balance)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    static final String INVOICE = "INSERT INTO facturas (id, numero, fecha, cliente_id, monto, balance_anterior, balance_nuevo)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Parses dbExecute's answer so tests can read success, changes, lastInsertId or error.
     */
    private JSONObject execute(String sql, String args) throws Exception {
        return new JSONObject(bridge.dbExecute(sql, args));
    }

    @Test
    public void queryGivesTypedRowsOrError() throws Exception {
        // The arguments mix null, decimal and whole numbers, to check that each type survives the
        // round trip.
        execute(CLIENT, "[\"cli-1\", \"Ana\", null, 1000.5, 20, 10, \"2026-01-01\", 1200.5, 800]");
        // Rows keep the select-list order, REAL stays decimal, INTEGER stays whole, and SQL NULL
        // becomes JSON null.
        assertEquals("[{\"id\":\"cli-1\",\"monto\":1000.5,\"semanas\":10,\"cedula\":null}]", bridge.dbQuery(
                "SELECT id, monto, semanas, cedula FROM clientes WHERE nombre = ?", "[\"Ana\"]"));
        // A missing table yields an object with an error key rather than an exception.
        assertTrue(new JSONObject(bridge.dbQuery("SELECT * FROM nowhere", "")).has("error"));
    }

    @Test
    public void executeInsertsUpdatesAndReportsErrors() throws Exception {
        // Leading spaces and lowercase still count as an insert, so lastInsertId is reported. Its
        // value is 2 because the database already holds one cobradores row when it opens.
        JSONObject insert = execute("  insert into cobradores (nombre) values (?)", "[\"Pedro\"]");
        assertTrue(insert.getBoolean("success"));
        assertEquals(2, insert.getLong("lastInsertId"));
        assertEquals(1, insert.getInt("changes"));

        // An update with no WHERE changes both rows, and statements that are not inserts carry no
        // lastInsertId.
        JSONObject update = execute("UPDATE cobradores SET activo = ?", "[0]");
        assertEquals(2, update.getInt("changes"));
        assertFalse(update.has("lastInsertId"));

        // Inserting the same nombre again breaks a UNIQUE constraint, which comes back as success
        // false with the SQLite message.
        JSONObject failed = execute("INSERT INTO cobradores (nombre) VALUES (?)", "[\"Pedro\"]");
        assertFalse(failed.getBoolean("success"));
        assertTrue(failed.getString("error").contains("UNIQUE"));
    }

    @Test
    public void backupRoundTripKeepsTextIdsAndBadJsonChangesNothing() throws Exception {
        // Both rows use text ids, and the invoice points at the client by its text id.
        execute(CLIENT, "[\"cli-1\", \"Ana\", \"001\", 1000, 20, 10, \"2026-01-01\", 1200, 800]");
        execute(INVOICE, "[\"fac-1\", \"REC-0001\", \"2026-01-08\", \"cli-1\", 400, 1200, 800]");
        execute("INSERT INTO config (key, value) VALUES ('supabaseUrl', 'https://db.local')", "");
        JSONObject backup = new JSONObject(bridge.exportBackup());
        // The backup carries format version 2, a positive timestamp and one array per table.
        assertEquals(2, backup.getInt("version"));
        assertTrue(backup.getLong("timestamp") > 0);
        // Only the default cobradores row exists, so that array has a single entry.
        assertEquals(1, backup.getJSONArray("cobradores").length());
        // Six config rows: the key inserted above plus those the database already held.
        assertEquals(6, backup.getJSONArray("config").length());

        // Clearing empties clientes, keeps only the config key inserted above, and leaves the
        // single default cobrador.
        assertTrue(bridge.clearAllData());
        assertEquals("[]", bridge.dbQuery("SELECT * FROM clientes", ""));
        assertEquals("[{\"key\":\"supabaseUrl\"}]", bridge.dbQuery("SELECT key FROM config", ""));
        assertEquals("[{\"nombre\":\"Principal\"}]", bridge.dbQuery("SELECT nombre FROM cobradores", ""));

        // Import restores the invoice-client join on text ids, along with the businessName value
        // that clearing had removed.
        assertTrue(bridge.importBackup(backup.toString()));
        assertEquals("[{\"id\":\"fac-1\",\"nombre\":\"Ana\"}]", bridge.dbQuery(
                "SELECT f.id, c.nombre FROM facturas f JOIN clientes c ON c.id = f.cliente_id", ""));
        assertEquals("[{\"value\":\"SAN PRO\"}]", bridge.dbQuery("SELECT value FROM config WHERE key = 'businessName'", ""));

        // With facturas given as a number, the import fails and cli-2 is not inserted either, so
        // an import is all or nothing.
        assertFalse(bridge.importBackup("{\"clientes\": [{\"id\": \"cli-2\"}], \"facturas\": 5}"));
        assertEquals("[{\"id\":\"cli-1\"}]", bridge.dbQuery("SELECT id FROM clientes", ""));
    }

    @Test
    public void versionOneDatabaseIsRebuiltWithTextIds() throws Exception {
        // Closes the launched app before writing the file, so the next launch reopens it through
        // the helper.
        close();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("sanpro.db"), null);
        // Version 1 layout: integer autoincrement ids and an integer cliente_id.
        old.execSQL("CREATE TABLE clientes (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT NOT NULL, cedula TEXT,"
                + " telefono TEXT, direccion TEXT, cobrador TEXT, monto REAL, interes REAL, semanas INTEGER, cargo REAL,"
                + " fechaInicio TEXT, total REAL, balance REAL, cobrado REAL, estado TEXT, calendario TEXT, historial TEXT)");
        old.execSQL("CREATE TABLE facturas (id INTEGER PRIMARY KEY AUTOINCREMENT, numero TEXT, fecha TEXT, cliente_id INTEGER,"
                + " cliente_nombre TEXT, monto REAL, balance_anterior REAL, balance_nuevo REAL, cobrador TEXT, nota TEXT)");
        old.execSQL("INSERT INTO clientes VALUES (7, 'Ana', '', '', '', 'Principal', 1000, 20, 10, 0, '2025-01-01',"
                + " 1200, 800, 400, 'activo', '[]', '[]')");
        old.execSQL("INSERT INTO facturas VALUES (3, 'REC-0003', '2025-01-08', 7, 'Ana', 400, 1200, 800, 'Principal', '')");
        // Marks the file as version 1, so the helper's upgrade runs when it opens the file at
        // version 2.
        old.setVersion(1);
        old.close();

        launch();
        // After the upgrade, ids come back as text ("3" and "7"), the join still matches, and the
        // added columns take their defaults: tipo san and an empty owner_id.
        assertEquals("[{\"id\":\"3\",\"cliente_id\":\"7\",\"nombre\":\"Ana\",\"tipo\":\"san\",\"owner_id\":\"\"}]",
                bridge.dbQuery("SELECT f.id, f.cliente_id, c.nombre, c.tipo, f.owner_id FROM facturas f"
                        + " JOIN clientes c ON c.id = f.cliente_id", ""));
    }

    @Test
    public void openAddsMissingColumns() throws Exception {
        close();
        SQLiteDatabase early = SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("sanpro.db"), null);
        // These tables are already at version 2 but lack columns, so no upgrade step runs and any
        // repair must happen on open.
        early.execSQL("CREATE TABLE clientes (id TEXT PRIMARY KEY, nombre TEXT NOT NULL)");
        early.execSQL("CREATE TABLE facturas (id TEXT PRIMARY KEY)");
        early.execSQL("INSERT INTO clientes VALUES ('cli-1', 'Ana')");
        early.execSQL("INSERT INTO facturas VALUES ('fac-1')");
        early.setVersion(2);
        early.close();

        launch();
        // Missing columns are added on open with defaults: tipo san, frecuencia semanal,
        // terminos_aceptados 1, and an empty owner_id on facturas.
        assertEquals("[{\"tipo\":\"san\",\"frecuencia\":\"semanal\",\"terminos_aceptados\":1}]",
                bridge.dbQuery("SELECT tipo, frecuencia, terminos_aceptados FROM clientes", ""));
        assertEquals("[{\"owner_id\":\"\"}]", bridge.dbQuery("SELECT owner_id FROM facturas", ""));
    }
}
