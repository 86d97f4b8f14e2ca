/*
 * Stand-in for the Baidu location SDK (com.baidu.location): start() answers each registered
 * listener once, on the main thread unless stop() comes first, with the newest last known fix of
 * Android's LocationManager (any enabled provider) and, when the options ask for an address, the
 * province (admin area) Android's Geocoder gives for it. Without a fix the answer has locType 62
 * and no province.
 * Coordinates are Android's own (WGS84); they are not converted to other coordinate systems.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<BDAbstractLocationListener>();
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    private boolean started;

    public void start() {
        started = true;
        final BDLocation location = locate();
        final List<BDAbstractLocationListener> targets = new ArrayList<BDAbstractLocationListener>(listeners);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (BDAbstractLocationListener l : targets) {
                    l.onReceiveLocation(location);
                }
            }
        });
    }

    /** An answer still on its way is dropped. */
    public void stop() {
        started = false;
    }

    private BDLocation locate() {
        BDLocation result = new BDLocation();
        Location fix = lastKnownFix();
        if (fix == null) {
            result.setLocType(BDLocation.TypeCriteriaException);
            return result;
        }
        result.setLatitude(fix.getLatitude());
        result.setLongitude(fix.getLongitude());
        result.setRadius(fix.getAccuracy());
        result.setCoorType("wgs84");
        result.setLocType(LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
        if (option.isNeedAddress()) {
            result.setProvince(province(fix));
        }
        return result;
    }

    /** The newest last known fix of the enabled providers, or null. */
    private Location lastKnownFix() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                // No location permission for this provider: it gives no fix.
            } catch (IllegalArgumentException e) {
                // The provider went away between listing and asking.
            }
        }
        return best;
    }

    private String province(Location fix) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.CHINA)
                    .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            return addresses.get(0).getAdminArea();
        } catch (IOException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
