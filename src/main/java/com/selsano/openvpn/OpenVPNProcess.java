/*
 * Runs a native VPN binary from the app's native library directory as a child process. start
 * writes the config to the cache and launches the binary on a new thread. That thread logs the
 * process's standard output and waits for it to exit. It then either launches the binary again or
 * ends the session through the service. stop only clears the running flag, which is read when the
 * next exit happens.
 */
package com.selsano.openvpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OpenVPNProcess implements VpnDaemon {
    /**
     * When the service's last status is one of these, a clean exit does not lead to a restart.
     */
    private static final Set<String> ignoredStatuses = new HashSet(Arrays.asList("auth-failure", "init_instance"));
    /**
     * Null when the package lookup fails, and isAvailable reports that.
     */
    private String binaryPath;
    private Context context;
    private OpenVPNService caller;
    /**
     * Set by start and cleared by stop. It is checked after each exit to choose between restarting
     * and reporting failure.
     */
    private boolean running;
    /**
     * The most recent child process; each restart replaces it.
     */
    private Process subprocess;

    /**
     * Ikev2Daemon overrides this. Below API 24 the older binary is used if that file exists.
     */
    protected String resolveLibraryPath(String libsPath) {
        if (Build.VERSION.SDK_INT < 24 && new File(libsPath + "/libopenvpn_old.so").exists()) {
            return libsPath + "/libopenvpn_old.so";
        }
        return libsPath + "/libopenvpn.so";
    }

    private String resolveBinaryPath() {
        try {
            PackageManager pm = this.context.getPackageManager();
            String libsPath = pm.getPackageInfo(this.context.getPackageName(), 0).applicationInfo.nativeLibraryDir;
            return resolveLibraryPath(libsPath);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public OpenVPNProcess(Context context, OpenVPNService caller) {
        this.context = context;
        this.running = false;
        this.caller = caller;
        this.binaryPath = resolveBinaryPath();
    }

    @Override
    public final boolean isAvailable() {
        return this.binaryPath != null;
    }

    @Override
    public final void start(OpenVPNConfig config, String managementSocketPath) throws IOException {
        // Writes to a fixed cache path that each start overwrites. running is set only after the
        // write succeeds, so a failed write throws and leaves running false.
        File configFile = new File(this.context.getCacheDir() + "/config.ovpn");
        config.writeConfig(configFile, managementSocketPath, this.context);
        this.running = true;
        runBinary(configFile.getAbsolutePath());
    }

    private void runBinary(final String configPath) {
        // Each launch, restarts included, gets its own thread.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    ProcessBuilder pb = new ProcessBuilder(binaryPath, "--config", configPath);
                    File binaryFile = new File(binaryPath);
                    Log.d("OpenVPN", "LD_LIBRARY_PATH = " + binaryFile.getParent());
                    // Points the loader at the binary's own directory so it finds the libraries
                    // shipped beside it.
                    pb.environment().put("LD_LIBRARY_PATH", binaryFile.getParent());
                    pb.directory(context.getCacheDir());
                    subprocess = pb.start();
                    // Only standard output is read. The loop blocks until the child closes it.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(subprocess.getInputStream()));
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        Log.d("OpenVPN", line);
                    }
                    subprocess.waitFor();
                    while (true) {
                        int exitValue;
                        try {
                            // exitValue throws IllegalThreadStateException while the process is
                            // alive, and then polling repeats every 500 ms.
                            exitValue = subprocess.exitValue();
                        } catch (IllegalThreadStateException e) {
                            Thread.sleep(500L);
                            continue;
                        }
                        synchronized (this) {
                            // Restart after a clean exit unless the last status says not to
                            if (running) {
                                // Example: exit 0 with last status "init_instance" ends the
                                // session, and so does any nonzero exit. Once stop has cleared
                                // running, neither restart nor failure happens.
                                if (exitValue == 0 && !ignoredStatuses.contains(caller.getLastExitStatus())) {
                                    runBinary(configPath);
                                } else {
                                    endFailedSession();
                                }
                            }
                        }
                        return;
                    }
                } catch (IOException ex) {
                    // A program that cannot be started or read ends the session as a failed exit
                    // does.
                    ex.printStackTrace();
                    endFailedSession();
                } catch (InterruptedException ex) {
                    // An interrupt ends the thread with no restart and no failure report.
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    // Stops the VPN and reports the session as failed, with the last exit status.
    private void endFailedSession() {
        // Notifies the service in a fixed order: the VPN is stopped first, then the status is
        // sent, then the service failure.
        caller.stopVPN();
        caller.sendStatusBroadcast("EXITING", caller.getLastExitStatus());
        caller.sendServiceStatusBroadcast("FAILED");
    }

    @Override
    public final synchronized void stop() {
        this.running = false;
    }

    @Override
    public final synchronized boolean isRunning() {
        return this.running;
    }
}
