/*
 * Owns the overlay window, the scan thread and the controller link for as long as the service
 * lives. onCreate adds a full-screen overlay, builds the ScreenScanner and starts the
 * "overlay-link" thread. onStartCommand then uses MainActivity's capture answer to go foreground
 * and start the scanner when capture was granted. The link thread accepts one controller after
 * another and routes each line by its command, posting every view change to mainHandler. Scanner
 * events return to the current controller through send. onDestroy closes the server socket and the
 * controller socket, which ends the link thread, then releases the scanner and removes the view.
 */
package com.galvivex.overlay;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Shows OverlayView over the game and serves one controller at a time on loopback TCP port 27990,
 * one JSON message a line both ways. View calls run on the main thread; the socket has its own.
 */
public class OverlayService extends Service {
    static final String EXTRA_RESULT_CODE = "resultCode";
    static final String EXTRA_RESULT_DATA = "resultData";
    static final int PORT = 27990;
    private static final String CHANNEL_ID = "overlay";

    /**
     * Every OverlayView call goes through this handler, because neither the link thread nor the
     * scan thread may touch the view.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OverlayView view;
    private ScreenScanner scanner;
    private ServerSocket server;
    /**
     * Volatile because the link thread writes it and onDestroy on the main thread closes it.
     */
    private volatile Socket controller;
    /**
     * Written by the link thread and read by send on the scan thread. It is null while no
     * controller is connected.
     */
    private volatile PrintWriter out;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        view = new OverlayView(this);
        // FLAG_NOT_TOUCHABLE lets touches pass through to the app underneath, and TRANSLUCENT
        // keeps undrawn pixels transparent.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        getSystemService(WindowManager.class).addView(view, params);
        // send is called from the scan thread, which is why out is volatile.
        scanner = new ScreenScanner(view, mainHandler, this::send);
        try {
            // Bound on the link thread; created here so that onDestroy can always close it.
            server = new ServerSocket();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // A separate thread is needed because accept and readLine block.
        new Thread(this::listen, "overlay-link").start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra counts as a refused capture.
        int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
        Intent data = intent.getParcelableExtra(EXTRA_RESULT_DATA);
        // Runs before getMediaProjection, so the service is already a mediaProjection foreground
        // service when the token is used.
        if (resultCode == Activity.RESULT_OK) {
            startForeground();
        }
        // Null for a refused capture: then only the overlay runs.
        MediaProjection projection = getSystemService(MediaProjectionManager.class).getMediaProjection(resultCode, data);
        if (projection != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
            scanner.start(projection, metrics);
        }
        return START_NOT_STICKY;
    }

    /**
     * Calling createNotificationChannel again with the same id does not create a second channel.
     */
    private void startForeground() {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Overlay", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Overlay")
                .build();
        // The overload that takes a foreground service type exists only from Q onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        // Closing the server makes a pending accept throw, and closing the controller makes a
        // blocking readLine throw, so the link thread can end.
        closeQuietly(server);
        closeQuietly(controller);
        scanner.release();
        getSystemService(WindowManager.class).removeView(view);
        super.onDestroy();
    }

    private void listen() {
        try {
            // Bound to loopback with a backlog of 1. If the bind fails, for example because the
            // port is taken, the outer catch ends the thread silently and no controller can
            // connect.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 1);
            while (true) {
                // Throws once onDestroy has closed the server, which ends this thread.
                Socket socket = server.accept();
                // Published so that onDestroy can close the socket out of a blocked readLine.
                controller = socket;
                // Try-with-resources on an existing variable closes the socket once this
                // controller is done.
                try (socket) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // Autoflush makes each println from send reach the controller at once.
                    out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                    String line;
                    // readLine returns null on an orderly close, which ends this controller's
                    // session.
                    while ((line = in.readLine()) != null) {
                        handle(line);
                    }
                } catch (IOException e) {
                    // The controller left.
                }
                // From here until the next controller's writer is set, send drops events.
                out = null;
                // An empty snapshot hides the overlay, as the model test shows.
                mainHandler.post(() -> view.setSnapshot(new OverlayModels.OverlaySnapshot()));
            }
        } catch (IOException e) {
            // The service ended.
        }
    }

    /** Unknown or malformed lines are ignored. */
    private void handle(String line) {
        try {
            switch (ScanProtocol.getCommand(line)) {
                case "snapshot":
                    // Parsing happens on the link thread, and only the finished object crosses to
                    // the main thread.
                    OverlayModels.OverlaySnapshot snapshot = OverlayModels.parseSnapshot(line);
                    mainHandler.post(() -> view.setSnapshot(snapshot));
                    break;
                case "settings":
                    applySettings(new JSONObject(line));
                    break;
                case "sync_templates":
                    // The scanner posts this to its own thread itself.
                    scanner.sync(ScanProtocol.parseSyncTemplates(line));
                    break;
                case "template":
                    scanner.addTemplate(ScanProtocol.parseTemplate(line));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Ignored, as the protocol says.
        }
    }

    /** Only the keys present apply. */
    private void applySettings(JSONObject settings) {
        // One post applies all the view settings together and in the order they appear.
        mainHandler.post(() -> {
            if (settings.has("alpha")) view.setOverlayAlpha((float) settings.optDouble("alpha"));
            if (settings.has("compact")) view.setCompactMode(settings.optBoolean("compact"));
            if (settings.has("scale")) view.setSizeScale((float) settings.optDouble("scale"));
        });
        // Set directly from the link thread because the scanner's debug flag is volatile.
        if (settings.has("debug")) scanner.setDebug(settings.optBoolean("debug"));
    }

    /** "" is never sent, and with no controller connected the event is dropped. */
    private void send(String event) {
        // A local copy is needed because the link thread may null the field between the check and
        // the println.
        PrintWriter out = this.out;
        if (out != null && !event.isEmpty()) {
            out.println(event);
        }
    }

    /**
     * Accepts null, as with controller before any connection has been made.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}
