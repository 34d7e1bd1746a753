/*
 * Tracks the device position through Android's LocationManager, listening to both the GPS and
 * network providers through one static instance. start asks CoreApp for fine-location permission
 * and, on grant, replaces any running instance; the constructor calls run, which resets every
 * flag, registers for updates and seeds lastpos from the newest cached fix. The provider callbacks
 * keep gpsenabled and networkenabled as three-state values (0 unknown, 1 on, -1 off), which
 * isSystemOff reads, and stop the listener when both are off. Readers use the static helpers;
 * getLocation hands out a fix only while it is under two minutes old.
 */
package com.velrorix.odigo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.velrorix.toolkit.CoreApp;

import java.util.Objects;

public class Location implements LocationListener {
    static Location inst;
    public static boolean unsupported;
    static boolean forbidden;

    Location()
    {
        run();
    }

    /**
     * force skips the permission and system-switch checks but not unsupported; without force, geo
     * is wanted only when sendgeo or nearby is set and neither check fails.
     */
    public static boolean isNeedGeo(boolean force)
    {
        if (unsupported)
            return false;
        if (!force && (Location.isForbidden() || Location.isSystemOff()))
            return false;
        if (App.settings.sendgeo || App.settings.nearby)
            return true;
        return false;
    }

    public static boolean isWorking()
    {
        if (App.settings.sendgeo && inst != null && !inst.stop && !Location.isSystemOff() && !Location.isForbidden() && !unsupported)
            return true;
        return false;
    }
    /**
     * Working but with no fix yet counts as detecting; after the first onLocationChanged this
     * stays false while the instance lives.
     */
    public static boolean isDetecting()
    {
        if (!isWorking())
            return false;
        return inst.lastpos == null;
    }

    android.location.Location lastpos = null;
    private long lastposupdate = 0;
    public static android.location.Location getLocation()
    {
        if (inst == null)
            return null;
        // 2 * 60000 = 120000 ms, so a fix last refreshed more than two minutes ago is reported as
        // no location at all.
        if (SystemClock.elapsedRealtime() - inst.lastposupdate > 2 * 60000)
            return null;
        return inst.lastpos;
    }

    boolean stop = false;
    int gpsenabled = 0;
    int networkenabled = 0;
    boolean gpsworking = true;
    boolean networkworking = true;

    public static boolean isSystemOff()
    {
        if (inst == null)
            return false;
        return inst.gpsenabled < 0 && inst.networkenabled < 0;
    }
    public static boolean isForbidden()
    {
        return forbidden;
    }

    /**
     * Returns at once if an instance is already running; a stopped or absent instance goes through
     * the permission request, and on denial forbidden is set so isNeedGeo and isWorking report
     * false.
     */
    public static void start()
    {
        if (Location.isWorking())
            return;

        CoreApp.ca().surePermission(Manifest.permission.ACCESS_FINE_LOCATION,
                () -> {
                    if (inst != null)
                        stopGPS();
                    inst = new Location();
                },
                (boolean auto) -> {
                    forbidden = true;
                    G.get().summon(16384);
                }
        );
    }

    /**
     * Unregisters the listener and marks it stopped; any exception on the way is swallowed, so a
     * failed removal leaves stop unchanged.
     */
    public static void stopGPS()
    {
        try {
            LocationManager lm = (LocationManager) App.ctx().getSystemService(Context.LOCATION_SERVICE);
            Objects.requireNonNull(lm).removeUpdates(inst);
            inst.stop = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * While both providers are off the instance is kept registered, so onProviderEnabled can still
     * fire and restart tracking, and isSystemOff keeps reading it.
     */
    public static void stop(boolean quet)
    {
        if (inst != null && !isSystemOff()) {
            stopGPS();
            inst = null;
        }
        if (!quet)
            G.get().summon(16384);
    }


    @Override
    public void onLocationChanged(android.location.Location location)
    {
        // Late callbacks after stopGPS are ignored so they cannot refresh the fix or its
        // timestamp.
        if (stop)
            return;
        lastpos = location;
        lastposupdate = SystemClock.elapsedRealtime();
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        if (LocationManager.GPS_PROVIDER.equals(provider))
            gpsenabled = -1;
        if (LocationManager.NETWORK_PROVIDER.equals(provider))
            networkenabled = -1;
        // Only when both providers are off is the listener marked stopped; it stays registered
        // with the manager.
        if (networkenabled < 0 && gpsenabled < 0) {
            stop = true;
            G.get().summon(8192);
        }
    }
    @Override
    public void onProviderEnabled(String provider)
    {
        boolean wasoff = isSystemOff();
        if (LocationManager.GPS_PROVIDER.equals(provider))
            gpsenabled = 1;
        if (LocationManager.NETWORK_PROVIDER.equals(provider))
            networkenabled = 1;
        boolean nowoff = isSystemOff();

        // Restarts only on the off-to-on transition: stop is true then, so isWorking is false and
        // start builds a fresh instance.
        if (wasoff && !nowoff) {
            start();
            G.get().summon(4096);
        }
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        // Status values other than AVAILABLE mark the named provider as not working; providers
        // other than GPS and network change nothing.
        boolean noproblems = gpsworking || networkworking;
        if (status == LocationProvider.AVAILABLE) {
            if (LocationManager.GPS_PROVIDER.equals(provider))
                gpsworking = true;
            if (LocationManager.NETWORK_PROVIDER.equals(provider))
                networkworking = true;
        }
        else {
            if (LocationManager.GPS_PROVIDER.equals(provider))
                gpsworking = false;
            if (LocationManager.NETWORK_PROVIDER.equals(provider))
                networkworking = false;
        }
    }

    /**
     * Resets all per-instance flags and the shared forbidden flag, because a new instance must not
     * inherit a stale state.
     */
    private void run()
    {
        stop = false;
        forbidden = false;
        gpsenabled = 0;
        networkenabled = 0;
        gpsworking = true;
        networkworking = true;

        try {
            LocationManager lm = (LocationManager) App.ctx().getSystemService(Context.LOCATION_SERVICE);
            if (ContextCompat.checkSelfPermission(CoreApp.ca(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                try {
                    // The GPS request sits in its own try because a device without that provider
                    // throws IllegalArgumentException; then only gpsworking is cleared and network
                    // updates are still requested. Both requests use a 60000 ms minimum interval
                    // and a 100 m minimum distance.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, this);
                } catch (IllegalArgumentException e) {
                    gpsworking = false;
                }
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, this);

                android.location.Location lst = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lst != null)
                    onLocationChanged(lst);
                else {
                    lst = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (lst != null)
                        onLocationChanged(lst);
                }
                // Overwrites the timestamp that onLocationChanged set to now with the fix's own
                // elapsed-realtime time, converted from nanoseconds to milliseconds. A cached fix
                // therefore ages against the two-minute window in getLocation from when it was
                // taken.
                if (lst != null)
                    lastposupdate = lst.getElapsedRealtimeNanos() / 1000000;
            }
            else {
                gpsworking = false;
                networkworking = false;
                forbidden = true;
            }

        } catch (Exception e) {
            gpsworking = false;
            networkworking = false;
        }
    }

}
