package com.sanpro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import app.printer.ReceiptPrinter;

/** The bridge's Bluetooth and printing jobs. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothBridgeTest extends LaunchedApp {
    static final String PRINTER = "00:11:22:33:44:55";
    static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};

    private BluetoothAdapter adapter() {
        return activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    private void grantAndEnable() {
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        shadowOf(adapter()).setEnabled(true);
    }

    private void assertAskedForBluetooth() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(BLUETOOTH, request.requestedPermissions);
        assertEquals(MainActivity.REQUEST_BLUETOOTH, request.requestCode);
    }

    /** Prints through the bridge and returns its answer with what reached the printer's socket. */
    private String[] print(String receiptJson, int width) throws Exception {
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = adapter().getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(ReceiptPrinter.serviceUuid);
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            try {
                for (int n; (n = sink.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException closed) {
                // The writer's end was closed after the last byte.
            }
            return bytes.toByteArray();
        });
        String answer = receiptJson == null ? bridge.testPrintBluetooth(PRINTER, width)
                : bridge.printThermalReceipt(PRINTER, receiptJson, width);
        return new String[]{answer, new String(received.get(), StandardCharsets.ISO_8859_1)};
    }

    @Test
    public void permissionRequestAnswersPage() {
        assertFalse(bridge.hasBluetoothPermission());
        bridge.requestBluetoothPermissions();
        assertAskedForBluetooth();

        activity.onRequestPermissionsResult(MainActivity.REQUEST_BLUETOOTH, BLUETOOTH,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("window.__onBluetoothPermissionResult && window.__onBluetoothPermissionResult(false);",
                shadowWebView.getLastEvaluatedJavascript());
        assertEquals("Se requieren permisos de Bluetooth para conectar la impresora térmica.", ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(MainActivity.REQUEST_BLUETOOTH, BLUETOOTH,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("window.__onBluetoothPermissionResult && window.__onBluetoothPermissionResult(true);",
                shadowWebView.getLastEvaluatedJavascript());
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        assertTrue(bridge.hasBluetoothPermission());
    }

    @Test
    public void printersAreBondedDevices() throws Exception {
        assertEquals("[]", bridge.getBluetoothPrinters());
        assertAskedForBluetooth();

        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        assertFalse(bridge.isBluetoothEnabled());
        assertEquals("[]", bridge.getBluetoothPrinters());

        shadowOf(adapter()).setEnabled(true);
        BluetoothDevice named = adapter().getRemoteDevice(PRINTER);
        shadowOf(named).setName("PT-210");
        shadowOf(adapter()).setBondedDevices(Set.of(named));
        assertTrue(bridge.isBluetoothEnabled());
        assertEquals("[{\"name\":\"PT-210\",\"address\":\"" + PRINTER + "\"}]", bridge.getBluetoothPrinters());

        shadowOf(adapter()).setBondedDevices(Set.of(adapter().getRemoteDevice("66:77:88:99:AA:BB")));
        assertEquals("Impresora Térmica", new JSONArray(bridge.getBluetoothPrinters()).getJSONObject(0).getString("name"));
    }

    @Test
    public void receiptReachesPrinterAsEscPos() throws Exception {
        grantAndEnable();
        JSONObject receipt = new JSONObject()
                .put("businessName", "Préstamos Peña").put("invoiceNumber", "REC-0042")
                .put("clientName", "José Núñez").put("amount", 1234.5)
                .put("balanceBefore", 2000).put("balanceAfter", 765.5);
        String[] printed = print(receipt.toString(), 58);
        assertTrue(new JSONObject(printed[0]).getBoolean("success"));
        String bytes = printed[1];
        assertTrue(bytes.startsWith("\u001b@"));
        assertTrue(bytes.contains("Prestamos Pena\n"));
        assertTrue(bytes.contains("RECIBO DE PAGO\n"));
        assertTrue(bytes.contains("Cliente:" + " ".repeat(14) + "Jose Nunez\n"));
        assertTrue(bytes.contains("MONTO COBRADO:" + " ".repeat(9) + "$1,234.50\n"));
        assertTrue(bytes.contains("=".repeat(32) + "\n"));
        assertFalse(bytes.contains("SALDADO"));
        assertTrue(bytes.endsWith("\u001bd\u0003\u001dVA\u0000"));

        receipt.put("balanceAfter", 0);
        bytes = print(receipt.toString(), 80)[1];
        assertTrue(bytes.contains("*** PRESTAMO SALDADO ***\n"));
        assertTrue(bytes.contains("Factura No.:" + " ".repeat(28) + "REC-0042\n"));
    }

    @Test
    public void printFailuresGiveErrorJson() throws Exception {
        assertEquals("Faltan permisos de Bluetooth", new JSONObject(bridge.printThermalReceipt(PRINTER, "{}", 58)).getString("error"));
        assertAskedForBluetooth();

        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        JSONObject off = new JSONObject(bridge.printThermalReceipt(PRINTER, "{}", 58));
        assertFalse(off.getBoolean("success"));
        assertEquals("Bluetooth está desactivado en el teléfono.", off.getString("error"));

        shadowOf(adapter()).setEnabled(true);
        assertTrue(new JSONObject(print("not json", 58)[0]).getString("error").startsWith("Error al imprimir: "));

        // The printer drops the connect while it waits and Bluetooth goes off, so the fallback
        // socket fails too.
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = adapter().getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(ReceiptPrinter.serviceUuid);
        shadowOf(socket).setConnectException(new IOException("refused"));
        shadowOf(socket).blockConnect();
        CompletableFuture<String> answer = new CompletableFuture<>();
        Thread printing = new Thread(() -> {
            try {
                answer.complete(bridge.printThermalReceipt(PRINTER, "{}", 58));
            } catch (Exception e) {
                answer.completeExceptionally(e);
            }
        });
        printing.start();
        while (printing.isAlive() && printing.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        shadowOf(adapter()).setEnabled(false);
        socket.close();
        assertEquals("Error al imprimir: No se pudo conectar a la impresora: refused",
                new JSONObject(answer.get()).getString("error"));
    }

    @Test
    public void testPrintSendsFixedReceipt() throws Exception {
        grantAndEnable();
        String[] printed = print(null, 58);
        assertTrue(new JSONObject(printed[0]).getBoolean("success"));
        assertTrue(printed[1].contains("Factura No.:" + " ".repeat(10) + "PRUEBA-001\n"));
        assertTrue(printed[1].contains("Impresora Conectada con Exito!\n"));
    }

    @Test
    public void printPageUsesPrintServiceOrSaysItIsMissing() {
        // Robolectric's PrintManager has no service behind it and its WebView gives no adapter:
        // printPage reaches PrintManager.print, which only logs, so no toast is shown.
        bridge.printPage();
        assertNull(ShadowToast.getTextOfLatestToast());

        ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
        context.removeSystemService("print");
        bridge.printPage();
        assertEquals("Servicio de impresión no disponible", ShadowToast.getTextOfLatestToast());
    }
}
