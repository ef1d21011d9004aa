/*
 * Exposes native services to the page through methods marked @JavascriptInterface, returning plain
 * values or JSON text so the script can parse the result. SQL calls go through the activity's
 * dbHelper: writes, backup export and import, and clearing all lock on that helper so they run one
 * at a time. Actions that touch the UI are posted with runOnUiThread, because WebView calls these
 * methods on its own background thread. Bluetooth methods check the activity's permission state
 * first and, when it is missing, post a PrintTask and return an empty or error result at once.
 */
package app.webbridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.sanpro.app.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import support.ToastAction;
import app.printer.ReceiptPrinter;
import database.ClientDatabaseHelper;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Puente entre la WebView y el código nativo de Android.
 * Provee acceso a la base de datos SQLite, respaldos, Bluetooth e impresión.
 */
public final class JsBridge {

    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs a read query. Every JSON argument is turned into a string by optString, unlike
     * dbExecute, which keeps numbers as numbers; the rows come back as whatever JSON text
     * queryToJson builds.
     */
    @JavascriptInterface
    public String dbQuery(String sql, String argsJson) {
        List<String> args = new ArrayList<>();
        try {
            // A null argsJson throws NullPointerException on length(), and malformed JSON throws
            // in the JSONArray constructor. Both are caught, leaving the list empty.
            if (argsJson.length() > 0) {
                JSONArray arr = new JSONArray(argsJson);
                int len = arr.length();
                for (int i = 0; i < len; i++) {
                    args.add(arr.optString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty list becomes null rather than a zero-length array, so the query runs with no
        // bound arguments.
        String[] argsArray = args.isEmpty() ? null : args.toArray(new String[0]);
        ClientDatabaseHelper helper = activity.dbHelper;
        if (helper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dbHelper");
            throw null;
        }
        return helper.queryToJson(sql, argsArray);
    }

    /**
     * Runs one write statement and reports {success, changes} plus lastInsertId for inserts, or
     * {success:false, error} when SQLite throws.
     */
    @JavascriptInterface
    public String dbExecute(String sql, String argsJson) {
        try {
            List<Object> args = new ArrayList<>();
            try {
                if (argsJson.length() > 0) {
                    JSONArray arr = new JSONArray(argsJson);
                    int len = arr.length();
                    for (int i = 0; i < len; i++) {
                        // JSON null is stored as Java null so that it binds as SQL NULL, not as
                        // the text of the null marker.
                        args.add(arr.isNull(i) ? null : arr.get(i));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Object[] argsArray = args.isEmpty() ? null : args.toArray(new Object[0]);

            ClientDatabaseHelper helper = activity.dbHelper;
            if (helper == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dbHelper");
                throw null;
            }

            // Holding the helper's lock keeps this write from interleaving with exportBackup,
            // importBackup or clearAllData, which lock the same object.
            synchronized (helper) {
                SQLiteDatabase db = helper.getWritableDatabase();
                JSONObject resultJson = new JSONObject();
                try (SQLiteStatement statement = db.compileStatement(sql)) {
                    if (argsArray != null) {
                        int i = 0;
                        for (Object arg : argsArray) {
                            // SQLite parameters are 1-based, so the first element binds at index
                            // 1. For example, ["x", 5, null] binds "x" at 1, the long 5 at 2 and
                            // NULL at 3.
                            int idx = i + 1;
                            if (arg instanceof Long) {
                                statement.bindLong(idx, (Long) arg);
                            } else if (arg instanceof Integer) {
                                statement.bindLong(idx, (Integer) arg);
                            } else if (arg instanceof Double) {
                                statement.bindDouble(idx, (Double) arg);
                            } else if (arg instanceof Float) {
                                statement.bindDouble(idx, ((Float) arg).doubleValue());
                            } else if (arg instanceof String) {
                                statement.bindString(idx, (String) arg);
                            } else if (arg instanceof byte[]) {
                                statement.bindBlob(idx, (byte[]) arg);
                            } else if (arg == null) {
                                statement.bindNull(idx);
                            } else {
                                // Other JSON values, such as booleans or nested arrays and
                                // objects, are bound as their toString text; true becomes the
                                // string "true".
                                statement.bindString(idx, arg.toString());
                            }
                            i = idx;
                        }
                    }

                    // Leading spaces and lowercase do not change the choice: "  insert into t ..."
                    // becomes "INSERT INTO T ..." and goes to executeInsert.
                    String trimmedSql = StringsKt.trim(sql).toString().toUpperCase(Locale.ROOT);
                    if (trimmedSql.startsWith("INSERT")) {
                        long lastId = statement.executeInsert();
                        resultJson.put("success", true);
                        resultJson.put("lastInsertId", lastId);
                        // executeInsert yields -1 when no row was added, which is reported as 0
                        // changes; any other id counts as exactly one change.
                        resultJson.put("changes", lastId < 0 ? 0 : 1);
                    } else {
                        int changes = statement.executeUpdateDelete();
                        resultJson.put("success", true);
                        resultJson.put("changes", changes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // put can throw JSONException here. The outer catch sends it on through
                    // rethrow without declaring it.
                    resultJson.put("success", false);
                    String msg = e.getMessage();
                    resultJson.put("error", msg != null ? msg : "Database execution error");
                }
                return resultJson.toString();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @JavascriptInterface
    public boolean isNative() {
        return true;
    }

    @JavascriptInterface
    public void shareBackupFile(String jsonContent, String fileName) {
        // The file name and content are handed to BackgroundTask on the UI thread; nothing is
        // returned to the caller about the outcome.
        activity.runOnUiThread(new BackgroundTask(this, fileName, jsonContent));
    }

    @JavascriptInterface
    public void shareCsvFile(String csvContent, String fileName) {
        // CSV export takes the same sharing path as backups, differing only in the content passed.
        shareBackupFile(csvContent, fileName);
    }

    @JavascriptInterface
    public boolean hasBluetoothPermission() {
        return activity.hasBluetoothPermissions();
    }

    @JavascriptInterface
    public void requestBluetoothPermissions() {
        activity.runOnUiThread(new PrintTask(this, 4));
    }

    @JavascriptInterface
    public String testPrintBluetooth(String address, int printerWidth) throws JSONException {
        // The permission request is only posted, never awaited, so this call returns the error
        // right away and the page must retry after permission is granted.
        if (!activity.hasBluetoothPermissions()) {
            activity.runOnUiThread(new PrintTask(this, 2));
            JSONObject errJson = new JSONObject();
            errJson.put("success", false);
            errJson.put("error", "Faltan permisos de Bluetooth");
            return errJson.toString();
        }

        JSONObject receipt = new JSONObject();
        receipt.put("businessName", "COBRO FACIL");
        receipt.put("businessPhone", "809-555-0100");
        receipt.put("businessTagline", "Sistema de Prestamos y Cobros");
        receipt.put("invoiceNumber", "PRUEBA-001");
        // A 12-hour time with an AM/PM marker in the device locale, such as "05/03/2024 02:15 PM",
        // is taken when the sample receipt is built.
        String currentDate = new java.text.SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault())
                .format(new java.util.Date());
        receipt.put("date", currentDate);
        receipt.put("clientName", "CLIENTE DE PRUEBA");
        receipt.put("clientPhone", "809-000-0000");
        receipt.put("collector", "Principal");
        receipt.put("loanType", "San Fijo");
        receipt.put("currency", "$");
        receipt.put("amount", 1000.00);
        receipt.put("balanceBefore", 5000.00);
        receipt.put("balanceAfter", 4000.00);
        receipt.put("progress", "Cuota 2 de 10");
        receipt.put("footer", "Impresora Conectada con Exito!");

        // The sample receipt goes through the same ReceiptPrinter call as real receipts, so a
        // success here means that printer address and width will print.
        return ReceiptPrinter.printReceipt(
                activity, address, receipt.toString(), printerWidth);
    }

    @JavascriptInterface
    public String printThermalReceipt(String address, String receiptJson, int printerWidth) throws JSONException {
        if (!activity.hasBluetoothPermissions()) {
            activity.runOnUiThread(new PrintTask(this, 3));
            JSONObject errJson = new JSONObject();
            errJson.put("success", false);
            errJson.put("error", "Faltan permisos de Bluetooth");
            return errJson.toString();
        }

        return ReceiptPrinter.printReceipt(
                activity, address, receiptJson, printerWidth);
    }

    @JavascriptInterface
    public boolean isBluetoothEnabled() {
        try {
            // The adapter is looked up through BluetoothManager first and through the static
            // default adapter only when that gives none.
            Object service = activity.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothManager manager = service instanceof BluetoothManager ? (BluetoothManager) service : null;
            BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
            if (adapter == null) {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (adapter != null && adapter.isEnabled()) {
                return true;
            }
        } catch (Exception e) {
            // Sin acceso al adaptador: se informa como desactivado.
        }
        // Reached when there is no adapter, it is off, or the lookup threw, for example for lack
        // of permission; all of these read as disabled.
        return false;
    }

    @JavascriptInterface
    public String getBluetoothPrinters() {
        // Without permission the caller gets an empty list while a PrintTask is posted to the UI
        // thread.
        if (!activity.hasBluetoothPermissions()) {
            activity.runOnUiThread(new PrintTask(this, 0));
            return "[]";
        }
        JSONArray printers = new JSONArray();
        try {
            Object service = activity.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothManager manager = service instanceof BluetoothManager ? (BluetoothManager) service : null;
            BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
            if (adapter == null) {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }
            // A missing or disabled adapter returns "[]" instead of an error, so the page cannot
            // tell this case from having no paired devices.
            if (adapter == null || !adapter.isEnabled()) {
                return printers.toString();
            }
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (bondedDevices != null) {
                for (BluetoothDevice device : bondedDevices) {
                    JSONObject printer = new JSONObject();
                    String name = device.getName();
                    // Each paired device is listed as {name, address}; a device without a name
                    // gets a generic label so the field is never null.
                    if (name == null) {
                        name = "Impresora Térmica";
                    }
                    printer.put("name", name);
                    printer.put("address", device.getAddress());
                    printers.put(printer);
                }
            }
        } catch (Exception e) {
            // Devices added before the exception stay in the array, so a failure part way through
            // returns a partial list.
            e.printStackTrace();
        }
        return printers.toString();
    }

    @JavascriptInterface
    public void showToast(String message) {
        // The toast is posted to the UI thread with the long display length.
        activity.runOnUiThread(new ToastAction(this, message, Toast.LENGTH_LONG));
    }

    @JavascriptInterface
    public void shareWhatsApp(String text, String phone) {
        // This BackgroundTask constructor takes the phone first and the text second, the reverse
        // of the JavaScript parameter order.
        activity.runOnUiThread(new BackgroundTask(phone, text, this, 0));
    }

    @JavascriptInterface
    public void printPage() {
        // Runs the page print action on the UI thread and returns nothing to the script.
        activity.runOnUiThread(new PrintTask(this, 1));
    }


    // ── Backup y Restauración (JSON con SQLite) ──────────────────────────────────

    /**
     * Exporta las tablas de la base de datos SQLite como texto JSON.
     */
    @JavascriptInterface
    public String exportBackup() {
        // JSONException from parsing a table result, or from SQLite, leaves through rethrow rather
        // than as a false or empty return.
        try {
            ClientDatabaseHelper helper = activity.dbHelper;
            if (helper == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dbHelper");
                throw null;
            }

            // Reading all four tables under the helper's lock keeps writes done through this
            // bridge from landing between two of the reads.
            synchronized (helper) {
                JSONObject rootObj = new JSONObject();
                // The root carries version 2 and the export time in epoch milliseconds.
                // importBackup reads only the table keys, not these two.
                rootObj.put("version", 2);
                rootObj.put("timestamp", System.currentTimeMillis());

                // Tabla Clientes
                String clientsStr = helper.queryToJson("SELECT * FROM clientes ORDER BY id ASC", null);
                // queryToJson's result is parsed back into a JSONArray so the table is nested as
                // an array rather than stored as an escaped string.
                rootObj.put("clientes", new JSONArray(clientsStr));

                // Tabla Facturas
                String invStr = helper.queryToJson("SELECT * FROM facturas ORDER BY id ASC", null);
                rootObj.put("facturas", new JSONArray(invStr));

                // Tabla Cobradores
                String collectorsStr = helper.queryToJson("SELECT * FROM cobradores ORDER BY id ASC", null);
                rootObj.put("cobradores", new JSONArray(collectorsStr));

                // Tabla Configuración
                String configStr = helper.queryToJson("SELECT * FROM config", null);
                // Config has no ORDER BY, so its row order in the backup follows whatever order
                // SQLite returns.
                rootObj.put("config", new JSONArray(configStr));

                return rootObj.toString();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Restaura la base de datos SQLite desde un JSON.
     */
    @JavascriptInterface
    public boolean importBackup(String jsonString) {
        // Restores each table whose key is present; a table absent from the JSON is left
        // untouched. For example, {"cobradores":[{"nombre":"X"}]} empties cobradores, inserts one
        // row with activo 1 and a generated id, and does not touch clientes, facturas or config.
        ClientDatabaseHelper helper = activity.dbHelper;
        if (helper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dbHelper");
            throw null;
        }

        // A write transaction is started inside the helper's lock, so no other locked bridge
        // method can run against a half-restored database.
        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                JSONObject rootObj = new JSONObject(jsonString);

                // 1. Restaurar Clientes
                if (rootObj.has("clientes")) {
                    // getJSONArray throws when the key holds something other than an array; the
                    // catch then rolls back everything, including earlier deletes.
                    JSONArray arr = rootObj.getJSONArray("clientes");
                    db.execSQL("DELETE FROM clientes");
                    int len = arr.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject item = arr.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        // The id is copied only when present, so rows without one get a new id
                        // from SQLite instead of null.
                        if (item.has("id")) cv.put("id", item.getString("id"));
                        cv.put("nombre", item.optString("nombre", ""));
                        cv.put("cedula", item.optString("cedula", ""));
                        cv.put("telefono", item.optString("telefono", ""));
                        cv.put("direccion", item.optString("direccion", ""));
                        cv.put("cobrador", item.optString("cobrador", "Principal"));
                        cv.put("monto", item.optDouble("monto", 0.0));
                        cv.put("interes", item.optDouble("interes", 0.0));
                        cv.put("semanas", item.optInt("semanas", 1));
                        cv.put("cargo", item.optDouble("cargo", 0.0));
                        cv.put("fechaInicio", item.optString("fechaInicio", ""));
                        cv.put("total", item.optDouble("total", 0.0));
                        cv.put("balance", item.optDouble("balance", 0.0));
                        cv.put("cobrado", item.optDouble("cobrado", 0.0));
                        cv.put("estado", item.optString("estado", "activo"));
                        cv.put("calendario", item.optString("calendario", "[]"));
                        cv.put("historial", item.optString("historial", "[]"));
                        // CONFLICT_REPLACE makes the last row win when the same id appears twice
                        // in the array.
                        db.insertWithOnConflict("clientes", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

                // 2. Restaurar Facturas
                if (rootObj.has("facturas")) {
                    JSONArray arr = rootObj.getJSONArray("facturas");
                    db.execSQL("DELETE FROM facturas");
                    int len = arr.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject item = arr.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        if (item.has("id")) cv.put("id", item.getString("id"));
                        cv.put("numero", item.optString("numero", ""));
                        cv.put("fecha", item.optString("fecha", ""));
                        cv.put("cliente_id", item.optString("cliente_id", "0"));
                        cv.put("cliente_nombre", item.optString("cliente_nombre", ""));
                        cv.put("monto", item.optDouble("monto", 0.0));
                        cv.put("balance_anterior", item.optDouble("balance_anterior", 0.0));
                        cv.put("balance_nuevo", item.optDouble("balance_nuevo", 0.0));
                        cv.put("cobrador", item.optString("cobrador", "Principal"));
                        cv.put("nota", item.optString("nota", ""));
                        db.insertWithOnConflict("facturas", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

                // 3. Restaurar Cobradores
                if (rootObj.has("cobradores")) {
                    JSONArray arr = rootObj.getJSONArray("cobradores");
                    db.execSQL("DELETE FROM cobradores");
                    int len = arr.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject item = arr.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        // Collector ids are read as long here, while clientes and facturas copy
                        // their ids as strings.
                        if (item.has("id")) cv.put("id", item.getLong("id"));
                        cv.put("nombre", item.optString("nombre", ""));
                        cv.put("activo", item.optInt("activo", 1));
                        db.insertWithOnConflict("cobradores", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

                // 4. Restaurar Configuración
                if (rootObj.has("config")) {
                    // Config is not emptied first: backup rows replace existing rows only on
                    // conflict, and other existing keys stay.
                    JSONArray arr = rootObj.getJSONArray("config");
                    int len = arr.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject item = arr.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("key", item.optString("key", ""));
                        cv.put("value", item.optString("value", ""));
                        db.insertWithOnConflict("config", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

                // Only this marks the transaction for commit. Any exception skips it, so
                // endTransaction in finally rolls back every delete and insert.
                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Vacía las tablas locales, conservando la configuración de Supabase
     * y volviendo a crear el cobrador "Principal".
     */
    @JavascriptInterface
    public boolean clearAllData() {
        // Each statement runs on its own without a transaction, so a failure returns false while
        // earlier deletions stay in effect.
        ClientDatabaseHelper helper = activity.dbHelper;
        if (helper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dbHelper");
            throw null;
        }

        synchronized (helper) {
            try {
                SQLiteDatabase db = helper.getWritableDatabase();
                db.execSQL("DELETE FROM clientes");
                db.execSQL("DELETE FROM facturas");
                db.execSQL("DELETE FROM cobradores");
                // Config rows keyed supabaseUrl and supabaseAnonKey survive the wipe; all other
                // settings are removed.
                db.execSQL("DELETE FROM config WHERE key NOT IN ('supabaseUrl', 'supabaseAnonKey')");
                // Run after cobradores was emptied, so the "Principal" collector is inserted again
                // rather than ignored.
                db.execSQL("INSERT OR IGNORE INTO cobradores (nombre) VALUES ('Principal')");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    // Relanza la excepción sin declararla (p. ej. JSONException).
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Type erasure drops the cast to T at run time, so the same throwable, checked or not,
        // leaves unchanged. The RuntimeException return type exists only so callers can write
        // throw rethrow(t); the method never returns normally.
        throw (T) thrown;
    }
}
