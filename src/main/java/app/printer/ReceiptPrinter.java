/*
 * Connects to a Bluetooth printer by address, writes one payment receipt as raw command bytes and
 * text, and reports success or failure as a JSON string. printReceipt finds an enabled adapter and
 * opens an RFCOMM socket by service UUID, falling back to reflective socket creation. It then
 * parses the receipt JSON and streams a header, client details, amounts, an optional settled
 * banner and a footer. stripAccents prepares the text fields for ISO-8859-1 encoding, while
 * formatLine, formatAmount and separatorLine lay out fixed-width columns. The socket and stream
 * are closed in finally whenever they were opened.
 */
package app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;

public abstract class ReceiptPrinter {

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord in the first connection attempt.
     */
    public static final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Printer command sequences written raw to the socket stream; each style command stays in
     * effect until its counterpart is written, so every BOLD_ON below is paired with BOLD_OFF.
     */
    public static final byte[] INIT_PRINTER = new byte[] { 27, 64 };
    public static final byte[] ALIGN_LEFT = new byte[] { 27, 97, 0 };
    public static final byte[] ALIGN_CENTER = new byte[] { 27, 97, 1 };
    public static final byte[] BOLD_ON = new byte[] { 27, 69, 1 };
    public static final byte[] BOLD_OFF = new byte[] { 27, 69, 0 };
    public static final byte[] DOUBLE_SIZE_ON = new byte[] { 29, 33, 17 };
    public static final byte[] NORMAL_SIZE = new byte[] { 29, 33, 0 };
    public static final byte[] FEED_LINES = new byte[] { 27, 100, 3 };
    public static final byte[] CUT_PAPER = new byte[] { 29, 86, 65, 0 };

    /**
     * Prints a payment receipt on a Bluetooth thermal printer: business header,
     * invoice details, client info, amounts, progress and completion status.
     *
     * @param context Android context (for the Bluetooth adapter)
     * @param printerAddress  Bluetooth MAC address of the printer
     * @param dataJson        JSON payload describing the receipt
     * @param printerWidth    paper width; 80 or more prints 48 columns, else 32
     * @return JSON string: {@code {"success":true,"message":"..."}} or error object
     */
    public static String printReceipt(Context context,
                                      String printerAddress,
                                      String dataJson,
                                      int printerWidth) throws JSONException {

        final char SEPARATOR_CHAR = '=';
        final char SEPARATOR_CHAR_THIN = '-';
        // Column count drives all padding and separators, e.g. printerWidth 58 gives 32 columns
        // and printerWidth 80 gives 48.
        final int LINE_WIDTH = printerWidth >= 80 ? 48 : 32;

        // Returned as a string on every path; holds "success" plus either "message" or "error".
        JSONObject resultJson = new JSONObject();
        // Declared outside the try so the finally block can close whatever was opened before a
        // failure.
        BluetoothSocket socket = null;
        OutputStream outputStream = null;

        try {
            Object obj = context.getSystemService(Context.BLUETOOTH_SERVICE);
            // Prefers the adapter from BluetoothManager and falls back to the default adapter when
            // the service is missing or yields null.
            BluetoothAdapter btAdapter = obj instanceof BluetoothManager
                ? ((BluetoothManager) obj).getAdapter() : null;

            if (btAdapter == null) {
                btAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            // Returns early without opening anything; finally still runs, but both resources are
            // still null.
            if (btAdapter == null || !btAdapter.isEnabled()) {
                resultJson.put("success", false);
                resultJson.put("error", "Bluetooth est\u00e1 desactivado en el tel\u00e9fono.");
                return resultJson.toString();
            }

            // An invalid address string makes getRemoteDevice throw, which the outer catch turns
            // into an error result.
            BluetoothDevice device = btAdapter.getRemoteDevice(printerAddress);
            if (device == null) {
                throw new Exception("Dispositivo Bluetooth no encontrado (" + printerAddress + ")");
            }

            try {
                // Discovery is cancelled before connecting because a running scan slows RFCOMM
                // connections; a failure here is ignored.
                btAdapter.cancelDiscovery();
            } catch (Exception ignore) {
                // non-critical
            }

            // Stays null only if the first attempt connects, which is how the fallback decides
            // whether to run.
            Exception lastException = null;

            // ── Attempt 1: standard RFCOMM by UUID ───────────────────────────
            try {
                socket = device.createRfcommSocketToServiceRecord(serviceUuid);
                socket.connect();
                lastException = null;
            } catch (Exception e1) {
                lastException = e1;
                if (socket != null) {
                    // The half-opened socket is closed before the fallback reassigns the variable,
                    // so it is not leaked.
                    try { socket.close(); } catch (Exception ignore) {}
                }
            }

            // ── Attempt 2: reflection fallback ──────────────────────────────
            if (lastException != null) {
                try {
                    Method createSocket = device.getClass()
                        .getMethod("createRfcommSocket", Integer.TYPE);
                    // Calls the device's createRfcommSocket(int) by reflection with argument 1,
                    // bypassing the service-record lookup.
                    socket = (BluetoothSocket) createSocket.invoke(device, 1);
                    socket.connect();
                } catch (Exception e2) {
                    // Report the failure of the first attempt
                    throw new Exception("No se pudo conectar a la impresora: " + lastException.getMessage());
                }
            }

            // Reached only with a connected socket; either attempt succeeded or an exception
            // already left the try.
            outputStream = socket.getOutputStream();

            // ── Parse JSON fields ────────────────────────────────────────────
            JSONObject json = new JSONObject(dataJson);
            // Characters outside this charset become '?' when encoded, which is why each text
            // field goes through stripAccents first.
            Charset charset = Charset.forName("ISO-8859-1");

            String businessName = stripAccents(
                StringsKt.trim(json.optString("businessName", "SAN PRO")).toString()
            );
            String businessPhone = stripAccents(
                StringsKt.trim(json.optString("businessPhone", "")).toString()
            );
            String businessTagline = stripAccents(
                StringsKt.trim(json.optString("businessTagline", "Sistema de Prestamos")).toString()
            );
            String invoiceNumber = stripAccents(
                json.optString("invoiceNumber", "REC-0000")
            );
            // When "date" is absent, the current time is formatted with the device's default
            // locale.
            String date = stripAccents(
                json.optString("date", new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault()).format(new Date()))
            );
            String collector = stripAccents(
                json.optString("collector", "Principal")
            );
            String clientName = stripAccents(
                json.optString("clientName", "Cliente")
            );
            String clientPhone = stripAccents(
                json.optString("clientPhone", "")
            );
            String loanType = stripAccents(
                json.optString("loanType", "")
            );
            String currency = stripAccents(
                json.optString("currency", "$")
            );
            // optDouble yields 0.0 when a key is missing or not numeric.
            double amount = json.optDouble("amount", 0.0);
            double balanceBefore = json.optDouble("balanceBefore", 0.0);
            double balanceAfter = json.optDouble("balanceAfter", 0.0);
            double interestPaid = json.optDouble("interestPaid", 0.0);
            double capitalPaid = json.optDouble("capitalPaid", 0.0);
            String progress = stripAccents(
                StringsKt.trim(json.optString("progress", "")).toString()
            );
            String footer = stripAccents(
                StringsKt.trim(json.optString("footer", "Gracias por su puntualidad!")).toString()
            );

            // ── Build receipt bytes ───────────────────────────────────────────
            outputStream.write(INIT_PRINTER);

            // Header
            outputStream.write(ALIGN_CENTER);
            outputStream.write(BOLD_ON);
            outputStream.write(DOUBLE_SIZE_ON);
            byte[] businessNameBytes = (businessName + "\n").getBytes(charset);
            outputStream.write(businessNameBytes);
            outputStream.write(NORMAL_SIZE);
            outputStream.write(BOLD_OFF);
            // Optional lines are written only for non-empty values, so missing fields leave no
            // blank labels.
            if (businessPhone.length() > 0) {
                byte[] phoneBytes = ("Tel: " + businessPhone + "\n").getBytes(charset);
                outputStream.write(phoneBytes);
            }
            if (businessTagline.length() > 0) {
                byte[] taglineBytes = (businessTagline + "\n").getBytes(charset);
                outputStream.write(taglineBytes);
            }
            byte[] headerSepBytes = separatorLine(SEPARATOR_CHAR, LINE_WIDTH).getBytes(charset);
            outputStream.write(headerSepBytes);
            outputStream.write(BOLD_ON);
            byte[] titleBytes = "RECIBO DE PAGO\n".getBytes(charset);
            outputStream.write(titleBytes);
            outputStream.write(BOLD_OFF);
            byte[] sep2Bytes = separatorLine(SEPARATOR_CHAR_THIN, LINE_WIDTH).getBytes(charset);
            outputStream.write(sep2Bytes);

            // Info lines (left-aligned)
            outputStream.write(ALIGN_LEFT);
            // Each info line is padded to exactly LINE_WIDTH columns before encoding; see
            // formatLine for the layout arithmetic.
            outputStream.write(formatLine("Factura No.:", invoiceNumber, LINE_WIDTH).getBytes(charset));
            outputStream.write(formatLine("Fecha/Hora:", date, LINE_WIDTH).getBytes(charset));
            outputStream.write(formatLine("Cobrador:", collector, LINE_WIDTH).getBytes(charset));
            outputStream.write(formatLine("Cliente:", clientName, LINE_WIDTH).getBytes(charset));
            if (clientPhone.length() > 0) {
                byte[] phoneLine = formatLine("Telefono:", clientPhone, LINE_WIDTH).getBytes(charset);
                outputStream.write(phoneLine);
            }
            if (loanType.length() > 0) {
                byte[] loanLine = formatLine("Tipo Prestamo:", loanType, LINE_WIDTH).getBytes(charset);
                outputStream.write(loanLine);
            }

            // Amount section
            byte[] amountSepBytes = separatorLine(SEPARATOR_CHAR_THIN, LINE_WIDTH).getBytes(charset);
            outputStream.write(amountSepBytes);

            // MONTO COBRADO (bold)
            outputStream.write(BOLD_ON);
            // With currency "$" and amount 1500, the value column reads "$1,500.00".
            byte[] amountLine = formatLine("MONTO COBRADO:", currency + formatAmount(amount), LINE_WIDTH).getBytes(charset);
            outputStream.write(amountLine);
            outputStream.write(BOLD_OFF);

            outputStream.write(formatLine("Balance Anterior:", currency + formatAmount(balanceBefore), LINE_WIDTH).getBytes(charset));
            // Interest and capital lines appear only for strictly positive amounts, so zero or
            // negative values are skipped.
            if (interestPaid > 0.0d) {
                byte[] interestLine = formatLine("+ Int. cobrado:", currency + formatAmount(interestPaid), LINE_WIDTH).getBytes(charset);
                outputStream.write(interestLine);
            }
            if (capitalPaid > 0.0d) {
                byte[] capitalLine = formatLine("- Abonado capital:", currency + formatAmount(capitalPaid), LINE_WIDTH).getBytes(charset);
                outputStream.write(capitalLine);
            }

            // BALANCE PENDIENTE (bold)
            outputStream.write(BOLD_ON);
            byte[] balanceLine = formatLine("BALANCE PENDIENTE:", currency + formatAmount(balanceAfter), LINE_WIDTH).getBytes(charset);
            outputStream.write(balanceLine);
            outputStream.write(BOLD_OFF);

            if (progress.length() > 0) {
                byte[] progressLine = formatLine("Progreso:", progress, LINE_WIDTH).getBytes(charset);
                outputStream.write(progressLine);
            }

            byte[] finalSepBytes = separatorLine(SEPARATOR_CHAR, LINE_WIDTH).getBytes(charset);
            outputStream.write(finalSepBytes);

            // Completed status
            outputStream.write(ALIGN_CENTER);
            // The banner prints whenever the balance after payment is zero or below, including
            // when balanceAfter is absent and defaults to 0.0.
            if (balanceAfter <= 0.0d) {
                outputStream.write(BOLD_ON);
                byte[] statusBytes = "*** PRESTAMO SALDADO ***\n".getBytes(charset);
                outputStream.write(statusBytes);
                outputStream.write(BOLD_OFF);
            }

            byte[] footerBytes = (footer + "\n").getBytes(charset);
            outputStream.write(footerBytes);
            byte[] creditBytes = "SAN PRO - Software de Cobros\n\n".getBytes(charset);
            outputStream.write(creditBytes);

            // Feed and cut
            outputStream.write(FEED_LINES);
            outputStream.write(CUT_PAPER);

            // The bytes are flushed before success is recorded, so a write failure surfaces in the
            // catch instead of being reported as printed.
            outputStream.flush();

            resultJson.put("success", true);
            resultJson.put("message", "Recibo impreso correctamente en la impresora Bluetooth.");

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from connecting, parsing or writing becomes an error object instead of
            // propagating.
            resultJson.put("success", false);
            String mensaje = e.getMessage();
            // Exceptions without a message still yield readable error text.
            if (mensaje == null) mensaje = "Conexi\u00f3n fallida";
            resultJson.put("error", "Error al imprimir: " + mensaje);
        } finally {
            if (outputStream != null) {
                // Each close has its own try, so a failing stream close still lets the socket
                // close.
                try { outputStream.close(); } catch (Exception ignore) {}
            }
            if (socket != null) {
                try { socket.close(); } catch (Exception ignore) {}
            }
        }

        return resultJson.toString();
    }

    /**
     * Formats a label-value pair as a fixed-width line, truncating the label
     * when it does not fit beside the value.
     */
    public static String formatLine(String label, String value, int lineWidth) {
        // The label is cut only when the value leaves more than 3 columns for it. With width 32,
        // label "BALANCE PENDIENTE:" (18 chars) and a 25-char value, maxLabel is 6, so the label
        // becomes "BALANC" followed by one space. If maxLabel is 3 or less, nothing is cut and the
        // line overflows the width.
        int maxLabel = lineWidth - value.length() - 1;
        if (label.length() > maxLabel && maxLabel > 3) {
            label = label.substring(0, maxLabel);
        }

        // At least one space always separates label and value. With width 32, "Factura No.:" (12)
        // and "REC-0001" (8) get 12 spaces, giving exactly 32 columns.
        String spaces = StringsKt.repeat(" ", Math.max(1, lineWidth - label.length() - value.length()));
        return label + spaces + value + "\n";
    }

    public static String formatAmount(double amount) {
        // Locale.US fixes comma grouping and a dot decimal regardless of device locale, e.g.
        // 1234.5 gives "1,234.50".
        return String.format(Locale.US, "%,.2f", amount);
    }

    /**
     * Strips accents/diacritics from a string so it can be safely encoded
     * with ISO-8859-1.
     */
    public static String stripAccents(String str) {
        // NFD splits an accented letter into its base letter plus combining marks, so removing the
        // marks turns "é" into "e"; characters with no decomposition pass through unchanged.
        String normalized = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        String replaced = pattern.matcher(normalized).replaceAll("");
        return StringsKt.replace(StringsKt.replace(replaced, "\u00F1", "n", false), "\u00D1", "N", false);
    }

    public static String separatorLine(char separatorChar, int lineWidth) {
        // Returns exactly lineWidth copies of the character plus a newline, e.g. '=' at width 32
        // gives 32 '=' characters.
        return StringsKt.repeat(String.valueOf(separatorChar), lineWidth) + "\n";
    }
}
