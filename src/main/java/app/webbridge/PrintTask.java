/*
 * Runs for a JsBridge either a Bluetooth permission request or a print of the WebView's current
 * page through the system print service.
 */
package app.webbridge;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.widget.Toast;

import com.sanpro.app.MainActivity;

/**
 * Kind 1 prints the WebView; 0 and every other value call requestBluetoothPermissions.
 */
public final class PrintTask implements Runnable {
    public final int kind;

    public final JsBridge owner;

    public PrintTask(JsBridge jsBridge, int kind) {
        this.kind = kind;
        this.owner = jsBridge;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.activity.requestBluetoothPermissions();
                return;
            case 1:
                MainActivity mainActivity = this.owner.activity;
                Object systemService = mainActivity.getSystemService(Context.PRINT_SERVICE);
                // The instanceof test also covers a null service, which leads to the toast.
                PrintManager printManager = systemService instanceof PrintManager ? (PrintManager) systemService : null;
                if (printManager != null) {
                    // The adapter renders the WebView's current page; its argument names the
                    // document, while the first argument to print names the job shown to the user.
                    PrintDocumentAdapter adapter = mainActivity.binding.webView.createPrintDocumentAdapter("Recibo_TIENDA_DEMO");
                    // An empty builder sets no attributes, so they come from the print dialog's
                    // defaults.
                    PrintAttributes attributes = new PrintAttributes.Builder().build();
                    printManager.print("Recibo TIENDA DEMO", adapter, attributes);
                } else {
                    Toast.makeText(mainActivity, "Servicio de impresión no disponible", Toast.LENGTH_SHORT).show();
                }
                return;
            default:
                this.owner.activity.requestBluetoothPermissions();
                return;
        }
    }
}
