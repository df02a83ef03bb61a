// Stand-in for a Wi-Fi bulb within Bluetooth reach: the device that becomes a hub, or a light node
// that a hub takes over BLE. It plays the bulb's side of the app's BLE protocol
// (manager/BLECallbackManager.kt, BLECommandManager.kt, BLEUUIDManager.kt) through Robolectric's
// Bluetooth shadows: it advertises under its name (a scan result), answers a GATT connection with
// service fff0 (write fff3, notify fff4), reads the app's writes (a length byte, then up to 17
// bytes of a line ending in a newline) and answers each command with notifications of at most 20
// bytes, one line per answer:
//   CMD010 scan Wi-Fi        -> SCAN_START, one line per network "n\rrssi\rchannel\rsecurity\rssid", SCAN_END
//   MSG030/MSG031 + CMD011   -> joins the named network if it is in reach and the password is right:
//                               "CMD011\rSUCCESS" (and reports to the backend, Lights.online) or "CMD011\rFAIL"
//   MSG020/MSG022/MSG023     -> keeps the hub id, product id and gateway id it is told
//   CMD023 colour            -> "CMD023\r<colour type>"
//   CMD040 node              -> after MSG022 and MSG023: "CMD040\rSUCCESS"
//   CMD014 register          -> "CMD013\rSUCCESS" when the backend holds it as a hub (or, as a node,
//                               when the hub with the ids it was told takes it: Lights.linkNode), else "CMD013\rFAIL"
//   CMD019 cancel            -> forgets the step in progress
// Notifications reach the app on the main looper, one per message, so each line the app posts to its
// LiveData is seen before the next arrives. Tests (and later the replace-hub and change-Wi-Fi
// screens' tests) make a bulb, let it advertise, and read what it was told.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class Bulb {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BackendStandIn backend;
    public final String address;
    public final String name;
    private final BluetoothDevice device;
    /** What it reports when it comes online: its own id and the product and gateway ids it has. */
    private String wifiId;
    private int ownProductId;
    private int ownGatewayId;
    private int colorType = 1;
    /** Networks in reach: ssid -> {password, rssi}. */
    private final Map<String, Object[]> networks = new LinkedHashMap<>();

    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<byte[]> outbox = new ArrayDeque<>();
    /** A deliver message is on its way to the main looper. */
    private boolean pumping;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    // what the app has told it
    public volatile String ssid;
    private String password;
    /** The network it has joined, or null. */
    public volatile String joined;
    public volatile String hubId;
    public volatile int productId = -1;
    public volatile int gatewayId = -1;
    /** Between CMD040 and CMD019 or the end of registration: it is being taken as a light node. */
    public volatile boolean node;

    /** A bulb with this address and advertised name (the app lists names with "merlot_light_"). */
    public Bulb(BackendStandIn backend, String address, String name) {
        this.backend = backend;
        this.address = address;
        this.name = name;
        this.wifiId = "wifi-" + address.replace(":", "").toLowerCase();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::attach);
    }

    /** What it reports to the backend once on Wi-Fi. */
    public Bulb ids(String wifiId, int productId, int gatewayId) {
        this.wifiId = wifiId;
        this.ownProductId = productId;
        this.ownGatewayId = gatewayId;
        return this;
    }

    public Bulb colorType(int colorType) {
        this.colorType = colorType;
        return this;
    }

    /** A WPA network within its reach; a null password makes an open network. */
    public Bulb network(String ssid, String password, int rssi) {
        networks.put(ssid, new Object[]{password, rssi});
        return this;
    }

    /** Starts advertising: the next BLE scan of the app finds it with this signal strength. */
    public Bulb advertise(int rssi) {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, null, rssi, 0));
        return this;
    }

    /** The lines the app has written to it, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Goes out of reach (or loses power): the app's connection drops. */
    public void leave() {
        main.post(() -> shadowOf(gatt).notifyDisconnection(address));
    }

    /** The app has called connectGatt on this bulb's device. */
    private void attach(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Wire());
        main.post(() -> shadow.notifyConnection(address));
    }

    /** Between the app's callback and the bulb: the app sees everything; the bulb also reads the writes. */
    private final class Wire extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] packet = characteristic.getValue();
            app.onCharacteristicWrite(gatt, characteristic, status);
            receive(packet);
        }
    }

    private synchronized void receive(byte[] packet) {
        line.write(packet, 1, Math.min(packet[0], packet.length - 1));
        String text = line.toString(StandardCharsets.UTF_8);
        if (!text.endsWith("\n")) return;
        line.reset();
        String command = text.substring(0, text.length() - 1);
        received.add(command);
        try {
            handle(command);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(String command) throws JSONException {
        String[] parts = command.split("\r", 2);
        String value = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "CMD010":
                send("SCAN_START");
                int n = 0;
                for (Map.Entry<String, Object[]> network : networks.entrySet()) {
                    String security = network.getValue()[0] == null ? "OPEN" : "WPA2-PSK";
                    send(++n + "\r" + network.getValue()[1] + "\r6\r" + security + "\r" + network.getKey());
                }
                send("SCAN_END");
                break;
            case "MSG030":
                ssid = value;
                break;
            case "MSG031":
                password = value;
                break;
            case "CMD011":
                Object[] network = networks.get(ssid);
                if (network != null && (network[0] == null || network[0].equals(password))) {
                    joined = ssid;
                    Lights.online(backend, wifiId, ownProductId, ownGatewayId);
                    send("CMD011\rSUCCESS");
                } else {
                    send("CMD011\rFAIL");
                }
                break;
            case "MSG020":
                hubId = value;
                break;
            case "MSG022":
                productId = Integer.parseInt(value);
                break;
            case "MSG023":
                gatewayId = Integer.parseInt(value);
                if (node) send("CMD040\rSUCCESS");
                break;
            case "CMD023":
                send("CMD023\r" + colorType);
                break;
            case "CMD040":
                node = true;
                break;
            case "CMD014":
                boolean taken = node
                        ? Lights.linkNode(backend, productId, gatewayId, new JSONObject().put("bleName", name)
                                .put("colorType", colorType).put("functionType", JSONObject.NULL).put("electType", JSONObject.NULL))
                        : wifiId.equals(hubId) && Lights.isHub(backend, wifiId);
                node = false;
                send(taken ? "CMD013\rSUCCESS" : "CMD013\rFAIL");
                break;
            case "CMD019":
                node = false;
                break;
            default:
                break;
        }
    }

    /** Queues one answer line as notifications of at most 20 bytes, delivered one per main-looper message. */
    private void send(String answer) {
        byte[] bytes = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (outbox) {
            for (int from = 0; from < bytes.length; from += 20) {
                byte[] fragment = new byte[Math.min(20, bytes.length - from)];
                System.arraycopy(bytes, from, fragment, 0, fragment.length);
                outbox.add(fragment);
            }
            if (!pumping) {
                pumping = true;
                main.post(this::deliver);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void deliver() {
        byte[] fragment;
        synchronized (outbox) {
            fragment = outbox.poll();
            if (fragment == null) {
                pumping = false;
                return;
            }
        }
        notify.setValue(fragment);
        app.onCharacteristicChanged(gatt, notify);
        main.post(this::deliver);
    }
}
